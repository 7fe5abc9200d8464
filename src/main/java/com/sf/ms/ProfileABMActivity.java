/*
 * Lets the user create a new connection profile or edit an existing one, chosen by the
 * "profileName" intent extra. A failed name lookup means creation, and a fresh ConnectionProfile
 * is used. The spinners write their selected indexes straight into the shared profile field. The
 * form fields are copied into it only when Save passes validation and the duplicate-name check.
 * Saving stores the profile in ConnectionProfileList, returns to the profile list, and moves the
 * push subscription from the old device-ID-plus-group topic to the new one. For one panel model, a
 * QR scan through CameraActivity can fill in the device ID.
 */
package com.sf.ms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

public class ProfileABMActivity extends AppCompatActivity  {
    private static final String TAG = "ProfileABMActivity";
    private static final int RC_READ_QR = 100;
    /**
     * Name passed in the intent; it is used for the lookup and, when saving, to tell whether an
     * edit renamed the profile.
     */
    String profileName = null;
    /**
     * True when the lookup found no profile, meaning a new profile is being created.
     */
    boolean isAlta = false;
    ConnectionProfile profile = null;
    /**
     * Set only when editing, from the stored profile, so that Save can unsubscribe from the topic
     * the profile used before.
     */
    String oldId=null;
    String oldGrupoSuscriptor=null;
    Button buttonReadQR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_abm); // Inicializacion del Layout
        buttonReadQR = findViewById(R.id.buttonReadQR);

        // Inicializacion de Spinners
        Spinner spModelo = findViewById(R.id.spModelo);
        Spinner spCamaras = findViewById(R.id.spCamaras);
        // A spinner position is stored as an index in the profile, so reordering either array
        // changes what existing saved indexes refer to.
        final String [] modelos = {"MARSHALL IP SIN DISC","MARSHALL IP CON DISCADOR","MARSHALL GO BASE","MARSHALL GO PLUS","INTERCELL IP","MARSHALL 3 DIGITAL"};
        final String [] camaras = {"NINGUNO", "DAHUA gDMSS Lite", "DAHUA gDMSS Plus","HIKVISION Hik-Connect","SIERA Isms 5.0", "LONGSE FreeIp","LECHANGE Easy4ip","CYGNUS", "BitVision", "EZBIZ", "XMEye", "DMSS"};
        spModelo.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,modelos));
        spCamaras.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,camaras));
        spModelo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Uses the profile field, which is assigned further down in onCreate, so selection
                // callbacks must not run before that assignment.
                profile.setPanelModelIndex(position);
                String model = modelos[position];
                // Only the "MARSHALL 3 DIGITAL" entry shows the QR button; every other model hides
                // it.
                if ( model.equals("MARSHALL 3 DIGITAL")) {
                    buttonReadQR.setVisibility(View.VISIBLE);
                } else {
                    buttonReadQR.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        buttonReadQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doReadQR();
            }
        });
        spCamaras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                profile.setCamaraIndex(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Inicializacion del perfil
        Intent intent = getIntent();
        profileName = intent.getStringExtra("profileName");
        profile =  ConnectionProfileList.getInstance(this).getProfileByName(profileName);
        // A null lookup result, including a missing extra, turns the screen into creation mode.
        isAlta = (profile==null);
        if ( profile==null ) {
            profile = new ConnectionProfile();
        }

        // Cancelar
        Button btCancelar = findViewById(R.id.button_cancel);
        btCancelar.setHapticFeedbackEnabled(true);
        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without storing anything; edits already written to the profile by the
                // spinners are not saved here.
                Utils.performHapticFeedback(ProfileABMActivity.this);
                Utils.gotoProfileList(ProfileABMActivity.this);
                ProfileABMActivity.this.finish();
            }
        });

        // Guardar
        Button btGuardar = findViewById(R.id.button_save);
        btGuardar.setHapticFeedbackEnabled(true);
        btGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(ProfileABMActivity.this);
                String pwd = ((EditText)findViewById(R.id.profile_password)).getText().toString().trim();
                String pn = ((EditText)findViewById(R.id.profile_name)).getText().toString().trim();
                String did = ((EditText)findViewById(R.id.profile_id)).getText().toString().trim();
                String gS = ((EditText)findViewById(R.id.grupoSuscriptor)).getText().toString().trim();
                // The password needs at least four characters after trimming, and name, device ID
                // and group must all be non-empty; otherwise nothing is written to the profile.
                if ( pwd.isEmpty() || pwd.length()<4 || pn.isEmpty() || did.isEmpty() || gS.isEmpty()) {
                    Utils.alert(ProfileABMActivity.this,R.string.alert_general_title,R.string.msg_bad_values);
                    return;
                }
                profile.setPassword(((EditText)findViewById(R.id.profile_password)).getText().toString().trim());
                profile.setProfileName(((EditText)findViewById(R.id.profile_name)).getText().toString().trim());
                profile.setDeviceID(((EditText)findViewById(R.id.profile_id)).getText().toString().trim());
                profile.setGrupoSuscriptor(((EditText)findViewById(R.id.grupoSuscriptor)).getText().toString().trim());

                if ( profile.getProfileName().isEmpty() ) {
                    Log.d(TAG, "onClickSave: isEmpty ");
                    Utils.alert(ProfileABMActivity.this,R.string.alert_general_title,R.string.msg_bad_name);
                    return;
                }

                // Duplicate names are checked when creating and when an edit renames the profile;
                // the profile being edited is not compared with itself.
                if ( isAlta || !pn.equals(profileName) ) {
                    // verifico que no tenga mismo nombre
                    for ( ConnectionProfile p : ConnectionProfileList
                            .getInstance(ProfileABMActivity.this)
                            .getProfiles() ) {
                        // Compares by reference, so only the very instance being edited is
                        // skipped; any other entry with an equal name blocks the save.
                        if ( p != profile && profile.getProfileName().equals(p.getProfileName())) {
                            Log.d(TAG, "onClickSave: mismo nombre ");
                            Utils.alert(ProfileABMActivity.this,R.string.alert_general_title,R.string.msg_existing_profile);
                            return;
                        }
                    }
                }
                // Stores the profile in the list before navigating. The rest of this handler still
                // runs after finish() because finish() does not end the method.
                ConnectionProfileList.getInstance(ProfileABMActivity.this).setProfile(profile);
                restartServiceAndGoList();

                // Only true in edit mode, since both fields are filled only when the profile
                // already existed.
                if (oldId != null && oldGrupoSuscriptor != null) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(oldId+oldGrupoSuscriptor);
                    Log.d(TAG, "unsuscribeFromTopic : "+oldId+oldGrupoSuscriptor);
                }
                // The topic is the device ID joined directly to the group; for example, "F1234567"
                // and "G1" give "F1234567G1". When neither value changed, the same topic is
                // unsubscribed and then subscribed again, in that order.
                FirebaseMessaging.getInstance().subscribeToTopic(profile.getDeviceID()+profile.getGrupoSuscriptor());
                Log.d(TAG, "suscribe to Topic : "+profile.getDeviceID()+profile.getGrupoSuscriptor());
            }
        });
        // Para edicion cargamos los datos iniciales
        if ( !isAlta ) {
            Log.d(TAG, "Edicion: ");
            oldId = profile.getDeviceID();
            oldGrupoSuscriptor = profile.getGrupoSuscriptor();
            ((EditText)findViewById(R.id.profile_password)).setText(profile.getPassword());
            ((EditText)findViewById(R.id.profile_name)).setText(profile.getProfileName());
            ((EditText)findViewById(R.id.grupoSuscriptor)).setText(profile.getGrupoSuscriptor());
            ((EditText)findViewById(R.id.profile_id)).setText(profile.getDeviceID());
            ((Spinner)findViewById(R.id.spModelo)).setSelection(profile.getPanelModelIndex());
            ((Spinner)findViewById(R.id.spCamaras)).setSelection(profile.getCamaraIndex());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Opens the profile list and closes this screen; no service is restarted here.
     */
    void restartServiceAndGoList() {
        Utils.gotoProfileList(ProfileABMActivity.this);
        finish();
    }

    // Reader Code

    void doReadQR() {
        Intent intent = new Intent(this, CameraActivity.class);
        // The result comes back in onActivityResult under the RC_READ_QR request code.
        startActivityForResult(intent, RC_READ_QR);
    }

    void setDeviceIDFromQR(String serial) {
        // A scan without a ';' is ignored and leaves the device ID field unchanged.
        if ( serial==null) return;
        if ( ! serial.contains(";")) return;
        // Keeps the text before the first ';' and at most its last seven characters. For example,
        // "AB123456789;x" becomes "3456789" and then "F3456789".
        serial = serial.split(";")[0];
        if ( serial.length()>7 ) {
            serial = serial.substring(serial.length()-7);
        }
        serial = "F"+serial;
        // Only an eight-character result, meaning the prefix had at least seven characters, is
        // written; "12345;x" gives "F12345" and is dropped.
        if ( serial.length()== 8 )
            ((EditText)findViewById(R.id.profile_id)).setText(serial);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check if the request code is same as what is passed
        if ( requestCode==RC_READ_QR  && resultCode == RESULT_OK ) {
            // Assumes data is non-null whenever the result is RESULT_OK.
            if ( data.hasExtra("CODE")) {
                final String code = data.getStringExtra("CODE");
                int delay = 100; // delay de 0.1 seg
                // Sets the ID 100 ms later through a Handler on the current thread's looper, so
                // the text is written after the activity has resumed from the camera screen.
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        setDeviceIDFromQR(code);
                    }
                }, delay);
            }
        }
    }
}
