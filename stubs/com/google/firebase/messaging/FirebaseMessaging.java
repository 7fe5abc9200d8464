/*
 * Stand-in for Firebase Cloud Messaging's topic API: Google's push service can't be reached here.
 * It only remembers which topics this install is subscribed to (in memory, per process); nothing
 * is sent anywhere. Whoever plays the push side reads the set with getSubscribedTopics().
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Adds the topic to the subscribed set (no-op if already there). */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** Removes the topic from the subscribed set (no-op if absent). */
    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** Read-only snapshot of the topics subscribed to right now, in subscription order. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }
}
