// Stand-in for Firebase's DatabaseError (the real service can't be had here). The in-memory
// FirebaseDatabase of this package (one database per process) never fails, so nothing creates
// one outside this package.
package com.google.firebase.database;

/** An error reported to ValueEventListener.onCancelled. */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
