/*
 * Stand-in for Firebase's instance-ID service: Google's instance-ID service can't be reached
 * here. getInstanceId() returns an already completed, successful Task (real play-services-tasks,
 * Tasks.forResult) whose result carries a token made at random once per process (SecureRandom),
 * so it differs between runs but stays the same within one.
 */
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String t = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return t;
            }
        });
    }
}
