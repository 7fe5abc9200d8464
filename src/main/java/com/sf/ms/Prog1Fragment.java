/*
 * Screen for loading remote controls and sensors into a device and for erasing them, by sending
 * commands through the hosting MainActivity. onCreateView fills a zone spinner whose list depends
 * on the model passed to newInstance. Each button sends a string-resource command, and the sensor
 * command has the chosen zone appended. Between onStart and onStop, a listener on
 * <deviceID>/msgRtas speaks the replies meant for this page and, for an existing sensor, asks
 * whether to move it. Each handled reply is reset to 0 in the database.
 */
package com.sf.ms;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Prog1Fragment extends Fragment {

    private static final String TAG = "Prog1Fragment";

    //Modelo
    public static final String MGO_BASE = "MGO_BASE";
    public static final String MGO_PLUS = "MGO_PLUS";

    public static final String MIP = "MIP";
    public static final String M3D = "M3D";
    public static final String MIP_DISC ="MIP_DISC";

    private View   btnCrIniciar       = null;
    private View   btnSenIniciar      = null;
    private View   btnBorrarControles = null;
    private View   btnBorrarSensores  = null;
    private View   btnBorrarEquipo    = null;
    /**
     * This is the index into the spinner's list, updated on every selection. It starts at 0, which
     * maps to zone 1.
     */
    private int    spZonaNumeroIndex  = 0;

    ConstraintLayout clProgDisp;

    // Database Reference
    private FirebaseDatabase database = null;
    /**
     * msgRef and respuestasListener are set in onStart, and onStop and onDetach use them to detach
     * that same listener.
     */
    private DatabaseReference msgRef = null;
    private ValueEventListener respuestasListener = null;

    // Message References
    private DatabaseReference msgDevice    = null;
    private DatabaseReference msgUpGrade   = null;

    // Serial Number
    String deviceID;

    String miEquipo="VACIO";

    View vista;

    public static Prog1Fragment newInstance(String deviceID, String modelo) {
        Prog1Fragment fragment = new Prog1Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("MODELO", modelo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).speakOut("CARGA DE DISPOSITIVOS");

        if (getArguments() != null) {
            // With no arguments, deviceID stays null and miEquipo keeps VACIO. With arguments but
            // a missing key, the defaults 00000000 and SIN DEFINIR apply.
            deviceID = getArguments().getString ("DEVICE_ID","00000000");
            miEquipo = getArguments().getString("MODELO","SIN DEFINIR");
            Log.d(TAG,"EQUIPO: " + miEquipo);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        vista=inflater.inflate(R.layout.fragment_prog1, container, false);
        Spinner spZonaNumero = vista.findViewById(R.id.spTpoSAE);

        btnCrIniciar       = vista.findViewById(R.id.btnCrIniciar);
        btnSenIniciar      = vista.findViewById(R.id.btnSenIniciar);
        btnBorrarControles = vista.findViewById(R.id.ivCrTodos);
        btnBorrarSensores  = vista.findViewById(R.id.ivSenTodos);
        btnBorrarEquipo    = vista.findViewById(R.id.ivEquipo);

        clProgDisp=vista.findViewById(R.id.clProgDisp);

        //Modelo BASE
        String zonasBase[]=new String[9];
        zonasBase[0]="1";
        zonasBase[1]="2";
        zonasBase[2]="3";
        zonasBase[3]="4";
        zonasBase[4]="5";
        zonasBase[5]="6";
        zonasBase[6]="7";
        zonasBase[7]="8";
        zonasBase[8]="Incendio";

        //Modelo PLUS
        String zonasPlus[]=new String[15];
        zonasPlus[0]="1";
        zonasPlus[1]="2";
        zonasPlus[2]="3";
        zonasPlus[3]="4";
        zonasPlus[4]="5";
        zonasPlus[5]="6";
        zonasPlus[6]="7";
        zonasPlus[7]="8";
        zonasPlus[8]="9";
        zonasPlus[9]="10";
        zonasPlus[10]="11";
        zonasPlus[11]="12";
        zonasPlus[12]="13";
        zonasPlus[13]="14";
        zonasPlus[14]="Incendio";

        ArrayAdapter<String> adapterBase = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item,zonasBase);
        ArrayAdapter<String> adapterPlus = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item,zonasPlus);

        // Any model other than MGO_BASE gets the longer list, including VACIO, SIN DEFINIR,
        // MGO_PLUS and the MIP types.
        if(miEquipo.equals(Prog1Fragment.MGO_BASE)) {
            spZonaNumero.setAdapter(adapterBase);
        }else{
            spZonaNumero.setAdapter(adapterPlus);
        }


        Log.d(TAG,"equipo:"+miEquipo);



        spZonaNumero.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spZonaNumeroIndex = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btnCrIniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Loading a remote control needs no zone, so the resource string is sent as it is.
                String command = getString(R.string.CARGAR_CR);
                ((MainActivity)getActivity()).sendMqtt(command,"Luego de escuchar el bip presione un boton del control remoto para ser memorizado");
            }
        });
        btnSenIniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StringBuffer command = new StringBuffer();
                command.append(getString(R.string.CARGAR_SEN));

                // The zone number is the spinner index plus one, so index 3 sends 4#. Incendio is
                // sent as 15 in both lists. On the base list its index 8 would give 9, so it is
                // replaced; on the longer list, index 14 plus one gives 15 directly.
                if((miEquipo.equals(MGO_BASE))&&(spZonaNumeroIndex==8)) {
                    int zonaSpecial=15;
                    command.append(Integer.toString(zonaSpecial) + "#");
                }else{
                    command.append(Integer.toString(spZonaNumeroIndex + 1) + "#");
                }
                ((MainActivity)getActivity()).sendMqtt(command.toString(),"Luego de escuchar el bip accione el sensor para ser memorizado");
            }
        });
        // Each erase button sends its fixed resource command at once, with no confirmation step
        // and no zone.
        btnBorrarControles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String command = getString(R.string.BORRAR_CR_ALL);
                ((MainActivity)getActivity()).sendMqtt(command,"Borrando todos los controles remotos");

            }
        });
        btnBorrarSensores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String command = getString(R.string.BORRAR_SEN_ALL);
                ((MainActivity)getActivity()).sendMqtt(command,"Borrando todos los sensores");

            }
        });
        btnBorrarEquipo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String command = getString(R.string.BORRAR_DEFAULT);
                ((MainActivity)getActivity()).sendMqtt(command,"Inicializando el equipo a sus valores de fabrica");

            }
        });
        return vista;
    }

    @Override
    public void onStart() {

        // The listener is attached in onStart and removed in onStop.
        database = FirebaseDatabase.getInstance();
        // The reference is rebuilt from deviceID on every start, so it follows the device passed
        // in the arguments.
        msgRef = database.getReference(deviceID + "/msgRtas");

        // Se agrega el listener
        respuestasListener = msgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                String respuesta = dataSnapshot.child("/respuesta").getValue(String.class);

                Log.d(TAG,"CONN: " + respuesta);

                String paginaNumero = dataSnapshot.child("/paginaNumero").getValue(String.class);

                Log.d(TAG,"CONN: " + paginaNumero);

                String sector = dataSnapshot.child("/sector").getValue(String.class);

                Log.d(TAG,"CONN: " + sector);


                // A reply is handled only when it is non-empty, not 0, and addressed to sector
                // PROG and page 1; replies for other pages are left untouched. Example: a
                // respuesta containing Sensor existente, with sector PROG and paginaNumero 1, is
                // spoken and opens the dialog.
                if ((respuesta != null) && (respuesta.equals("0") == false) && (respuesta.isEmpty() == false) && ("PROG".equals(sector)) && ("1".equals(paginaNumero))) {
                    ((MainActivity) getActivity()).speakOut(respuesta);

                    if (respuesta.contains("Sensor existente")) {
                        AlertDialog.Builder alertDialog;
                        // The Material alert theme is used from API 21 (Lollipop) onward, and the
                        // default dialog theme below it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            alertDialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                        }
                        else {
                            alertDialog = new AlertDialog.Builder(getContext());
                        }
                        alertDialog.setTitle("Sensor existente")
                                .setMessage(respuesta)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Confirming sends the move command and cancelling sends
                                        // nothing. In both cases the reply has already been reset
                                        // by the writes below, which run right after show().
                                        String command = getString(R.string.MOVER_DE_ZONA);
                                        ((MainActivity) getActivity()).sendMqtt(command, "Procesando");

                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing to do.
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                    // Writing 0 marks the reply as handled. The write fires this listener again,
                    // but the 0 check stops it there, and attaching again in a later onStart does
                    // not replay it. paginaNumero is reset as well, so the next reply must carry
                    // its page number again.
                    msgRef.child("/respuesta").setValue("0");
                    msgRef.child("/paginaNumero").setValue("0");
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });
        super.onStart();
    }

    @Override
    public void onStop() {
        // Detaches the listener added in onStart, so no replies are spoken or reset while the
        // fragment is stopped.
        msgRef.removeEventListener(respuestasListener);
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Repeats the removal done in onStop, using the same reference and listener.
        msgRef.removeEventListener(respuestasListener);
        super.onDetach();
    }
}
