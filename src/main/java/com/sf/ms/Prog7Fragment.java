/*
 * Edits four phone numbers for one device and sends them to it as a single command. onStart
 * attaches two Realtime Database listeners: one fills the fields from deviceID/config/telefonos,
 * and the other watches deviceID/msgRtas for the device's reply. Both listeners are removed in
 * onStop and again in onDetach. A number can be typed, or picked from contacts through
 * startActivityForResult and onActivityResult. The stopSyncDb flag is shared by the pick path and
 * both listeners: a pick turns database filling off, and a matching reply turns it back on. The
 * host activity must be a MainActivity, because several calls cast getActivity() to it.
 */
package com.sf.ms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Prog7Fragment extends Fragment {

    /**
     * Read from the "DEVICE_ID" argument, defaulting to "00000000" when that key is absent. It is
     * the first segment of every database path built in onStart.
     */
    String deviceID;
    private static final String TAG = "Prog7Fragment";

    public static final String MGO_BASE = "MGO_BASE";
    public static final String MGO_PLUS = "MGO_PLUS";
    public static final String M3D = "M3D";
    public static final String MIP = "MIP";
    public static final String MIP_DISC = "MIP_DISC";

    // DATABASE
    private FirebaseDatabase database = null;
    /**
     * Points at deviceID/msgRtas. The reply listener reads from it and writes reset values back to
     * it.
     */
    private DatabaseReference msgRef = null;
    /**
     * Points at deviceID/config/telefonos, whose te1 to te4 children fill the four fields.
     */
    private DatabaseReference msgTelefonos = null;
    private DatabaseReference msgDevice = null;
    /**
     * Both listener instances are kept so that removeEventListener can detach the same objects
     * that were added.
     */
    private ValueEventListener respuestasListener = null;
    private ValueEventListener configListener = null;

    /**
     * Replaced by the "MODELO" argument, or "SIN DEFINIR" when that key is missing. "VACIO" stays
     * only when the fragment has no arguments at all.
     */
    String miEquipo ="VACIO";


    private EditText etTel1,etTel2,etTel3,etTel4;
    View vista;

    private View btnBuscarContactoTel1 = null;
    private View btnBuscarContactoTel2 = null;
    private View btnBuscarContactoTel3 = null;
    private View btnBuscarContactoTel4 = null;


    /**
     * True from the moment a contact pick returns until a matching device reply arrives. While
     * true, stored numbers do not overwrite the fields.
     */
    boolean stopSyncDb = false;
    private Button btnEnviar;

    /**
     * Stores both values under the keys that onCreate reads back, so the values are kept when the
     * fragment is recreated.
     */
    public static Prog7Fragment newInstance(String deviceID, String modelo) {
        Prog7Fragment fragment = new Prog7Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("MODELO", modelo);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set to the slot (1 to 4) whose picker was opened. onActivityResult chooses the field by
     * requestCode, which carries the same number.
     */
    int indexTelefono = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity)getActivity()).speakOut("Telefonos");

        // Without arguments deviceID stays null, and string concatenation then builds paths such
        // as "null/config/telefonos".
        if (getArguments() != null) {
            deviceID = getArguments().getString("DEVICE_ID","00000000");
            miEquipo = getArguments().getString("MODELO","SIN DEFINIR");

            Log.d(TAG,"EQUIPO: " + miEquipo);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final  ViewGroup container,  Bundle savedInstanceState) {


        vista = inflater.inflate(R.layout.fragment_prog7, container, false);

        btnBuscarContactoTel1 = vista.findViewById(R.id.ivBuscarTel1);
        btnBuscarContactoTel2 = vista.findViewById(R.id.ivBuscarTel2);
        btnBuscarContactoTel3 = vista.findViewById(R.id.ivBuscarTel3);
        btnBuscarContactoTel4 = vista.findViewById(R.id.ivBuscarTel4);

        etTel1 = vista.findViewById(R.id.etTel1);
        etTel2 = vista.findViewById(R.id.etTel2);
        etTel3 = vista.findViewById(R.id.etTel3);
        etTel4 = vista.findViewById(R.id.etTel4);

        btnEnviar = vista.findViewById(R.id.btnUpGrade);

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds "<PROG_TELEFONOS>;t1;t2;t3;t4;#", writing "-" for a blank slot. Example:
                // only slot 1 = "1155" gives "<prefix>;1155;-;-;-;#". Blankness is tested on
                // trimmed text, but the untrimmed text is what gets appended.
                StringBuffer command = new StringBuffer();

                command.append(getString(R.string.PROG_TELEFONOS));
                command.append(";");

                if(etTel1.getText().toString().trim().equals("")){
                    command.append("-;");
                }else{
                    command.append(etTel1.getText()+";");
                }

                if(etTel2.getText().toString().trim().equals("")){
                    command.append("-;");
                }else{
                    command.append(etTel2.getText()+";");
                }

                if(etTel3.getText().toString().trim().equals("")){
                    command.append("-;");
                }else{
                    command.append(etTel3.getText()+";");
                }

                // The fourth slot gets no semicolon of its own, because the closing ";#" supplies
                // it.
                if(etTel4.getText().toString().trim().equals("")){
                    command.append("-");
                }else{
                    command.append(etTel4.getText());
                }

                command.append(";#" );
                ((MainActivity)getActivity()).sendMqtt(command.toString(), "Cargando telefonos");
            }
        });


        btnBuscarContactoTel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.performHapticFeedback(getContext());
                // The request code (1 to 4 for the four buttons) tells onActivityResult which
                // field receives the picked number.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, 1);
                indexTelefono = 1;
            }
        });

        // Returning true consumes the long press, so clearing the field does not also trigger the
        // click that opens the picker.
        btnBuscarContactoTel1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Utils.performHapticFeedback(getContext());
                etTel1.setText("");
                return true;
            }
        });

        btnBuscarContactoTel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(getContext());
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, 2);
                indexTelefono = 2;
            }
        });
        btnBuscarContactoTel2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Utils.performHapticFeedback(getContext());
                etTel2.setText("");
                return true;
            }
        });


        btnBuscarContactoTel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(getContext());
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, 3);
                indexTelefono = 3;
            }
        });
        btnBuscarContactoTel3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Utils.performHapticFeedback(getContext());
                etTel3.setText("");
                return true;
            }
        });


        btnBuscarContactoTel4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(getContext());
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, 4);
                indexTelefono = 4;
            }
        });
        btnBuscarContactoTel4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Utils.performHapticFeedback(getContext());
                etTel4.setText("");
                return true;
            }
        });

        return vista;
    }




    @Override
    public void onStart() {
        database = FirebaseDatabase.getInstance();
        // Paths are rebuilt on each start from deviceID.
        msgTelefonos = database.getReference( deviceID + "/config/telefonos");
        msgRef = database.getReference( deviceID  + "/msgRtas");

        //////////////////////////////////// MENSAJES ///////////////////////////////////////////////////////

        configListener = msgTelefonos.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Skipped while a picked number is waiting for confirmation; otherwise the stored
                // values would overwrite it as soon as the node changes.
                if(!stopSyncDb){

                    String s1,s2,s3,s4;

                    // getValue returns null for a missing child, which the null checks below rely
                    // on.
                    s1 = dataSnapshot.child("/te1").getValue(String.class);
                    s2 = dataSnapshot.child("/te2").getValue(String.class);
                    s3 = dataSnapshot.child("/te3").getValue(String.class);
                    s4 = dataSnapshot.child("/te4").getValue(String.class);
                    // The node stores "-" for an empty slot, as the send button does, so removing
                    // the dashes turns that back into an empty field. Dashes inside a stored
                    // number are removed as well. A slot not stored yet keeps the field as it is.
                    if (s1 != null) etTel1.setText(s1.replace("-",""));
                    if (s2 != null) etTel2.setText(s2.replace("-",""));
                    if (s3 != null) etTel3.setText(s3.replace("-",""));
                    if (s4 != null) etTel4.setText(s4.replace("-",""));
                }
            }

            @Override
            public void onCancelled( DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });


        //////////////////////////////////// RESPUESTAS ///////////////////////////////////////////////////////

        respuestasListener = msgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot datSnp) {
                String clave,cantidad,clase;

                // All three reply fields are read as strings, so numeric values stored under these
                // keys would not match the string comparisons below.
                clave = datSnp.child("/respuesta").getValue(String.class);
                Log.d(TAG,"CONN: " + clave);
                cantidad = datSnp.child("/paginaNumero").getValue(String.class);
                Log.d(TAG,"CONN: " + cantidad);
                clase = datSnp.child("/sector").getValue(String.class);
                Log.d(TAG,"CONN: " + clase);

                // Only a reply that is not "0", is not empty and contains "*#g1" is handled here.
                // A value of "0" is the reset value written below, so it is ignored, as is a
                // missing one.
                if ( clave != null && !clave.equals("0") && !clave.isEmpty() && clave.contains("*#g1") ) {

                    // Comparing from the literal side tolerates null children. Only a reply for
                    // sector "PROG" and page "7" is treated as confirming this command.
                    if ("PROG".equals(clase) && "7".equals(cantidad)) {

                        ((MainActivity) getActivity()).speakOut("Comando exitoso");

                        // Writing "0" fires this listener again. The "0" check above then ignores
                        // that second call, so the reset does not loop.
                        msgRef.child("/respuesta").setValue("0");
                        msgRef.child("/paginaNumero").setValue("0");

                        // Re-enables filling from the database now that the device has confirmed.
                        stopSyncDb = false;
                    }
                }
            }
            @Override
            public void onCancelled( DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });

        // super.onStart runs after both listeners are attached.
        super.onStart();
    }

    @Override
    public void onStop() {
        // The listeners are added in onStart and removed here. This keeps the two in pairs when
        // the fragment is stopped and started again, so updates do not reach views that are off
        // screen.
        msgTelefonos.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);
        super.onStop();
    }

    @Override
    public void onDetach() {
        // The listeners are removed again on detach, in the same way as in onStop.
        msgTelefonos.removeEventListener(configListener);
        msgRef.removeEventListener(respuestasListener);
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before the null check, so even a picker that returns no data pauses database filling
        // until a matching reply clears the flag.
        stopSyncDb = true;
        if (data != null) {
            super.onActivityResult(requestCode, resultCode, data);

            Uri uri = data.getData();

            Log.i(TAG, "Got a result: " + uri.toString());

            // The last segment of the picked contact's URI is used as the CONTACT_ID when querying
            // that contact's phone rows.
            String id = uri.getLastPathSegment();

            Cursor phones = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);

            int phoneIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            int phoneTypeIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

            // With several numbers the user chooses from a dialog, with exactly one the number is
            // used directly, and with none no field changes.
            if (phones.getCount() > 1) {

                final CharSequence[] numbers = new CharSequence[phones.getCount()];

                int i = 0;

                if (phones.moveToFirst()) {
                    while (!phones.isAfterLast()) {
                        // getTypeLabel returns a CharSequence, which is cast to String. An empty
                        // label yields entries like ": 123".
                        String type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phones.getInt(phoneTypeIdx), "");
                        String number = phones.getString(phoneIdx);
                        numbers[i++] = type + ": " + number;
                        phones.moveToNext();
                    }

                    // let the user select
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Seleccione contacto!");
                    builder.setItems(numbers, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // entries are "type: number"; keep only the digits after the label
                            String selectedNumber = (String) numbers[which];
                            // Skips the label and the colon plus space, then keeps only digits.
                            // Example: "Mobile: +54 11-1234" becomes "+54 11-1234", then
                            // "54111234".
                            String num = selectedNumber.substring(selectedNumber.indexOf(":")+2);
                            num = num.replaceAll("[^0-9]", "");

                            Log.i(TAG, "Seleccionado: " + num+ "---->" + requestCode);

                            // requestCode is captured from the enclosing call, so the dialog
                            // writes into the slot whose picker was opened even though the choice
                            // is made later.
                            switch (requestCode){
                                case 1:
                                    etTel1.setText(num);
                                    break;
                                case 2:
                                    etTel2.setText(num);
                                    break;
                                case 3:
                                    etTel3.setText(num);
                                    break;
                                case 4:
                                    etTel4.setText(num);
                                    break;
                            }

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setOwnerActivity(getActivity());
                    alert.show();
                } else {
                    Log.i(TAG, "No results");
                }
            } else if (phones.getCount() == 1) {
                // The array holds one entry and i is never incremented, so the loop writes only
                // index 0, which the switch then reads.
                final CharSequence[] numbers2 = new CharSequence[phones.getCount()];
                int i = 0;
                if (phones.moveToFirst()) {
                    while (!phones.isAfterLast()) {
                        String number = phones.getString(phoneIdx);
                        // Removes everything but digits. Example: "(011) 4555-1234" becomes
                        // "01145551234".
                        number = number.replaceAll("[^0-9]", "");
                        numbers2[i] = number;
                        phones.moveToNext();
                    }
                    switch (requestCode) {
                        case 1:
                            etTel1.setText(numbers2[0]);
                            break;
                        case 2:
                            etTel2.setText(numbers2[0]);
                            break;
                        case 3:
                            etTel3.setText(numbers2[0]);
                            break;
                        case 4:
                            etTel4.setText(numbers2[0]);
                            break;
                    }
                }
            }
            // The dialog entries were already copied into the numbers array, so closing the cursor
            // here does not affect a dialog that is still open.
            phones.close();
        }
    }

}
