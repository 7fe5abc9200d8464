/*
 * Edits a device's general settings and sends them as one text command. On start it listens to the
 * device's config node in Firebase and copies any stored values into three numeric fields, a name
 * field and three spinners. On send it joins these into a semicolon-separated command that ends
 * with "#" and hands it to the host activity's sendMqtt. A second listener watches the device's
 * reply node, announces a matching reply by speech and then resets that node. The model string
 * passed in the arguments decides which controls are shown or enabled, and the spinner positions
 * live in int fields that the selection listeners keep current.
 */
package com.sf.ms;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Must be hosted by MainActivity, because several callbacks cast getActivity() to it to call
 * speakOut and sendMqtt.
 */
public class Prog5Fragment extends Fragment {

    private static final String TAG = "Prog5Fragment";
    /**
     * Model codes compared against the MODELO argument with equals, so a match is case-sensitive
     * and must be exact.
     */
    public static final String IC2 = "IC2";
    public static final String MIP = "MIP";
    public static final String M3D = "M3D";
    public static final String MIP_DISC = "MIP_DISC";
    public static final String MGO_BASE = "MGO_BASE";
    public static final String MGO_PLUS = "MGO_PLUS";

    private EditText etNombreEquipo;
    private EditText etTiempoEntrada;
    private EditText etTiempoSalida;
    private EditText etTiempoSirena;
    private Spinner spTpoSAE;
    private Spinner spPgm1Tipo;
    private Spinner spPgm2Tipo;
    private TextView tvPgm1Tipo;
    private TextView tvPgm2Tipo;
    private TextView tvTiempoEntrada;
    private TextView tvTiempoSalida;
    private TextView tvTiempoSirena;
    private TextView tvAntiEntradera;
    private TextView tvSoloPlus;
    private Button btnEnviar;

    /**
     * Prefix of every database path used in onStart; it becomes "00000000" when arguments exist
     * but carry no DEVICE_ID.
     */
    String deviceID;
    private FirebaseDatabase database = null;
    private DatabaseReference msgRef = null;
    private DatabaseReference msgGenerales = null;
    private ValueEventListener respuestasListener = null;
    private ValueEventListener configListener = null;
    View vista;
    /**
     * Keeps "VACIO" when no arguments were given, and that value matches none of the model codes,
     * so the layout's own visibility and enabled states stay in place.
     */
    String miEquipo = "VACIO";

    private View btnBorrarNombreEquipo = null;
    private View btnBorrarTiempoEntrada = null;
    private View btnBorrarTiempoSalida= null;
    private View btnBorrarTiempoSirena = null;


    // SPINNERS ANTI ENTRADERA
    private int spAntiEntraderaIndex = 0;
    // PGM1
    private int spPgm1TipoIndex = 0;
    /**
     * Zero-based spinner positions, written by the selection listeners and by setSelection calls
     * from the config listener, and sent one-based by the send button.
     */
    private int spPgm2TipoIndex = 0;

