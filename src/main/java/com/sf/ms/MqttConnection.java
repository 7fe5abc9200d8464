/*
 * Wraps a Paho asynchronous MQTT client that connects to one fixed broker and retries on its own.
 * The constructor creates the client with a generated client id, in-memory persistence and connect
 * options. connect() acts only when the client is disconnected and the device has a network, and
 * any failure schedules another connect() 30 seconds later on a Handler. connectionLost reconnects
 * right away. close() cancels the pending retry and shuts the client down. subscribe and publish
 * pass straight through to the client.
 */
package com.sf.ms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConnection implements MqttCallback {

    private String clientId;
    private Context context;
    private Handler disconnectMarginHandler;
    /**
     * Posted by feedTheDog and removed by killTheDog, so at most one retry is pending at a time.
     */
    private Runnable retryConnection;
    private Handler retryConnectionHandler;

    private MqttConnectOptions connOpts;
    private MqttAsyncClient mqttClient;
    private final String brokerUrl       = "tcp://mqtt-broker.example:13579";
    private final int    qos             = 1;
    private final String userName        = "MQTT_USERNAME";
    private final String password        = "MQTT_PASSWORD";
    /**
     * Paho takes the keep-alive in seconds: 5 * 60 * 60 = 18000 s, i.e. five hours.
     */
    private final int    keepAliveTime   = 5 * 60 * 60;
    /**
     * Retry delay in milliseconds (30 s), passed to Handler.postDelayed.
     */
    private final int    connectionRetryTime = 30000;
    private boolean notifyDisconnectedSent = false;
    private final int    brokerDisconnectedMargin = 20000;

    private MemoryPersistence persistence = new MemoryPersistence();

    MqttConnection(Context theContext) {

        retryConnection = new Runnable() {
            @Override
            public void run() {
                connect();
            }
        };

        this.context = theContext;
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one, such as the main thread; retries then run on that thread.
        this.retryConnectionHandler = new Handler();
        this.disconnectMarginHandler = new Handler();
        clientId = MqttClient.generateClientId();
        try {
            mqttClient = new MqttAsyncClient(brokerUrl,clientId, persistence);
            mqttClient.setCallback(this);
        } catch (MqttException e) {
            // If the client cannot be created it stays null, and connect(), close() and
            // isConnected() all check for null before use.
            mqttClient = null;
            e.printStackTrace();
        }
        connOpts = new MqttConnectOptions();
        connOpts.setPassword(password.toCharArray());
        connOpts.setUserName(userName);
        connOpts.setCleanSession(true);
        connOpts.setKeepAliveInterval(keepAliveTime);
    }

    void connect() {

        if (mqttClient != null && !mqttClient.isConnected()) {
            // When offline, nothing is attempted and no retry is scheduled; a later connect() call
            // is needed.
            if (!isOnline()) { return; }
            try {
                // Any queued retry is cancelled so it cannot fire while this attempt is in flight.
                killTheDog();
                mqttClient.connect(connOpts, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        if (notifyDisconnectedSent) {
                            notifyDisconnectedSent = false;
                        }
                    }
                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.d("ContentValues", "onFailure connect");
                        // A failed attempt re-arms the retry, which repeats every 30 s until a
                        // connect succeeds or close() cancels it.
                        feedTheDog(connectionRetryTime);
                    }
                });
            } catch (Exception ex) {
                feedTheDog(connectionRetryTime);
            }
        }
    }

    void close() {
        // Cancelling the retry first stops a queued connect() from running against a client that
        // is being closed.
        killTheDog();
        try {
            if (mqttClient != null) {
                if (mqttClient.isConnected()) mqttClient.disconnect();
                mqttClient.close();
            }
        } catch (MqttException ex) {

        }
    }

    boolean isConnected () {
        if (mqttClient != null && mqttClient.isConnected()) return true;
        return false;
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Reconnects immediately; if that attempt fails, the 30 s retry cycle takes over.
        connect();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message)  {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    public void refresh(String profileName) {
        ConnectionProfileList connProfList = ConnectionProfileList.getInstance(context);
        ConnectionProfile selectedProf = connProfList.getProfileByName(profileName);
        refresh(selectedProf);
    }

    public void refresh(ConnectionProfile profile) {
        if (mqttClient == null) {
            return;
        }
        if (!mqttClient.isConnected()) {
            return;
        }
    }

    private void feedTheDog(int milliseconds) {
        // Removing the callback before posting keeps a single pending retry, with the delay
        // restarted from now.
        retryConnectionHandler.removeCallbacks(retryConnection);
        retryConnectionHandler.postDelayed(retryConnection, milliseconds);
    }

    private void killTheDog() {
        retryConnectionHandler.removeCallbacks(retryConnection);
    }

    public void notifyActivity(String message) {

    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void subscribe(String mqttTopicSub, String subName, int qos, IMqttActionListener listener) throws MqttException
    {
        mqttClient.subscribe(mqttTopicSub,qos,null, listener);
        return;
    }


    public void publish(String mqttTopic, String message) throws MqttException {
        // The message is sent as platform-default-encoded bytes at QoS 1 and is not retained by
        // the broker.
        mqttClient.publish(mqttTopic, message.getBytes(), qos, false);
    }
}
