package com.sf.ms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the tests. Robolectric keeps static state between tests, so reset() gives each
 * test an empty profile list, database, topic set and permission helper, and lets MediaPlayer
 * play the app's sounds (the host's part). The panel's side is played through the database
 * stand-in; Broker listens at mosquitto for what the app publishes.
 */
final class AppTestSupport {

    private AppTestSupport() {}

    static void reset() throws Exception {
        clearStatic(ConnectionProfileList.class, "instance");
        clearStatic(FirebaseDatabase.class, "instance");
        clearStatic(RuntimePermissionHelper.class, "instance");
        for (String topic : FirebaseMessaging.getInstance().getSubscribedTopics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Stores a profile as ProfileABMActivity does. */
    static ConnectionProfile storeProfile(String name, String deviceID, String group,
                                          String password, int model, int camara) {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileName(name);
        profile.setDeviceID(deviceID);
        profile.setGrupoSuscriptor(group);
        profile.setPassword(password);
        profile.setPanelModelIndex(model);
        profile.setCamaraIndex(camara);
        ConnectionProfileList.getInstance(RuntimeEnvironment.getApplication()).setProfile(profile);
        return profile;
    }

    /** Writes path/value pairs below base, as the panel would, in one update. */
    static void write(String base, Object... pathsAndValues) {
        Map<String, Object> update = new HashMap<>();
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            update.put((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        FirebaseDatabase.getInstance().getReference(base).updateChildren(update);
    }

    /** Runs what is due on the main thread, including the database's listener calls. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s, idling the main thread, until MainActivity's MQTT client has connected. */
    static void awaitMqtt(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.mqttConnection.isConnected(); i++) {
            idle();
            Thread.sleep(100);
        }
    }

    /** The dialog shown last (the app's androidx AlertDialogs). */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The value stored at path now, as the app would read it. */
    static Object read(String path) {
        Object[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }

    static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    /** An MQTT subscriber at the test broker, as the panel listens for commands. */
    static final class Broker implements AutoCloseable {
        private final MqttClient client;
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Broker(String topic) throws Exception {
            client = new MqttClient("tcp://mqtt-broker.example:13579", MqttClient.generateClientId(),
                    new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName("MQTT_USERNAME");
            options.setPassword("MQTT_PASSWORD".toCharArray());
            client.connect(options);
            client.subscribe(topic, 1, (t, message) -> messages.add(new String(message.getPayload())));
        }

        /** The next message, idling the main thread while waiting (the app connects there); null after 10 s. */
        String next() throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                idle();
                String message = messages.poll(100, TimeUnit.MILLISECONDS);
                if (message != null) return message;
            }
            return null;
        }

        /** A message already received or arriving within a second, else null. */
        String poll() throws InterruptedException {
            idle();
            return messages.poll(1, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws Exception {
            client.disconnect();
            client.close();
        }
    }
}
