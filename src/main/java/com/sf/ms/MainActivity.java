/*
 * Runs the main screen for one saved connection profile. It resolves the profile from the
 * launching intent and shows either the user fragment or one of a row of programming fragments in
 * the single container R.id.contenedorFragments. Two Firebase value listeners on the device's
 * config/device and config/upgrade paths set miEquipo. That model decides how far the forward and
 * back buttons can move progScreenNumber, and so which fragment scrollScreen shows. Each fragment
 * receives its Bundle in onCreate, and later puts into those same Bundle objects carry the device
 * id and model to it. Commands go out over MQTT and are announced with text-to-speech; an SOS text
 * with the last known position can be shared, and lifecycle callbacks detach and reattach the
 * Firebase listeners.
 */
package com.sf.ms;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Is also the TextToSpeech init listener, so onInit runs once the engine created in onCreate is
 * ready.
 */
public class MainActivity extends AppCompatActivity   implements TextToSpeech.OnInitListener     {
    private static final String TAG = "MainActivity";
    private LocationManager locationManager = null;
    /**
     * Created in onCreate and shared with sendMqtt, which reconnects it when needed before each
     * publish.
     */
    MqttConnection mqttConnection = null;
    /**
     * Selects the scrollScreen case, from 0 (upgrade) to 7 (phones or keys); the forward and back
     * handlers clamp it per model.
     */
    int progScreenNumber = 1;
    Prog0Fragment prog0Fragment;
    Prog1Fragment prog1Fragment;
    Prog2Fragment prog2Fragment;
    Prog3Fragment prog3Fragment;
    Prog4Fragment prog4Fragment;
    Prog5Fragment prog5Fragment;
    Prog6Fragment prog6Fragment;
    Prog7Fragment prog7Fragment;
    Prog7ClavesFragment prog7ClavesFragment;
    User1Fragment user1Fragment;
    HistorialFragment historialFragment;
    /**
     * profileName is replaced in onCreate and then used as the key for every later
     * getProfileByName lookup.
     */
    private String profileName = "-", nombreAPP = "-";
    private Toolbar toolbar;
    private Boolean modoProgramacion = false;
    private TextToSpeech tts;
    private View btnBackToMain = null,btnBack = null, btnForward = null;
    /**
     * Reused for each SOS message; armarMensaje empties it before appending.
     */
    final StringBuffer smsBody = new StringBuffer();
    /**
     * The bundles are created with the activity and handed to the fragments in onCreate while
     * still empty; the values put into them later reach the fragments through these same objects.
     */
    final Bundle bundleToUser1 = new Bundle();
    final Bundle bundleToUser2 = new Bundle();
    final Bundle bundleToProg0 = new Bundle();
    final Bundle bundleToProg1 = new Bundle();
    final Bundle bundleToProg2 = new Bundle();
    final Bundle bundleToProg3 = new Bundle();
    final Bundle bundleToProg4 = new Bundle();
    final Bundle bundleToProg5 = new Bundle();
    final Bundle bundleToProg6 = new Bundle();
    /**
     * Shared by prog7Fragment and prog7ClavesFragment, so both read the same DEVICE_ID and MODELO.
     */
    final Bundle bundleToProg7 = new Bundle();
    final Bundle bundleToHistorial = new Bundle();
    /**
     * Start at 0 and keep the last nonzero coordinate that locationListener received.
     */
    private double lastLongitud = 0;
    private double lastLatitud = 0;
    /**
     * miEquipo ends up as one of MIP_DISC, MIP, M3D, MGO_BASE, MGO_PLUS or IC2; DISC is only used
     * as a substring test on firmware revisions.
     */
    public static final String MIP_DISC= "MIP_DISC";
    public static final String MIP= "MIP";
    public static final String M3D= "M3D";
    public static final String MGO= "MGO";
    public static final String MGO_BASE= "MGO_BASE";
    public static final String MGO_PLUS= "MGO_PLUS";
    public static final String IC2= "IC2";
    public static final String DISC= "DISC";
    /**
     * While false, solicitarPermisos asks for the runtime permissions on Android 6.0 and later.
     */
    static final boolean usoInterno = false;
    private FirebaseDatabase database = null;
    private DatabaseReference msgDevice = null;
    private DatabaseReference msgUpGrade = null;
    /**
     * Kept so onPause and onStop can remove the listeners and onResume can register them again.
     */
    private ValueEventListener deviceListener = null;
    private ValueEventListener upGradeListener = null;
    private ValueEventListener myListener3 = null;
    /**
     * Filled from Firebase snapshots and may become null when a child is missing.
     */
    String firmBaseRev = "";
    String firmComRev = "";
    String hwBaseRev = "";
    /**
     * Stays empty until the device listener first delivers data.
     */
    String devType = "";
    String upGradeLevel = "";
    /**
     * Starts as "VACIO", is replaced by the "modeloEquipo" extra in onCreate, then by the Firebase
     * listeners.
     */
    String miEquipo = "VACIO";

