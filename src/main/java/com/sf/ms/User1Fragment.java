/*
 * Shows one alarm panel's live status and sends it commands, for the device ID passed in the
 * fragment arguments. On each resume, leerDB_ID reads the panel's credentials and its device and
 * upgrade config once from Firebase Realtime Database, and works out the panel model. It also
 * keeps a listener on the connection node; when that node reports online, a second listener on
 * estadoGlobal repaints the arm state, the outputs and the alarm icons. refreshUI enables buttons
 * by model and connection, and several buttons send a text command through MainActivity.sendMqtt.
 * For the M3D type, checkNodoAdministracion reads an administracion node that counts free uses or
 * trial days, and it can show dialogs that finish the activity.
 */
package com.sf.ms;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Most fields below are written by Firebase callbacks and read later by click handlers and
 * refreshUI, so their values depend on which asynchronous reads have already arrived.
 */
public class User1Fragment extends Fragment{

    /**
     * Model keys: devType from the cloud is compared against these, and modeloDesdeArchivo and
     * modeloDesdeCloud hold one of them. MGO is the raw type until the upgrade level turns it into
     * MGO_BASE or MGO_PLUS.
     */
    public static final String MGO = "MGO";
    public static final String MGO_BASE = "MGO_BASE";
    public static final String MGO_PLUS = "MGO_PLUS";
    public static final String M3D = "M3D";
    public static final String MIP = "MIP";
    public static final String MIP_DISC = "MIP_DISC";
    public static final String DISC = "DISC";
    public static final String IC2 = "IC2";

    /**
     * Filled from config/device/devType; it stays empty until that read returns, and
     * showMenuForLinks and checkNodoAdministracion both test it.
     */
    String  devType = "";
    String  upGradeLevel = "";
    /**
     * Holds VACIO until the device read picks a model; the B5 and B7 handlers compare it with
     * MGO_BASE.
     */
    String  modeloDesdeCloud = "VACIO";
    /**
     * Set in onCreate from the MODELO_INDEX argument and used for the first refreshUI, before any
     * cloud data exists.
     */
    String  modeloDesdeArchivo = "VACIO";
    /**
     * Indices follow the onCreate switch: 0 MIP, 1 MIP_DISC, 2 MGO_BASE, 3 MGO_PLUS, 4 IC2, 5 M3D;
     * the cloud index is written back to the stored profile when the two models differ.
     */
    Integer modeloIndexDesdeArchivo = 0;
    Integer modeloIndexDesdeCloud = 0;

    /**
     * Previous armado value, so that the status sound plays only when the arm state changes and
     * not on every estadoGlobal update.
     */
    String lastStateArmado = "";

    String nombreAPP;
    View vista;
    TextView tvMensajes;
    /**
     * Tracks the last online or offline value from the conexion node; the estadoGlobal callback
     * repaints icons only while this is true.
     */
    Boolean connected = false;
    /**
     * Set true when the credential read finds missing fields or a mismatch; while it is true, the
     * admin check and the Copiar-Editar menu entry are suppressed.
     */
    Boolean errorCredenciales = false;

    private FirebaseDatabase database = null;
    private DatabaseReference connectedRef = null;
    private DatabaseReference estadoGlobalRef = null;
    private DatabaseReference passwordRef = null;
    /**
     * Handles kept so that onPause and onDetach can remove the continuous listeners; both stay
     * null until leerDB_ID registers them.
     */
    private ValueEventListener estadoGlobalListener = null;
    private ValueEventListener connectedListener = null;

    /**
     * Last pgm1 and pgm2 values from estadoGlobal; the B8 and B10 handlers send switch-on for 0
     * and switch-off for 1, and send nothing for any other value.
     */
    private String pgm1 = "";
    private String pgm2 = "";

    /**
     * Request codes passed to startActivityForResult for the register and chip-selection screens.
     */
    private static final int RC_REGISTER = 100;
    private static final int RC_CHIP_SELECT = 101;

    private static final String TAG = "User1Fragment";

    /**
     * Taken from the CAMARA_INDEX argument; 0 makes refreshUI disable the camera button, and any
     * other value enables it and is passed to Utils.abrirCamaras.
     */
    int camaraIndex;

    /**
     * Defaults come from Utils in readGlobalConfig and are replaced by globalConfig/urls entries
     * when those exist.
     */
    private String urlMesaAyudaGeneral;
    private String urlMesaAyudaTecnico;
    private String urlMesaAyudaAdmin;

    /**
     * Dialog texts for the CHIP_MX_IMP and CHIP_MX_FALLA states; they start from string resources
     * and globalConfig/mensajes can override them.
     */
    private String mensaje_MX_IMP;
    private String mensaje_MX_FALLA;

    /**
     * Gate for checkNodoAdministracion, so that the administracion node is read at most once per
     * pass. leerDB_ID clears it and a credential match sets it again; it is cleared as the check
     * starts and set back only if the read is cancelled.
     */
    private boolean mCheckStatus = true;

    private DatabaseReference msgDevice = null;
    private DatabaseReference msgUpGrade = null;

    /**
     * Kept from onCreateOptionsMenu so that doShowRegisterMenuOption can reveal the ayuda item
     * later, once the admin check runs.
     */
    private Menu       optionsMenu;
    /**
     * Anchor view for the help popup in showMenuForLinks.
     */
    View       viewAnchor;

    /**
     * Revision strings from config/device; both firmware revisions must contain DISC for a MIP
     * panel to count as MIP_DISC.
     */
    String firmBaseRev = "";
    String firmComRev = "";
    String hwBaseRev = "";

    /**
     * deviceID is the root key for every database path here; the profile password and group are
     * compared against config/credentials.
     */
    String deviceID;
    String passwordFromProfile;
    String grupoFromProfile;

    /**
     * Role of each button comes from its listener: B1 shows arm state, B2 to B4 arm total, arm
     * partial and disarm, B5 opens openWapp, B6 fires the siren, B7 opens cameras, B8 and B10
     * toggle the two outputs, B9 opens history and B11 calls llamar911.
     */
    ImageView btnF1B1;
    ImageView btnF1B2;
    ImageView btnF1B3;
    ImageView btnF1B4;
    ImageView btnF1B5;
    ImageView btnF1B6;
    ImageView btnF1B7;
    ImageView btnF1B8;
    ImageView btnF1B9;
    ImageView btnF1B10;
    ImageView btnF1B11;

    /**
     * Root layout, whose background refreshUI turns grey while the panel is offline and white
     * otherwise.
     */
    ConstraintLayout clU1;

    /**
     * Status icons repainted from estadoGlobal: ivDc from alm12v, ivAc from alm220v, and the
     * others from the siren, medical, fire and assault flags.
     */
    ImageView ivDc;
    ImageView ivAc;
    ImageView ivSirena;
    ImageView ivMedica;
    ImageView ivIncendio;
    ImageView ivAsalto;


    /**
     * Empty public constructor, which the framework uses when it recreates the fragment; arguments
     * come through setArguments.
     */
    public User1Fragment() {}



