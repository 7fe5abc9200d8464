// Stand-in for Firebase's DatabaseException (the real service can't be had here), thrown by the
// in-memory FirebaseDatabase of this package (one database per process), e.g. when a value is read
// as a type it cannot convert to.
package com.google.firebase.database;

/** An unchecked error from the database. */
public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    DatabaseException(String message) {
        super(message);
    }
}
