/*
 * Handles Firebase Cloud Messaging messages that carry a data payload by posting a local
 * notification that opens MainActivity for the sending device. The device id from the "id" data
 * key is looked up in the saved connection profiles to log its profile name. Title and text come
 * from the message's notification part, and the sound and channel come from the data keys.
 */
package com.sf.ms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingServ";

    public MyFirebaseMessagingService() {}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Mensaje recibido de: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notificación: " + remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData().size() > 0) {

            // Any non-empty data map must contain "id", and a profile with that id must exist,
            // because both values are dereferenced without a null check.
            String deviceID = remoteMessage.getData().get("id").toString();
            String profileName = ConnectionProfileList.getInstance(this).getProfileById(deviceID).getProfileName().toString();
            Log.d(TAG, "Data: " + profileName);
            Log.d(TAG, "id: " + deviceID);
            // A message with data only has no notification part: no title or text then.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            mostrarNotificacion(notification != null ? notification.getTitle() : null,
                    notification != null ? notification.getBody() : null,
                    remoteMessage.getData().get("dataSound"),
                    remoteMessage.getData().get("android_channel_id"),
                    deviceID
                    );
        }
    }


    private void mostrarNotificacion(String titulo, String contenido, String dataSound, String channelId, String idDevice) {

        Intent pushNotificationIntent = new Intent(this, MainActivity.class);
        pushNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pushNotificationIntent.putExtra("deviceID",idDevice);
        pushNotificationIntent.putExtra("id",idDevice);
        // A unique action per message makes each Intent differ under Intent.filterEquals, so
        // FLAG_UPDATE_CURRENT cannot merge it into an earlier PendingIntent even though the
        // request code is always 0.
        pushNotificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, pushNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String path = "android.resource://" + this.getPackageName() + "/raw/" + dataSound;
        Uri sound = Uri.parse(path);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.icono_040918)
                .setContentTitle(titulo)
                .setContentText(contenido)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(sound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses id 0, so each new one replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, mBuilder.build());


    }
}
