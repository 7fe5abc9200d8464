/*
 * Shows ten editable user-name fields, fills them from a remote database path keyed by the device
 * ID, and sends their contents as one semicolon-separated command through the hosting activity.
 * newInstance stores the device ID and model as arguments. onCreate reads them, and onCreateView
 * then uses the model to enable or disable fields five to ten. onStart attaches two database
 * listeners. One copies stored names into the fields. The other watches a reply node and, on a
 * matching acknowledgement, announces success and resets the reply values. onStop removes both
 * listeners, so registration and removal stay paired across each start and stop.
 */
package com.sf.ms;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Screen where the user names of a device are edited and sent. All state lives in the view fields
 * and the two database listeners created in onStart.
 */
public class Prog2Fragment extends Fragment {

    private static final String TAG = "Prog2Fragment";
    /**
     * Model codes compared against the MODELO argument in onCreateView. MGO_BASE limits the screen
     * to four users, while the other four codes unlock all ten.
     */
    public static final String MGO_BASE = "MGO_BASE";
    public static final String MGO_PLUS = "MGO_PLUS";
    public static final String MIP = "MIP";
    public static final String M3D = "M3D";
    public static final String MIP_DISC = "MIP_DISC";

    /**
     * Created in onStart and kept here so onStop and onDetach can unregister the exact listener
     * objects that were added.
     */
    private FirebaseDatabase database = null;
    private DatabaseReference msgRef = null;
    private DatabaseReference msgRemotes = null;
    private ValueEventListener respuestasListener = null;
    private ValueEventListener configListener = null;
    /**
     * Stays "VACIO" when no arguments were set. That value matches none of the model codes, so
     * neither branch in onCreateView runs and fields five to ten keep the enabled state from the
     * inflated layout.
     */
    String miEquipo = "VACIO";
    /**
     * Null until onCreate reads it from the arguments. It prefixes both database paths built in
     * onStart.
     */
    String deviceID;
    View vista;

    private EditText etUsuario1, etUsuario2, etUsuario3, etUsuario4, etUsuario5, etUsuario6;
    private EditText etUsuario7, etUsuario8, etUsuario9, etUsuario10;
    private Button btnEnviar;
    private TextView tvSoloPlus;

    /**
     * Typed as plain View because only click handling and the enabled state are used. Each one
     * clears the edit field with the same number.
     */
    private View btnBorrarUsuario1 = null;
    private View btnBorrarUsuario2 = null;
    private View btnBorrarUsuario3 = null;
    private View btnBorrarUsuario4 = null;
    private View btnBorrarUsuario5 = null;
    private View btnBorrarUsuario6 = null;
    private View btnBorrarUsuario7 = null;
    private View btnBorrarUsuario8 = null;
    private View btnBorrarUsuario9 = null;
    private View btnBorrarUsuario10 = null;

    // Required empty public constructor
    public Prog2Fragment() {
    }

