// Stand-in for Firebase's Exclude annotation (the real service can't be had here). The in-memory
// FirebaseDatabase of this package (one database per process) does not map objects, so the
// annotation only marks the member.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field or method that is not to be stored in the database. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Exclude {
}
