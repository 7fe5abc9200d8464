/*
 * Logs each new Firebase Cloud Messaging registration token and passes received messages to the
 * base class without handling them.
 */
package com.sf.ms;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingIdService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingIdSe";


    public MyFirebaseMessagingIdService() { }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }

}