    /**
     * The device ID and model go into the arguments bundle under the same keys onCreate reads, so
     * they are restored when the framework recreates the fragment.
     */
    public static Prog2Fragment newInstance(String deviceID, String modelo) {
        Prog2Fragment fragment = new Prog2Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("MODELO", modelo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).speakOut("Nombre de usuarios");

        // Without arguments, deviceID stays null and miEquipo keeps "VACIO". The fallback values
        // below apply only when a bundle exists but lacks the key.
        if (getArguments() != null) {
            deviceID = getArguments().getString("DEVICE_ID", "00000000");
            miEquipo = getArguments().getString("MODELO", "SIN DEFINIR");
            Log.d(TAG, "EQUIPO: " + miEquipo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vista = inflater.inflate(R.layout.fragment_prog2, container, false);

        tvSoloPlus = vista.findViewById(R.id.tvSoloPlus);
        // LinkMovementMethod makes any links in the notice text respond to taps.
        tvSoloPlus.setMovementMethod(LinkMovementMethod.getInstance());

        btnBorrarUsuario1 = vista.findViewById(R.id.ivUsuario1);
        btnBorrarUsuario2 = vista.findViewById(R.id.ivUsuario2);
        btnBorrarUsuario3 = vista.findViewById(R.id.ivUsuario3);
        btnBorrarUsuario4 = vista.findViewById(R.id.ivUsuario4);
        btnBorrarUsuario5 = vista.findViewById(R.id.ivUsuario5);
        btnBorrarUsuario6 = vista.findViewById(R.id.ivUsuario6);
        btnBorrarUsuario7 = vista.findViewById(R.id.ivUsuario7);
        btnBorrarUsuario8 = vista.findViewById(R.id.ivUsuario8);
        btnBorrarUsuario9 = vista.findViewById(R.id.ivUsuario9);
        btnBorrarUsuario10 = vista.findViewById(R.id.ivUsuario10);

        etUsuario1 = vista.findViewById(R.id.etUsuario1);
        etUsuario2 = vista.findViewById(R.id.etUsuario2);
        etUsuario3 = vista.findViewById(R.id.etUsuario3);
        etUsuario4 = vista.findViewById(R.id.etUsuario4);
        etUsuario5 = vista.findViewById(R.id.etUsuario5);
        etUsuario6 = vista.findViewById(R.id.etUsuario6);
        etUsuario7 = vista.findViewById(R.id.etUsuario7);
        etUsuario8 = vista.findViewById(R.id.etUsuario8);
        etUsuario9 = vista.findViewById(R.id.etUsuario9);
        etUsuario10 = vista.findViewById(R.id.etUsuario10);

        // The send button's layout ID is btnUpGrade.
        btnEnviar = vista.findViewById(R.id.btnUpGrade);

        // The model decides how many users can be named. The four extended codes enable fields
        // five to ten and their clear buttons and hide the notice. MGO_BASE, checked next,
        // disables them and shows the notice. Any other model skips both branches.
        if (miEquipo.equals(MGO_PLUS) || miEquipo.equals(MIP) || miEquipo.equals(M3D) || miEquipo.equals(MIP_DISC)) {

            etUsuario5.setEnabled(true);
            etUsuario6.setEnabled(true);
            etUsuario7.setEnabled(true);
            etUsuario8.setEnabled(true);
            etUsuario9.setEnabled(true);
            etUsuario10.setEnabled(true);
            btnBorrarUsuario5.setEnabled(true);
            btnBorrarUsuario6.setEnabled(true);
            btnBorrarUsuario7.setEnabled(true);
            btnBorrarUsuario8.setEnabled(true);
            btnBorrarUsuario9.setEnabled(true);
            btnBorrarUsuario10.setEnabled(true);
            tvSoloPlus.setVisibility(View.INVISIBLE);
        }

        if (miEquipo.equals(MGO_BASE)) {
            etUsuario5.setEnabled(false);
            etUsuario6.setEnabled(false);
            etUsuario7.setEnabled(false);
            etUsuario8.setEnabled(false);
            etUsuario9.setEnabled(false);
            etUsuario10.setEnabled(false);
            btnBorrarUsuario5.setEnabled(false);
            btnBorrarUsuario6.setEnabled(false);
            btnBorrarUsuario7.setEnabled(false);
            btnBorrarUsuario8.setEnabled(false);
            btnBorrarUsuario9.setEnabled(false);
            btnBorrarUsuario10.setEnabled(false);
            tvSoloPlus.setVisibility(View.VISIBLE);
        }

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a frame of the form <PROG_USUARIOS>;name1;...;name10;# that always has
                // exactly ten slots. A field that is empty or only whitespace becomes "*". Other
                // text is appended as typed, without trimming. Example: "Ana" in field one, "Luis"
                // in field two and the rest blank give <prefix>;Ana;Luis;*;*;*;*;*;*;*;*;#.
                StringBuffer command = new StringBuffer();
                command.append(getString(R.string.PROG_USUARIOS));
                command.append(";");

                // Each slot is read whether or not its field is enabled. The blank test uses the
                // trimmed text, so "  " counts as empty.
                if (etUsuario1.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario1.getText() + ";");
                }
                if (etUsuario2.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario2.getText() + ";");
                }
                if (etUsuario3.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario3.getText() + ";");
                }
                if (etUsuario4.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario4.getText() + ";");
                }
                if (etUsuario5.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario5.getText() + ";");
                }
                if (etUsuario6.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario6.getText() + ";");
                }
                if (etUsuario7.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario7.getText() + ";");
                }
                if (etUsuario8.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario8.getText() + ";");
                }
                if (etUsuario9.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario9.getText() + ";");
                }
                if (etUsuario10.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etUsuario10.getText() + ";");
                }

                // "#" closes the frame after the tenth separator. Together with the fixed slot
                // count, this lets the receiver split on ";" and expect eleven fields before it.
                command.append("#");

                ((MainActivity) getActivity()).sendMqtt(command.toString(), "Cargando los nombres de usuarios");

            }
        });

        // Each clear button only empties its own field, after haptic feedback. Nothing is sent
        // until the send button is pressed.
        btnBorrarUsuario1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario1.setText("");
            }
        });

        btnBorrarUsuario2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario2.setText("");
            }
        });

        btnBorrarUsuario3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario3.setText("");
            }
        });

        btnBorrarUsuario4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario4.setText("");
            }
        });

        btnBorrarUsuario5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario5.setText("");
            }
        });

        btnBorrarUsuario6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario6.setText("");
            }
        });

        btnBorrarUsuario7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario7.setText("");
            }
        });

        btnBorrarUsuario8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario8.setText("");
            }
        });

        btnBorrarUsuario9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario9.setText("");
            }
        });

        btnBorrarUsuario10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etUsuario10.setText("");
            }
        });

        return vista;
    }

    @Override
    public void onStart() {

        // Names are read from <deviceID>/config/remotes/names, and replies are read from and reset
        // at <deviceID>/msgRtas.
        database = FirebaseDatabase.getInstance();

        msgRemotes = database.getReference(deviceID + "/config/remotes/names");
        msgRef = database.getReference(deviceID + "/msgRtas");

        // A value listener fires once with the current data and again on every remote change. Each
        // delivery overwrites the fields that have a stored value, including text the user typed
        // but has not sent.
        configListener = msgRemotes.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Children n1 to n10 map one-to-one onto the ten edit fields in order.
                String n1 = dataSnapshot.child("/n1").getValue(String.class);
                String n2 = dataSnapshot.child("/n2").getValue(String.class);
                String n3 = dataSnapshot.child("/n3").getValue(String.class);
                String n4 = dataSnapshot.child("/n4").getValue(String.class);
                String n5 = dataSnapshot.child("/n5").getValue(String.class);
                String n6 = dataSnapshot.child("/n6").getValue(String.class);
                String n7 = dataSnapshot.child("/n7").getValue(String.class);
                String n8 = dataSnapshot.child("/n8").getValue(String.class);
                String n9 = dataSnapshot.child("/n9").getValue(String.class);
                String n10 = dataSnapshot.child("/n10").getValue(String.class);

                // A missing child leaves its field as it is rather than clearing it. A name
                // deleted remotely therefore stays visible until it is cleared by hand.
                if (n1 != null) etUsuario1.setText(n1);
                if (n2 != null) etUsuario2.setText(n2);
                if (n3 != null) etUsuario3.setText(n3);
                if (n4 != null) etUsuario4.setText(n4);
                if (n5 != null) etUsuario5.setText(n5);
                if (n6 != null) etUsuario6.setText(n6);
                if (n7 != null) etUsuario7.setText(n7);
                if (n8 != null) etUsuario8.setText(n8);
                if (n9 != null) etUsuario9.setText(n9);
                if (n10 != null) etUsuario10.setText(n10);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });


        // Watches the device's reply node to confirm the command sent from this screen. It logs
        // the three values on every change, even when no reply is pending.
        respuestasListener = msgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String respuesta = dataSnapshot.child("/respuesta").getValue(String.class);
                Log.d(TAG, "CONN: " + respuesta);
                String paginaNumero = dataSnapshot.child("/paginaNumero").getValue(String.class);
                Log.d(TAG, "CONN: " + paginaNumero);
                String sector = dataSnapshot.child("/sector").getValue(String.class);
                Log.d(TAG, "CONN: " + sector);

                // "0" is the idle value this listener writes back after handling a reply. Null,
                // empty or "0" means there is nothing to process.
                if (respuesta != null && !respuesta.equals("0") && !respuesta.isEmpty()) {

                    // Success here needs all three conditions: the reply contains "*#g2", the
                    // sector is "PROG" and the page is "2". Any other reply is left unchanged in
                    // the database.
                    if (respuesta.contains("*#g2") && "PROG".equals(sector) && "2".equals(paginaNumero)) {

                        ((MainActivity) getActivity()).speakOut("Comando exitoso");
                        // Writing "0" triggers this listener again, and that call stops at the
                        // check above, so each reply is announced only once. The sector value is
                        // not reset.
                        msgRef.child("/respuesta").setValue("0");
                        msgRef.child("/paginaNumero").setValue("0");

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        // The superclass call comes after both listeners are registered. The listeners do not
        // depend on it, so the order has no effect on the database setup.
        super.onStart();
    }


    @Override
    public void onStop() {

        // The listeners added in onStart are removed here so callbacks stop reaching this
        // fragment's views once it is no longer visible.
        msgRemotes.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);

        super.onStop();
    }

    @Override
    public void onDetach() {

        // Repeats the removal done in onStop. This covers detaching while the listeners are still
        // registered.
        msgRemotes.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);

        super.onDetach();
    }

}