    /**
     * Puts only DEVICE_ID and NOMBRE into the arguments, so onCreate falls back to its defaults
     * for CAMARA_INDEX, PASSWORD, GRUPO and MODELO_INDEX when this factory is used.
     */
    public static User1Fragment newInstance(String deviceID, String nombre) {
        User1Fragment fragment = new User1Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("NOMBRE", nombre);
        fragment.setArguments(args);
        return fragment;
    }


    @Override

    public void onCreate(Bundle savedInstanceState) {

        super .onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the ayuda item exists.
        setHasOptionsMenu(true);

        if (getArguments() != null) {

            // Each key has a default, so a missing argument leaves a usable value rather than
            // null; for example, a missing CAMARA_INDEX gives 0 and the camera button is disabled.
            camaraIndex  = getArguments().getInt("CAMARA_INDEX",0);
            deviceID     = getArguments().getString("DEVICE_ID", "00000000");
            passwordFromProfile   = getArguments().getString("PASSWORD", "00000000");
            grupoFromProfile      = getArguments().getString("GRUPO", "00000000");
            nombreAPP    = getArguments().getString("NOMBRE", "Marshall");
            modeloIndexDesdeArchivo = getArguments().getInt("MODELO_INDEX",0);
            // onResume calls leerDB_ID, which clears this again before the credential read.
            mCheckStatus = true;
            // Indices outside 0 to 5 leave modeloDesdeArchivo as VACIO, which matches no model
            // branch in refreshUI, so only the background and camera button get set.
            switch (modeloIndexDesdeArchivo) {
                case 0: modeloDesdeArchivo = MIP;      break;
                case 1: modeloDesdeArchivo = MIP_DISC; break;
                case 2: modeloDesdeArchivo = MGO_BASE; break;
                case 3: modeloDesdeArchivo = MGO_PLUS; break;
                case 4: modeloDesdeArchivo = IC2;      break;
                case 5: modeloDesdeArchivo = M3D;      break;
            }


        }

        Log.d(TAG, "On create");

    }

