/*
 * Lets the user set six on/off special options and an installer text for one device, then sends
 * them as a single command string through MainActivity.sendMqtt. The device ID and model come from
 * the fragment arguments in onCreate, and the model decides in onCreateView which controls are
 * enabled or shown. Between onStart and onStop, one Firebase listener fills the controls from
 * deviceID/config/especiales. A second listener watches deviceID/msgRtas for the device's reply to
 * this page. Both listeners write to views created in onCreateView, so the views must exist before
 * onStart registers them.
 */
package com.sf.ms;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Prog6Fragment extends Fragment {

    private static final String TAG = "Prog6Fragment";
    /**
     * Model names compared with miEquipo in onCreateView to choose which controls are enabled or
     * visible.
     */
    public static final String MGO_BASE= "MGO_BASE";
    public static final String MGO_PLUS= "MGO_PLUS";
    public static final String MIP = "MIP";
    public static final String M3D= "M3D";
    public static final String IC2= "IC2";
    public static final String MIP_DISC= "MIP_DISC";


    /**
     * Each database reference is kept together with the listener added to it, so onStop and
     * onDetach can remove exactly the listeners that onStart registered.
     */
    private FirebaseDatabase database = null;
    private DatabaseReference msgRef = null;
    private ValueEventListener respuestasListener = null;

    private DatabaseReference msgEspeciales = null;
    private ValueEventListener configListener = null;

    private CheckBox cbSAE;
    private CheckBox cbSAA;
    private CheckBox cbSNC;
    private CheckBox cbSSB;
    private CheckBox cbElectrico;
    private CheckBox cbBeepSirena;

    private EditText etDatosInstalador;
    private TextView tvSoloPlus;
    private TextView tvEspeciales;

    private Button btnEnviar;
    String deviceID;
    View vista;
    /**
     * Keeps "VACIO" when there are no arguments. That value matches none of the model branches in
     * onCreateView, so the layout's own enabled and visibility settings stay in effect.
     */
    String miEquipo="VACIO";

    public Prog6Fragment() {
    }


    /**
     * Device and model travel in the arguments bundle, which Android restores when it re-creates
     * the fragment. A value set only through a constructor would be lost then.
     */
    public static Prog6Fragment newInstance(String deviceID, String modelo) {
        Prog6Fragment fragment = new Prog6Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("MODELO", modelo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is cast to MainActivity here and in the listeners, so hosting this fragment
        // in any other activity throws ClassCastException.
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).speakOut("Especiales");
        if (getArguments() != null) {
            // The second argument of getString is only the default used when the key is absent. A
            // null value that was stored explicitly is returned as null.
            deviceID = getArguments().getString("DEVICE_ID", "00000000");
            miEquipo= getArguments().getString("MODELO", "SIN DEFINIR");
            Log.d(TAG,"EQUIPO: "+miEquipo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        vista = inflater.inflate(R.layout.fragment_prog6, container, false);

        cbSAE= vista.findViewById(R.id.cbSAE);
        cbSAA= vista.findViewById(R.id.cbSAA);
        cbSNC= vista.findViewById(R.id.cbSNC);
        cbSSB= vista.findViewById(R.id.cbSSB);
        cbElectrico= vista.findViewById(R.id.cbElectrico);
        cbBeepSirena= vista.findViewById(R.id.cbBeepSirena);
        etDatosInstalador= vista.findViewById(R.id.etDatosInstalador);
        tvSoloPlus= vista.findViewById(R.id.tvSoloPlus);
        // LinkMovementMethod makes any links in this text respond to taps.
        tvSoloPlus.setMovementMethod(LinkMovementMethod.getInstance());
        tvEspeciales= vista.findViewById(R.id.tvEspeciales);
        btnEnviar = vista.findViewById(R.id.btnUpGrade);

        // The three model checks are independent, and each sets only the controls it names. For
        // example, MGO_PLUS enables SAE and SAA and hides tvSoloPlus, while MGO_BASE disables both
        // and shows tvSoloPlus.
        if (miEquipo.equals(MGO_PLUS) || miEquipo.equals(MIP) || miEquipo.equals(M3D) || miEquipo.equals(MIP_DISC)){
            cbSAE.setEnabled(true);
            cbSAA.setEnabled(true);
            tvSoloPlus.setVisibility(View.INVISIBLE);
        }

        if (miEquipo.equals(MGO_BASE)){
            cbSAE.setEnabled(false);
            cbSAA.setEnabled(false);
            tvSoloPlus.setVisibility(View.VISIBLE);
        }

        // IC2 hides every option checkbox and both text labels, leaving only the installer field
        // and the button. Hidden checkboxes still report their checked state, so onClick still
        // sends all six flags for this model.
        if (miEquipo.equals(IC2)){
            tvSoloPlus.setVisibility(View.INVISIBLE);
            cbElectrico.setVisibility(View.INVISIBLE);
            cbSAE.setVisibility(View.INVISIBLE);
            cbSAA.setVisibility(View.INVISIBLE);
            cbSNC.setVisibility(View.INVISIBLE);
            cbSSB.setVisibility(View.INVISIBLE);
            cbBeepSirena.setVisibility(View.INVISIBLE);
            tvEspeciales.setVisibility(View.INVISIBLE);
            Log.d(TAG,"soy="+miEquipo);
        }

        //define el boton Enviar
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fields are separated by ';' in a fixed order: Electrico, SAE, SAA, SNC, SSB,
                // BeepSirena, installer text. For example, with Electrico and SSB checked and the
                // text "ABC", the result is PROG_ESPECIALES;1;0;0;0;1;0;ABC;# where the first
                // field is the string resource.
                StringBuffer command = new StringBuffer();
                command.append(getString(R.string.PROG_ESPECIALES)).append(";");


                // The device reads each flag by its position, so reordering these blocks changes
                // which option each value sets.
                if (cbElectrico.isChecked()==false){
                    command.append("0;");
                }else{
                    command.append("1;");
                }

                if (cbSAE.isChecked()==false){
                    command.append("0;");
                }else{
                    command.append("1;");
                }

                if (cbSAA.isChecked()==false){
                    command.append("0;");
                }else{
                    command.append("1;");
                }

                if (cbSNC.isChecked()==false){
                    command.append("0;");
                }else{
                    command.append("1;");
                }

                if (cbSSB.isChecked()==false){
                    command.append("0;");
                }else{
                    command.append("1;");
                }

                if (cbBeepSirena.isChecked()==false){
                    command.append("0;");
                }else{
                    command.append("1;");
                }


                // Blank or whitespace-only text is sent as "*" so the installer field is never
                // empty. Non-blank text is appended untrimmed; a ';' or '#' inside it would shift
                // the fields, so such text is refused.
                if (etDatosInstalador.getText().toString().trim().equals("")){
                    command.append("*");
                }else{
                    if (etDatosInstalador.getText().toString().contains(";") || etDatosInstalador.getText().toString().contains("#")) {
                        Utils.alert(getContext(), R.string.alert_general_title, R.string.msg_bad_values);
                        return;
                    }
                    command.append(etDatosInstalador.getText());
                }

                // Closes the installer field with ';' and ends the whole command with '#'.
                command.append(";#");

                //enviar el comando
                ((MainActivity) getActivity()).sendMqtt(command.toString(), "Cargando especiales");

            }
        });

        return vista;
    }

    @Override
    public void onStart() {

        // deviceID comes from onCreate. The two paths used here and the ones in
        // Prog7ClavesFragment differ only after the device prefix.
        database = FirebaseDatabase.getInstance();
        msgEspeciales = database.getReference(deviceID+"/config/especiales");
        msgRef = database.getReference(deviceID+"/msgRtas");

        // Firebase calls onDataChange once with the current data and again on every change. Each
        // call overwrites the checkboxes and text the user may be editing.
        configListener = msgEspeciales.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each setting is read as a String, so the checkboxes depend on Utils.toInt
                // turning these strings into 0 or 1.
                String energyFailMsg= dataSnapshot.child("/energyFailMsg").getValue(String.class);
                String sae= dataSnapshot.child("/SAE").getValue(String.class);
                String saa= dataSnapshot.child("/SAA").getValue(String.class);
                String snc= dataSnapshot.child("/SNC").getValue(String.class);
                String ssb= dataSnapshot.child("/SSB").getValue(String.class);
                String beepArmDisarm= dataSnapshot.child("/beepArmDisarm").getValue(String.class);
                String datosInstalador= dataSnapshot.child("/datosInstalador").getValue(String.class);

                // A missing child or a non-numeric string, like any value other than 0 or 1,
                // leaves the checkbox unchanged.
                if (Utils.toInt(energyFailMsg)==0){
                    cbElectrico.setChecked(false);
                }
                if (Utils.toInt(energyFailMsg)==1){
                    cbElectrico.setChecked(true);
                }

                if (Utils.toInt(sae)==0){
                    cbSAE.setChecked(false);
                }
                if (Utils.toInt(sae)==1){
                    cbSAE.setChecked(true);
                }

                if (Utils.toInt(saa)==0){
                    cbSAA.setChecked(false);
                }
                if (Utils.toInt(saa)==1){
                    cbSAA.setChecked(true);
                }

                if (Utils.toInt(snc)==0){
                    cbSNC.setChecked(false);
                }
                if (Utils.toInt(snc)==1){
                    cbSNC.setChecked(true);
                }

                if (Utils.toInt(ssb)==0){
                    cbSSB.setChecked(false);
                }
                if (Utils.toInt(ssb)==1){
                    cbSSB.setChecked(true);
                }

                if (Utils.toInt(beepArmDisarm)==0){
                    cbBeepSirena.setChecked(false);
                }
                if (Utils.toInt(beepArmDisarm)==1){
                    cbBeepSirena.setChecked(true);
                }

                // The installer field is set only when a value exists, so a missing child keeps
                // whatever text is already in the field.
                if (datosInstalador!=null) {etDatosInstalador.setText(datosInstalador);}

            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });


        // The reply node is shared by every programming page of the device. sector and
        // paginaNumero tell which page a reply belongs to.
        respuestasListener = msgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A reply counts as success here only when it is non-empty, not "0", contains
                // "*#g6", and sector is "PROG" with paginaNumero "6". Any other reply is ignored
                // by this screen.
                String respuesta= dataSnapshot.child("/respuesta").getValue(String.class);
                Log.d(TAG,"CONN: "+respuesta);

                String paginaNumero= dataSnapshot.child("/paginaNumero").getValue(String.class);
                Log.d(TAG,"CONN: "+paginaNumero);

                String sector= dataSnapshot.child("/sector").getValue(String.class);
                Log.d(TAG,"CONN: "+sector);

                //verifica el ok de cuando un comando esta bien enviado
                if (respuesta != null && (respuesta.equals("0")== false) && respuesta.isEmpty() == false) {
                    //verificar la respuesta
                    if (respuesta.contains("*#g6")){
                        //la respuesta esta OK
                        if ("PROG".equals(sector) && "6".equals(paginaNumero)){
                            ((MainActivity) getActivity()).speakOut("Comando exitoso");
                            //"resetear" el MSG
                            msgRef.child("/respuesta").setValue("0");
                            // Writing "0" fires this listener again, and the respuesta "0" check
                            // stops that second pass. sector is not reset.
                            msgRef.child("/paginaNumero").setValue("0");
                        }
                    }
                }
            }

            // A cancelled read is only logged, and the controls keep the values they last showed.
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        // Listeners are registered in onStart and removed in onStop.
        super.onStart();
    }



    /**
     * Removing the listeners here stops callbacks from reaching the views while the fragment is
     * stopped. onStart adds them again, which also reloads the current data.
     */
    @Override
    public void onStop() {
        msgEspeciales.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);
        super.onStop();
    }

    @Override
    public void onDetach() {
        // This repeats the removal from onStop. Removing a listener that is no longer registered
        // has no effect.
        msgEspeciales.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);
        super.onDetach();
    }
}