    /**
     * Assigned only by solicitarPermisos, and only on Android 6.0 and later.
     */
    RuntimePermissionHelper runtimePermissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // The connection is opened before the layout is built; the following check only logs
        // whether it came up.
        mqttConnection = new MqttConnection(MainActivity.this);
        if (!mqttConnection.isConnected()) {
            mqttConnection.connect();
        }
        if (mqttConnection.isConnected()) {
            Log.d(TAG, "onCreate: Mqtt connected");
        } else {
            Log.d(TAG, "onCreate: Mqtt disconnected");
        }

        // Engine setup is asynchronous; speech can happen only after onInit reports success.
        tts = new TextToSpeech(this, this);

        Intent i = getIntent();
        profileName = i.getStringExtra("profileName");
        modoProgramacion = i.getBooleanExtra("modoProgramacion", false);
        // This value is kept only until the Firebase listeners pick a model.
        miEquipo = i.getStringExtra("modeloEquipo");

        // Every fragment gets its still empty bundle here; onCreate, scrollScreen and
        // gotoHistorial fill the bundles later.
        user1Fragment = new User1Fragment();
        user1Fragment.setArguments(bundleToUser1);

        prog0Fragment = new Prog0Fragment();
        prog0Fragment.setArguments(bundleToProg0);

        prog1Fragment = new Prog1Fragment();
        prog1Fragment.setArguments(bundleToProg1);

        prog2Fragment = new Prog2Fragment();
        prog2Fragment.setArguments(bundleToProg2);

        prog3Fragment = new Prog3Fragment();
        prog3Fragment.setArguments(bundleToProg3);

        prog4Fragment = new Prog4Fragment();
        prog4Fragment.setArguments(bundleToProg4);

        prog5Fragment = new Prog5Fragment();
        prog5Fragment.setArguments(bundleToProg5);

        prog6Fragment = new Prog6Fragment();
        prog6Fragment.setArguments(bundleToProg6);

        prog7Fragment = new Prog7Fragment();
        prog7Fragment.setArguments(bundleToProg7);

        prog7ClavesFragment = new Prog7ClavesFragment();
        prog7ClavesFragment.setArguments(bundleToProg7);

        historialFragment = new HistorialFragment();
        historialFragment.setArguments(bundleToHistorial);

