/*
 * Drives the two messaging services directly under Robolectric and checks what they leave behind:
 * a posted notification whose channel, title and text come from the incoming message, and log
 * lines that carry tokens. The first test follows the notification's tap intent into MainActivity
 * to see which stored profile it opens. The second starts MainActivity so that it logs the
 * instance-id token. Both tests run after AppTestSupport.reset().
 */
package com.sf.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** Pushes: a message for a stored panel posts a notification that opens its screen; tokens are logged. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any profile that test stores.
        AppTestSupport.reset();
    }

    @Test
    public void pushForStoredProfileOpensItsScreen() {
        // Two profiles are stored and the push names the second one's id. The screen opened later
        // must therefore show Casa, not the first-stored Oficina; a lookup that fell back to the
        // first profile would fail here.
        AppTestSupport.storeProfile("Oficina", "F9000002", "1", "1234", 0, 0);
        AppTestSupport.storeProfile("Casa", "F9000001", "1", "1234", 0, 0);
        String channel = app.getString(R.string.channel_id_alarmas);
        Map<String, String> data = new HashMap<>();
        data.put("id", "F9000001");
        data.put("dataSound", "alarma");
        data.put("android_channel_id", channel);

        MyFirebaseMessagingService service =
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The message carries both a data map and a title/body pair, and the notification built
        // from it is expected on the channel named in android_channel_id.
        service.onMessageReceived(new RemoteMessage("push", data, "Alarma", "Intrusión en zona 3"));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(channel, notification.getChannelId());
        assertEquals("Alarma", shadowOf(notification).getContentTitle());
        assertEquals("Intrusión en zona 3", shadowOf(notification).getContentText());
        service.onMessageReceived(new RemoteMessage("push", data, null, null)); // data only
        // After a second message with no title, the notification at index 0 has a null title, so a
        // data-only message still posts a notification.
        assertNull(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());

        // The tap intent is taken from the first notification's PendingIntent and launched as it
        // is, so the profile choice has to travel inside that intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("Casa", ((TextView) main.findViewById(R.id.tvProfileName)).getText().toString());
    }

    @Test
    public void newTokenAndInstanceIdTokenAreLogged() {
        Robolectric.buildService(MyFirebaseMessagingIdService.class).create().get().onNewToken("tok-123");
        // The tag is matched exactly as written, and the first line under it must be the token
        // message.
        assertEquals("onNewToken: tok-123", ShadowLog.getLogsForTag("MyFirebaseMessagingIdSe").get(0).msg);

        AppTestSupport.storeProfile("Casa", "F9000001", "1", "1234", 0, 0);
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("profileName", "Casa")).setup();
        AppTestSupport.idle();
        // idle() has already run the pending main-looper work, so the line MainActivity writes
        // exists by now. The expected text is the token string resource followed by this token.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        String expected = app.getString(R.string.token) + token;
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> expected.equals(log.msg)));
    }
}
