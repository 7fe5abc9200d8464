/*
 * Shows the saved connection profiles as a list and is where a profile is opened, edited, deleted
 * or switched into programming mode. onCreate builds the rows from ConnectionProfileList,
 * subscribes to one messaging topic per profile, wires the button, click and long-click handlers,
 * and finally calls readGlobalConfig. readGlobalConfig reads the "globalConfig" node once and then
 * does one of three things: it forces an update dialog, shows a broadcast message once, or goes on
 * to checkInitSteps, which opens the profile named by a notification extra. The programming-mode
 * option starts four independent single-value reads. Their callbacks write the shared fields
 * progFlag, onLineFlag, miEquipo and the firmware strings, which the confirmation dialog reads
 * later when its button is tapped.
 */
package com.sf.ms;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ProfileListActivity extends AppCompatActivity {
    private static final String TAG = "ProfileListActivity";

    private ImageView btnAdd = null;
    private ImageView btnConfig = null;
    private TextView tvAppVersion = null;

    private ListView listView;
    private ProfileListArrayAdapter adapter;
    private ArrayList<ItemListContent> items;
    /**
     * Device type codes that are passed as the fourth argument of Utils.gotoMain in programming
     * mode; the normal-mode calls pass "INDEF" instead. Only MGO_BASE, MGO_PLUS, MIP, MIP_DISC,
     * M3D and IC2 are ever assigned to miEquipo in this class.
     */
    public static final String MGO_BASE="MGO_BASE";
    public static final String MGO_PLUS="MGO_PLUS";
    public static final String MIP="MIP";
    public static final String MIP_DISC="MIP_DISC";
    public static final String M3D="M3D";
    public static final String DISC="DISC";
    public static final String IC2="IC2";
    public static final String MGO="MGO";
    /**
     * Shared by the long-press menu actions: the datosInstalador and modoProgramacion cases each
     * overwrite it with the deviceID of the long-pressed profile before building database paths
     * from it.
     */
    String deviceID;
    /**
     * Written only by the Firebase callbacks in the programming-mode case and read only by that
     * case's "yes" button; both are only ever assigned true or false, so the unboxing in progFlag
     * && onLineFlag does not meet a null.
     */
    Boolean progFlag=false;
    Boolean onLineFlag=false;

    /**
     * These references are reassigned on each programming-mode selection, so they always point at
     * the nodes of the profile chosen most recently.
     */
    private FirebaseDatabase database=null;
    private DatabaseReference progRef=null;
    private DatabaseReference connectedRef=null;
    private DatabaseReference msgDevice=null;
    private DatabaseReference msgUpGrade=null;

    /**
     * Filled from the /config/device snapshot; getValue returns null for a missing child, so any
     * of these can become null after a read. For that reason the classification wraps them in
     * String.valueOf, which yields the text "null" rather than throwing.
     */
    String firmBaseRev="";
    String firmComRev="";
    String hwBaseRev="";
    String devType="";
    /**
     * "VACIO" means no device type was determined; if no read assigns a type, this value is what
     * reaches Utils.gotoMain.
     */
    String miEquipo="VACIO";
    String upGradeLevel="";

    /**
     * Steps run in this order so that the list, adapter and handlers exist before readGlobalConfig
     * can show a dialog or navigate away through checkInitSteps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);

        tvAppVersion = findViewById(R.id.tvAppVersion);
        // The version label shown on screen is a hard-coded string and is not read from the
        // package info.
        tvAppVersion.setText("1.14");

        btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setHapticFeedbackEnabled(true);
        btnAdd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Utils.performHapticFeedback(ProfileListActivity.this);

                // The capacity check comes before the editor is opened, so when the list is full
                // only the alert appears and no new-profile screen starts.
                if (ConnectionProfileList.getInstance(ProfileListActivity.this).isFull()) {

                    Utils.alert(ProfileListActivity.this, R.string.alert_general_title,
                            R.string.msg_too_much_profiles);

                } else {

                    // No "profileName" extra is added here; the edit menu action adds one, and
                    // that is what separates editing an existing profile from creating a new one.
                    Intent intent = new Intent(ProfileListActivity.this, ProfileABMActivity.class);

                    startActivity(intent);

                }

            }

        });

        btnConfig = findViewById(R.id.btnConfig);
        btnConfig.setHapticFeedbackEnabled(true);
        btnConfig.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Utils.performHapticFeedback(ProfileListActivity.this);

                Intent intent = new Intent(ProfileListActivity.this, PreferenciasActivity.class);

                startActivity(intent);

            }

        });

        // items and contentArray are filled in the same order as getProfiles(), so a list
        // position, an items index and a profile index all refer to the same profile. askAndDelete
        // depends on that alignment.
        items = new ArrayList<ItemListContent>();

        String contentArray[];

        ArrayList<ConnectionProfile> arrayList = ConnectionProfileList.getInstance(this).getProfiles();

        // contentArray mainly tells the ArrayAdapter how many rows there are; getView takes the
        // shown text from items.
        contentArray = new String[arrayList.size()];

        for (int i = 0; i < arrayList.size(); i++) {

            ConnectionProfile cpp = arrayList.get(i);

            contentArray[i] = cpp.getProfileName();

            items.add(new ItemListContent(cpp.getProfileName()));

            // miEquipo is only assigned in the programming-mode callbacks, so while onCreate runs
            // this always logs "VACIO".
            Log.d(TAG,"miEquipo desde profile list:"+miEquipo);

            /*
             * Suscribirse a los temas de cada perfil
             */
            FirebaseMessaging.getInstance().subscribeToTopic(cpp.getDeviceID() + cpp.getGrupoSuscriptor());
            // The topic is the plain concatenation of deviceID and grupoSuscriptor; for example,
            // deviceID "A1" with group "G" gives the topic "A1G". askAndDelete builds the same
            // string to unsubscribe.
            Log.d(TAG,"suscribe to Topic : "+cpp.getDeviceID() + cpp.getGrupoSuscriptor());

        }

        adapter = new ProfileListArrayAdapter(this, contentArray, items);

        listView = findViewById(R.id.profile_list);
        listView.setAdapter(adapter);
        listView.setHapticFeedbackEnabled(true);

        // A tap remembers the profile name as the last used one and opens the main screen in
        // normal mode with device type "INDEF".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id) {

                Utils.performHapticFeedback(ProfileListActivity.this);

                // The "Preferencias" file and its "lastProfileName" key are shared with
                // askAndDelete, which blanks the key, and with checkInitSteps, which sets it from
                // a notification.
                SharedPreferences prefs = getSharedPreferences("Preferencias",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("lastProfileName", items.get(position).getText());

                // apply() writes in the background, so the saved name can still be pending while
                // gotoMain is called on the next line.
                editor.apply();

                Utils.gotoMain(ProfileListActivity.this, items.get(position).getText(),false,"INDEF");

            }

        });

        // Returning true from this listener consumes the long press, so the normal item click does
        // not also fire and open the main screen.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> a, final View v, final int positionSelected, final long id){

                Utils.performHapticFeedback(ProfileListActivity.this);

                // The popup is anchored to the pressed row view and is built fresh on every long
                // press.
                PopupMenu popup = new PopupMenu(ProfileListActivity.this, v);

                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.menu, popup.getMenu());

                // Forzar que el menu muestre los iconos
                try {
                    // Reflection reaches PopupMenu's private mPopup helper and calls its
                    // setForceShowIcon(true) so the menu shows its icons. If the field or method
                    // is missing, the exception is swallowed and the menu still opens, just
                    // without icons.
                    Field mFieldPopup=PopupMenu.class.getDeclaredField("mPopup");
                    mFieldPopup.setAccessible(true);
                    Object mPopup = mFieldPopup.get(popup);
                    mPopup.getClass().getDeclaredMethod("setForceShowIcon", boolean.class).invoke(mPopup, true);
                } catch (Exception e){
                    // Algo salio mal con el menu
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {

                        int itemId = item.getItemId();

                        // positionSelected, captured from the long press, picks the profile for
                        // every action below; each action looks the profile up by its displayed
                        // name, except delete, which works by index.
                        switch (itemId) {

                            case R.id.editar: {
                                Intent intent = new Intent(ProfileListActivity.this, ProfileABMActivity.class);

                                // The profile name is passed as the extra, so the edit screen
                                // finds the profile by name rather than by position.
                                intent.putExtra("profileName", items.get(positionSelected).getText());

                                startActivity(intent);
                                break;
                            }

                            case R.id.datosInstalador: {
                                // Reads deviceID + "/config/especiales" once; when the
                                // "datosInstalador" child is absent the value is null and no
                                // dialog appears, only a log line.
                                database = FirebaseDatabase.getInstance();
                                deviceID = ConnectionProfileList.getInstance(ProfileListActivity.this).getProfileByName(items.get(positionSelected).getText()).getDeviceID();

                                DatabaseReference myRefInstalador = database.getReference(deviceID + "/config/especiales");

                                myRefInstalador.addListenerForSingleValueEvent(new ValueEventListener() {

                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        String infoInstalador = dataSnapshot.child("/datosInstalador").getValue(String.class);
                                        Log.d(TAG, "Datos Instalador= "+infoInstalador);

                                        if (infoInstalador!=null) {
                                            AlertDialog.Builder builder;
                                            // On API 21 and above the framework Material alert
                                            // theme is applied; older versions fall back to the
                                            // default dialog theme.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                builder = new AlertDialog.Builder(ProfileListActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                            } else {
                                                builder = new AlertDialog.Builder(ProfileListActivity.this);
                                            }
                                            builder.setTitle("Datos de su instalador")
                                                    .setMessage(infoInstalador)
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        // The positive button has an empty handler; the
                                                        // dialog closes by the default behavior of the
                                                        // button.
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .show();
                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                        // Failed to read value
                                        Log.d(TAG, "Failed to read value.", error.toException());
                                    }

                                });

                                break;
                            }

                            case R.id.manuales: {

                                // ActivityNotFoundException is thrown when no installed app can
                                // handle a VIEW intent for the web page; a short toast replaces
                                // the crash in that case.
                                try {
                                    Intent intent=new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.fabricante.example/tutoriales.php"));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(ProfileListActivity.this, "No se pudo acceder a la pagina WEB", Toast.LENGTH_SHORT).show();
                                }

                                break;
                            }

                            case R.id.borrar: {

                                // askAndDelete only shows the confirmation dialog; its "yes"
                                // clears the remembered profile name.
                                askAndDelete(positionSelected);

                                break;
                            }

                            case R.id.modoProgramacion: {

                                // what an earlier profile's reads left must not decide for this one
                                progFlag = false; onLineFlag = false; miEquipo = "VACIO";
                                // The deviceID is looked up by profile name; every path below is
                                // built from it, so all four reads target the same device node.
                                deviceID = ConnectionProfileList.getInstance(ProfileListActivity.this).getProfileByName(items.get(positionSelected).getText()).getDeviceID();

                                database = FirebaseDatabase.getInstance();
                                progRef = database.getReference(deviceID + "/estadoGlobal");

                                connectedRef = database.getReference(deviceID + "/conexion");

                                // onLineFlag becomes true only when "/conexion/estado" is exactly
                                // "online"; a missing value or any other text sets it to false.
                                connectedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        String status = dataSnapshot.child("/estado").getValue(String.class);
                                        if (status!=null && status.equals("online"))
                                            onLineFlag = true;
                                        else
                                            onLineFlag = false;
                                    }

                                    // On a cancelled read onLineFlag keeps the false value set
                                    // just before, so the dialog shows the error alert.
                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                        // Failed to read value
                                        Log.d(TAG, "Failed to read value.", error.toException());
                                    }
                                });
                                /*
                                 **  LEE EL NODO
                                 **  /estadoGlobal/prog
                                 **     prog:
                                 **       0= Modo normal
                                 **       1= Modo programacion
                                 */
                                progRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Only "0" and "1" change progFlag. An empty or missing
                                        // value, or any other text such as "2", leaves it at the
                                        // false set before the reads, which blocks entry into
                                        // programming mode.
                                        String progCurMode = dataSnapshot.child("/prog").getValue(String.class);
                                        Log.d(TAG, "MODO PROG: "+progCurMode);
                                        if( (progCurMode != null) && (!progCurMode.isEmpty())) {
                                            if (progCurMode.equals("0")) {
                                                progFlag = false;
                                            }
                                            if (progCurMode.equals("1")) {
                                                progFlag = true;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                        // Failed to read value
                                        Log.d(TAG, "Failed to read value.", error.toException());
                                    }

                                });

                                //  SUBNODO DEVICE: determina el tipo de equipo segun el firmware
                                database = FirebaseDatabase.getInstance();

                                // This recomputes the same deviceID as above; database also still
                                // refers to the same FirebaseDatabase instance.
                                deviceID = ConnectionProfileList.getInstance(ProfileListActivity.this).getProfileByName(items.get(positionSelected).getText()).getDeviceID();

                                msgDevice = database.getReference(deviceID + "/config/device");

                                msgDevice.addListenerForSingleValueEvent(new ValueEventListener() {

                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // All four strings are overwritten on every read, even
                                        // with null, so values from another device do not survive
                                        // in these fields once this callback runs.
                                        firmBaseRev = dataSnapshot.child("/firmBaseRev").getValue(String.class);
                                        firmComRev = dataSnapshot.child("/firmComRev").getValue(String.class);
                                        hwBaseRev = dataSnapshot.child("/hwBaseRev").getValue(String.class);
                                        devType = dataSnapshot.child("/devType").getValue(String.class);

                                        if (devType != null) {
                                            // The branches are checked in order and the first
                                            // match wins. For example, devType "MIP" with
                                            // firmBaseRev "X-DISC" and firmComRev "Y-DISC" gives
                                            // MIP_DISC; if either revision lacks "DISC", or is
                                            // null (which becomes "null"), it gives MIP. "MGO",
                                            // "M3D" and "IC2" map to their constants, and any
                                            // other devType leaves miEquipo unchanged.
                                            if (devType.equals("MIP") && String.valueOf(firmBaseRev).contains("DISC") && String.valueOf(firmComRev).contains("DISC") ) {
                                                Log.d(TAG,"MARSHALL IP con DISC");
                                                miEquipo = ProfileListActivity.MIP_DISC;
                                            }
                                            else
                                            if (devType.equals("MIP") && (!String.valueOf(firmBaseRev).contains("DISC") || !String.valueOf(firmComRev).contains("DISC")) ){
                                                Log.d(TAG,"MARSHALL IP sin DISC");
                                                miEquipo = ProfileListActivity.MIP;
                                            }
                                            else
                                            if(devType.equals("MGO"))
                                            {
                                                miEquipo = ProfileListActivity.MGO_BASE;
                                            }
                                            else
                                                if(devType.equals("M3D"))
                                            {
                                                miEquipo = ProfileListActivity.M3D;
                                            }
                                            else
                                                if(devType.equals("IC2"))
                                                {
                                                    miEquipo = ProfileListActivity.IC2;
                                                }



                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                        // Failed to read value
                                        Log.d(TAG, "Failed to read value.", error.toException());
                                    }

                                });

                                //  SUBNODO UPGRADE: distingue MGO_BASE de MGO_PLUS
                                msgUpGrade = database.getReference(deviceID + "/config/upgrade");

                                msgUpGrade.addListenerForSingleValueEvent(new ValueEventListener() {

                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // This refines the MGO case. Level "100" gives MGO_BASE
                                        // and level "101" gives MGO_PLUS, but only when devType
                                        // already holds "MGO" from the device callback;
                                        // "MGO".equals(devType) is written this way so that a null
                                        // devType compares as false.
                                        upGradeLevel = dataSnapshot.child("/level").getValue(String.class);

                                        if (upGradeLevel != null) {
                                            // Any level other than "100" or "101", or a devType
                                            // other than "MGO", leaves miEquipo as the device
                                            // callback set it.
                                            if ((upGradeLevel.equals("100") )&&("MGO".equals(devType)) ) {
                                                miEquipo = ProfileListActivity.MGO_BASE;
                                                Log.d(TAG,miEquipo);
                                            }
                                            if ( (upGradeLevel.equals("101")) && ("MGO".equals(devType)) ){
                                                miEquipo = ProfileListActivity.MGO_PLUS;
                                                Log.d(TAG,miEquipo);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                        // Failed to read value
                                        Log.d(TAG, "Failed to read value.", error.toException());
                                    }

                                });



                                // The confirmation dialog is shown right away, while the four
                                // reads are still outstanding; nothing here waits for them.
                                AlertDialog.Builder builder;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(ProfileListActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(ProfileListActivity.this);
                                }

                                builder.setTitle(getString(R.string.ia_titulo_ingreso_programacion))
                                        .setMessage(getString(R.string.ia_advertencia_ingreso_programacion))
                                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                Utils.performHapticFeedback(ProfileListActivity.this);

                                                // progFlag, onLineFlag and miEquipo are cleared and
                                                // then filled in by the asynchronous single-value
                                                // reads started above, so this button sees what this
                                                // profile's reads have given by the time it is
                                                // tapped; both flags must be true
                                                // to open the main screen in programming mode,
                                                // otherwise the error alert is shown.
                                                if(progFlag && onLineFlag)
                                                    Utils.gotoMain(ProfileListActivity.this, items.get(positionSelected).getText(),true, miEquipo);
                                                else
                                                    Utils.alert(ProfileListActivity.this, R.string.alert_general_title,
                                                            R.string.msg_modo_prog_error);
                                            }
                                        })
                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // do nothing
                                            }
                                        })
                                        .setIcon(R.mipmap.icono_040918)
                                        .show();

                                break;

                            }

                        }

                        // Every menu item, including ids not matched by the switch, is reported as
                        // handled.
                        return true;
                    }

                });

                // The popup appears only after its click listener is attached, so a choice cannot
                // arrive before the listener exists.
                popup.show();

                return true;
            }

        });

        // Runs last, so the global-config dialogs and any notification navigation come after the
        // list is ready.
        readGlobalConfig();

    }

    /**
     * These lifecycle overrides only delegate to the superclass and add no behavior.
     */
    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * item is the list position of the profile. The dialog names the profile, and "yes"
     * unsubscribes its topic, deletes it by name, blanks the remembered name, and restarts the
     * activity so onCreate rebuilds the list from the updated store.
     */
    void askAndDelete(final int item){

        AlertDialog.Builder builder;

        // The same theme choice as the other dialogs: Material alert on API 21 and above, default
        // otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(R.string.alert_general_title)
                .setMessage("Esta seguro que desea eliminar el perfil "+this.items.get(item).getText()+"?")
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        /*
                         * Desuscribirse de tema
                         */
                        // The topic name is built the same way as the subscription in onCreate
                        // (deviceID followed by grupoSuscriptor), so the unsubscribe matches the
                        // earlier subscribe. The profile is looked up by index in getProfiles(),
                        // which relies on items keeping the same order as that list.
                        String topic = ConnectionProfileList.getInstance(ProfileListActivity.this).getProfiles().get(item).getDeviceID()+
                                ConnectionProfileList.getInstance(ProfileListActivity.this).getProfiles().get(item).getGrupoSuscriptor();
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        Log.d(TAG,"onClick delete grupoSuscriptor: "+topic);
                        // Deletion is by the displayed name, while the topic above was found by
                        // index; both refer to the same profile only while items and getProfiles()
                        // keep the same order.
                        ConnectionProfileList.getInstance(ProfileListActivity.this).deleteProfile(ProfileListActivity.this.items.get(item).getText());
                        SharedPreferences.Editor editor = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                        editor.putString("lastProfileName", "");
                        editor.apply();
                        // Reiniciar la Activity para refrescar la lista
                        Intent intent = getIntent();
                        // finish() comes before startActivity so the old instance, with its stale
                        // items list, is removed and only the new one stays on the back stack.
                        finish();
                        startActivity(intent);

                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(R.mipmap.icono_040918)
                .show();

    }

    /**
     * Does nothing when there is no intent or it has no extras. When the "openDeviceID" extra is
     * non-empty and matches a stored profile by id, it remembers that profile's name and opens the
     * main screen in normal mode; an unknown id leaves the user on the list.
     */
    private void checkInitSteps() {
        if(getIntent() == null || getIntent().getExtras() == null) {                          // we have no intent, all is normal

        } else if(getIntent().getExtras().getString("openDeviceID", "").length() > 0){        // we have a notification

            String deviceID = getIntent().getExtras().getString("openDeviceID", "");
            if(deviceID != null && deviceID.length() > 0) {

                // The profile is matched by device id rather than by name, because the
                // notification extra carries only the id.
                ConnectionProfile connectionProfile = ConnectionProfileList.getInstance(this).getProfileById(deviceID);
                if(connectionProfile != null) {

                    SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

                    // Recuerda el ultimo perfil seleccionado
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("lastProfileName", connectionProfile.getProfileName());
                    editor.apply();

                    Utils.gotoMain(this, connectionProfile.getProfileName(),false,"INDEF");

                }

            }

        }

    }

    /**
     * Checks run in priority order. A minimum version above 16 shows the blocking update dialog
     * and stops. Otherwise, a new, non-empty message is shown and stops, and checkInitSteps then
     * runs from that dialog. In every remaining case checkInitSteps runs directly, so notification
     * navigation runs after the dialog that took the return path, or directly.
     */
    private void readGlobalConfig() {
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("globalConfig");

        myRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild("min_apk_version")) {
                    try {
                        // getValue throws when the stored value cannot be converted to Integer;
                        // the catch logs it and goes on with the message check, as if no version
                        // were set. For example, 17 triggers the update dialog, while 16 or lower
                        // goes on.
                        int apkVersionFromFirebase = dataSnapshot.child("min_apk_version").getValue(Integer.class);
                        if (apkVersionFromFirebase > 16){
                            showAPKVersionUpdate();
                            return;
                        }
                    } catch (Exception error) {
                        Log.e(TAG, error.getLocalizedMessage());
                    }
                }

                if (dataSnapshot.hasChild("notificaciones")) {
                    DataSnapshot notificacionesSnap = dataSnapshot.child("notificaciones");

                    // Only "mensaje" is required to exist; "time_stamp" may be missing and reads
                    // as null, and messageWasShown(null) returns false, so such a message is
                    // shown.
                    if (notificacionesSnap.hasChild("mensaje")) {
                        String message = notificacionesSnap.child("mensaje").getValue(String.class);
                        String timeStamp = notificacionesSnap.child("time_stamp").getValue(String.class);
                        // A message is skipped when its time_stamp equals the one stored when a
                        // message was last shown; for example, a stored "t1" and an incoming "t1"
                        // skip it, while an incoming "t2" shows it.
                        if (message != null && !message.isEmpty() && !messageWasShown(timeStamp) ) {
                            showMessage(message,timeStamp);
                            return;
                        }
                    }

                }

                checkInitSteps();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
                // A failed read still calls checkInitSteps, so a notification that opened the app
                // still navigates to its profile.
                checkInitSteps();
            }
        });
    }
    /**
     * The dialog cannot be dismissed by back or an outside tap. "Actualizar" opens the store page
     * and calls readGlobalConfig again, so the dialog returns while the minimum version still
     * exceeds 16, and "Cerrar" finishes the activity.
     */
    private void showAPKVersionUpdate() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.alert_general_title))
                .setIcon(R.mipmap.icono_040918);
        builder.setMessage("Debe actualizar la aplicación a la última versión para continuar utilizándola")
                .setCancelable(false)
                .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.performHapticFeedback(ProfileListActivity.this);
                        Intent viewIntent =
                                new Intent("android.intent.action.VIEW",
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.sf.ms"));
                        startActivity(viewIntent);
                        readGlobalConfig();
                    }
                })
                .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * When nothing has been stored yet, a default of "" is compared, and a null argument returns
     * false.
     */
    private boolean messageWasShown(String timeStamp) {

        // The "globalMessage" file holds only the time stamp of the last shown message under
        // "lastMessage"; showMessage is its only writer.
        SharedPreferences prefs = getSharedPreferences("globalMessage", Context.MODE_PRIVATE);
        String lastMessage = prefs.getString("lastMessage", "");
        return lastMessage.equals(timeStamp);

    }

    /**
     * The time stamp is stored before the dialog appears, so the message counts as shown even if
     * the app closes while it is open; both OK and cancel then go on to checkInitSteps.
     */
    private void showMessage(String mensaje, String timeStamp ) {

        SharedPreferences prefs = getSharedPreferences("globalMessage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastMessage", timeStamp);
        editor.apply();

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.alert_general_title))
                .setIcon(R.mipmap.icono_040918);
        builder.setMessage(mensaje)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        checkInitSteps();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        checkInitSteps();
                    }
                });
        builder.show();
    }

    /**
     * Adapter whose row count comes from the String array given to the superclass, while getView
     * takes each row's text from items; the two must have the same length and order, as onCreate
     * builds them.
     */
    class ProfileListArrayAdapter extends ArrayAdapter<String> {

        private final Context context;
        private ArrayList<ItemListContent> items;

        public ProfileListArrayAdapter(Context context, String[] contentArray, ArrayList<ItemListContent> items) {

            super(context, R.layout.item_profile_list, contentArray);

            this.context = context;

            this.items = items;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call, and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View item = inflater.inflate(R.layout.item_profile_list, parent, false);

            TextView tvProfileName = item.findViewById(R.id.label);

            tvProfileName.setText(this.items.get(position).getText());

            return item;
        }

    }

    /**
     * One list row; text holds the profile name, which the click handlers use as the key for
     * lookups by name.
     */
    class ItemListContent {

        private String text;

        private boolean connected;

        ItemListContent(String text) {

            this.text = text;

            this.connected = false;

        }

        public String getText() {

            return text;

        }

        public void setText(String text) {

            this.text = text;

        }

    }

}
