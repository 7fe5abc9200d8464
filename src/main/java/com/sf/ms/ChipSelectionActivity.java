/*
 * Lets the user choose which SIM chip the device uses and records the choice in Firebase under the
 * device's ID. onCreate reads DEVICE_ID, disables the terms and copy checkboxes and both chip
 * buttons, then connects to Firebase and loads a web page. When the page finishes loading, the
 * controls are enabled, and checkAcceptance keeps the ACME chip button enabled only while both
 * boxes are ticked. Choosing a chip writes its state and a timestamped log entry. The ACME path
 * also copies an ID built from the device ID and the chip's ICC to the clipboard and opens a
 * website before returning RESULT_OK.
 */
package com.sf.ms;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ChipSelectionActivity extends AppCompatActivity {

    Button buttonChipOtro;
    Button buttonChipMarshall;
    CheckBox checkCopy;
    CheckBox checkTerms;
    private static final String TAG = "ChipSelectActivity";
    private FirebaseDatabase database = null;
    private DatabaseReference  administracionRef = null;
    String deviceID;
    String textICCChip;
    WebView webview;
    TextView textViewCargando;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chip_selection);

        Intent intent = getIntent();
        deviceID = intent.getStringExtra("DEVICE_ID");
        // A missing or empty extra falls back to a fixed ID, so every Firebase path built from
        // deviceID has a non-empty prefix.
        if(deviceID == null || deviceID.isEmpty()){
            deviceID = "00000000";
        }



        webview = findViewById(R.id.webview);
        textViewCargando = findViewById(R.id.textViewCargando);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        textViewCargando.setVisibility(View.VISIBLE);

        Button buttonReadTerms = findViewById(R.id.buttonReadTerms);
        buttonReadTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsAndConditions();
            }
        });

        checkTerms = findViewById(R.id.checkTerms);
        checkTerms.setChecked(false);
        checkTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAcceptance();
            }
        });
        // Stays disabled until onPageFinished enables it.
        checkTerms.setEnabled(false);

        buttonChipOtro = findViewById(R.id.button_chip_otro);
        buttonChipOtro.setHapticFeedbackEnabled(true);
        buttonChipOtro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(ChipSelectionActivity.this);
                // The "other chip" choice needs no terms or copy confirmation; the button works as
                // soon as the page has loaded.
                doRegister("CHIP_OTRO");
            }
        });
        buttonChipOtro.setEnabled(false);

        buttonChipMarshall = findViewById(R.id.button_chip_marshall);
        buttonChipMarshall.setHapticFeedbackEnabled(true);

        buttonChipMarshall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(ChipSelectionActivity.this);
                doRegister("CHIP_MX_PDTE");
            }
        });
        // Only checkAcceptance enables this button again.
        buttonChipMarshall.setEnabled(false);

        checkCopy = findViewById(R.id.checkCopy);
        checkCopy.setChecked(false);
        // A literal 1 comes before the ID, so a deviceID of "ABCD" shows "Copie el ID 1ABCD de su
        // equipo".
        checkCopy.setText(String.format("Copie el ID 1%s de su equipo", deviceID));
        checkCopy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAcceptance();
            }
        });
        checkCopy.setEnabled(false);

        Intent returnIntent = new Intent();
        // This is the default result, so leaving with back returns RESULT_CANCELED unless
        // doReturnOK replaces it later.
        setResult(RESULT_CANCELED, returnIntent);
        doConnectToFirebase();
    }

    void doConnectToFirebase(){
        database = FirebaseDatabase.getInstance();
        // Both references sit under the same per-device node, for example "ABCD/administracion"
        // and "ABCD/operadora".
        administracionRef = database.getReference(deviceID + "/administracion");

        DatabaseReference ref = database.getReference(deviceID + "/operadora");
        // This is a one-time read. textICCChip stays null until the callback arrives, and
        // doLoadWeb starts without waiting for it; the ACME button stays off until it is known.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Reads the icc child of the operadora node; a missing child gives null.
                textICCChip = dataSnapshot.child("/icc").getValue(String.class);
                checkAcceptance();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });

        doLoadWeb();
    }

    void doLoadWeb(){
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Swaps the loading indicator for the page and unlocks the checkboxes and the
                // other-chip button.
                progressBar.setVisibility(View.INVISIBLE);
                textViewCargando.setVisibility(View.INVISIBLE);
                webview.setVisibility(View.VISIBLE);
                checkTerms.setEnabled(true);
                checkCopy.setEnabled(true);
                buttonChipOtro.setEnabled(true);
                // Called after buttonChipOtro is enabled, because checkAcceptance uses that
                // enabled state as the page-loaded flag.
                checkAcceptance();

            }
        };


        webview.setWebViewClient(webViewClient);
        webview.loadUrl("https://acme-alarmas.example/chip-acme/");

    }

    void checkAcceptance(){
        // buttonChipOtro.isEnabled() is false until the page has loaded, so ticking both boxes
        // early leaves the ACME button disabled, as does a chip ICC not read yet.
        buttonChipMarshall.setEnabled(buttonChipOtro.isEnabled() && checkTerms.isChecked() && checkCopy.isChecked() && textICCChip != null);
    }


    void doLoadTexto(){
    }

    private void doAddLog(DatabaseReference administracionRef, String log){
        Calendar c = Calendar.getInstance();
        // The fields are not zero-padded, so hours, minutes and seconds can appear as a single
        // digit.
        SimpleDateFormat df = new SimpleDateFormat("d-M-yyyy, h:m:s a",  Locale.getDefault());
        String formattedDate = df.format(c.getTime());

        DatabaseReference logRef = administracionRef.child("log");
        // push creates a child with a new unique, time-ordered key, so each call adds an entry
        // instead of overwriting the last one.
        DatabaseReference dr = logRef.push();
        // %1s and %2s set minimum widths of 1 and 2; they are not argument positions. The
        // arguments are taken in order, giving the log text, a newline, then the timestamp.
        String entry = String.format("%1s\n%2s", log, formattedDate);
        dr.setValue(entry);
    }

    void doShowErrorRetry(){
        AlertDialog.Builder builder;
        // The Material alert theme is used only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle( getString(R.string.alert_general_title))
                .setMessage(getString(R.string.msg_abono_error))
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.performHapticFeedback(ChipSelectionActivity.this);
                        doLoadTexto();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without pressing retry finishes with RESULT_CANCELED.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        doReturnCancel();
                    }
                })
                .setIcon(R.mipmap.icono_040918)
                .show();

    }

    void doCopyAndRedirect(){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is null, the copy and the confirmation dialog are skipped, but
        // the website still opens and the activity stays open.
        if (clipboard != null) {


            ClipData clip;
            String valorId =  String.format("%1s@%2s.com", deviceID, textICCChip);
            clip = ClipData.newPlainText("datos", valorId);
            clipboard.setPrimaryClip(clip);

            doShowCopyOK();
        }else{
            Toast.makeText(this, "Error al acceder al portapapeles", Toast.LENGTH_LONG).show();
            openWebSite();
        }
    }

    void doShowCopyOK(){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle( getString(R.string.alert_general_title))
                .setMessage(getString(R.string.msg_copy_id))
                .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                    // Continue and cancel take the same path: open the website, then finish with
                    // RESULT_OK.
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.performHapticFeedback(ChipSelectionActivity.this);
                        openWebSite();
                        doReturnOK();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        openWebSite();
                        doReturnOK();
                    }
                })
                .setIcon(R.mipmap.icono_040918)
                .show();

    }

    void doRegister(String option){
        // The option string itself is stored as the state under administracion/estado, before
        // either branch runs.
        administracionRef.child("estado").setValue(option);
        // Only "CHIP_MX_PDTE" takes the copy-and-redirect path; any other option finishes at once
        // with RESULT_OK.
        if(option.equals("CHIP_MX_PDTE")){
            doAddLog(administracionRef,  "Usuario eligió CHIP ACME");
            doCopyAndRedirect();
        }else{
            doAddLog(administracionRef,  "Usuario eligió otro CHIP");
            doReturnOK();
        }

    }

    void showTermsAndConditions() {
        Utils.openWebSiteTermsAndConditions(this);
    }

    public void openWebSite() {
        Utils.openWebSiteAbono(this);
    }

    void doReturnOK(){
        // Replaces the default RESULT_CANCELED set in onCreate.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    void doReturnCancel(){
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();

    }
}
