/*
 * Lets the user set a type for each of fourteen alarm zones with spinners and turn six flags on or
 * off with checkboxes, then sends the choices as one command string through the host activity's
 * sendMqtt. The spinners' item-selected listeners copy each position into a matching index field,
 * and the send button turns those positions into wire codes. onStart adds two Firebase Realtime
 * Database listeners under the device ID: one fills the controls from the stored zone
 * configuration, the other watches the reply node and announces a confirmed command. The MODELO
 * argument read in onCreate decides which spinners are enabled and which checkboxes are visible.
 * onCreateView must have built the views before onStart's listeners run, and onStart's references
 * must exist before onStop or onDetach remove them.
 */
package com.sf.ms;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Several methods cast getActivity() to MainActivity, so this fragment has to be hosted by that
 * activity.
 */
public class Prog4Fragment extends Fragment {

    /**
     * Model identifiers compared with the MODELO argument in onCreateView. M3D, MIP and MIP_DISC
     * only enable zones 9 to 14. The two MGO values also change the checkboxes and the options for
     * zone 4.
     */
    public static final String M3D="M3D";
    public static final String MGO_PLUS="MGO_PLUS";
    public static final String MIP="MIP";
    public static final String MIP_DISC="MIP_DISC";
    public static final String MGO_BASE="MGO_BASE";

    private static final String TAG = "Prog4Fragment";
    private FirebaseDatabase database =null;
    private DatabaseReference msgRef =null;
    private DatabaseReference msgTiposZona =null;
    /**
     * Listeners are kept so onStop and onDetach can remove them from the same references they
     * were added to.
     */
    private ValueEventListener respuestasListener =null; // Se usa para leer la respuesta del servidor luego de un comando
    private ValueEventListener configListener =null; // Se usa para cargar las posiciones de los spiner en cada nueva conexion
    /**
     * Send button, found under the layout id btnUpGrade. Its click handler builds and sends the
     * whole command.
     */
    private Button btnEnviar;
    /**
     * One spinner per zone, spZ1 to spZ14. Their positions feed the send button and are set back
     * from the database config node.
     */
    private Spinner spZ1;
    private Spinner spZ2;
    private Spinner spZ3;
    private Spinner spZ4;
    private Spinner spZ5;
    private Spinner spZ6;
    private Spinner spZ7;
    private Spinner spZ8;
    private Spinner spZ9;
    private Spinner spZ10;
    private Spinner spZ11;
    private Spinner spZ12;
    private Spinner spZ13;
    private Spinner spZ14;
    /**
     * Six flags sent as 0 or 1 after the fourteen zone codes, in the order cbZ1Cab to cbZ6Cab.
     */
    private CheckBox cbZ1Cab;
    private CheckBox cbZ2Cab;
    private CheckBox cbZ3Cab;
    private CheckBox cbZ4Cab;
    private CheckBox cbZ5Cab;
    private CheckBox cbZ6Cab;
    /**
     * Visible only for MGO_BASE, where zones 9 to 14 are disabled. Its movement method lets links
     * in its text respond to taps.
     */
    private TextView tvSoloPlus;
    View vista;
    /**
     * Keeps "VACIO" when the fragment has no arguments Bundle. That value matches none of the
     * model constants, so no model branch in onCreateView runs.
     */
    String miEquipo="VACIO";
    /**
     * Prefix of both Firebase paths built in onStart. If it stays null, Java string concatenation
     * puts the text "null" at the start of those paths.
     */
    String deviceID;

    /**
     * Last position reported by each spinner's item-selected listener, read by the send button. It
     * starts at 0, which matches a spinner's first item.
     */
    private int spZ1Index =0;
    private int spZ2Index =0;
    private int spZ3Index =0;
    private int spZ4Index =0;
    private int spZ5Index =0;
    private int spZ6Index =0;
    private int spZ7Index =0;
    private int spZ8Index =0;
    private int spZ9Index =0;
    private int spZ10Index =0;
    private int spZ11Index =0;
    private int spZ12Index =0;
    private int spZ13Index =0;
    private int spZ14Index =0;

