// Stand-in for Firebase's DatabaseReference (the real service can't be had here): a location in
// the in-memory FirebaseDatabase of this package, one database per process.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** A path in the database. Writes apply at once; listeners are called later on the main thread. */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /** The location at path below this one; "b", "/b" and "b/" are the same child. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(database, FirebaseDatabase.split(this.path, path));
    }

    /** A new child under a unique key; keys made later sort later. Nothing is written. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /** The last part of the path, or null for the root. */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** Stores a string, number, boolean or map of them here; null or an empty map removes the node. */
    public void setValue(Object value) {
        database.update(path, Collections.singletonMap("", value));
    }

    /** Writes each value at its key, a path below this location; other children are left alone. */
    public void updateChildren(Map<String, Object> update) {
        database.update(path, update);
    }

    /** Calls listener with the current value now and after every change to it, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    /** Calls listener once with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }

    /** Stops calls to listener for this location, including ones already posted. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
