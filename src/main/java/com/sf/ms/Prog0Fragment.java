/*
 * Shows a device's model, firmware revisions and upgrade levels from the realtime database, and
 * lets the user send an upgrade or downgrade command. onCreate reads the device id and model from
 * the arguments, and onCreateView builds the views and button handlers. onResume attaches database
 * listeners that reclassify the device into miEquipo and refresh the screen through
 * mostrarInfoEquipo. The buttons later read the level fields those listeners filled. Each click
 * writes a log entry under upgradesLog and then sends the command through the hosting
 * MainActivity, and onPause detaches the listeners that onResume attaches again.
 */
package com.sf.ms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Prog0Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Prog0Fragment extends Fragment {

    private static final String TAG = "Prog0Fragment";

    /**
     * These are matched against the devType field read from the database. MGO_BASE and MGO_PLUS
     * never come from there; they are set only once the upgrade level matches descBase or
     * descPlus.
     */
    public static final String MGO = "MGO";
    public static final String MGO_BASE = "MGO_BASE";
    public static final String MGO_PLUS = "MGO_PLUS";

    /**
     * DISC is searched for inside both firmware revision strings, and an MIP device whose two
     * revisions both contain it is shown as MIP_DISC.
     */
    public static final String MIP = "MIP";
    public static final String M3D = "M3D";
    public static final String DISC = "DISC";
    public static final String MIP_DISC ="MIP_DISC";

    /**
     * These are read only at click time: the radio buttons choose the log type, and the text
     * becomes the log description.
     */
    private EditText etComentarios;
    private RadioButton rbFinal;
    private RadioButton rbDistribuidor;

    // TextView Modelo
    private TextView tvModelo;
    private TextView tvFirmPic;
    private TextView tvFirmWiFi;
    private TextView tvLevelActual;
    private TextView tvLevelBase;
    private TextView tvLevelPlus;

    /**
     * Both buttons are enabled only while miEquipo is MGO_BASE or MGO_PLUS, as set in
     * mostrarInfoEquipo.
     */
    private Button btnDownGrade;
    private Button btnUpGrade;
    View vista;

    // Serial Number
    String deviceID;

    // Database Reference
    private FirebaseDatabase database = null;

    // Log de Upgrades
    private DatabaseReference upgradesLogRef = null;

    //Estados globales
    private DatabaseReference estadoGlobalRef = null;

    // Referencia al campo password
    private DatabaseReference passwordRef = null;

    // Listeners
    private ValueEventListener deviceListener = null;
    /**
     * This is replaced each time device data changes for an MGO device. It is kept so the previous
     * listener can be removed first, and so onPause and onDetach can detach it.
     */
    private ValueEventListener upGradeListener = null;
    private ValueEventListener passwordListener = null;

    // Message References
    private DatabaseReference msgDevice    = null;
    private DatabaseReference msgUpGrade   = null;

    /**
     * These hold copies of the last device snapshot; a missing child sets the matching field to
     * null.
     */
    String firmBaseRev="";
    String firmComRev="";
    String hwBaseRev="";
    String devType="";

    /**
     * Filled by the upgrade listener. The buttons send upGradeLevelBase or upGradeLevelPlus, which
     * stay empty strings until that listener first fires.
     */
    String upGradeLevelActual="";
    String upGradeLevelBase="";
    String upGradeLevelPlus="";

    /**
     * This is the model label shown in tvModelo. It starts as VACIO, becomes the MODELO argument
     * in onCreate, and is then replaced by the classification made from database data.
     */
    String miEquipo="VACIO";

    /**
     * Keeps the last non-empty password read; an empty or missing value leaves it unchanged.
     */
    String passwordLeida="";

    /**
     * Both values go into the fragment's argument bundle, so they are still available when the
     * system recreates the fragment.
     */
    public static Prog0Fragment newInstance(String deviceID, String modelo) {
        Prog0Fragment fragment = new Prog0Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("MODELO", modelo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainActivity) getActivity()).speakOut("up grade");
        // With no arguments, deviceID stays null and miEquipo keeps VACIO. With arguments but a
        // missing key, the defaults 00000000 and SIN DEFINIR apply.
        if (getArguments() != null) {
            deviceID = getArguments().getString ("DEVICE_ID","00000000");
            miEquipo = getArguments().getString("MODELO","SIN DEFINIR");
            Log.d(TAG,"EQUIPO: " + miEquipo);
        }
    }


    @Override
    public void onResume() {

        // The references are rebuilt from deviceID on every resume, so the three per-device nodes
        // all sit under <deviceID>/config.
        database = FirebaseDatabase.getInstance();
        upgradesLogRef   = database.getReference("upgradesLog");
        passwordRef = database.getReference(deviceID + "/config/credentials");
        msgDevice    = database.getReference(deviceID + "/config/device");
        msgUpGrade    = database.getReference(deviceID + "/config/upgrade");

        deviceListener = msgDevice.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.

                firmBaseRev = dataSnapshot.child("/firmBaseRev").getValue(String.class);
                firmComRev = dataSnapshot.child("/firmComRev").getValue(String.class);
                hwBaseRev = dataSnapshot.child("/hwBaseRev").getValue(String.class);
                devType = dataSnapshot.child("/devType").getValue(String.class);
                // With no devType the snapshot is ignored, and the screen keeps whatever it last
                // showed.
                if(devType == null) return;

                // MIP_DISC requires both firmware strings to contain "DISC". If only one does, or
                // one is missing, the next branch picks plain MIP.
                if(devType.equals(MIP) && ((String.valueOf(firmBaseRev).contains(DISC)) && (String.valueOf(firmComRev).contains(DISC)))){
                    Log.d(TAG,"MARSHALL IP con DISC");
                    miEquipo=MIP_DISC;
                    mostrarInfoEquipo();
                }else if(devType.equals(MIP) && ((!String.valueOf(firmBaseRev).contains(DISC)) || (!String.valueOf(firmComRev).contains(DISC)))){
                    Log.d(TAG,"MARSHALL IP sin DISC");
                    miEquipo=MIP;
                    mostrarInfoEquipo();
                }else if(devType.equals(M3D)){
                    Log.d(TAG,"MARSHALL DIGITAL");
                    miEquipo=M3D;
                    mostrarInfoEquipo();
                }
                else if(devType.equals(MGO)) {
                    miEquipo=MGO;
                    mostrarInfoEquipo();
                    Log.d(TAG,"MARSHALL GO");

                    // A new upgrade listener is registered on each device data change, in place of
                    // the one before; upGradeListener holds it.
                    if(upGradeListener!=null) msgUpGrade.removeEventListener(upGradeListener);
                    upGradeListener = msgUpGrade.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            upGradeLevelActual = dataSnapshot.child("/level").getValue(String.class);
                            upGradeLevelBase   = dataSnapshot.child("/descBase").getValue(String.class);
                            upGradeLevelPlus   = dataSnapshot.child("/descPlus").getValue(String.class);

                            // If level equals neither descBase nor descPlus, miEquipo stays MGO.
                            // If both descriptions equal the level, both checks pass and the
                            // second one leaves MGO_PLUS. Example: level P, descBase B and
                            // descPlus P give MGO_PLUS.
                            if(upGradeLevelActual!=null) {
                                // MGO.equals(devType) re-checks the shared field, which a later
                                // device snapshot may have changed since this listener was
                                // registered.
                                if ((upGradeLevelActual.equals(upGradeLevelBase))&&(MGO.equals(devType))) {
                                    miEquipo=MGO_BASE;
                                    mostrarInfoEquipo();
                                    Log.d(TAG,MGO_BASE);
                                }

                                if ((upGradeLevelActual.equals(upGradeLevelPlus))&&(MGO.equals(devType))) {
                                    miEquipo=MGO_PLUS;
                                    mostrarInfoEquipo();
                                    Log.d(TAG,MGO_PLUS);
                                }


                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            // Failed to read value
                            Log.d(TAG, "Failed to read value.", error.toException());
                        }
                    });
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });
        // The password node is watched independently of the device data, and nothing on screen
        // depends on it.
        passwordListener = passwordRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                String value = dataSnapshot.child("/password").getValue(String.class);

                Log.d(TAG,"CONN: password read");
                if((value!=null) && (value.isEmpty()==false)) {
                    passwordLeida = value;
                }

            }
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });
        Log.d(TAG,"On Resume");
        super.onResume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState ) {

        // The views are looked up here, before onResume attaches the listeners whose callbacks
        // call mostrarInfoEquipo.
        vista=inflater.inflate(R.layout.fragment_prog0, container, false);
        tvModelo=vista.findViewById(R.id.tvModelo);
        tvFirmPic=vista.findViewById(R.id.tvFirmPic);
        tvFirmWiFi=vista.findViewById(R.id.tvFirmWiFi);

        tvLevelActual=vista.findViewById(R.id.tvLevelActual);
        tvLevelBase=vista.findViewById(R.id.tvLevelBase);
        tvLevelPlus=vista.findViewById(R.id.tvLevelPlus);

        rbFinal = vista.findViewById(R.id.rbFinal);
        rbDistribuidor = vista.findViewById(R.id.rbDistribuidor);
        etComentarios = vista.findViewById(R.id.etComentarios);

        btnUpGrade=vista.findViewById(R.id.btnUpGrade);
        btnDownGrade=vista.findViewById(R.id.btnDownGrade);

        btnDownGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The command has the form PROG_UPGRADE;<level>;0;<user>;<yyyy-MM-dd HH:mm>#. A
                // downgrade targets descBase.
                StringBuffer command = new StringBuffer();

                command.append(getString(R.string.PROG_UPGRADE));
                command.append(";");
                // Example: with descBase L1 the command reads
                // <PROG_UPGRADE>;L1;0;<user>;<yyyy-MM-dd HH:mm>#, where the prefix comes from the
                // string resource.
                command.append(upGradeLevelBase + ";");
                command.append("0" + ";");
                command.append(getUsername() + ";");
                command.append(getFormattedDate(0));
                command.append("#");

                String tipo;
                // The log type is final in every state other than the distribuidor radio being
                // checked, including neither radio being checked.
                if (rbDistribuidor.isChecked()) {
                    tipo = "distribuidor";
                }
                else {
                    tipo = "final";
                }
                // The log entry is written before the command is sent. The user name and date are
                // fetched again here, separately from the ones in the command.
                writeNewPost(getUsername(), getFormattedDate(0),"downGrade",tipo,etComentarios.getText().toString());

                ((MainActivity)getActivity()).sendMqtt(command.toString(),"realizando un down grade del equipo");
            }
        });
        btnUpGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StringBuffer command = new StringBuffer();

                command.append(getString(R.string.PROG_UPGRADE));
                command.append(";");
                // The upgrade puts descPlus in the level slot. Otherwise it matches the downgrade
                // command; the int 0 appends the same text as the string "0".
                command.append(upGradeLevelPlus + ";");
                command.append(0 + ";");
                command.append(getUsername() + ";");
                command.append(getFormattedDate(0));
                command.append("#");

                String tipo;
                if (rbDistribuidor.isChecked()) {
                    tipo = "distribuidor";
                }
                else {
                    tipo = "final";
                }

                writeNewPost(getUsername(), getFormattedDate(0),"upGrade",tipo,etComentarios.getText().toString());


                ((MainActivity)getActivity()).sendMqtt(command.toString(),"realizando un up grade del equipo");
            }
        });

        return vista;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // The device, upgrade and password listeners are detached here; onResume adds them again.
        if(deviceListener!=null) {
            msgDevice.removeEventListener(deviceListener);
        }
        if(upGradeListener!=null) {
            msgUpGrade.removeEventListener(upGradeListener);
        }
        if(passwordListener!=null) {
            passwordRef.removeEventListener(passwordListener);
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        // This repeats, for the device and upgrade listeners, the removal that onPause does.
        if(deviceListener!=null) {
            msgDevice.removeEventListener(deviceListener);
        }
        if(upGradeListener!=null) {
            msgUpGrade.removeEventListener(upGradeListener);
        }
        super.onDetach();
    }

    // Funcion para mostrar toda la informacion
    public void mostrarInfoEquipo(){
        // Shows the current model and firmware strings. The level texts and the buttons depend on
        // whether an MGO level was matched.
        tvModelo.setText(miEquipo);
        tvFirmPic.setText(firmBaseRev);
        tvFirmWiFi.setText(firmComRev);

        // Only a matched MGO level fills the levels and enables both buttons. For every other
        // model, including plain MGO, the levels read No disponible and both buttons are disabled.
        if((miEquipo.equals(MGO_BASE))||(miEquipo.equals(MGO_PLUS))){
            tvLevelActual.setText(upGradeLevelActual);
            tvLevelBase.setText(upGradeLevelBase);
            tvLevelPlus.setText(upGradeLevelPlus);
            btnDownGrade.setEnabled(true);
            btnUpGrade.setEnabled(true);
        }else{
            tvLevelActual.setText("No disponible");
            tvLevelBase.setText("No disponible");
            tvLevelPlus.setText("No disponible");
            btnDownGrade.setEnabled(false);
            btnUpGrade.setEnabled(false);
        }
    }

    /**
     * modo 0 gives minute precision, used for commands and log dates. Any other value gives year
     * and month, which writeNewPost uses as a grouping node. Each call makes a new
     * SimpleDateFormat with the device's default locale and time zone.
     */
    public static String getFormattedDate(int modo) {
        String timestamp;
        if(modo==0){
            // "HH" is the 24-hour clock, so 14:05 and 02:05 stay apart.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            timestamp = df.format(Calendar.getInstance().getTime());
        }else{
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
            timestamp = df.format(Calendar.getInstance().getTime());
        }
        return timestamp;

    }
    /**
     * Returns the text before the first @ in the name of the first Google-type account on the
     * device; a name of the form local@domain yields local. With no such account, or a name
     * without @, it returns null.
     */
    public String getUsername(){
        Account[] accounts = AccountManager.get(getContext()).getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();
        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }
        if (!possibleEmails.isEmpty() && (possibleEmails.get(0) != null)) {
            String[] parts = possibleEmails.get(0).split("@");
            if(parts.length>1){
                return parts[0];
            }
        }
        return null;
    }
    private void writeNewPost(String username, String date,String action,String type,String description) {


        // push().getKey() only generates a unique key under upgradesLog/<deviceID> and writes
        // nothing there; the key is then reused in a different path.
        String key = upgradesLogRef.child(deviceID).push().getKey();
        Post post = new Post(username, date,action,type,description);
        Map<String, Object> postValues = post.toMap();

        Map<String, Object> childUpdates = new HashMap<>();
        // The entry lands at upgradesLog/<yyyy-MM>/<deviceID>/<key>, which groups the log by month
        // and then by device.
        childUpdates.put("/" + getFormattedDate(1) + "/" + deviceID +"/" + key, postValues);

        // updateChildren writes only the listed path, leaving other months and devices as they
        // are.
        upgradesLogRef.updateChildren(childUpdates);
    }
}