    @Override
    public void onResume() {

        // Runs on every resume because onPause removes the continuous listeners; leerDB_ID
        // re-registers them and repeats the credential, device and admin checks.
        leerDB_ID( deviceID );

        Log.d(TAG, "On Resume");
        super.onResume();
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        vista = inflater.inflate( R.layout.fragment_user1, container, false );

        viewAnchor = vista.findViewById(R.id.viewAnchor);

        btnF1B1  = vista.findViewById( R.id.ivF1B1 );
        btnF1B2  = vista.findViewById( R.id.ivF1B2 );
        btnF1B3  = vista.findViewById( R.id.ivF1B3 );
        btnF1B4  = vista.findViewById( R.id.ivF1B4 );
        btnF1B5  = vista.findViewById( R.id.ivF1B5 );
        btnF1B6  = vista.findViewById( R.id.ivF1B6 );
        btnF1B7  = vista.findViewById( R.id.ivF1B7 );
        btnF1B8  = vista.findViewById( R.id.ivF1B8 );
        btnF1B9  = vista.findViewById( R.id.ivF1B9 );
        btnF1B10 = vista.findViewById( R.id.ivF1B10);
        btnF1B11 = vista.findViewById( R.id.ivF1B11);

        ivDc = vista.findViewById( R.id.ivDc );
        ivAc = vista.findViewById( R.id.ivAc );
        ivSirena = vista.findViewById( R.id.ivSirena );
        ivMedica = vista.findViewById( R.id.ivMedica );
        ivIncendio = vista.findViewById( R.id.ivIncendio );
        ivAsalto = vista.findViewById( R.id.ivAsalto );

        tvMensajes = vista.findViewById( R.id.tvMensajes );
        clU1 = vista.findViewById(R.id.clU1);

        // B5 and B7 start disabled; refreshUI enables them only for the models that get them.
        btnF1B5.setEnabled(false);
        btnF1B7.setEnabled(false);

        // First render uses the model stored in the profile and treats the panel as connected,
        // because no cloud data has arrived yet; the connection listener later calls refreshUI
        // again with the real state.
        refreshUI(true, modeloDesdeArchivo);

        btnF1B1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TODO: Falta programar opciones para apagar aqui o opcion de cambiar estado.

            }
        });

        btnF1B2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each command is a string resource followed by the app name and a trailing #; the
                // same pattern is used for every sendMqtt call in this file.
                String mensaje = getString(R.string.ARMAR_TOTAL) + nombreAPP + "#";
                ((MainActivity)getActivity()).sendMqtt(mensaje,"");
                // The sound only confirms that the command went out; the icon changes when
                // estadoGlobal reports the new armado value.
                Utils.playSound( getContext(), R.raw.actualizando);
            }
        });

        btnF1B3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String mensaje = getString(R.string.ARMAR_PARCIAL) + nombreAPP + "#";
                ((MainActivity)getActivity()).sendMqtt(mensaje,"");
                Utils.playSound( getContext(), R.raw.actualizando);
            }
        });

        btnF1B4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mensaje = getString(R.string.DESARMAR) + nombreAPP + "#";
                ((MainActivity)getActivity()).sendMqtt(mensaje,"");
                Utils.playSound( getContext(), R.raw.actualizando);
            }
        });

        btnF1B5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // MGO_BASE panels get a notice instead of the action; every other model, including
                // VACIO before the cloud read, goes to openWapp.
                if( modeloDesdeCloud.equals(MGO_BASE) ) {

                    Utils.alertaString(getContext(),
                            "EXCLUSIVO PLUS", "Contratalo en www.proveedor.example", 0);

                } else {
                    ((MainActivity)getActivity()).openWapp();
                }
            }
        });

        btnF1B6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mensaje = getString(R.string.ACTIVAR_SIRENA) + nombreAPP + "#";
                ((MainActivity)getActivity()).sendMqtt(mensaje,"");
                Utils.playSound( getContext(), R.raw.disparando_sirena);
            }
        });

        btnF1B7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same MGO_BASE restriction as B5, so these panels see the notice whenever B7 is
                // enabled.
                if( modeloDesdeCloud.equals(MGO_BASE) ) {

                    Utils.alertaString(getContext(),
                            "EXCLUSIVO PLUS", "Contratalo en www.proveedor.example", 0);

                } else {
                    // Only reached when refreshUI has enabled B7, which it does only for a nonzero
                    // camaraIndex or for the MGO_BASE model.
                    Utils.abrirCamaras(getContext(),camaraIndex);
                }
            }
        });

        btnF1B9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).gotoHistorial();
            }
        });

        btnF1B8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The command depends on the output's last reported state: 0 sends switch-on and 1
                // sends switch-off. The value 100, or any other value, sends nothing.
                if( pgm1.equals("0") ) {
                    String mensaje = getString(R.string.ENCENDER_PGM1) + nombreAPP + "#";
                    ((MainActivity)getActivity()).sendMqtt(mensaje,"");
                    Utils.playSound( getContext(), R.raw.encendiendo_salida1_170918);
                }
                if( pgm1.equals("1") ) {
                    String mensaje = getString(R.string.APAGAR_PGM1) + nombreAPP + "#";
                    ((MainActivity)getActivity()).sendMqtt(mensaje,"");
                    Utils.playSound( getContext(), R.raw.apaganado_salida1_170918);
                }
            }
        });

        btnF1B10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors the B8 logic for output 2, reading pgm2 from the same estadoGlobal
                // snapshot.
                if( pgm2.equals("0") ) {
                    String mensaje = getString(R.string.ENCENDER_PGM2) + nombreAPP + "#";
                    ((MainActivity)getActivity()).sendMqtt(mensaje,"");
                    Utils.playSound( getContext(), R.raw.encendiendo_salida2_170918);
                }
                if( pgm2.equals("1") ) {
                    String mensaje = getString(R.string.APAGAR_PGM2) + nombreAPP + "#";
                    ((MainActivity)getActivity()).sendMqtt(mensaje,"");
                    Utils.playSound( getContext(), R.raw.apagando_salida2_170918);
                }
            }
        });

        btnF1B11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).llamar911();
            }
        });

        Log.d(TAG, "On create view");

        // Both reads are one-shot; readGlobalConfig sets default messages and URLs at once, so the
        // dialogs have text even if the read never returns.
        readGlobalConfig();
        readIndividualNotifications();

        return vista;

    }

    @Override
    public void onStart() {

        Log.d(TAG, "On start");

        super.onStart();
    }


    @Override
    public void onPause() {

        // Removing here matters because onResume adds new listeners through leerDB_ID; without it,
        // each pause and resume cycle would stack another pair of callbacks.
        if ( estadoGlobalListener != null ) estadoGlobalRef.removeEventListener( estadoGlobalListener );
        if ( connectedListener != null ) connectedRef.removeEventListener( connectedListener );

        Log.d(TAG, "On pause");

        super.onPause();

    }

    @Override
    public void onDetach() {

        // Removes the listeners again for the case where the fragment detaches without a matching
        // pause; for example, after onPause the handles are still set, and removing a listener
        // twice causes no extra callback.
        if ( estadoGlobalListener != null ) estadoGlobalRef.removeEventListener( estadoGlobalListener );
        if ( connectedListener != null ) connectedRef.removeEventListener( connectedListener );

        Log.d(TAG, "On detach");

        super.onDetach();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_user, menu);

        super.onCreateOptionsMenu(menu, inflater);

        // Saved so that the ayuda item can be made visible later from the admin-check path, which
        // runs asynchronously after the menu is built.
        optionsMenu = menu;

    }


    /**
     * Does nothing if the menu has not been created yet or has no ayuda item; it is called from
     * checkNodoAdministracion when the check starts and for unknown admin states.
     */
    void doShowRegisterMenuOption() {

        if(optionsMenu!=null){

            MenuItem mi = optionsMenu.findItem(R.id.ayuda);
            if(mi!=null) {
                mi.setVisible(true);
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.ayuda) {

            showMenuForLinks();

        }


        // The ayuda popup is shown, and the item is still passed to the superclass, which lets the
        // activity or other fragments see the same selection.
        return super.onOptionsItemSelected(item);
    }





    /**
     * Builds the help popup each time. Item 1 (Copiar-Editar Registro) appears only for an M3D
     * panel whose credentials matched, and item 2 (Mesa de Ayuda) always appears.
     */
    void showMenuForLinks() {

        PopupMenu popup = new PopupMenu(getActivity(), viewAnchor, Gravity.END);

        // devType can be null after the device read if config/device has no devType child, hence
        // the explicit check before equals.
        if( devType != null ) {
            if( devType.equals(M3D) ) {
                if(errorCredenciales == false ) {
                    popup.getMenu().add(0, 1, 0, "Copiar-Editar Registro");
                }
            }
        }
        popup.getMenu().add(0, 2, 0, "Mesa de Ayuda");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        // Opens RegisterActivity in edit mode; the admin dialogs call
                        // doShowRegister(false) for a first registration.
                        doShowRegister( true );
                        return true;
                    case 2:
                        // Uses the general help URL, which is the resource default unless
                        // globalConfig/urls/mesa_ayuda_general replaced it.
                        Utils.openWebSite(getActivity(), urlMesaAyudaGeneral);
                        return true;
                    default:
                }

                return false;
            }
        });

        popup.show(); //showing popup menu
    }





    /**
     * Starts two one-shot reads (credentials and device config) and one continuous read of the
     * connection node; all of them return asynchronously and in no fixed order. Each call creates
     * fresh references, and the listener fields are replaced, so the previous ones must already be
     * removed, which onPause does.
     */
    public void leerDB_ID( final String deviceID ){

        database = FirebaseDatabase.getInstance();

        connectedRef     = database.getReference( deviceID + "/conexion");
        estadoGlobalRef  = database.getReference( deviceID + "/estadoGlobal");
        passwordRef      = database.getReference( deviceID + "/config/credentials");
        msgDevice        = database.getReference( deviceID + "/config/device");
        msgUpGrade       = database.getReference( deviceID + "/config/upgrade");

        // Cleared before any read returns, so that the device-read path cannot start the admin
        // check until the credential read has matched and set this back to true.
        mCheckStatus = false;

        //---------------------------LISTENER READ CREDENTIALS ---------------------------------------//

        passwordRef.addListenerForSingleValueEvent( new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {

                String  pass        = dataSnapshot.child("/password").getValue(String.class);
                String  grupo1      = dataSnapshot.child("/grupo1").getValue(String.class);
                String  grupo2      = dataSnapshot.child("/grupo2").getValue(String.class);
                String  grupo3      = dataSnapshot.child("/grupo3").getValue(String.class);

                Log.d(TAG, "PASS: " + pass);

                // Credentials are rejected if the password or any of the three groups is missing
                // or empty; the same alert is shown as for a mismatch.
                if( pass == null
                        || pass.isEmpty()
                        || grupo1 == null
                        || grupo1.isEmpty()
                        || grupo2 == null
                        || grupo2.isEmpty()
                        || grupo3 == null
                        || grupo3.isEmpty() ){

                    errorCredenciales = true;
                    Utils.alertaString(getContext(),getString(R.string.titulo_autenticacion), getString(R.string.clave_nok), 1);

                } else if( pass.equals(passwordFromProfile) && ( grupo1.equals(grupoFromProfile)
                            || grupo2.equals(grupoFromProfile)
                            || grupo3.equals(grupoFromProfile) ) ){

                    errorCredenciales = false;
                    mCheckStatus = true;
                    // This call does nothing until devType is M3D; if the device read has already
                    // set devType it runs now, and otherwise the M3D branch of the device read
                    // runs it later, because mCheckStatus is now true.
                    checkNodoAdministracion( true );
                } else {
                    errorCredenciales = true;
                    Utils.alertaString(getContext(),getString(R.string.titulo_autenticacion), getString(R.string.clave_nok), 1);
                }
            }

            public void onCancelled(DatabaseError databaseError) {

                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });

        msgDevice.addListenerForSingleValueEvent( new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // getValue returns null for absent children, so each of these can be null;
                // String.valueOf then turns null into the text null, which contains no DISC.
                firmBaseRev     = dataSnapshot.child("/firmBaseRev").getValue(String.class);
                firmComRev      = dataSnapshot.child("/firmComRev").getValue(String.class);
                hwBaseRev       = dataSnapshot.child("/hwBaseRev").getValue(String.class);
                devType         = dataSnapshot.child("/devType").getValue(String.class);

                if( devType != null ) {

                    // For example, devType MIP with both firmware revisions containing DISC gives
                    // MIP_DISC (index 1). If either revision lacks DISC or is absent, the panel is
                    // plain MIP (index 0).
                    if( devType.equals(MIP) && String.valueOf(firmBaseRev).contains(DISC) && String.valueOf(firmComRev).contains(DISC) ) {

                        Log.d(TAG, "MARSHALL IP con DISC" );
                        modeloDesdeCloud = MIP_DISC;
                        modeloIndexDesdeCloud = 1;

                    } else if( devType.equals(MIP) && ( !String.valueOf(firmBaseRev).contains(DISC) || !String.valueOf(firmComRev).contains(DISC) ) ){

                        Log.d(TAG, "MARSHALL IP sin DISC" );
                        modeloDesdeCloud = MIP;
                        modeloIndexDesdeCloud = 0;

                    } else if( devType.equals(IC2) ){

                        Log.d(TAG, "IC2 desde OnResume");
                        modeloDesdeCloud= IC2;
                        modeloIndexDesdeCloud = 4;

                    } else if( devType.equals(M3D) ){

                        Log.d(TAG, "M3D desde OnResume");
                        modeloDesdeCloud = M3D;
                        modeloIndexDesdeCloud = 5;
                        // If the credential read has not matched yet, mCheckStatus is still false
                        // and this call returns; the credential callback then triggers the check.
                        checkNodoAdministracion( true );

                    } else if( devType.equals(MGO) ) {

                        // MGO is only provisional; the upgrade level read below decides between
                        // MGO_BASE and MGO_PLUS, so the profile write further down skips MGO.
                        modeloDesdeCloud = MGO;
                        Log.d(TAG, "MARSHALL GO" );

                        ((MainActivity)getActivity()).hideToolBarButtons(1);

                        // Nested one-shot read: level 100 gives MGO_BASE (index 2) and 101 gives
                        // MGO_PLUS (index 3). Any other or missing level leaves modeloDesdeCloud
                        // as MGO, which matches no refreshUI model branch.
                        msgUpGrade.addListenerForSingleValueEvent(new ValueEventListener() {

                            public void onDataChange(DataSnapshot dataSnapshot) {

                                upGradeLevel = dataSnapshot.child("/level").getValue(String.class);

                                if( upGradeLevel != null ) {

                                    if (upGradeLevel.equals("100") && devType.equals(MGO)) {

                                        modeloDesdeCloud = MGO_BASE;
                                        modeloIndexDesdeCloud = 2;

                                        Log.d(TAG, MGO_BASE);
                                    }

                                    if (upGradeLevel.equals("101") && devType.equals(MGO)) {

                                        modeloDesdeCloud = MGO_PLUS;
                                        modeloIndexDesdeCloud = 3;

                                        Log.d(TAG, MGO_PLUS);
                                    }

                                }
                                // Runs inside the nested callback because the outer profile update
                                // has already been skipped for MGO; for example, file model
                                // MGO_BASE with level 101 stores index 3.
                                if( !modeloDesdeArchivo.equals( modeloDesdeCloud ) && !modeloDesdeCloud.equals( MGO ) ) ConnectionProfileList.getInstance(getContext()).getProfileById(deviceID).setPanelModelIndex( modeloIndexDesdeCloud );
                                // Repaints with the resolved MGO variant using the current
                                // connection flag, since the connection listener may already have
                                // painted with the provisional MGO.
                                refreshUI(connected, modeloDesdeCloud);
                            }

                            public void onCancelled(DatabaseError databaseError) {
                                Log.d(TAG, "Failed to read value.", databaseError.toException());
                            }

                        });

                    } else {
                        // For any other type checkNodoAdministracion returns without action,
                        // because it requires devType to be M3D.
                        checkNodoAdministracion( true );
                    }

                    /**				Modelo ha cambiado en el Cloud (MGO: lo decide el nivel de upgrade)			**/
                    if( !modeloDesdeArchivo.equals( modeloDesdeCloud ) && !modeloDesdeCloud.equals( MGO ) ){
                        // Actualiza el modelo en el perfil de conexion.
                        ConnectionProfileList.getInstance(getContext()).getProfileById(deviceID).setPanelModelIndex( modeloIndexDesdeCloud );
                    }
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }

        });



        //---------------------------LISTENER CONNECTION STATUS ---------------------------------------//

        connectedListener = connectedRef.addValueEventListener( new ValueEventListener() {
            // Called once with the current value when registered and again on each change; only
            // the values offline and online are acted on, and other values leave the state as it
            // is.
            public void onDataChange(DataSnapshot dataSnapshot) {

                String  estadoConexion  = dataSnapshot.child("/estado").getValue(String.class);

                Log.d(TAG, "CONN: " + estadoConexion);

                if( estadoConexion != null &&  estadoConexion.isEmpty() == false ) {

                    if (estadoConexion.equals("offline") && estadoConexion != null) {

                        connected = false;
                        // Offline repaints the screen grey and disables the commands; the
                        // estadoGlobal listener stays registered, but its repaints are skipped
                        // while connected is false.
                        refreshUI(connected, modeloDesdeCloud);

                    }

                    if (estadoConexion.equals("online")) {

                        connected = true;
                        // refreshUI runs before the global listener is attached, so that buttons
                        // are enabled for the model before state icons arrive.
                        refreshUI(connected, modeloDesdeCloud);

                        //------------------------ LISTENER GLOBAL DATA ---------------------------------------//

                        if ( estadoGlobalListener != null ) estadoGlobalRef.removeEventListener( estadoGlobalListener );
                        // Replaced on every online event (the old one is removed just above) so
                        // that exactly one estadoGlobal listener is active; it receives the
                        // current state at once and each later change.
                        estadoGlobalListener = estadoGlobalRef.addValueEventListener(new ValueEventListener() {
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                String armado       = dataSnapshot.child("/armado").getValue(String.class);
                                if( armado == null ) armado = "";      // sin estado todavia: actualizando
                                String alm12v       = dataSnapshot.child("/alm12v").getValue(String.class);
                                String alm220v      = dataSnapshot.child("/alm220v").getValue(String.class);
                                String sirenaExt    = dataSnapshot.child("/sirenaExt").getValue(String.class);
                                String intrusion    = dataSnapshot.child("/intrusion").getValue(String.class);
                                String asistMedica  = dataSnapshot.child("/medico").getValue(String.class);
                                String asalto       = dataSnapshot.child("/asalto").getValue(String.class);
                                String incendio     = dataSnapshot.child("/incendio").getValue(String.class);

                                // These overwrite the fields that the B8 and B10 click handlers
                                // read, so a tap always uses the most recent reported output
                                // state.
                                pgm1                = dataSnapshot.child("/pgm1").getValue(String.class);
                                Log.d(TAG, "PGM#1: " + pgm1);

                                pgm2                = dataSnapshot.child("/pgm2").getValue(String.class);
                                Log.d(TAG, "PGM#2: " + pgm2);

                                // For each output, 1 shows the on icon, 0 the off icon and 100 the
                                // blank icon; any other value leaves the icon unchanged.
                                if( pgm1 != null &&  pgm1.isEmpty() == false ) {
                                    if (pgm1.equals("1") && connected) btnF1B8.setImageResource(R.drawable.pgm1_on_081119);
                                    if (pgm1.equals("0") && connected) btnF1B8.setImageResource(R.drawable.pgm1_off_081119);
                                    if (pgm1.equals("100") && connected) btnF1B8.setImageResource(R.drawable.pgm1_blanco_081119);
                                }

                                if( pgm2 != null &&  pgm2.isEmpty() == false ) {
                                    if (pgm2.equals("1") && connected) btnF1B10.setImageResource(R.drawable.pgm2_on_081119);
                                    if (pgm2.equals("0") && connected) btnF1B10.setImageResource(R.drawable.pgm2_off_081119);
                                    if (pgm2.equals("100") && connected) btnF1B10.setImageResource(R.drawable.pgm2_blanco_081119);
                                }


                                Log.d(TAG, "ARMADO: " + armado);


                                // Arm state codes: 1 total, 2 partial, 0 disarmed, 6 error, each
                                // with its own icon and with a sound only when it differs from
                                // lastStateArmado. For example, 1 then 1 plays spk2 once.
                                if (armado.equals("1") && connected) {

                                    btnF1B1.setImageResource(R.drawable.armado_total_081119);

                                    if (lastStateArmado.equals(armado) == false)
                                        Utils.playSound(getContext(), R.raw.spk2);

                                }

                                if (armado.equals("2") && connected) {

                                    btnF1B1.setImageResource(R.drawable.armado_parcial_081119);

                                    if (lastStateArmado.equals(armado) == false)
                                        Utils.playSound(getContext(), R.raw.spk3);
                                }

                                if (armado.equals("0") && connected) {

                                    btnF1B1.setImageResource(R.drawable.desactivado_081119);

                                    if (lastStateArmado.equals(armado) == false)
                                        Utils.playSound(getContext(), R.raw.spk4);
                                }

                                if (armado.equals("6") && connected) {

                                    btnF1B1.setImageResource(R.drawable.armado_error);

                                    if (lastStateArmado.equals(armado) == false)
                                        Utils.playSound(getContext(), R.raw.error);
                                }

                                // Any other armado value, including the empty string used for a
                                // missing child, shows the updating icon and plays no sound.
                                if( armado.equals("0") == false &&
                                        armado.equals("1") == false &&
                                        armado.equals("2") == false &&
                                        armado.equals("6") == false &&
                                        connected) {

                                    btnF1B1.setImageResource(R.drawable.actualizando);
                                }

                                // Stored even when disconnected, so that reconnecting into the
                                // same state does not replay its sound.
                                lastStateArmado = armado;

                                // Supply flags: alm12v 0, 1 and 2 pick the normal, low and
                                // critical icons; alm220v 0 and 1 pick on and off; values outside
                                // these leave the icon as it was.
                                if( alm12v != null &&  alm12v.isEmpty() == false ) {
                                    if (alm12v.equals("0") && connected) ivDc.setImageResource(R.drawable.dc_normal);
                                    if (alm12v.equals("1") && connected) ivDc.setImageResource(R.drawable.dc_bajo);
                                    if (alm12v.equals("2") && connected) ivDc.setImageResource(R.drawable.dc_critico);
                                }

                                if( alm220v != null &&  alm220v.isEmpty() == false ) {
                                    if (alm220v.equals("0") && connected) ivAc.setImageResource(R.drawable.ac_on);
                                    if (alm220v.equals("1") && connected) ivAc.setImageResource(R.drawable.ac_off);
                                }

                                if( sirenaExt != null &&  sirenaExt.isEmpty() == false ) {
                                    if (sirenaExt.equals("0") && connected) ivSirena.setImageResource(R.drawable.sirena_off);
                                    if (sirenaExt.equals("1") && connected) ivSirena.setImageResource(R.drawable.sirena_on);
                                }

                                if( intrusion != null &&  intrusion.isEmpty() == false ) {
                                    // Intrusion 0 only resets the text colour to white, and 1
                                    // starts the INTRUSION text blinking through
                                    // Utils.blinkTextStart with 3 as its last argument.
                                    if (intrusion.equals("0") && connected) tvMensajes.setTextColor(Color.WHITE);
                                    if (intrusion.equals("1") && connected) {
                                        Utils.blinkTextStart(tvMensajes, "INTRUSION", 3);
                                    }
                                }

                                if( asistMedica != null &&  asistMedica.isEmpty() == false ) {
                                    if (asistMedica.equals("0") && connected) ivMedica.setImageResource(R.drawable.medica_off);
                                    // For each of medical, assault and fire, 1 sets the on icon
                                    // and starts a blink through Utils.blinkImageStart, and 0 sets
                                    // the off icon.
                                    if (asistMedica.equals("1") && connected) {
                                        ivMedica.setImageResource(R.drawable.medica_on);
                                        Utils.blinkImageStart(ivMedica, 3);
                                    }
                                }

                                if( asalto != null &&  asalto.isEmpty() == false ) {
                                    if (asalto.equals("0") && connected) ivAsalto.setImageResource(R.drawable.asalto_off);
                                    if (asalto.equals("1") && connected) {
                                        ivAsalto.setImageResource(R.drawable.asalto_on);
                                        Utils.blinkImageStart(ivAsalto, 3);
                                    }
                                }

                                if( incendio != null &&  incendio.isEmpty() == false ) {
                                    if (incendio.equals("0") && connected) ivIncendio.setImageResource(R.drawable.incendio_off);
                                    if (incendio.equals("1") && connected) {
                                        ivIncendio.setImageResource(R.drawable.incendio_on);
                                        Utils.blinkImageStart(ivIncendio, 3);
                                    }
                                }

                            }

                            public void onCancelled(DatabaseError databaseError) {
                                Log.d(TAG, "Failed to read value.", databaseError.toException());
                            }

                        });

                    }

                }

            }

            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });

    }




    /**
     * Loads defaults first and then overrides them from globalConfig in one read; if the read is
     * cancelled or a node is missing, the defaults stay in place.
     */
    private void readGlobalConfig() {

        DatabaseReference globalConfigRef = FirebaseDatabase.getInstance().getReference("globalConfig");

        mensaje_MX_IMP = getString(R.string.msg_abono_unpaid);
        mensaje_MX_FALLA = getString(R.string.msg_alarm_falla);
        urlMesaAyudaGeneral = Utils.getWebSiteMesaAyudaGeneral();
        urlMesaAyudaAdmin = Utils.getWebSiteMesaAyudaAdmin();
        urlMesaAyudaTecnico = Utils.getWebSiteMesaAyudaTecnico();

        globalConfigRef.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.hasChild("mensajes")) {
                    DataSnapshot mensajes = snapshot.child("mensajes");
                    // When mensajes exists, both messages take its children's values, so a missing
                    // child gives null rather than the resource default.
                    mensaje_MX_IMP = mensajes.child("CHIP_MX_IMP").getValue(String.class);
                    mensaje_MX_FALLA = mensajes.child("CHIP_MX_FALLA").getValue(String.class);
                }
                if (snapshot.hasChild("urls")) {
                    DataSnapshot urls = snapshot.child("urls");
                    // Each URL is replaced only if its own child exists; the others keep their
                    // Utils defaults.
                    if (urls.hasChild("mesa_ayuda_general")) urlMesaAyudaGeneral = urls.child("mesa_ayuda_general").getValue(String.class);
                    if (urls.hasChild("mesa_ayuda_admin")) urlMesaAyudaAdmin = urls.child("mesa_ayuda_admin").getValue(String.class);
                    if (urls.hasChild("mesa_ayuda_tecnico")) urlMesaAyudaTecnico = urls.child("mesa_ayuda_tecnico").getValue(String.class);
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });
    }



    /**
     * One-shot read of deviceID/notificaciones; a non-empty mensaje is shown once in a dialog, and
     * a missing or empty one shows nothing.
     */
    private void readIndividualNotifications() {
        DatabaseReference notRef = FirebaseDatabase.getInstance().getReference(deviceID+"/notificaciones");
        notRef.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.hasChild("mensaje")) {
                    String menasje = snapshot.child("mensaje").getValue(String.class);
                    if (menasje != null && !menasje.isEmpty()) {
                        showMessage(menasje);
                    }
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });
    }



    private void showMessage(final String mensaje) {

        AlertDialog.Builder alertDialogBuilder;

        // The Material alert theme is passed only on API 21 and above, where it exists; older
        // devices get the default dialog theme. The other dialog builders here use the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);

        } else {

            alertDialogBuilder = new AlertDialog.Builder(getContext());
        }

        alertDialogBuilder.setTitle(getString(R.string.alert_general_title))
                .setIcon(R.mipmap.icono_040918);

        alertDialogBuilder.setMessage(mensaje)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, null);
        alertDialogBuilder.show();
    }




    /**
     * Runs only when the gate is open, the panel is M3D and the credentials matched. The states
     * are: no estado (create the node), SIN_REGISTRAR (count down free uses), REGISTRADO or
     * CHIP_MX_PDTE (count down trial days), CHIP_MX_IMP and CHIP_MX_FALLA (blocking alerts). All
     * calls shown pass true for reduceUseCount.
     */
    private void checkNodoAdministracion( final boolean reduceUseCount ) {

        if( mCheckStatus && devType.equals(M3D) && errorCredenciales == false) {

            // Closed before the read starts, so that the second caller (credential or device
            // callback) does not read the node again while this read is pending.
            mCheckStatus = false;
            doShowRegisterMenuOption();

            // Referencia al nodo administracion en DB
            final DatabaseReference adminDB = database.getReference( deviceID + "/administracion");

            adminDB.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    mCheckStatus = false;
                    String estado = dataSnapshot.hasChild( "estado" ) ? dataSnapshot.child( "/estado" ).getValue(String.class) : null;

                    if (estado == null) {
                        // Crear el nodo y Notificar para registrar
                        doInitializeNodeAdmin( adminDB );
                        // The new node starts at 30 uses, and this first alert shows all 30 with
                        // no decrement.
                        doShowAlertUsesLeft("SIN_REGISTRAR", Integer.parseInt("30"), 0, adminDB);
                    } else if (estado.equals("SIN_REGISTRAR")) {
                        // Tiempo de uso gratuito sin registrar
                        String cuenta = dataSnapshot.child( "/cuenta" ).getValue(String.class);
                        if (cuenta==null) {
                            // A missing cuenta is treated as 30; Integer.parseInt throws
                            // NumberFormatException if the stored text is not a whole number.
                            cuenta = "30";
                        }
                        int cuentaInt = Integer.parseInt(cuenta);
                        // For example, cuenta 30 with reduceUseCount true writes 29 and the alert
                        // shows 29 usos; cuenta 1 writes 0 and takes the blocking branch below. A
                        // count already at 0 is not written again.
                        if (cuentaInt > 0) {
                            if (reduceUseCount) {
                                cuentaInt--;
                                cuenta = String.valueOf(cuentaInt);
                            }
                            adminDB.child( "cuenta" ).setValue(cuenta);
                        }
                        if (cuentaInt == 0) {
                            doAddLog(adminDB, "Usuario agotó usos libres");
                            // Blocks with the register-now dialog; for SIN_REGISTRAR, cancelling
                            // it finishes the activity.
                            doShowAlertByState(estado, true, adminDB); // ultima vez a mostrar y bloquear
                        } else {
                            doShowAlertUsesLeft(estado, cuentaInt, 0, adminDB); // muestro los usos restantes
                        }
                    } else if (estado.equals("REGISTRADO") || estado.equals("CHIP_MX_PDTE")) {
                        // fecha is the trial end date in yyyy-MM-dd form; pruebaVencida is 1 once
                        // the expiry has been logged, which stops the log entry being repeated.
                        String fecha = dataSnapshot.child( "/fecha" ).getValue(String.class);
                        Boolean pruebaVencida = false;
                        if (dataSnapshot.hasChild("pruebaVencida")) {
                            String vencida = dataSnapshot.child( "/pruebaVencida" ).getValue(String.class);
                            if (vencida != null && vencida.equals("1")) {
                                pruebaVencida = true;
                            }
                        }
                        // Crea la fecha si el nodo no la tiene.
                        if (fecha==null) {
                            // A missing date starts a three-day trial: the end date is the current
                            // day plus 3, written in yyyy-MM-dd form, and cuenta is set to 0.
                            adminDB.child( "cuenta" ).setValue("0");
                            Calendar c = Calendar.getInstance();
                            c.add(Calendar.DATE, 3); // 3 días de prueba
                            fecha = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
                            adminDB.child( "fecha" ).setValue(fecha);
                        }
                        calculateAndShowDaysLeft(estado, fecha, pruebaVencida, adminDB);
                    } else if( estado.equals("CHIP_MX_IMP") ) {
                        // Inhabilitar el uso por impago
                        doShowAlertByState(estado, true, adminDB);
                    } else if (estado.equals("CHIP_MX_FALLA") ) {
                        // Inhabilitar el uso por falla
                        doShowAlertByState(estado, true, adminDB);
                    } else {
                        // Any other state value only exposes the ayuda menu entry and shows no
                        // dialog.
                        doShowRegisterMenuOption();
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Reopens the gate after a cancelled read, so that a later credential or
                    // device callback can retry the check.
                    mCheckStatus = true;
                }
            });
        }
    }

    /**
     * Appends a timestamped entry under administracion/log with a push key, so earlier entries are
     * kept; the text is the message, a newline, then the local date and time.
     */
    private void doAddLog(DatabaseReference adminDB, String message) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("d-M-yyyy, h:m:s a", Locale.getDefault());
        String dateString = df.format(c.getTime());
        String entry = String.format("%1s\n%2s", message, dateString);
        adminDB.child("log").push().setValue(entry);
    }

    /**
     * Writes each field separately, with estado SIN_REGISTRAR and cuenta 30; the caller already
     * shows the 30-use alert, so the next check finds SIN_REGISTRAR and counts down from 30.
     */
    private void doInitializeNodeAdmin( DatabaseReference adminDB ) {
        adminDB.child( "devId" ).setValue(deviceID);
        adminDB.child( "estado" ).setValue("SIN_REGISTRAR");
        adminDB.child( "cuenta" ).setValue("30");
        adminDB.child( "fecha" ).setValue("");
        adminDB.child( "fechaGarantiaInicio" ).setValue("");
        adminDB.child( "pruebaVencida" ).setValue("0");
        adminDB.child( "nombre" ).setValue("");
        adminDB.child( "dni" ).setValue("");
        adminDB.child( "mail" ).setValue("");
        adminDB.child( "celular" ).setValue("");
        adminDB.child( "tipo" ).setValue("");
        doAddLog(adminDB, "Primer uso del equipo");
    }

    /**
     * Uses the count returned by Utils.countDaysLeft for the stored date. A count of 0 or less
     * blocks, and for example a count of 2 shows an alert with 2 días.
     */
    void calculateAndShowDaysLeft(String estado, String fechaDeHastaCadaUsuario, Boolean isTrialExpired, DatabaseReference adminDB) {
        int daysLeft = Utils.countDaysLeft(fechaDeHastaCadaUsuario);
        if (daysLeft<=0) {
            // Sets pruebaVencida and logs only on the first expired check; later checks read
            // pruebaVencida as 1 and go straight to the blocking alert.
            if (!isTrialExpired) {
                adminDB.child( "pruebaVencida" ).setValue("1");
                int days = 3;
                doAddLog(adminDB, String.format("Usuario agotó los %1s días de prueba gratis", days));
            }
            doShowAlertByState(estado, true, adminDB);
        } else {
            doShowAlertUsesLeft(estado, 0, daysLeft, adminDB);
        }
    }


    /**
     * times is used when positive and daysLeft otherwise, so callers pass 0 for the one they do
     * not use; for example, (SIN_REGISTRAR, 29, 0) gives 29 usos and (REGISTRADO, 0, 1) gives 1
     * día.
     */
    void doShowAlertUsesLeft(final String estado, int times, int daysLeft, final DatabaseReference adminDB) {
        AlertDialog.Builder alertDialogBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);

        } else {

            alertDialogBuilder = new AlertDialog.Builder(getContext());
        }

        alertDialogBuilder.setTitle(getString(R.string.alert_general_title))
                .setIcon(R.mipmap.icono_040918);

        String message;
        // CHIP_MX_PDTE changes the neutral label to continuar; every other state keeps ahora_no.
        int neutralString = R.string.ahora_no;

        if( estado.equals("SIN_REGISTRAR") ) {
            message = getString(R.string.msg_register_time_left);
        } else if (estado.equals("CHIP_MX_PDTE") ) {
            message = getString(R.string.msg_abono_time_left_pago_pendiente);
            neutralString = R.string.continuar;
        } else {
            message = getString(R.string.msg_abono_time_left);
        }

        String leftString;

        if (times>0) {
            leftString = times == 1 ? "1 uso" : times + " usos";
        } else {
            leftString = daysLeft == 1 ? "1 día" : daysLeft + " días";
        }
        // The chosen resource text is passed to String.format with the uses or days text as its
        // single argument.
        message = String.format(message, leftString);

        // Unregistered panels are offered registration; every other state is offered a plan
        // through doShowChipSelection. Neither dialog finishes the activity.
        if( estado.equals("SIN_REGISTRAR") ) {

            alertDialogBuilder.setMessage(message)
                    .setPositiveButton(R.string.registrar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.performHapticFeedback(getContext());
                            doShowRegister( false );
                        }
                    })
                    .setNeutralButton(neutralString, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Utils.performHapticFeedback(getContext());
                        }
                    });

        } else {

            alertDialogBuilder.setMessage( message )
                    .setPositiveButton(R.string.contratar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.performHapticFeedback(getContext());
                            doShowChipSelection();
                        }
                    })
                    .setNeutralButton(neutralString, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Utils.performHapticFeedback(getContext());
                        }
                    });
        }

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }


    /**
     * With block true (the value every call shown passes), dismissing or cancelling these dialogs
     * finishes the hosting activity. Only the registrar and contratar buttons leave it open, while
     * they start another screen.
     */
    void doShowAlertByState(final String estado,  boolean block, final DatabaseReference adminDB) {
        AlertDialog.Builder alertDialogBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);

        } else {

            alertDialogBuilder = new AlertDialog.Builder(getContext());
        }

        alertDialogBuilder.setTitle(R.string.alert_general_title)
                .setIcon(R.mipmap.icono_040918);

        // A null estado is handled like SIN_REGISTRAR, which keeps the equals calls in the later
        // branches from running on null.
        if( estado == null || estado.equals("SIN_REGISTRAR")) {

            alertDialogBuilder.setMessage(R.string.msg_register_now)
                    .setPositiveButton(R.string.registrar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.performHapticFeedback(getContext());
                            doShowRegister(false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (block) closeWindow();
                        }
                    });

        } else if( estado.equals("CHIP_MX_IMP") ) {

            // Uses the CHIP_MX_IMP message, which may have come from globalConfig; contactar opens
            // the admin help URL and then, when blocking, closes the activity.
            alertDialogBuilder.setMessage( mensaje_MX_IMP )
                    .setPositiveButton(R.string.contactar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.performHapticFeedback(getContext());
                            Utils.openWebSite(getContext(), urlMesaAyudaAdmin);
                            if (block) closeWindow();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (block) closeWindow();
                        }
                    });

        } else if( estado.equals("CHIP_MX_FALLA") ) {

            // Uses the CHIP_MX_FALLA message; contactar opens the technical help URL and then,
            // when blocking, closes the activity.
            alertDialogBuilder.setMessage( mensaje_MX_FALLA )
                    .setPositiveButton(R.string.contactar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.performHapticFeedback(getContext());
                            Utils.openWebSite(getContext(), urlMesaAyudaTecnico);
                            if (block) closeWindow();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (block) closeWindow();
                        }
                    });

        } else {
            String message;

            // This branch covers expired trials for REGISTRADO and CHIP_MX_PDTE, with a different
            // message for a pending payment.
            if (estado.equals("CHIP_MX_PDTE") ) {
                message = getString(R.string.msg_abono_expired_pago_pendiente);
            } else {
                message = getString(R.string.msg_abono_expired);
            }

            alertDialogBuilder.setMessage(message)
                    .setPositiveButton(R.string.contratar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.performHapticFeedback(getContext());
                            doShowChipSelection();
                        }
                    })
                    .setNeutralButton(R.string.ahora_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Utils.performHapticFeedback(getContext());
                            if (block) closeWindow();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (block) closeWindow();
                        }
                    });

        }

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }


    private void closeWindow() {
        // Finishes the whole hosting activity, not just this fragment; getActivity must not be
        // null, which holds while a dialog shown from this fragment is on screen.
        getActivity().finish();
    }


    void doShowChipSelection(){
        Intent intent = new Intent(getActivity(), ChipSelectionActivity.class);
        intent.putExtra("DEVICE_ID", deviceID);
        // Started from the fragment, so the result comes back to this fragment under
        // RC_CHIP_SELECT.
        startActivityForResult(intent, RC_CHIP_SELECT);
    }


    /**
     * edit true adds EDIT to open the register screen in edit mode, which happens from the help
     * popup; the admin dialogs pass false. The profile password and group go along as well.
     */
    private void doShowRegister( boolean edit ) {
        Intent intent = new Intent(getActivity(), RegisterActivity.class);
        intent.putExtra("DEVICE_ID", deviceID);
        intent.putExtra("PASSWORD", passwordFromProfile);
        intent.putExtra("GRUPO", grupoFromProfile);
        if (edit) {
            intent.putExtra("EDIT", true);
        }
        startActivityForResult(intent, RC_REGISTER);
    }


    /**
     * Sets the camera button first from camaraIndex alone, and then sets the remaining buttons
     * from the connection flag and the model. Each model branch enables only the buttons it lists,
     * so a button disabled earlier stays disabled unless a later call enables it.
     */
    public void refreshUI( boolean conectado, String modelo ) {

        // For example, camaraIndex 0 with MGO_BASE shows the plus camera icon, but the button
        // stays disabled here; the MGO_BASE branch below enables it again when connected.
        if( camaraIndex == 0 ) {
            if( modelo.equals(MGO_BASE)) {
                btnF1B7.setImageResource(R.drawable.ver_camaras_plus_081119);
            } else {
                btnF1B7.setImageResource(R.drawable.ver_camaras_off_081119);
            }
            btnF1B7.setEnabled(false);
        }

        if( camaraIndex != 0 ) {
            if( modelo.equals(MGO_BASE) ) {
                btnF1B7.setImageResource(R.drawable.ver_camaras_plus_081119);
            } else {
                btnF1B7.setImageResource(R.drawable.ver_camaras_on_081119);
            }
            btnF1B7.setEnabled(true);
        }

        // Offline disables the commands and history buttons but leaves the 911 button enabled, and
        // each offline event shows a dialog.
        if( !conectado ) {

            clU1.setBackgroundColor( ContextCompat.getColor(getContext(), R.color.colorGris  ));

            btnF1B2.setEnabled(false);
            btnF1B3.setEnabled(false);
            btnF1B4.setEnabled(false);
            btnF1B9.setEnabled(false);
            btnF1B6.setEnabled(false);
            btnF1B11.setEnabled(true);

            AlertDialog.Builder alertDialogBuilder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);

            } else {

                alertDialogBuilder = new AlertDialog.Builder(getContext());
            }

            alertDialogBuilder.setTitle(getString(R.string.alert_general_title))
                    .setMessage(getString(R.string.msg_bad_internet))
                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {

                        // Choosing si restores the buttons locally and writes online to
                        // conexion/estado; the connection listener then fires, sets connected and
                        // attaches the estadoGlobal listener.
                        public void onClick(DialogInterface dialog, int id) {

                            Utils.performHapticFeedback(getContext());

                            clU1.setBackgroundColor( ContextCompat.getColor(getContext(), R.color.colorBlanco ));

                            btnF1B2.setEnabled(true);
                            btnF1B3.setEnabled(true);
                            btnF1B4.setEnabled(true);
                            btnF1B9.setEnabled(true);
                            btnF1B6.setEnabled(true);
                            btnF1B11.setEnabled(true);
                            DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
                            rootRef.child(deviceID).child("conexion").child("estado").setValue("online");

                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Utils.performHapticFeedback(getContext());
                }
            })
                    .setIcon(R.mipmap.icono_040918).show();
        }
        else
        {
            clU1.setBackgroundColor( ContextCompat.getColor(getContext(), R.color.colorBlanco ));

            // MIP, MIP_DISC and M3D panels get every command, including B5, but B7 is left as the
            // camera check set it.
            if( modelo.equals(MIP) || modelo.equals(MIP_DISC) || modelo.equals(M3D) ) {

                btnF1B2.setEnabled(true);
                btnF1B3.setEnabled(true);
                btnF1B4.setEnabled(true);
                btnF1B9.setEnabled(true);
                btnF1B5.setEnabled(true);
                btnF1B6.setEnabled(true);
                btnF1B11.setEnabled(true);
            }

            // MGO_BASE enables B5 and B7 with their plus icons; their click handlers then show the
            // plan notice instead of acting.
            if( modelo.equals(MGO_BASE)) {

                btnF1B2.setEnabled(true);
                btnF1B3.setEnabled(true);
                btnF1B4.setEnabled(true);
                btnF1B9.setEnabled(true);
                btnF1B5.setEnabled(true);
                btnF1B5.setImageResource( R.drawable.sos_plus_081119);
                btnF1B6.setEnabled(true);
                btnF1B7.setEnabled(true);
            }

            if( modelo.equals(MGO_PLUS)) {

                btnF1B2.setEnabled(true);
                btnF1B3.setEnabled(true);
                btnF1B4.setEnabled(true);
                btnF1B9.setEnabled(true);
                btnF1B5.setEnabled(true);
                btnF1B6.setEnabled(true);
                btnF1B5.setImageResource( R.drawable.sos_081119);
            }

            // IC2 panels have no partial arm, siren or output 1, so those buttons are disabled and
            // shown with blank icons, while output 2 stays enabled.
            if( modelo.equals(IC2)) {

                btnF1B2.setEnabled(true);
                btnF1B3.setEnabled(false);
                btnF1B3.setImageResource(R.drawable.armado_parcial_blanco_081119);
                btnF1B4.setEnabled(true);
                btnF1B5.setEnabled(true);
                btnF1B6.setEnabled(false);
                btnF1B6.setImageResource(R.drawable.disparar_sirena_blanco_081119);
                btnF1B8.setImageResource(R.drawable.pgm1_blanco_081119);
                btnF1B8.setEnabled(false);
                btnF1B9.setEnabled(true);
                btnF1B10.setEnabled(true);
            }
        }

    }








}
