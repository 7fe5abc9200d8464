/*
 * Lets the user name up to fourteen zones of a device and send those names to it as one
 * semicolon-separated command. The factory method packs the device id and model into the
 * arguments, onCreate reads them back, and onCreateView binds the fourteen text fields and their
 * clear buttons, disables zones 9 to 14 for the base model and builds the command when the send
 * button is pressed. onStart opens two Realtime Database listeners under the device id: one fills
 * the fields from the stored zone names, and one watches the reply node for this page's
 * acknowledgement. onStop removes both listeners, so each start registers fresh ones.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * getActivity() is cast to MainActivity in several places, so the hosting activity must be a
 * MainActivity or those calls throw ClassCastException.
 */
public class Prog3Fragment extends Fragment {

    private static final String TAG = "Prog3Fragment";
    /**
     * Model codes compared against the MODELO argument: MGO_BASE limits the screen to zones 1 to
     * 8, the other four unlock zones 9 to 14, and any other value leaves the layout's own enabled
     * state untouched.
     */
    public static final String MGO_BASE = "MGO_BASE";
    public static final String MGO_PLUS = "MGO_PLUS";
    public static final String MIP = "MIP";
    public static final String MIP_DISC = "MIP_DISC";
    public static final String M3D = "M3D";

    //-----------------------------------------------
    //  Variables de configuración de FIREBASE
    //-----------------------------------------------
    private FirebaseDatabase database = null;
    /**
     * Points at deviceID/msgRtas, the reply node whose respuesta, paginaNumero and sector children
     * the respuestasListener reads and resets.
     */
    private DatabaseReference msgRef = null;
    /**
     * Points at deviceID/config/zones/names, whose children z1 to z14 map one to one onto etZona1
     * to etZona14.
     */
    private DatabaseReference msgZonas = null;
    /**
     * Both listener instances are kept so that onStop and onDetach can remove exactly the objects
     * that addValueEventListener registered.
     */
    private ValueEventListener respuestasListener = null;
    private ValueEventListener configListener = null;
    /**
     * Prefix of both database paths; set from the DEVICE_ID argument in onCreate, and it stays
     * null if the fragment has no arguments.
     */
    String deviceID;
    //-----------------------------------------------
    private EditText etZona1, etZona2, etZona3, etZona4, etZona5, etZona6, etZona7, etZona8, etZona9,
            etZona10, etZona11, etZona12, etZona13, etZona14;
    private TextView tvSoloPlus;
    private Button btnEnviar;
    View vista;
    /**
     * Model code; it keeps "VACIO" when there are no arguments and becomes "SIN DEFINIR" when the
     * arguments lack MODELO, and neither value matches any branch in onCreateView.
     */
    String miEquipo = "VACIO";

    /**
     * Clear controls for each zone, typed as plain View because only click handling and setEnabled
     * are used on them.
     */
    private View btnBorrarZona1 = null, btnBorrarZona2 = null, btnBorrarZona3 = null, btnBorrarZona4 = null, btnBorrarZona5 = null;
    private View btnBorrarZona6 = null, btnBorrarZona7 = null, btnBorrarZona8 = null, btnBorrarZona9 = null, btnBorrarZona10 = null;
    private View btnBorrarZona11 = null, btnBorrarZona12 = null, btnBorrarZona13 = null, btnBorrarZona14 = null;

    public Prog3Fragment() {
    }

