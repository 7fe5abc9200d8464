// Stand-in for Firebase's ValueEventListener (the real service can't be had here). It is used with
// the in-memory FirebaseDatabase of this package, one database per process.
package com.google.firebase.database;

/** Receives the value at a location; callbacks run on the main thread. */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    /** Never called by the in-memory database, which cannot fail; kept for the callers. */
    void onCancelled(DatabaseError error);
}
