/*
 * Registers or edits a device owner's data in a Firebase Realtime Database tree keyed by the
 * device ID passed in the launching intent. On creation it builds the form, presets a canceled
 * result and reads the device's stored credentials once. Only when the stored password matches the
 * profile password and one of three stored groups matches the profile group does it load operator
 * and administration data, whose status picks new-registration or edit mode. Saving checks the
 * form and the credential flag, writes the fields under the device's administration node, and for
 * a new registration also writes status, dates and a monthly index entry. It then shows a plan
 * dialog that leads either to chip selection or to a trial-expiry notice before finishing with OK.
 */
package com.sf.ms;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "RegisterActivity";
    private static final String TIPO_USUARIO = "USUARIO";
    private static final String TIPO_INSTALADOR = "INSTALADOR";
    /**
     * Request code for the chip selection screen; onActivityResult matches on it to finish this
     * screen.
     */
    private static final int RC_CHIP_SELECT = 101;

    private FirebaseDatabase database = null;
    private DatabaseReference passwordRef = null, administracionRef = null;
    /**
     * Starts true so doRegister refuses to save until the credential read succeeds; a failed or
     * cancelled read leaves it true.
     */
    Boolean errorCredenciales = true;                // hasta que la validacion termine ok
    String deviceID, passwordFromProfile, grupoFromProfile, estado;
    /**
     * First taken from the EDIT extra, then replaced by what the stored estado says once the
     * administration data arrives.
     */
    Boolean    isEditing;
    EditText   textEditNombre, textEditDNI, textEditMail, textEditTelefono;
    Spinner    spinnerTipo;
    TextView   textViewFechaReg, textIMEIGSM, textICCChip, textOperador;

    // oncreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // parametros del puente
        deviceID = getIntent().getStringExtra("DEVICE_ID");
        // Missing or empty extras fall back to a fixed default string, so the database paths built
        // from deviceID and the credential comparisons never work on null.
        if (deviceID==null || deviceID.isEmpty()) deviceID = "00000000";
        // parametros del puente
        passwordFromProfile = getIntent().getStringExtra("PASSWORD");
        if (passwordFromProfile==null || passwordFromProfile.isEmpty()) passwordFromProfile = "00000000";
        // parametros del puente
        grupoFromProfile = getIntent().getStringExtra("GRUPO");
        if (grupoFromProfile==null || grupoFromProfile.isEmpty()) grupoFromProfile = "00000000";
        estado = "";

        // extras - defaults
        isEditing = getIntent().getBooleanExtra("EDIT", false);
        // fields
        textViewFechaReg = findViewById(R.id.textViewFechaReg);
        textEditNombre = findViewById(R.id.textEditNombre);
        textEditDNI = findViewById(R.id.textEditDNI);
        textEditMail = findViewById(R.id.textEditMail);
        textEditTelefono = findViewById(R.id.textEditTelefono);
        spinnerTipo = findViewById(R.id.spinnerTipo);
        textIMEIGSM = findViewById(R.id.textViewIMEIGSMData);
        textICCChip = findViewById(R.id.textViewCHIPGSMData);
        textOperador = findViewById(R.id.textViewOperadorData);
        // spinner
        final String[] tipos = new String[]{TIPO_USUARIO, TIPO_INSTALADOR};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tipos);
        spinnerTipo.setAdapter(adapter);
        spinnerTipo.setSelection(0);
        // boton cancel
        Button btn = findViewById(R.id.button_cancel);
        btn.setHapticFeedbackEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(RegisterActivity.this);
                RegisterActivity.this.finish();
            }
        });
        // boton save
        btn = findViewById(R.id.button_save);
        btn.setHapticFeedbackEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(RegisterActivity.this);
                doRegister();
            }
        });
        // boton copy
        btn = findViewById(R.id.button_copy);
        btn.setHapticFeedbackEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(RegisterActivity.this);
                doCopyData();
            }
        });
        // After this the title and date are set from the EDIT extra, RESULT_CANCELED is preset so
        // leaving by the cancel button or back reports cancellation unless doReturnOK later
        // replaces it, and the credential read is started.
        btn.setVisibility(View.VISIBLE);
        // UI
        updateUI();
        // default return
        setResult(RESULT_CANCELED, new Intent());
        // connect
        doConnectToFirebase();
    }

    // UI
    void updateUI() {
        // Runs once from onCreate and again after the administration read; in new mode it also
        // overwrites the date field with today's date as dd-MM-yyyy, while in edit mode the date
        // is filled from the stored warranty start.
        Toolbar toolbar = findViewById(R.id.toolbar3);
        Button btn = findViewById(R.id.button_save);
        if (isEditing) {
            toolbar.setTitle("EDITAR REGISTRACIÓN DE EQUIPO");
            btn.setText("ACTUALIZAR");
        } else {
            toolbar.setTitle("REGISTRACIÓN DE EQUIPO");
            btn.setText("REGISTRAR");
            // current date
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            String dia = format.format(calendar.getTime());
            textViewFechaReg.setText(dia);
        }
    }

    // firebase
    void doConnectToFirebase() {
        database = FirebaseDatabase.getInstance();
        // Kept in fields because doRegister writes through administracionRef; both paths sit under
        // the device ID, so each device has its own subtree.
        administracionRef = database.getReference(deviceID + "/administracion");
        passwordRef = database.getReference(deviceID + "/config/credentials");
        // se leen las credenciales: leer una sola vez
        ValueEventListener passwordListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String password = dataSnapshot.child("/password").getValue(String.class);
                String grupo1 = dataSnapshot.child("/grupo1").getValue(String.class);
                String grupo2 = dataSnapshot.child("/grupo2").getValue(String.class);
                String grupo3 = dataSnapshot.child("/grupo3").getValue(String.class);
                // Any of the four values missing or empty counts as failure. Otherwise the
                // password must equal the profile's and any one group must match: stored groups
                // g1, g2, g3 with profile group g2 pass, while profile group g4 fails and shows
                // the alert.
                if (password == null || password.isEmpty() || grupo1 == null || grupo1.isEmpty() || grupo2 == null || grupo2.isEmpty() || grupo3 == null || grupo3.isEmpty()) {
                    errorCredenciales = true;
                    Utils.alertaString(RegisterActivity.this, getString(R.string.titulo_autenticacion), getString(R.string.clave_nok), 1);
                } else {
                    // validar la clave ingresada
                    if (password.equals(passwordFromProfile) && (grupo1.equals(grupoFromProfile) || grupo2.equals(grupoFromProfile) || grupo3.equals(grupoFromProfile))) {
                        errorCredenciales = false;                   // terminar ok: validacion ok
                    } else {
                        errorCredenciales = true;                   // error
                        Utils.alertaString(RegisterActivity.this, getString(R.string.titulo_autenticacion), getString(R.string.clave_nok), 1);
                    }
                }
                // Operator and administration data are only read after a successful check, so with
                // bad credentials the form keeps the intent's mode and stays empty.
                if (!errorCredenciales) {
                    doReadDataAdministracion();
                }
            }

            // A cancelled read is only logged; errorCredenciales keeps its value, so saving stays
            // blocked.
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        };
        // Single-value listener: it fires once with the current data and does not follow later
        // changes.
        passwordRef.addListenerForSingleValueEvent(passwordListener);
    }

    // read data: operadora + administracion
    void doReadDataAdministracion() {
        // PRESTADORA
        DatabaseReference prestRef = database.getReference(deviceID + "/operadora");
        // Fills the chip, IMEI and operator labels; doRegister later copies these label texts into
        // the monthly registration entry.
        ValueEventListener prestListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String icc = dataSnapshot.child("/icc").getValue(String.class);
                String imei = dataSnapshot.child("/imei").getValue(String.class);
                String oper = dataSnapshot.child("/prestadora").getValue(String.class);
                // data
                textICCChip.setText(icc);
                textIMEIGSM.setText(imei);
                textOperador.setText(oper);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        };
        // The operator and administration reads run independently, and their callbacks may arrive
        // in either order.
        prestRef.addListenerForSingleValueEvent(prestListener);
        // ADMINISTRACION
        ValueEventListener adminListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // traer datos
                estado = dataSnapshot.child("/estado").getValue(String.class);
                // ESTADO
                if (estado==null || estado.equals("SIN_REGISTRAR")) {
                    // A missing estado or SIN_REGISTRAR means a new registration; any other value,
                    // such as REGISTRADO written by doRegister, switches to edit mode and
                    // overrides the EDIT extra.
                    isEditing = false;
                } else {
                    isEditing = true;
                }
                // Refreshes title and button text for the mode the database decided.
                updateUI();
                // mostrar datos satos registrado
                if (isEditing) {
                    // The stored start date is yyyy-MM-dd and is shown through reformatDate as
                    // dd-MM-yyyy.
                    String fecha = dataSnapshot.child("/fechaGarantiaInicio").getValue(String.class);
                    String nombre = dataSnapshot.child("/nombre").getValue(String.class);
                    String dni = dataSnapshot.child("/dni").getValue(String.class);
                    String mail = dataSnapshot.child("/mail").getValue(String.class);
                    String celular = dataSnapshot.child("/celular").getValue(String.class);
                    String tipo = dataSnapshot.child("/tipo").getValue(String.class);
                    // mostrar
                    textViewFechaReg.setText(reformatDate(fecha));
                    textEditNombre.setText(nombre);
                    textEditDNI.setText(dni);
                    textEditMail.setText(mail);
                    textEditTelefono.setText(celular);
                    // Only an exact INSTALADOR selects index 1; null or any other value falls back
                    // to index 0, USUARIO.
                    if (tipo != null  && tipo.equals(TIPO_INSTALADOR)) {
                        spinnerTipo.setSelection(1);
                    } else {
                        spinnerTipo.setSelection(0);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        };
        administracionRef.addListenerForSingleValueEvent(adminListener);
    }

    /**
     * Turns a yyyy-MM-dd string into dd-MM-yyyy. Null or empty input is returned unchanged, and a
     * parse failure is caught and the original string is returned.
     */
    private String reformatDate(String fechaOriginal) {
        String fecha = fechaOriginal;
        try {
            if (fechaOriginal != null && fechaOriginal.length() > 0) {
                // parse a date
                SimpleDateFormat stringFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date date = stringFormat.parse(fechaOriginal);
                if (date != null) {
                    // reformato
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    fecha = dateFormat.format(date);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fecha;
    }

    void doCopyData() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Joins ten values, one per line, in this order: date, name, DNI, mail, phone, type,
            // IMEI, chip, operator, status. The status is empty before the administration read
            // finishes, and string concatenation writes a null status as the text null.
            String texto = textViewFechaReg.getText() + "\n" + textEditNombre.getText() + "\n" + textEditDNI.getText() + "\n" + textEditMail.getText() + "\n" + textEditTelefono.getText() + "\n" + spinnerTipo.getSelectedItem() + "\n" + textIMEIGSM.getText() + "\n" + textICCChip.getText() + "\n" + textOperador.getText() + "\n" + estado;
            ClipData clip = ClipData.newPlainText("datos", texto);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Datos copiados al portapapeles", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, "Error al acceder al portapapeles", Toast.LENGTH_LONG).show();
        }
    }

    // update/add
    void doRegister() {
        // The fields are checked in order and the first failure shows its alert and stops the
        // save.
        String nombre = textEditNombre.getText().toString().trim();
        String dni = textEditDNI.getText().toString().trim();
        String mail = textEditMail.getText().toString().trim();
        String celular = textEditTelefono.getText().toString().trim();
        String tipo = (String) spinnerTipo.getSelectedItem();
        if (nombre.isEmpty()) {
            Log.d(TAG, "onClickSave: isEmpty ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_name_empty);
            return;
        }
        if (dni.isEmpty()) {
            Log.d(TAG, "onClickSave: isEmpty ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_dni_empty);
            return;
        }
        if (mail.isEmpty()) {
            Log.d(TAG, "onClickSave: isEmpty ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_mail_empty);
            return;
        }
        // Only checks that an @ is present.
        if (!mail.contains("@")) {
            Log.d(TAG, "onClickSave: isEmpty ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_mail_invalido);
            return;
        }
        if (celular.isEmpty()) {
            Log.d(TAG, "onClickSave: isEmpty ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_celular_empty);
            return;
        }
        // Checked after the form so field errors show first; with the flag still set nothing is
        // written.
        if (errorCredenciales) {
            Utils.alertaString(this, getString(R.string.titulo_autenticacion), getString(R.string.clave_nok), 1);
            return;
        }
        // update datos del formulario
        administracionRef.child("nombre").setValue(nombre);
        // Each field goes out as its own setValue call, so the five writes are separate database
        // operations.
        administracionRef.child("dni").setValue(dni);
        administracionRef.child("mail").setValue(mail);
        administracionRef.child("celular").setValue(celular);
        administracionRef.child("tipo").setValue(tipo);
        // Editing only adds a log entry and finishes with OK; status, dates and the monthly index
        // are left as stored.
        if (isEditing) {
            doAddLog(administracionRef, "Usuario editó sus datos de registración");
            // return OK
            doReturnOK();
        }
        else {
            // Fecha: current date as YYYY-MM-DD
            Calendar calendar = Calendar.getInstance();
            // hoy is today as yyyy-MM-dd and mes is the yyyy-MM key of the monthly bucket in the
            // registraciones node.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String hoy = format.format(calendar.getTime());
            // Fecha en nodo REGISTRACIONES: YYYY-MM
            format = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            String mes = format.format(calendar.getTime());
            // agregar 3 dias a hoy
            calendar.add(Calendar.DATE, 3);
            // Fecha vencimiento: hoy + 3 dias como YYYY-MM-DD
            format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Calendar.add rolls over month and year ends, so this holds the date three days ahead
            // in the same yyyy-MM-dd form.
            String plusOne = format.format(calendar.getTime());
            // Fecha vencimiento para mostrar: DD-MM-YYYY
            format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            // The same date three days ahead, as dd-MM-yyyy, is what the trial-expiry dialog
            // shows.
            String expireDate = format.format(calendar.getTime());
            // datos de registracion
            administracionRef.child("estado").setValue("REGISTRADO");
            administracionRef.child("cuenta").setValue("0");                // default cuenta
            // fecha holds the date three days ahead, while fechaGarantiaInicio holds today.
            administracionRef.child("fecha").setValue(plusOne);
            administracionRef.child("fechaGarantiaInicio").setValue(hoy);            // current date
            doAddLog(administracionRef, "Usuario registró equipo");
            // nodo central registraciones
            DatabaseReference regRef = database.getReference("registraciones/" + mes + "/" + deviceID);
            // The entry lives at registraciones/<yyyy-MM>/<deviceID>, so registering the same
            // device twice in one month overwrites the same fields. The chip, IMEI and operator
            // values come from the labels and are empty if the operator read has not finished.
            regRef.child("devId").setValue(deviceID);
            regRef.child("estado").setValue("REGISTRADO");
            regRef.child("fecha").setValue(hoy);
            regRef.child("nombre").setValue(nombre);
            regRef.child("dni").setValue(dni);
            regRef.child("mail").setValue(mail);
            regRef.child("celular").setValue(celular);
            regRef.child("tipo").setValue(tipo);
            regRef.child("icc").setValue(textICCChip.getText().toString());
            regRef.child("imei").setValue(textIMEIGSM.getText().toString());
            regRef.child("prestadora").setValue(textOperador.getText().toString());
            // ofrecer contratar abono
            doShowContratarAbono(expireDate);
        }
    }

    /**
     * push() makes a new unique child under log for each call, so entries accumulate instead of
     * replacing each other.
     */
    private void doAddLog(DatabaseReference ref, String texto) {
        Calendar calendar = Calendar.getInstance();
        // Day, month and time fields are not zero-padded, and the hour is on a 12-hour clock with
        // the AM/PM marker.
        SimpleDateFormat format = new SimpleDateFormat("d-M-yyyy, h:m:s a", Locale.getDefault());
        String fecha = format.format(calendar.getTime());
        // Stored as one string: the message, a newline, then the timestamp.
        ref.child("log").push().setValue(String.format("%1s\n%2s", texto, fecha));
    }

    // alerta contratar PLAN ABONO
    void doShowContratarAbono(final String expireDate) {
        AlertDialog.Builder builder;
        // The Material alert theme is passed only on API 21 and above; older versions use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.alert_general_title))
                .setMessage(getString(R.string.msg_contratar_abono))
                .setPositiveButton(R.string.contratar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.performHapticFeedback(RegisterActivity.this);
                        // Accepting the plan opens chip selection; its result leads to
                        // onActivityResult, which finishes this screen.
                        doShowChipSelection();
                    }
                })
                .setNeutralButton(R.string.ahora_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.performHapticFeedback(RegisterActivity.this);
                        // Declining or dismissing the dialog both lead to the trial-expiry notice,
                        // so every path ends in doReturnOK.
                        doShowVencimientoPrueba(expireDate);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        doShowVencimientoPrueba(expireDate);
                    }
                })
                .setIcon(R.mipmap.icono_040918)
                .show();
    }

    void doShowChipSelection() {
        // Passes the device ID so the chip screen can work on the same device subtree.
        Intent newActivity = new Intent(this, ChipSelectionActivity.class);
        newActivity.putExtra("DEVICE_ID", deviceID);
        startActivityForResult(newActivity, RC_CHIP_SELECT);
    }

    // alerta vencimiento prueba
    void doShowVencimientoPrueba(String expireDate) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        // The string resource is a format string that receives the dd-MM-yyyy expiry date.
        String text = String.format(getString(R.string.msg_abono_expire_date), expireDate);
        builder.setTitle(getString(R.string.alert_general_title)).setMessage(text).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.performHapticFeedback(RegisterActivity.this);
                doReturnOK();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Dismissing the notice also finishes with OK, as the OK button does.
                doReturnOK();
            }
        }).setIcon(R.mipmap.icono_040918).show();
    }

    void doReturnOK() {
        // Replaces the RESULT_CANCELED preset in onCreate, so the caller sees a completed
        // registration or edit.
        setResult(RESULT_OK, new Intent());
        // cerrar actividad
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from chip selection, including cancel, finishes this screen with OK.
        switch (requestCode) {
            case RC_CHIP_SELECT:              // regreso de seleccion Chip
                doReturnOK();
                break;
        }
    }
}