    /**
     * Both values go into the arguments bundle, so they survive recreation of the fragment and are
     * read back in onCreate under the same two keys.
     */
    public static Prog3Fragment newInstance(String deviceID, String modelo) {
        Prog3Fragment fragment = new Prog3Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("MODELO", modelo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The page is announced by speech before the arguments are read.
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).speakOut("Nombre de zonas");
        if (getArguments() != null) {
            // These defaults apply only when the bundle exists but lacks the key.
            deviceID = getArguments().getString("DEVICE_ID", "00000000");
            miEquipo = getArguments().getString("MODELO", "SIN DEFINIR");
            Log.d(TAG, "EQUIPO: " + miEquipo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        vista = inflater.inflate(R.layout.fragment_prog3, container, false);

        btnBorrarZona1 = vista.findViewById(R.id.ivZona1);
        btnBorrarZona2 = vista.findViewById(R.id.ivZona2);
        btnBorrarZona3 = vista.findViewById(R.id.ivZona3);
        btnBorrarZona4 = vista.findViewById(R.id.ivZona4);
        btnBorrarZona5 = vista.findViewById(R.id.ivZona5);
        btnBorrarZona6 = vista.findViewById(R.id.ivZona6);
        btnBorrarZona7 = vista.findViewById(R.id.ivZona7);
        btnBorrarZona8 = vista.findViewById(R.id.ivZona8);
        btnBorrarZona9 = vista.findViewById(R.id.ivZona9);
        btnBorrarZona10 = vista.findViewById(R.id.ivZona10);
        btnBorrarZona11 = vista.findViewById(R.id.ivZona11);
        btnBorrarZona12 = vista.findViewById(R.id.ivZona12);
        btnBorrarZona13 = vista.findViewById(R.id.ivZona13);
        btnBorrarZona14 = vista.findViewById(R.id.ivZona14);

        etZona1 = vista.findViewById(R.id.etZona1);
        etZona2 = vista.findViewById(R.id.etZona2);
        etZona3 = vista.findViewById(R.id.etZona3);
        etZona4 = vista.findViewById(R.id.etZona4);
        etZona5 = vista.findViewById(R.id.etZona5);
        etZona6 = vista.findViewById(R.id.etZona6);
        etZona7 = vista.findViewById(R.id.etZona7);
        etZona8 = vista.findViewById(R.id.etZona8);
        etZona9 = vista.findViewById(R.id.etZona9);
        etZona10 = vista.findViewById(R.id.etZona10);
        etZona11 = vista.findViewById(R.id.etZona11);
        etZona12 = vista.findViewById(R.id.etZona12);
        etZona13 = vista.findViewById(R.id.etZona13);
        etZona14 = vista.findViewById(R.id.etZona14);

        tvSoloPlus = vista.findViewById(R.id.tvSoloPlus);
        // LinkMovementMethod makes any links in the note text clickable.
        tvSoloPlus.setMovementMethod(LinkMovementMethod.getInstance());

        // MGO_BASE tiene solo 8 zonas
        if (miEquipo.equals(MGO_PLUS) || miEquipo.equals(MIP) || miEquipo.equals(M3D) || miEquipo.equals(MIP_DISC) ) {
            // Every model in this list gets all fourteen zones, and the note about the limit is
            // hidden.
            etZona9.setEnabled(true);
            etZona10.setEnabled(true);
            etZona11.setEnabled(true);
            etZona12.setEnabled(true);
            etZona13.setEnabled(true);
            etZona14.setEnabled(true);
            btnBorrarZona9.setEnabled(true);
            btnBorrarZona10.setEnabled(true);
            btnBorrarZona11.setEnabled(true);
            btnBorrarZona12.setEnabled(true);
            btnBorrarZona13.setEnabled(true);
            btnBorrarZona14.setEnabled(true);
            tvSoloPlus.setVisibility(View.INVISIBLE);
        }
        if (miEquipo.equals(MGO_BASE)) {
            // Base model: zones 9 to 14 are greyed out and the note explaining the limit is shown.
            // The send button still reads their text, so they are sent as whatever they hold,
            // which is "*" when they are empty.
            etZona9.setEnabled(false);
            etZona10.setEnabled(false);
            etZona11.setEnabled(false);
            etZona12.setEnabled(false);
            etZona13.setEnabled(false);
            etZona14.setEnabled(false);
            btnBorrarZona9.setEnabled(false);
            btnBorrarZona10.setEnabled(false);
            btnBorrarZona11.setEnabled(false);
            btnBorrarZona12.setEnabled(false);
            btnBorrarZona13.setEnabled(false);
            btnBorrarZona14.setEnabled(false);
            tvSoloPlus.setVisibility(View.VISIBLE);
        }

        btnEnviar = vista.findViewById(R.id.btnUpGrade);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds prefix;z1;...;z14;# with an empty field sent as "*". Example: if only
                // zone 1 holds "Cocina", the result is prefix;Cocina;*;*;*;*;*;*;*;*;*;*;*;*;*;#
                // with thirteen stars for zones 2 to 14.
                StringBuffer comando = new StringBuffer();

                // The prefix comes from the string resource PROG_NOMBRES_ZONAS, so the command
                // head can change without touching this code.
                comando.append(getString(R.string.PROG_NOMBRES_ZONAS));
                comando.append(";");

                // Only an exactly empty field counts as blank; a field holding only spaces is sent
                // as typed.
                if (etZona1.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona1.getText().toString() + ";");
                }
                if (etZona2.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona2.getText().toString() + ";");
                }
                if (etZona3.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona3.getText().toString() + ";");
                }
                if (etZona4.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona4.getText().toString() + ";");
                }
                if (etZona5.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona5.getText().toString() + ";");
                }
                if (etZona6.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona6.getText().toString() + ";");
                }
                if (etZona7.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona7.getText().toString() + ";");
                }
                if (etZona8.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona8.getText().toString() + ";");
                }

                // Zones 9 to 14 are appended even when they are disabled for the base model, so
                // every model sends a command with fourteen fields.
                if (etZona9.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona9.getText().toString() + ";");
                }
                if (etZona10.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona10.getText().toString() + ";");
                }
                if (etZona11.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona11.getText().toString() + ";");
                }
                if (etZona12.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona12.getText().toString() + ";");
                }
                if (etZona13.getText().toString().equals("")) {
                    comando.append("*;");
                } else {
                    comando.append(etZona13.getText().toString() + ";");
                }
                // The last zone gets no semicolon here because the closing ";#" supplies it.
                if (etZona14.getText().toString().equals("")) {
                    comando.append("*");
                } else {
                    comando.append(etZona14.getText().toString());
                }
                // sendMqtt receives the finished command plus a status text. Any acknowledgement
                // arrives later through respuestasListener, not as a result of this call.
                comando.append(";#");
                ((MainActivity) getActivity()).sendMqtt(comando.toString(), "Cargando los nombres de zonas");
            }
        });

        // Each clear button empties only its own field, after haptic feedback. Nothing is sent
        // until the send button is pressed.
        btnBorrarZona1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona1.setText("");
            }
        });

        btnBorrarZona2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona2.setText("");
            }
        });

        btnBorrarZona3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona3.setText("");
            }
        });

        btnBorrarZona4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona4.setText("");
            }
        });

        btnBorrarZona5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona5.setText("");
            }
        });

        btnBorrarZona6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona6.setText("");
            }
        });

        btnBorrarZona7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona7.setText("");
            }
        });

        btnBorrarZona8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona8.setText("");
            }
        });

        btnBorrarZona9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona9.setText("");
            }
        });

        btnBorrarZona10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona10.setText("");
            }
        });

        btnBorrarZona11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona11.setText("");
            }
        });

        btnBorrarZona12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona12.setText("");
            }
        });

        btnBorrarZona13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona13.setText("");
            }
        });

        btnBorrarZona14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                etZona14.setText("");
            }
        });

        return vista;
    }

    /**
     * Listeners are added here and removed in onStop, so they are active only while the fragment
     * is started.
     */
    @Override
    public void onStart() {
        //-----------------------------------------------
        //  Inicialización de variables de FIREBASE
        //-----------------------------------------------
        database = FirebaseDatabase.getInstance();
        // Both paths start with deviceID, so each device reads and writes its own subtree.
        msgZonas = database.getReference(deviceID + "/config/zones/names");
        msgRef = database.getReference(deviceID + "/msgRtas");
        //-----------------------------------------------
        configListener = msgZonas.addValueEventListener(new ValueEventListener() {
            // Runs on the first delivery and on every later change of the names node. It
            // overwrites whatever the user has typed but not yet sent.
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again whenever data at this location is updated.
                String z1 = dataSnapshot.child("/z1").getValue(String.class);
                String z2 = dataSnapshot.child("/z2").getValue(String.class);
                String z3 = dataSnapshot.child("/z3").getValue(String.class);
                String z4 = dataSnapshot.child("/z4").getValue(String.class);
                String z5 = dataSnapshot.child("/z5").getValue(String.class);
                String z6 = dataSnapshot.child("/z6").getValue(String.class);
                String z7 = dataSnapshot.child("/z7").getValue(String.class);
                String z8 = dataSnapshot.child("/z8").getValue(String.class);
                String z9 = dataSnapshot.child("/z9").getValue(String.class);
                String z10 = dataSnapshot.child("/z10").getValue(String.class);
                String z11 = dataSnapshot.child("/z11").getValue(String.class);
                String z12 = dataSnapshot.child("/z12").getValue(String.class);
                String z13 = dataSnapshot.child("/z13").getValue(String.class);
                String z14 = dataSnapshot.child("/z14").getValue(String.class);

                // A missing child reads as null and leaves that field unchanged, while a stored
                // empty string clears the field.
                if (z1 != null)
                    etZona1.setText(z1);
                if (z2 != null)
                    etZona2.setText(z2);
                if (z3 != null)
                    etZona3.setText(z3);
                if (z4 != null)
                    etZona4.setText(z4);
                if (z5 != null)
                    etZona5.setText(z5);
                if (z6 != null)
                    etZona6.setText(z6);
                if (z7 != null)
                    etZona7.setText(z7);
                if (z8 != null)
                    etZona8.setText(z8);
                if (z9 != null)
                    etZona9.setText(z9);
                if (z10 != null)
                    etZona10.setText(z10);
                if (z11 != null)
                    etZona11.setText(z11);
                if (z12 != null)
                    etZona12.setText(z12);
                if (z13 != null)
                    etZona13.setText(z13);
                if (z14 != null)
                    etZona14.setText(z14);
            }

            // Read failures, such as denied permission, are only logged, and the fields keep their
            // current text.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        // The checks on sector and paginaNumero below mean that only replies tagged for this page
        // are treated as acknowledgements.
        respuestasListener = msgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again whenever data at this location is updated.

                String respuesta = dataSnapshot.child("/respuesta").getValue(String.class);
                // Each of the three children is logged as read, including null when a child is
                // absent.
                Log.d(TAG, "CONN: " + respuesta);
                String paginaNumero = dataSnapshot.child("/paginaNumero").getValue(String.class);
                Log.d(TAG, "CONN: " + paginaNumero);
                String sector = dataSnapshot.child("/sector").getValue(String.class);
                Log.d(TAG, "CONN: " + sector);

                // A reply counts only if respuesta contains "*#g3" and is tagged sector PROG, page
                // 3. Writing "0" below fires this listener again, and on that second pass
                // respuesta fails the test, so the success message is spoken once.
                if (respuesta != null && !respuesta.equals("0") && !respuesta.isEmpty() && respuesta.contains("*#g3")) {
                    if ("PROG".equals(sector) && "3".equals(paginaNumero)) {
                        ((MainActivity) getActivity()).speakOut("Comando exitoso");
                        // Resetting respuesta and paginaNumero to "0" marks the reply as consumed.
                        // A later snapshot, such as the first delivery after the next onStart,
                        // then does not announce success again.
                        msgRef.child("/respuesta").setValue("0");
                        msgRef.child("/paginaNumero").setValue("0");
                    }
                }
            }


            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });
        // The listeners deliver asynchronously, so the fields they write were already bound in
        // onCreateView by the time any data arrives.
        super.onStart();
    }

    @Override
    public void onStop() {
        // This pairs with the registration in onStart, so updates stop while the fragment is not
        // visible and are added again on the next start.
        msgZonas.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);
        super.onStop();
    }


    @Override
    public void onDetach() {
        // The same listener instances are removed again here, after onStop has already removed
        // them.
        msgZonas.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);
        super.onDetach();
    }

}