    public Prog4Fragment() {
        // Required empty public constructor
    }

    /**
     * Stores both values under the keys that onCreate reads back. To select a model-specific
     * layout, modelo should equal one of the constants above.
     */
    public static Prog4Fragment newInstance(String deviceID, String modelo) {
        Prog4Fragment fragment = new Prog4Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("MODELO", modelo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).speakOut("Tipo de zonas");
        // getArguments() is null when the fragment was built with the bare constructor. deviceID
        // and miEquipo then keep their field defaults.
        if (getArguments() != null) {
            // Defaults apply only when a Bundle exists and lacks the key; newInstance stores its
            // parameters under these keys.
            deviceID = getArguments().getString("DEVICE_ID","00000000");
            miEquipo =getArguments().getString("MODELO","SIN DEFINIR");
            Log.d(TAG, "EQUIPO: " + miEquipo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        vista = inflater.inflate(R.layout.fragment_prog4, container, false);
        spZ1 = vista.findViewById(R.id.spTpoSAE);
        spZ2 = vista.findViewById(R.id.spZ2Tipo);
        spZ3 = vista.findViewById(R.id.spZ3Tipo);
        spZ4 = vista.findViewById(R.id.spZ4Tipo);
        spZ5 = vista.findViewById(R.id.spZ5Tipo);
        spZ6 = vista.findViewById(R.id.spZ6Tipo);
        spZ7 = vista.findViewById(R.id.spZ7Tipo);
        spZ8 = vista.findViewById(R.id.spZ8Tipo);
        spZ9 = vista.findViewById(R.id.spZ9Tipo);
        spZ10 = vista.findViewById(R.id.spZ10Tipo);
        spZ11 = vista.findViewById(R.id.spZ11Tipo);
        spZ12 = vista.findViewById(R.id.spZ12Tipo);
        spZ13 = vista.findViewById(R.id.spZ13Tipo);
        spZ14 = vista.findViewById(R.id.spZ14Tipo);
        cbZ1Cab= vista.findViewById(R.id.cbSAE);
        cbZ2Cab= vista.findViewById(R.id.cbSAA);
        cbZ3Cab= vista.findViewById(R.id.cbSNC);
        cbZ4Cab= vista.findViewById(R.id.cbSSB);
        cbZ5Cab= vista.findViewById(R.id.cbZ5Cab);
        cbZ6Cab= vista.findViewById(R.id.cbZ6Cab);

        tvSoloPlus=vista.findViewById(R.id.tvSoloPlus);
        // Without a LinkMovementMethod, links in a TextView's text are shown but do not respond to
        // taps.
        tvSoloPlus.setMovementMethod(LinkMovementMethod.getInstance());

        // The order of these arrays is part of the protocol. The send button and the config
        // listener map positions to wire codes, for example position 2 of Ztpo1 (TEMPORIZADA) is
        // sent as "3". Reordering items would change the codes that are sent and read back.
        String[] Ztpo1 = new String[]{"INSTANTANEA","OMITIDA","TEMPORIZADA"};
        String[] Ztpo5 = new String[]{"INSTANTANEA","OMITIDA","KEY SWITCH"};
        String[] Ztpo6 = new String[]{"INSTANTANEA","OMITIDA","TAMPER"};
        String[] ZtpoXX = new String[]{"INSTANTANEA","OMITIDA"};//Spinner casero

        ArrayAdapter<String> adaptadorZ1 = new ArrayAdapter<>(this.getContext(),
                android.R.layout.simple_spinner_dropdown_item,Ztpo1);
        spZ1.setAdapter(adaptadorZ1);

        // One adapter is shared by eleven spinners because they all offer the same two options.
        // Zone 4 keeps it only on models other than MGO.
        ArrayAdapter<String> adaptadorZ2a4 = new ArrayAdapter<>(this.getContext(),
                android.R.layout.simple_spinner_dropdown_item,ZtpoXX);
        spZ2.setAdapter(adaptadorZ2a4);
        spZ3.setAdapter(adaptadorZ2a4);
        spZ4.setAdapter(adaptadorZ2a4);
        spZ7.setAdapter(adaptadorZ2a4);
        spZ8.setAdapter(adaptadorZ2a4);
        spZ9.setAdapter(adaptadorZ2a4);
        spZ10.setAdapter(adaptadorZ2a4);
        spZ11.setAdapter(adaptadorZ2a4);
        spZ12.setAdapter(adaptadorZ2a4);
        spZ13.setAdapter(adaptadorZ2a4);
        spZ14.setAdapter(adaptadorZ2a4);

        // Zone 5 gets a third option, KEY SWITCH, at position 2.
        ArrayAdapter<String> adaptadorZ5 = new ArrayAdapter<>(this.getContext(),
                android.R.layout.simple_spinner_dropdown_item,Ztpo5);
        spZ5.setAdapter(adaptadorZ5);

        // Zone 6 gets a third option, TAMPER, at position 2. Zone 4 reuses this adapter on MGO
        // models.
        ArrayAdapter<String> adaptadorZ6 = new ArrayAdapter<>(this.getContext(),
                android.R.layout.simple_spinner_dropdown_item,Ztpo6);
        spZ6.setAdapter(adaptadorZ6);

        btnEnviar= vista.findViewById(R.id.btnUpGrade);

        // INVISIBLE hides checkboxes 5 and 6 but keeps their space in the layout. The send button
        // still reads their checked state, so they are still sent.
        if(miEquipo.equals(MGO_BASE) || miEquipo.equals(MGO_PLUS)){
            cbZ5Cab.setVisibility(View.INVISIBLE);
            cbZ6Cab.setVisibility(View.INVISIBLE);
            spZ4.setAdapter(adaptadorZ6); // Para el MGO la zona 4 puede ser Tamper
        }
        // On these four models zones 9 to 14 are enabled and the MGO_BASE notice is hidden. Any
        // other model, including the "VACIO" default, leaves both at their layout state.
        if (miEquipo.equals(MGO_PLUS)  || miEquipo.equals(MIP) || miEquipo.equals(M3D) || miEquipo.equals(MIP_DISC)) {
            spZ9.setEnabled(true);
            spZ10.setEnabled(true);
            spZ11.setEnabled(true);
            spZ12.setEnabled(true);
            spZ13.setEnabled(true);
            spZ14.setEnabled(true);
            tvSoloPlus.setVisibility(View.INVISIBLE);
        }
        // MGO_BASE disables zones 9 to 14 but still sends them. Their positions can still change
        // through the config listener's setSelection calls.
        if (miEquipo.equals(MGO_BASE)) {
            spZ9.setEnabled(false);
            spZ10.setEnabled(false);
            spZ11.setEnabled(false);
            spZ12.setEnabled(false);
            spZ13.setEnabled(false);
            spZ14.setEnabled(false);
            tvSoloPlus.setVisibility(View.VISIBLE);
        }

        // Each listener only records the new position. A position can change because the user
        // picks an item or because the config listener calls setSelection.
        spZ1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spZ1Index = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spZ2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ2Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ3Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ4Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ5Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ6Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ7.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ7Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ8Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ9.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ9Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ10.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ10Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ11.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ11Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ12.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ12Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ13.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               spZ13Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spZ14.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spZ14Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        btnEnviar.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Builds the prefix from a string resource, then fourteen zone codes and six
                // flags, each followed by ";", then "#". With every spinner at position 0 and
                // every box unchecked, the result is the prefix, ";", twenty "0;" fields, then
                // "#". A position with no case appends nothing, so every field after it would
                // shift.
                StringBuffer code = new StringBuffer();

                code.append(getString(R.string.PROG_TIPO_ZONAS));
                code.append(";");

                // Zone 1 positions map to codes 0, 1 and 3. Picking TEMPORIZADA (position 2)
                // appends "3;".
                switch (spZ1Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                    case 2: code.append("3"); code.append(";");break;
                }
                // Two-option zones send their position unchanged, 0 or 1.
                switch (spZ2Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                switch (spZ3Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                // Position 2 exists only when zone 4 uses the TAMPER adapter on MGO models, and it
                // is sent as "2".
                switch (spZ4Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                    case 2: code.append("2"); code.append(";");break;
                }
                // Zone 5 maps KEY SWITCH (position 2) to code "4", not "2".
                switch (spZ5Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                    case 2: code.append("4"); code.append(";");break;
                }
                // Zone 6 maps TAMPER (position 2) to code "2".
                switch (spZ6Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                    case 2: code.append("2"); code.append(";");break;
                }
                switch (spZ7Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                switch (spZ8Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                switch (spZ9Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                switch (spZ10Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                switch (spZ11Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                switch (spZ12Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                switch (spZ13Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                switch (spZ14Index){
                    case 0: code.append("0"); code.append(";");break;
                    case 1: code.append("1"); code.append(";");break;
                }
                // Flags follow the zone codes: "1" when checked, "0" when not, each with its own
                // separator.
                if(cbZ1Cab.isChecked() == false ) { code.append("0");code.append(";");
                }else{code.append("1");code.append(";");}
                if(cbZ2Cab.isChecked() == false ) { code.append("0");code.append(";");
                }else{code.append("1");code.append(";");}
                if(cbZ3Cab.isChecked() == false ) { code.append("0");code.append(";");
                }else{code.append("1");code.append(";");}
                if(cbZ4Cab.isChecked() == false ) { code.append("0");code.append(";");
                }else{code.append("1");code.append(";");}
                if(cbZ5Cab.isChecked() == false ) { code.append("0");code.append(";");
                }else{code.append("1");code.append(";");}
                // The last flag's separator is appended after the if/else rather than inside it.
                // The output matches the other flags.
                if(cbZ6Cab.isChecked() == false ) { code.append("0");
                }else{code.append("1");}
                code.append(";");
                // "#" ends the command. sendMqtt then sends the string with a status text. The
                // confirmation comes back later through the reply listener added in onStart, not
                // as a return value here.
                code.append("#");

                ((MainActivity) getActivity()).sendMqtt(code.toString(),"Cargando los tipos de zonas"); // Aqui se envia el mensaje al servidor
            }
        });

        return vista;
    }

    @Override
    public void onStart() {
        // Listeners are added on every start and removed in onStop, so each visible period gets
        // exactly one listener per reference.
        database = FirebaseDatabase.getInstance();
        // Both references are built from deviceID on every start. The config node holds children
        // t1 to t14 and c1 to c6, and the reply node holds respuesta, paginaNumero and sector.
        msgTiposZona= database.getReference(deviceID + "/config/zones/types");
        msgRef= database.getReference(deviceID + "/msgRtas");
        // Suscribo los spinner y checkbox a la base de datos en tiempo real
        configListener =  msgTiposZona.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.

                String sZ1 = dataSnapshot.child("/t1").getValue(String.class);
                // Children t1 to t14 hold zone codes in the same numbering the send button writes.
                String sZ2 = dataSnapshot.child("/t2").getValue(String.class);
                String sZ3 = dataSnapshot.child("/t3").getValue(String.class);
                String sZ4 = dataSnapshot.child("/t4").getValue(String.class);
                String sZ5 = dataSnapshot.child("/t5").getValue(String.class);
                String sZ6 = dataSnapshot.child("/t6").getValue(String.class);
                String sZ7 = dataSnapshot.child("/t7").getValue(String.class);
                String sZ8 = dataSnapshot.child("/t8").getValue(String.class);
                String sZ9 = dataSnapshot.child("/t9").getValue(String.class);
                String sZ10 = dataSnapshot.child("/t10").getValue(String.class);
                String sZ11= dataSnapshot.child("/t11").getValue(String.class);
                String sZ12= dataSnapshot.child("/t12").getValue(String.class);
                String sZ13= dataSnapshot.child("/t13").getValue(String.class);
                String sZ14= dataSnapshot.child("/t14").getValue(String.class);

                // Children c1 to c6 hold the six flags as "0" or "1".
                String sC1 = dataSnapshot.child("/c1").getValue(String.class);
                String sC2 = dataSnapshot.child("/c2").getValue(String.class);
                String sC3 = dataSnapshot.child("/c3").getValue(String.class);
                String sC4 = dataSnapshot.child("/c4").getValue(String.class);
                String sC5 = dataSnapshot.child("/c5").getValue(String.class);
                String sC6 = dataSnapshot.child("/c6").getValue(String.class);

                // Each stored value is compared against the wire codes written by the send button
                // and turned back into a spinner position. A missing or non-numeric child, like a
                // value with no matching branch, leaves that control unchanged.
                if(Utils.toInt(sZ1) == 0) {spZ1.setSelection(0);}
                // Each comparison parses the string again. The values are different, so at most
                // one branch per zone can match.
                if(Utils.toInt(sZ1) == 1) {spZ1.setSelection(1);}
                // Code 3 maps back to position 2, the reverse of the send button's mapping for
                // zone 1.
                if(Utils.toInt(sZ1) == 3) {spZ1.setSelection(2);}

                if(Utils.toInt(sZ2) == 0) {spZ2.setSelection(0);}
                if(Utils.toInt(sZ2) == 1) {spZ2.setSelection(1);}

                if(Utils.toInt(sZ3) == 0) {spZ3.setSelection(0);}
                if(Utils.toInt(sZ3) == 1) {spZ3.setSelection(1);}

                if(Utils.toInt(sZ4) == 0) {spZ4.setSelection(0);}
                if(Utils.toInt(sZ4) == 1) {spZ4.setSelection(1);}
                // Code 2 selects the third item, which is TAMPER only on MGO models where zone 4
                // uses the three-option adapter.
                if(Utils.toInt(sZ4) == 2) {spZ4.setSelection(2);}

                if(Utils.toInt(sZ5) == 0) {spZ5.setSelection(0);}
                if(Utils.toInt(sZ5) == 1) {spZ5.setSelection(1);}
                // Code 4 maps back to position 2 (KEY SWITCH), matching the send button's zone 5
                // mapping.
                if(Utils.toInt(sZ5) == 4) {spZ5.setSelection(2);}

                if(Utils.toInt(sZ6) == 0) {spZ6.setSelection(0);}
                if(Utils.toInt(sZ6) == 1) {spZ6.setSelection(1);}
                if(Utils.toInt(sZ6) == 2) {spZ6.setSelection(2);}

                if(Utils.toInt(sZ7) == 0) {spZ7.setSelection(0);}
                if(Utils.toInt(sZ7) == 1) {spZ7.setSelection(1);}

                if(Utils.toInt(sZ8) == 0) {spZ8.setSelection(0);}
                if(Utils.toInt(sZ8) == 1) {spZ8.setSelection(1);}

                if(Utils.toInt(sZ9) == 0) {spZ9.setSelection(0);}
                if(Utils.toInt(sZ9) == 1) {spZ9.setSelection(1);}

                if(Utils.toInt(sZ10) == 0) {spZ10.setSelection(0);}
                if(Utils.toInt(sZ10) == 1) {spZ10.setSelection(1);}

                if(Utils.toInt(sZ11) == 0) {spZ11.setSelection(0);}
                if(Utils.toInt(sZ11) == 1) {spZ11.setSelection(1);}

                if(Utils.toInt(sZ12) == 0) {spZ12.setSelection(0);}
                if(Utils.toInt(sZ12) == 1) {spZ12.setSelection(1);}

                if(Utils.toInt(sZ13) == 0) {spZ13.setSelection(0);}
                if(Utils.toInt(sZ13) == 1) {spZ13.setSelection(1);}

                if(Utils.toInt(sZ14) == 0) {spZ14.setSelection(0);}
                if(Utils.toInt(sZ14) == 1) {spZ14.setSelection(1);}

                // Only 0 and 1 change a checkbox. Any other code leaves its checked state as it
                // was.
                if(Utils.toInt(sC1) == 0) {cbZ1Cab.setChecked(false);}
                if(Utils.toInt(sC1) == 1) {cbZ1Cab.setChecked(true);}

                if(Utils.toInt(sC2) == 0) {cbZ2Cab.setChecked(false);}
                if(Utils.toInt(sC2) == 1) {cbZ2Cab.setChecked(true);}

                if(Utils.toInt(sC3) == 0) {cbZ3Cab.setChecked(false);}
                if(Utils.toInt(sC3) == 1) {cbZ3Cab.setChecked(true);}

                if(Utils.toInt(sC4) == 0) {cbZ4Cab.setChecked(false);}
                if(Utils.toInt(sC4) == 1) {cbZ4Cab.setChecked(true);}

                if(Utils.toInt(sC5) == 0) {cbZ5Cab.setChecked(false);}
                if(Utils.toInt(sC5) == 1) {cbZ5Cab.setChecked(true);}

                if(Utils.toInt(sC6) == 0) {cbZ6Cab.setChecked(false);}
                if(Utils.toInt(sC6) == 1) {cbZ6Cab.setChecked(true);}
            }
            // On a cancelled read the controls keep whatever they last showed. The failure is only
            // written to the log.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        // Fires once with the current reply node and again on each change. The three values are
        // logged before any check so every reply can be traced.
        respuestasListener=  msgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                String respuesta = dataSnapshot.child("/respuesta").getValue(String.class);
                Log.d(TAG, "CONN: " + respuesta);
                String paginaNumero = dataSnapshot.child("/paginaNumero").getValue(String.class);
                Log.d(TAG, "CONN: " + paginaNumero);
                String sector = dataSnapshot.child("/sector").getValue(String.class);
                Log.d(TAG, "CONN: " + sector);

                // A missing "respuesta" child is no reply. "0" is the idle value that this listener
                // writes back after a confirmed reply.
                if((respuesta != null) && (!respuesta.equals("0")) && (!respuesta.isEmpty())){
                    // A reply counts only if it contains that marker and arrives with sector
                    // "PROG" and page "4". Calling equals on the literal keeps a missing child
                    // from throwing. Writing "0" back fires this listener again, but the check
                    // above then skips it, so the reset cannot repeat itself.
                    if(respuesta.contains("*#g5") && ("PROG".equals(sector)) && ("4".equals(paginaNumero))) { // PROG es el identificador de mensaje
                        ((MainActivity) getActivity()).speakOut("Comando exitoso");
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
        // super.onStart runs after both listeners are added. A Firebase listener's first callback
        // is delivered later on the main thread, not during this call.
        super.onStart();
    }

    @Override
    public void onStop() {
        // Removing the listeners here stops callbacks from touching the spinners or getActivity()
        // while the fragment is not visible; onStart adds them again.
        this.msgTiposZona.removeEventListener(configListener);
        // The same listener objects returned by addValueEventListener are passed back here, so
        // exactly those registrations are removed.
        this.msgRef.removeEventListener(respuestasListener);
        super.onStop();
    }

    @Override
    public void onDetach() {
        // If onStop already ran, this removes listeners that are no longer registered. It relies
        // on msgTiposZona and msgRef having been set by onStart.
        this.msgTiposZona.removeEventListener(configListener);
        // These are the same fields used in onStop, so both calls name the listeners added by the
        // latest onStart.
        this.msgRef.removeEventListener(respuestasListener);
        super.onDetach();
    }
}