    /**
     * Bundles the device ID and model so onCreate can read them back, including after the system
     * recreates the fragment.
     */
    public static Prog5Fragment newInstance(String deviceID, String modelo) {
        Prog5Fragment fragment = new Prog5Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("MODELO", modelo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).speakOut("Generales");
        if (getArguments() != null) {
            deviceID = getArguments().getString("DEVICE_ID", "00000000");
            miEquipo = getArguments().getString("MODELO","SIN DEFINIR");
            Log.d(TAG, "EQUIPO: " + miEquipo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        vista = inflater.inflate(R.layout.fragment_prog5, container, false);
        spTpoSAE = vista.findViewById(R.id.spTpoSAE);
        spPgm1Tipo = vista.findViewById(R.id.spPgm1Tipo);
        spPgm2Tipo = vista.findViewById(R.id.spPgm2Tipo);

        btnBorrarNombreEquipo = vista.findViewById(R.id.ivClearNombreEquipo);
        btnBorrarTiempoEntrada = vista.findViewById(R.id.ivClearTiempoEntrada);
        btnBorrarTiempoSalida = vista.findViewById(R.id.ivClearTiempoSalida);
        btnBorrarTiempoSirena = vista.findViewById(R.id.ivClearTiempoSirena);

        tvTiempoEntrada = vista.findViewById(R.id.tvTiempoEntrada);
        tvTiempoSalida = vista.findViewById(R.id.tvTiempoSalida);
        tvTiempoSirena = vista.findViewById(R.id.tvTiempoSirena);
        tvAntiEntradera = vista.findViewById(R.id.tvAntiEntradera);

        // Three entries, so positions 0 to 2 go out as 1 to 3.
        String[] tiemposSAE = {"1 minuto","2 minutos","3 minutos"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, tiemposSAE);
        spTpoSAE.setAdapter(adapter);

        // Both PGM spinners share this four-entry list, so each sends a value from 1 to 4.
        String[] pgmTipo = {"CR Boton 3","Pulso de Robo","Seguimiento de Armado","Porton"};
        ArrayAdapter<String> pgm1TipoAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, pgmTipo);
        spPgm1Tipo.setAdapter(pgm1TipoAdapter);
        ArrayAdapter<String> pgm2TipoAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, pgmTipo);
        spPgm2Tipo.setAdapter(pgm2TipoAdapter);

        etNombreEquipo = vista.findViewById(R.id.etNombreEquipo);
        etTiempoEntrada = vista.findViewById(R.id.etTiempoEntrada);
        etTiempoSalida = vista.findViewById(R.id.etTiempoSalida);
        etTiempoSirena = vista.findViewById(R.id.etTiempoSirena);
        // Each timing field only accepts edits whose resulting text parses to a number from 1 to
        // 250.
        etTiempoEntrada.setFilters(new InputFilter[]{ new MinMaxFilter("1","250") });
        etTiempoSalida.setFilters(new InputFilter[]{ new MinMaxFilter("1","250") });
        etTiempoSirena.setFilters(new InputFilter[]{ new MinMaxFilter("1","250") });

        btnEnviar = vista.findViewById(R.id.btnUpGrade);
        tvSoloPlus = vista.findViewById(R.id.tvSoloPlus);
        tvSoloPlus.setMovementMethod(LinkMovementMethod.getInstance());
        tvPgm1Tipo = vista.findViewById(R.id.tvPgm1Tipo);
        tvPgm2Tipo = vista.findViewById(R.id.tvPgm2Tipo);
        // The visibility rules below run in order and can overlap, so one model can be touched by
        // more than one block; MGO_BASE, for example, loses the PGM controls here and gets a
        // disabled SAE spinner below.
        if(miEquipo.equals(MGO_BASE) || miEquipo.equals(MGO_PLUS)) {
            tvPgm1Tipo.setVisibility(View.INVISIBLE);
            tvPgm2Tipo.setVisibility(View.INVISIBLE);
            spPgm1Tipo.setVisibility(View.INVISIBLE);
            spPgm2Tipo.setVisibility(View.INVISIBLE);
        }
        // These models may change the SAE time, so the "only plus" note is hidden.
        if(miEquipo.equals(MGO_PLUS) || miEquipo.equals(MIP) || miEquipo.equals(M3D) || miEquipo.equals(MIP_DISC)) {
            spTpoSAE.setEnabled(true);
            tvSoloPlus.setVisibility(View.INVISIBLE);
            Log.d(TAG,"soy=" + miEquipo);
        }
        if(miEquipo.equals(MGO_BASE)) {
            spTpoSAE.setEnabled(false);
            tvSoloPlus.setVisibility(View.VISIBLE);
        }
        // IC2 keeps only the name field visible; INVISIBLE still reserves the hidden views' space
        // in the layout. The hidden spinners still add their stored positions to the command.
        if(miEquipo.equals(IC2)) {
            spTpoSAE.setVisibility(View.INVISIBLE);
            tvSoloPlus.setVisibility(View.INVISIBLE);
            tvPgm1Tipo.setVisibility(View.INVISIBLE);
            tvPgm2Tipo.setVisibility(View.INVISIBLE);
            spPgm1Tipo.setVisibility(View.INVISIBLE);
            spPgm2Tipo.setVisibility(View.INVISIBLE);
            tvTiempoEntrada.setVisibility(View.INVISIBLE);
            tvTiempoSalida.setVisibility(View.INVISIBLE);
            tvTiempoSirena.setVisibility(View.INVISIBLE);
            tvAntiEntradera.setVisibility(View.INVISIBLE);
            etTiempoEntrada.setVisibility(View.INVISIBLE);
            etTiempoSalida.setVisibility(View.INVISIBLE);
            etTiempoSirena.setVisibility(View.INVISIBLE);

            btnBorrarTiempoEntrada.setVisibility(View.INVISIBLE);
            btnBorrarTiempoSalida.setVisibility(View.INVISIBLE);
            btnBorrarTiempoSirena.setVisibility(View.INVISIBLE);

            Log.d(TAG,"soy=" + miEquipo);
        } else {
            Log.d(TAG,"soy=" + miEquipo);
        }

        // Only records the position; nothing is sent until the button is pressed.
        spTpoSAE.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spAntiEntraderaIndex = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spPgm1Tipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spPgm1TipoIndex = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spPgm2Tipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spPgm2TipoIndex = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Builds the command in a fixed field order: R.string.PROG_GENERALES text, name, entry,
        // exit, siren, SAE, PGM1, PGM2, "#". With name "Casa", entry blank, exit 30, siren 5 and
        // spinner positions 1, 0 and 3, the text after that prefix is ";Casa;*;30;5;2;1;4;#".
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringBuffer command = new StringBuffer();
                command.append(getString(R.string.PROG_GENERALES));
                command.append(";");
                // NOMBRE DE EQUIPO -- Nombres
                if (etNombreEquipo.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etNombreEquipo.getText() + ";");
                }
                // tiempoEntrada
                if (etTiempoEntrada.getText().toString().trim().equals("")) {
                    // NO SE MODIFICA
                    command.append("*;");
                } else {
                    command.append(etTiempoEntrada.getText() + ";");
                }
                // tiempoSalida
                if (etTiempoSalida.getText().toString().trim().equals("")){
                    command.append("*;");
                } else {
                    command.append(etTiempoSalida.getText() + ";");
                }
                // tiempoSirena
                if (etTiempoSirena.getText().toString().trim().equals("")) {
                    command.append("*;");
                } else {
                    command.append(etTiempoSirena.getText() + ";");
                }
                // spTpoSAE
                command.append(Integer.toString(spAntiEntraderaIndex + 1) + ";");
                //spPgm1TipoIndex
                command.append(Integer.toString(spPgm1TipoIndex + 1) + ";");
                //spPgm2TipoIndex
                command.append(Integer.toString(spPgm2TipoIndex + 1) + ";");
                // "#" closes the command after the last field's semicolon.
                command.append("#");
                ((MainActivity) getActivity()).sendMqtt(command.toString(),"Cargando generales ");
            }
        });
        btnBorrarNombreEquipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing is allowed by the filter, since an empty result makes it return "" and
                // the empty text stays.
                Utils.performHapticFeedback(getContext());
                etNombreEquipo.setText("");
            }
        });
        btnBorrarTiempoEntrada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(getContext());
                etTiempoEntrada.setText("");
            }
        });
        btnBorrarTiempoSalida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(getContext());
                etTiempoSalida.setText("");
            }
        });
        btnBorrarTiempoSirena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(getContext());
                etTiempoSirena.setText("");
            }
        });
        return vista;
    }

    @Override
    public void onStart() {
        // The references are rebuilt on each start from deviceID, giving the paths
        // "<deviceID>/config/generales" and "<deviceID>/msgRtas".
        database = FirebaseDatabase.getInstance();
        msgGenerales = database.getReference(deviceID + "/config/generales");
        msgRef = database.getReference(deviceID + "/msgRtas");

        // A missing child leaves its control unchanged, so fields keep whatever the user typed
        // until a stored value arrives.
        configListener = msgGenerales.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                String nombreEquipo = dataSnapshot.child("/nombreEquipo").getValue(String.class);
                // Every child is read as a String, so the numeric settings are expected as text
                // such as "30".
                String tpoEntrada = dataSnapshot.child("/tpoEntrada").getValue(String.class);
                String tpoSalida = dataSnapshot.child("/tpoSalida").getValue(String.class);
                String tpoSirena = dataSnapshot.child("/tpoSirena").getValue(String.class);
                String tpoSAE = dataSnapshot.child("/tpoSAE").getValue(String.class);
                String pgm1Tipo = dataSnapshot.child("/pgm1Tipo").getValue(String.class);
                String pgm2Tipo = dataSnapshot.child("/pgm2Tipo").getValue(String.class);
                if (nombreEquipo != null) {
                    etNombreEquipo.setText(nombreEquipo);
                }
                if(tpoEntrada != null) {
                    // setText also passes through the field's MinMaxFilter, so a stored value
                    // outside 1 to 250 ends up as an empty field.
                    etTiempoEntrada.setText(tpoEntrada);
                }
                if( tpoSalida != null) {
                    etTiempoSalida.setText(tpoSalida);
                }
                if(tpoSirena != null) {
                    etTiempoSirena.setText(tpoSirena);
                }
                if (tpoSAE != null) {
                    // Stored values are one-based: "1" selects position 0 and "3" selects position
                    // 2. The selection also fires onItemSelected, which updates the index that a
                    // later send will use.
                    spTpoSAE.setSelection(Integer.parseInt(tpoSAE) -1);
                }
                if (pgm1Tipo != null) {
                    spPgm1Tipo.setSelection(Integer.parseInt(pgm1Tipo) -1);
                }
                if (pgm2Tipo != null) {
                    spPgm2Tipo.setSelection(Integer.parseInt(pgm2Tipo) -1);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        // Reads the reply, page and sector children on each change and logs them before checking
        // for a match.
        respuestasListener = msgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                String respuesta = dataSnapshot.child("/respuesta").getValue(String.class);
                Log.d(TAG, "CONN: "+respuesta);
                String paginaNumero = dataSnapshot.child("/paginaNumero").getValue(String.class);
                Log.d(TAG, "CONN: "+paginaNumero);
                String sector = dataSnapshot.child("/sector").getValue(String.class);
                Log.d(TAG, "CONN: "+sector);
                // Marks a reply as success only when all of these hold: the response is not "0",
                // it contains "*#g4", it came from the PROG sector, and it is for page 5. A missing
                // child is no reply.
                if(respuesta != null && !respuesta.equals("0") && !respuesta.isEmpty() && respuesta.contains("*#g4")
                    && "PROG".equals(sector) && "5".equals(paginaNumero)) {
                    ((MainActivity) getActivity()).speakOut("Comando exitoso");
                    // Resetting both children to "0" stops the same reply from being announced
                    // twice; the write fires this listener again, and the "0" reply fails the
                    // check.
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
        // The Firebase listeners are registered before the superclass start.
        super.onStart();
    }

    @Override
    public void onStop() {
        // The listeners are added in onStart and removed here. Returning from stop runs onStart
        // again, which registers fresh listeners.
        msgGenerales.removeEventListener(configListener);
        // Both listeners must be removed, because each registration keeps delivering updates to
        // this fragment's views.
        msgRef.removeEventListener(respuestasListener);
        super.onStop();
    }
    @Override
    public void onDetach() {
        // Performs the same removal as onStop, using the listener objects saved in onStart.
        msgGenerales.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);
        super.onDetach();
    }
    /**
     * Inner class, so each filter instance holds a reference to its enclosing fragment.
     */
    public class MinMaxFilter implements InputFilter {

        private int mIntMin, mIntMax;

        /**
         * The bounds may be given in either order, because isInRange sorts them at check time.
         */
        public MinMaxFilter(int minValue, int maxValue) {
            this.mIntMin = minValue;
            this.mIntMax = maxValue;
        }

        /**
         * Parses both bounds, so a non-numeric string throws NumberFormatException here, not in
         * filter.
         */
        public MinMaxFilter(String minValue, String maxValue) {
            this.mIntMin = Integer.parseInt(minValue);
            this.mIntMax = Integer.parseInt(maxValue);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            try {
                // The text as it will be once the new input replaces the edited range
                int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
                if (isInRange(mIntMin, mIntMax, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // An empty string replaces the inserted text, which drops the keystroke; a null return
            // lets it through unchanged.
            return "";
        }

        // Accepts the bounds in either order
        private boolean isInRange(int a, int b, int c) {
            // The test is inclusive at both ends, so isInRange(1, 250, 250) and isInRange(250, 1,
            // 1) are both true.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
