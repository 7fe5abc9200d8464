/*
 * Stand-in for the result of Firebase's instance-ID lookup (Google's instance-ID service can't be
 * reached here). Only carries the token; FirebaseInstanceId supplies the per-process random one.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
