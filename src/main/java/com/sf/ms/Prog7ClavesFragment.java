/*
 * Edits an access code and two group values for one device and sends them through
 * MainActivity.sendMqtt. The send happens only after the user confirms a dialog and the input
 * passes validation. The device ID and model come from the fragment arguments in onCreate. Between
 * onStart and onStop, one Firebase listener fills the three fields from
 * deviceID/config/credentials, and another watches deviceID/msgRtas for this page's reply. On
 * success it announces the result and resets the reply node.
 */
package com.sf.ms;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Prog7ClavesFragment extends Fragment {
    private static final String TAG = "Prog7ClavesFragment";
    public static final String MGO_BASE= "MGO_BASE";
    public static final String MGO_PLUS= "MGO_PLUS";
    public static final String MIP = "MIP";
    public static final String M3D= "M3D";
    public static final String MIP_DISC= "MIP_DISC";

    private FirebaseDatabase database = null;
    private DatabaseReference msgRef = null;
    private ValueEventListener respuestasListener = null;

    /**
     * Reference and listener kept as a pair so the same listener can be removed in onStop and
     * onDetach.
     */
    private DatabaseReference msgClaves = null;
    private ValueEventListener configListener = null;

    private EditText etClave;
    private EditText etGrupo1;
    private EditText etGrupo2;

    private Button btnEnviar;
    String deviceID;
    View vista;
    String miEquipo="VACIO";
    int indexTelefono=0;

    public Prog7ClavesFragment() {
    }

    public static Prog7ClavesFragment newInstance(String deviceID, String modelo) {
        Prog7ClavesFragment fragment = new Prog7ClavesFragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("MODELO", modelo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).speakOut("Claves");
        if (getArguments() != null) {
            // Defaults apply only when a key is missing from the bundle.
            deviceID = getArguments().getString("DEVICE_ID", "00000000");
            miEquipo= getArguments().getString("MODELO", "SIN DEFINIR");
            Log.d(TAG,"EQUIPO: "+miEquipo);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        vista= inflater.inflate(R.layout.fragment_prog7claves, container, false);

        // clave de acceso
        etGrupo1= vista.findViewById(R.id.etGrupo1);
        etGrupo2= vista.findViewById(R.id.etGrupo2);
        etClave= vista.findViewById(R.id.etClave);

        //define el boton Enviar
        btnEnviar = vista.findViewById(R.id.btnUpGrade);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only opens the confirmation dialog. Nothing is sent unless the user
                // accepts it.
                doShowConfirmation();
            }
        });
        return vista;
    }


    /**
     * The dialog is built from the host activity. The context is final so the positive-button
     * listener can use it later for haptic feedback.
     */
    void doShowConfirmation() {

        //confirmar con el alert
        final Context context;
        context= getActivity();
        AlertDialog.Builder alert;
        // On API 21 and above, the dialog uses the platform Material alert theme. Older versions
        // use the builder's default theme.
        if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        }else{
            alert = new AlertDialog.Builder(context);
        }

        alert.setTitle(getString(R.string.alert_general_title))
                .setMessage(R.string.msg_change_claves)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Haptic feedback runs before validation, so it fires even when
                        // doSendCommand then rejects the input.
                        Utils.performHapticFeedback(context);
                        // enviar comando
                        doSendCommand();
                    }
                })
                .setNegativeButton(R.string.cancelar, null)
                .setIcon(R.mipmap.icono_040918)
                .show();
    }

    /**
     * Blanks are checked on the trimmed text, but the untrimmed text is sent. For example, clave
     * "1234", grupo1 "A" and grupo2 "B" produce PROG_CLAVES;1234;A;B;grupo3;# where the first
     * field is the string resource.
     */
    void doSendCommand()
    {
        String grupo1= etGrupo1.getText().toString();
        String grupo2= etGrupo2.getText().toString();
        String clave= etClave.getText().toString();

        // Both groups must contain a non-space character, and the code must have at least four
        // characters after trimming. A code "123" is rejected, and " 12345 " passes with its
        // spaces kept.
        if (grupo1.trim().length()==0 || grupo2.trim().length()==0|| clave.trim().length()<4) {
            Log.d(TAG, "onClickSave: isEmpty ");
            Utils.alert(getActivity(), R.string.alert_general_title, R.string.msg_bad_values);
            return;
        }


        StringBuffer command = new StringBuffer();
        command.append(getString(R.string.PROG_CLAVES)).append(";");
        command.append(clave+";");//obligatorio
        command.append(grupo1+";");//obligatorio
        command.append(grupo2+";");
        // The fourth field is always the literal text "grupo3", whatever the user entered.
        command.append("grupo3;");
        command.append("#");

        //enviar el comando
        ((MainActivity) getActivity()).sendMqtt(command.toString(), "Cargando claves");

    }

    @Override
    public void onStart() {
        database = FirebaseDatabase.getInstance();
        msgClaves = database.getReference(deviceID+"/config/credentials");
        msgRef = database.getReference(deviceID+"/msgRtas");

        configListener = msgClaves.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String grupo1= dataSnapshot.child("/grupo1").getValue(String.class);
                String grupo2= dataSnapshot.child("/grupo2").getValue(String.class);

                String password= dataSnapshot.child("/password").getValue(String.class);

                // TextView treats null as empty text, so a missing child clears its field.
                // Prog6Fragment, by contrast, keeps the old text when the value is missing.
                etGrupo1.setText(grupo1);
                etGrupo2.setText(grupo2);
                etClave.setText(password);


            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });


        respuestasListener = msgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Success here requires a reply containing "*#s1", with sector "PROG" and
                // paginaNumero "7". Replies meant for other pages are ignored.
                String respuesta= dataSnapshot.child("/respuesta").getValue(String.class);
                Log.d(TAG,"CONN: "+respuesta);

                String paginaNumero= dataSnapshot.child("/paginaNumero").getValue(String.class);
                Log.d(TAG,"CONN: "+paginaNumero);

                String sector= dataSnapshot.child("/sector").getValue(String.class);
                Log.d(TAG,"CONN: "+sector);

                //verifica el ok de cuando un comando esta bien enviado
                if (respuesta != null && (respuesta.equals("0")== false) && respuesta.isEmpty() == false) {
                    //verificar la respuesta
                    if (respuesta.contains("*#s1")){
                        //la respuesta esta OK
                        if ("PROG".equals(sector) && "7".equals(paginaNumero)){
                            ((MainActivity) getActivity()).speakOut("Comando exitoso");
                            //"resetear" el MSG
                            msgRef.child("/respuesta").setValue("0");
                            // Writing "0" fires this listener again. The respuesta check above
                            // ends that second pass without another announcement.
                            msgRef.child("/paginaNumero").setValue("0");
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        // Both listeners are registered before the superclass onStart runs.
        super.onStart();
    }

    @Override
    public void onStop() {
        // Removes the listeners added in onStart, so no callback reaches the fields while the
        // fragment is stopped.
        msgClaves.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Repeats the removal done in onStop. Removing listeners that are already gone changes
        // nothing.
        msgClaves.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);
        super.onDetach();
    }
}
