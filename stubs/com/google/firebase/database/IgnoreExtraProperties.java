// Stand-in for Firebase's IgnoreExtraProperties annotation (the real service can't be had here).
// The in-memory FirebaseDatabase of this package (one database per process) does not map objects,
// so the annotation only marks the class.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose unknown stored properties are to be ignored when reading it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
