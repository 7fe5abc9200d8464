/*
 * Stand-in for Firebase's messaging service base class: Google's push service can't be reached
 * here, so nothing calls these callbacks on its own. The push side (e.g. a test) creates the
 * subclass service and calls onNewToken / onMessageReceived itself. Both do nothing here, and
 * the service can't be bound.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {}

    /** Called when a new registration token exists; does nothing here. */
    public void onNewToken(String token) {}

    /** Called for each message pushed to this install; does nothing here. */
    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