        // The profile is resolved in order: by profileName extra, then by a "deviceID" extra, then
        // the first saved profile. Example: no profileName, deviceID "abc" matches a profile, so
        // profileName becomes that profile's name.
        ConnectionProfile profileFound = null;
        if (profileName  != null && profileName.length() != 0) {
            profileFound = ConnectionProfileList.getInstance(this).getProfileByName(profileName);
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                String deviceID = intent.getExtras().getString("deviceID");
                if (deviceID != null && deviceID.length() > 0) {
                    profileFound = ConnectionProfileList.getInstance(this).getProfileById(deviceID);
                }
            }
            if (profileFound != null) {
                //Si no recibo el profileName por el intent, lo tomo del perfil encontrado por deviceID
                profileName = profileFound.profileName;
            } else {
                Log.d(TAG, "profileName is null!!!");
                // Last fallback: with no name and no matching id, the first stored profile is
                // used, if any exist.
                ArrayList<ConnectionProfile> profiles = ConnectionProfileList.getInstance(this).getProfiles();
                if( profiles.size()  > 0 ) {
                    profileFound  = profiles.get(0);
                    profileName = profileFound.getProfileName();
                }
            }
        }

        // With no profile at all the activity closes before any view, listener or button is set
        // up.
        if (profileFound == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        TextView tv = findViewById(R.id.tvProfileName);
        tv.setText(profileName);
        toolbar = findViewById(R.id.tbMain);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");


        // The name shown to the user fragment comes from the "nombre" preference, with a built-in
        // fallback.
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        nombreAPP = prefs.getString("nombre", "Marshall");

        // Boxed Integer, unboxed when put into the bundle below.
        Integer modeloIndex = profileFound.getPanelModelIndex();
        Log.d(TAG, "onCreate al inicio: Equipo:"+modeloIndex);


        // Everything the user fragment needs comes from the profile found above plus the app name.
        bundleToUser1.putInt("CAMARA_INDEX", profileFound.getCamaraIndex());
        bundleToUser1.putString("DEVICE_ID", profileFound.getDeviceID());
        bundleToUser1.putString("PASSWORD", profileFound.getPassword());
        bundleToUser1.putString("GRUPO", profileFound.getGrupoSuscriptor());
        bundleToUser1.putString("NOMBRE", nombreAPP);
        bundleToUser1.putInt("MODELO_INDEX", modeloIndex);

        // Prog1 and Prog0 receive DEVICE_ID early; scrollScreen writes it again each time one of
        // them is shown.
        bundleToProg1.putString("DEVICE_ID", profileFound.getDeviceID());
        bundleToProg0.putString("DEVICE_ID", profileFound.getDeviceID());


        btnBackToMain = findViewById(R.id.ivBackToMain);
        btnBack = findViewById(R.id.ivBack);
        btnForward = findViewById(R.id.ivForward);

        // Notification channels exist only from Android 8.0, so the helper is called just there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Utils.notificationChannelCreate(MainActivity.this);

        }

        // Permissions are requested before any location is read; requestLocation relies on
        // runtimePermissionHelper set here.
        solicitarPermisos();


        database = FirebaseDatabase.getInstance();
        // Both references are keyed by device id, as "<deviceID>/config/device" and
        // "<deviceID>/config/upgrade".
        msgDevice = database.getReference(profileFound.getDeviceID()+"/config/device");
        msgUpGrade = database.getReference(profileFound.getDeviceID()+"/config/upgrade");
        // Back and forward start hidden, with only the back-to-main button left; programming mode
        // shows all three.
        hideToolBarButtons(1);   //Parametro cero oculto todo  y 1 oculto Right y in
        if (modoProgramacion == true) {
            showToolBarButtons();
        }

        progScreenNumber = 1;

        // The instance token is fetched only to log it; a failure is logged and ignored.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        String msg = getString(R.string.token) + token;
                        Log.d(TAG, msg);
                    }
                });

        // Runs with the current value and again on every change, so miEquipo follows the panel
        // while the listener is attached.
        deviceListener = msgDevice.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot ) {
                firmBaseRev = snapshot.child("/firmBaseRev").getValue(String.class);
                firmComRev = snapshot.child("/firmComRev").getValue(String.class);
                hwBaseRev = snapshot.child("/hwBaseRev").getValue(String.class);
                devType = snapshot.child("/devType").getValue(String.class);
                if (devType != null) {
                    // String.valueOf turns a null revision into "null", so a missing revision
                    // fails the DISC test instead of throwing. Example: devType MIP, firmBaseRev
                    // containing DISC, firmComRev null gives MIP.
                    if (devType.equals(MIP) && String.valueOf(firmBaseRev).contains(DISC) && String.valueOf(firmComRev).contains(DISC)) {
                        miEquipo = MIP_DISC;
                        Log.d(TAG, miEquipo);
                    } else if (devType.equals(MIP) && !(String.valueOf(firmBaseRev).contains(DISC) && String.valueOf(firmComRev).contains(DISC))) {
                        miEquipo = MIP;
                        Log.d(TAG, miEquipo);
                    } else if (devType.equals(M3D)) {
                        miEquipo = M3D;
                        Log.d(TAG, miEquipo);
                    } else if (devType.equals(MGO)) {
                        miEquipo = MGO_BASE;
                        Log.d(TAG, miEquipo);
                        // In user mode the navigation arrows stay hidden for MGO and IC2 panels.
                        if (modoProgramacion == false) {
                            hideToolBarButtons(1);   //Parametro cero oculto todo  y 1 oculto Right y in
                        }
                    }  else if (devType.equals(IC2)) {
                        miEquipo = IC2;
                        Log.d(TAG, miEquipo);
                        if (modoProgramacion == false) {
                            hideToolBarButtons(1);   //Parametro cero oculto todo  y 1 oculto Right y in
                        }
                    }



                }



                // This method is called once with the initial value and again  whenever data at this location is updated.

            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        upGradeListener = msgUpGrade.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot ) {
                // Read as a String; a missing level leaves miEquipo untouched.
                upGradeLevel = snapshot.child("/level").getValue(String.class);



                if (upGradeLevel != null ) {
                    // Level only matters once the device listener has set devType to MGO; for
                    // example level "101" with devType MGO gives MGO_PLUS, and any other devType
                    // is ignored.
                    if (upGradeLevel.equals("100") && MGO.equals(devType)) {
                        miEquipo = MGO_BASE;
                        Log.d(TAG, miEquipo);
                    }

                    if (upGradeLevel.equals("101") && MGO.equals(devType)) {
                        miEquipo = MGO_PLUS;
                        Log.d(TAG, miEquipo);
                    }
                }


            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });








        btnBackToMain.setHapticFeedbackEnabled(true); //Feedbak
        btnBackToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(MainActivity.this);
                // Leaves this screen for the profile list.
                Utils.gotoProfileList(MainActivity.this);
            }
        });

        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current model, so the allowed screen range follows the latest
                // Firebase data.
                mostrarPantallasUp(miEquipo);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarPantallasDown(miEquipo);
            }
        });


        Log.d(TAG, "onCreate al fin: Equipo:"+miEquipo);

    }


    /**
     * Each case writes DEVICE_ID, looked up again by profileName, and MODELO into that screen's
     * bundle, sets the title, then swaps the fragment into the container. An unknown number
     * commits an empty transaction.
     */
    void scrollScreen(int screen) {
        // Begin the transaction
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (screen) {
            case 7:   //Telefonos
                bundleToProg7.putString("DEVICE_ID", ConnectionProfileList.getInstance(MainActivity.this).getProfileByName(profileName).getDeviceID());
                bundleToProg7.putString("MODELO",miEquipo);
                // M3D panels show the keys fragment on screen 7, while other models show the
                // phones fragment.
                if (devType.equals(M3D) ) {
                    TextView tv = findViewById(R.id.tvProfileName);
                    tv.setText("CLAVES");
                    ft.replace(R.id.contenedorFragments, prog7ClavesFragment);
                } else {
                    TextView tv = findViewById(R.id.tvProfileName);
                    tv.setText("TELEFONOS");
                    ft.replace(R.id.contenedorFragments, prog7Fragment);
                }

                break;
            case 6: //ESPECIALES
                TextView tv6 = findViewById(R.id.tvProfileName);
                tv6.setText("ESPECIALES");
                bundleToProg6.putString("DEVICE_ID", ConnectionProfileList.getInstance(MainActivity.this).getProfileByName(profileName).getDeviceID());
                bundleToProg6.putString("MODELO",miEquipo);
                ft.replace(R.id.contenedorFragments, prog6Fragment);
                break;
            case 5: // GENERALES
                TextView tv5 = findViewById(R.id.tvProfileName);
                tv5.setText("GENERALES");
                bundleToProg5.putString("DEVICE_ID", ConnectionProfileList.getInstance(MainActivity.this).getProfileByName(profileName).getDeviceID());
                bundleToProg5.putString("MODELO",miEquipo);
                ft.replace(R.id.contenedorFragments, prog5Fragment);
                break;
            case 4: // TIPO DE ZONAS
                TextView tv4 = findViewById(R.id.tvProfileName);
                tv4.setText("TIPO DE ZONAS");
                bundleToProg4.putString("DEVICE_ID", ConnectionProfileList.getInstance(MainActivity.this).getProfileByName(profileName).getDeviceID());
                bundleToProg4.putString("MODELO",miEquipo);
                ft.replace(R.id.contenedorFragments, prog4Fragment);
                break;
            case 3: // ZONAS
                TextView tv3 = findViewById(R.id.tvProfileName);
                tv3.setText("ZONAS");
                bundleToProg3.putString("DEVICE_ID", ConnectionProfileList.getInstance(MainActivity.this).getProfileByName(profileName).getDeviceID());
                bundleToProg3.putString("MODELO",miEquipo);
                ft.replace(R.id.contenedorFragments, prog3Fragment);
                break;
            case 2: // USUARIOS
                TextView tv2 = findViewById(R.id.tvProfileName);
                tv2.setText("USUARIOS");
                bundleToProg2.putString("DEVICE_ID", ConnectionProfileList.getInstance(MainActivity.this).getProfileByName(profileName).getDeviceID());
                bundleToProg2.putString("MODELO",miEquipo);
                ft.replace(R.id.contenedorFragments, prog2Fragment);
                break;
            case 1: //DISPOSITIVOS
                TextView tv1 = findViewById(R.id.tvProfileName);
                tv1.setText("DISPOSITIVOS");
                bundleToProg1.putString("DEVICE_ID", ConnectionProfileList.getInstance(MainActivity.this).getProfileByName(profileName).getDeviceID());
                bundleToProg1.putString("MODELO",miEquipo);
                ft.replace(R.id.contenedorFragments, prog1Fragment);
                break;
            case 0: //UPGRADE
                TextView tv0 = findViewById(R.id.tvProfileName);
                tv0.setText("UPGRADE");
                bundleToProg0.putString("DEVICE_ID", ConnectionProfileList.getInstance(MainActivity.this).getProfileByName(profileName).getDeviceID());
                bundleToProg0.putString("MODELO",miEquipo);
                ft.replace(R.id.contenedorFragments, prog0Fragment);
                break;
            default:
                break;
        }
        ft.commit();
    }

    /**
     * MIP, MGO and M3D models go down to screen 0 and redraw even when already there. IC2 only has
     * screens 5 and 6, so it moves only from 6 to 5. Any other model does nothing.
     */
    public void mostrarPantallasDown(String equipo)
    {
        Log.d(TAG, "Pantallas Down: Equipo:"+miEquipo);
        Utils.performHapticFeedback(this);
        if(equipo.equals(MIP_DISC) || equipo.equals(MIP) || equipo.equals(MGO_BASE) || equipo.equals(MGO_PLUS) || equipo.equals(M3D) )
        {
            if (progScreenNumber > 0) {
                progScreenNumber--;
            }
            scrollScreen(progScreenNumber);
        }
        // Example: IC2 at 6 goes to 5 and redraws; at 5 nothing changes and nothing is redrawn.
        if(equipo.equals(IC2))
        {
            if (progScreenNumber > 5) {
                progScreenNumber--;
                scrollScreen(progScreenNumber);
            }
        }
    }

    /**
     * Upper limit is 7 for MIP_DISC and M3D and 6 for MIP, MGO_BASE, MGO_PLUS and IC2. At the
     * limit the current screen is redrawn; an unmatched model does nothing.
     */
    public void mostrarPantallasUp(String equipo)
    {
        Log.d(TAG, "Pantallas Up: Equipo:"+miEquipo);
        Utils.performHapticFeedback(this);
        if(equipo.equals(MIP_DISC))
        {
            // Example: MIP_DISC at 6 moves to 7 and shows phones; pressing again stays at 7.
            if (progScreenNumber < 7) {
                progScreenNumber++;
            }
            scrollScreen(progScreenNumber);
        }
        else if(equipo.equals(MIP))
        {
            if (progScreenNumber < 6) {
                progScreenNumber++;
            }
            scrollScreen(progScreenNumber);
        }
        else if(equipo.equals(M3D))
        {
            if (progScreenNumber < 7) {
                progScreenNumber++;
            }
            scrollScreen(progScreenNumber);
        }
        else if(equipo.equals(MGO_BASE) || equipo.equals(MGO_PLUS))
        {
            if (progScreenNumber < 6) {
                progScreenNumber++;
            }
            scrollScreen(progScreenNumber);
        }
        else if(equipo.equals(IC2))
        {
            if (progScreenNumber < 6) {
                progScreenNumber++;
            }
            scrollScreen(progScreenNumber);
        }
    }

    /**
     * The coordinates are the ones held right after requestLocation returns: a last known fix if
     * there was one, otherwise the previous values, which can still be 0,0. The single update
     * requested there arrives later.
     */
    public void armarMensaje() {

        requestLocation();
        // The buffer is shared, so it is emptied first to avoid appending to the previous message.
        smsBody.delete(0, smsBody.length());
        smsBody.append("S.O.S\r\n");
        smsBody.append("http://maps.google.com/?q=");
        smsBody.append(lastLatitud);
        smsBody.append(",");
        smsBody.append(lastLongitud);
    }

    /**
     * Shares the SOS text as plain text with one fixed target package.
     */
    public void openWapp() {
        Utils.performHapticFeedback(this);
        armarMensaje();
        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.setType("text/plain");
        waIntent.putExtra(Intent.EXTRA_TEXT, smsBody.toString());
        waIntent.setPackage("com.whatsapp");
        startActivity(waIntent);    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the number comes from the
     * "phone" preference or a built-in default.
     */
    public void llamar911() {
        Utils.performHapticFeedback(this);
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+ prefs.getString("phone", "911")));
        startActivity(intent);
    }

    public void calificarApp() {

        AlertDialog.Builder builder;
        // The material alert theme is used from Android 5.0; older versions take the default
        // dialog theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(MainActivity.this);
        }
        builder.setTitle("Calificar Marshall Smart")
                .setMessage("Tu comentario es muy importante para nosotros, por favor valora o deja un comentario para poder mejorar esta aplicación  Gracias por tu ayuda!")
                .setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
        // Being the last call, this listener and label are the ones the positive button shows.
        builder.setPositiveButton("Calificar", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInvitar, final int id)
            {
                // Failure to find a handler for the store page is caught and ignored, so the
                // dialog just closes.
                try{
                    final Intent intentCalificar = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sf.ms"));
                    startActivity(intentCalificar);
                }catch(ActivityNotFoundException ex){
                }
            }
        });
        builder.setNegativeButton("Mas tarde", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface d, final int id)
            {
                d.cancel();
            }
        });
        builder.show();
    }

    /**
     * The topic is a fixed prefix plus deviceID followed by password, and the payload is password
     * followed by tipo. Example: deviceID "D1", password "P", tipo "X" gives a topic ending "D1P"
     * and payload "PX".
     */
    public void sendMqtt(String tipo, CharSequence msgTexto) {

        // Reconnects before each send in case the connection dropped since onCreate.
        if (!mqttConnection.isConnected()) {
            mqttConnection.connect();
        }

        // Both values come from a fresh lookup of the current profile by name.
        String deviceID = ConnectionProfileList.getInstance(this).getProfileByName(profileName).getDeviceID().toString();
        String password = ConnectionProfileList.getInstance(this).getProfileByName(profileName).getPassword().toString();

        String devTopic = "MWIFI_1/cmds/"+deviceID + password;
        String msg = password+ tipo ;


        Utils.performHapticFeedback(this);

        Log.d(TAG, "pruebaMqtt: devTopic:"+devTopic);

        if (mqttConnection.isConnected()) {
            Log.d(TAG, "pruebaMqtt: Connected");
        } else {
            Log.d(TAG, "pruebaMqtt: Disconnected");
        }

        try {
            mqttConnection.publish(devTopic, msg);
        } catch (Exception e) {
            Log.d(TAG, "pruebaMqtt: excepcion");
            return;                 // not sent: nothing is announced
        }

        // Reached only when publish returned without an exception.
        speakOut(msgTexto);


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.i(TAG, "onBackPressed() called");
    }

    /**
     * Also runs right after onCreate, so the first fragment on screen is chosen here.
     */
    @Override
    public void onResume() {
        // the device and upgrade listeners that onPause removed follow the panel again
        if (deviceListener != null) { msgDevice.removeEventListener(deviceListener); msgDevice.addValueEventListener(deviceListener); }
        // Removing before adding keeps the listeners registered only once even if onPause or
        // onStop did not detach them.
        if (upGradeListener != null) { msgUpGrade.removeEventListener(upGradeListener); msgUpGrade.addValueEventListener(upGradeListener); }
        // Shows all buttons and then, in user mode, hides back and forward again, leaving only
        // back-to-main.
        showToolBarButtons();
        if (modoProgramacion == false) {
            hideToolBarButtons(1);   //Parametro cero oculto todo  y 1 oculto Right y in
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.contenedorFragments, user1Fragment);
            ft.commit();

        }
        // IC2 starts at screen 5, its first screen; other models keep the screen they were on.
        if (modoProgramacion == true) {
            if(miEquipo.equals(IC2))  progScreenNumber = 5;
            scrollScreen(progScreenNumber);
        }
        Log.d(TAG, "onResume");
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Don't forget to shutdown tts!
        if (tts != null) {
            // Stop ends any speech in progress; shutdown releases the engine, and tts can't be
            // used after that.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
    }

    @Override
    public void onPause() {
        // Detaching while paused keeps snapshots from changing miEquipo while the screen is not in
        // front; onResume attaches them again.
        if (deviceListener != null) msgDevice.removeEventListener(deviceListener);
        if (upGradeListener != null) msgUpGrade.removeEventListener(upGradeListener);
        super.onPause();
        Log.d(TAG, "onPause: ");

    }

    @Override
    public void onStop() {
        if (deviceListener != null) msgDevice.removeEventListener(deviceListener);
        if (upGradeListener != null) msgUpGrade.removeEventListener(upGradeListener);
        super.onStop();
        Log.d(TAG, "onStop: ");

    }

    /**
     * Only the network provider is used; if it is off nothing is read and the coordinates keep
     * their old values.
     */
    public void requestLocation() {

        locationManager = (LocationManager) MainActivity.this.getSystemService(LOCATION_SERVICE);
        boolean network_enabled;
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (network_enabled) {
            runtimePermissionHelper.isPermissionAvailable(Manifest.permission.ACCESS_FINE_LOCATION);
            runtimePermissionHelper.isPermissionAvailable(Manifest.permission.ACCESS_COARSE_LOCATION);
            runtimePermissionHelper.isPermissionAvailable(Manifest.permission.CALL_PHONE);

            // Both fine and coarse permission must be granted; otherwise no location is read.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // Feeding the cached fix in straight away lets armarMensaje use it at once; the
                // single update arrives later on this thread's looper, since the looper argument
                // is null.
                if (lastKnown != null) locationListener.onLocationChanged(lastKnown);
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            }
        }else{
            Log.d(TAG, "nada enable");
        }
    }


    /**
     * A coordinate of exactly 0 is skipped and the previous value kept. Example: latitude 0,
     * longitude 10 updates only lastLongitud.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location.getLatitude() != 0) lastLatitud  = location.getLatitude();
            if (location.getLongitude() != 0) lastLongitud  = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };



    //--------------------------------------Voz
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Uses the device's default locale; if its language data is missing or unsupported,
            // only an error is logged.
            int result = tts.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            } else {
                // User mode passes an empty string, which speakOut ignores; programming mode
                // speaks the welcome text.
                if (modoProgramacion == false) {
                    speakOut("");
                } else {
                    speakOut(getString(R.string.ia_bienvenida));

                }
            }

        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    /**
     * Speaks only when the text is not empty and the "speechApp" preference is true. QUEUE_FLUSH
     * cuts off whatever is being spoken.
     */
    public void speakOut(CharSequence texto) {
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        if (!texto.equals("") && prefs.getBoolean("speechApp", false)) {
            tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "id1");
        }
    }

    /**
     * 0 hides back, back-to-main and forward; 1 hides back and forward only; any other value
     * changes nothing.
     */
    public void hideToolBarButtons(int totalUnparcial) {
        if (totalUnparcial == 0) {
            btnBack.setVisibility(View.INVISIBLE);
            btnBackToMain.setVisibility(View.INVISIBLE);
            btnForward.setVisibility(View.INVISIBLE);
        }
        if (totalUnparcial == 1) {
            btnBack.setVisibility(View.INVISIBLE);
            btnForward.setVisibility(View.INVISIBLE);
        }
    }
    public void showToolBarButtons( ) {
            btnBack.setVisibility(View.VISIBLE);
            btnBackToMain.setVisibility(View.VISIBLE);
            btnForward.setVisibility(View.VISIBLE);
    }

    /**
     * DEVICE_ID is put into the bundle before commit runs the transaction, so the history fragment
     * finds it.
     */
    public void gotoHistorial() {

        Utils.performHapticFeedback(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.contenedorFragments, historialFragment);
        bundleToHistorial.putString("DEVICE_ID", ConnectionProfileList.getInstance(MainActivity.this).getProfileByName(profileName).getDeviceID());
        ft.commit();
    }
    /**
     * Below Android 6.0, or with usoInterno true, nothing is requested and runtimePermissionHelper
     * stays null.
     */
    private void solicitarPermisos() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!usoInterno) {
                runtimePermissionHelper = RuntimePermissionHelper.getInstance(this);
                if (!runtimePermissionHelper.isAllPermissionAvailable()) {
                    runtimePermissionHelper.setActivity(this);
                    runtimePermissionHelper.requestPermissionsIfDenied();
                }
            }
        }
    }
    private void time() {
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(3000);  //Pause of 3 Seconds...
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }, 3000);
    }
}
