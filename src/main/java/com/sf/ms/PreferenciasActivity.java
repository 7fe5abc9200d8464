/*
 * Settings screen that edits the "Preferencias" SharedPreferences file. On the first visit,
 * detected by the missing "testigo" marker, it writes a full set of defaults. It then loads the
 * stored values into two checkboxes and two text fields. Guardar writes the widget values and
 * closes, while Cancelar closes without writing. lastProfileName is set only in the first-run
 * defaults and is never overwritten here.
 */
package com.sf.ms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class PreferenciasActivity extends AppCompatActivity {

    private Button btnCancelar = null;
    private Button btnGuardar = null;
    private CheckBox cbSpeech = null;
    private CheckBox cbLastState = null;
    private String lastProfileName = "";
    private EditText etPhone = null;
    private EditText etNombre = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencias);

        btnCancelar = findViewById(R.id.btnCancelar);
        btnGuardar = findViewById(R.id.btnGuardar);
        cbSpeech = findViewById(R.id.cbSpeech);
        cbLastState = findViewById(R.id.cbLastState);
        etPhone = findViewById(R.id.etEmergenciasPhone);
        etNombre = findViewById(R.id.etNombre);

        SharedPreferences settings = getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
        String restoredText = settings.getString("testigo",null);
        // The "testigo" key acts as a first-run marker; every save writes it again, so the
        // defaults are written only once.
        if(restoredText == null) {
            SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferencias",Context.MODE_PRIVATE).edit();
            prefsEditor.putString("testigo","hola");
            prefsEditor.putBoolean("speechApp",true);
            prefsEditor.putBoolean("lastOpenState",true);
            prefsEditor.putString("phone", "5550000000");
            prefsEditor.putString("lastProfileName","");
            prefsEditor.putString("nombre","Usuario");
            // apply() updates the in-memory preferences at once, so the reads just below already
            // see these defaults even though the disk write is asynchronous.
            prefsEditor.apply();
        }
        // The marker is always present at this point, because the branch above has just written it
        // if it was missing.
        if(settings.getString("testigo",null) != null) {
            // Each pair of lines sets the checkbox to the stored flag; the false fallback is never
            // reached once the defaults exist.
            if(settings.getBoolean("speechApp",false)) cbSpeech.setChecked(true);
            if(!settings.getBoolean("speechApp",false)) cbSpeech.setChecked(false);
            if(settings.getBoolean("lastOpenState",false)) cbLastState.setChecked(true);
            if(!settings.getBoolean("lastOpenState",false)) cbLastState.setChecked(false);
            etPhone.setText(settings.getString("phone","911"));
            etNombre.setText(settings.getString("nombre","Usuario"));
        }

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(PreferenciasActivity.this);
                finish();
            }
        });
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(PreferenciasActivity.this);
                SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferencias",Context.MODE_PRIVATE).edit();
                // The marker is rewritten on every save so the defaults are skipped next time,
                // even if the file was cleared in between.
                prefsEditor.putString("testigo","hola");

                if(cbSpeech.isChecked()) prefsEditor.putBoolean("speechApp",true);
                else prefsEditor.putBoolean("speechApp",false);

                if(cbLastState.isChecked()) prefsEditor.putBoolean("lastOpenState",true);
                else prefsEditor.putBoolean("lastOpenState",false);

                // The text fields are stored as typed, with no validation; an empty field saves an
                // empty string.
                prefsEditor.putString("phone", etPhone.getText().toString());
                prefsEditor.putString("nombre", etNombre.getText().toString());

                prefsEditor.apply();
                finish();
            }
        });




    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
