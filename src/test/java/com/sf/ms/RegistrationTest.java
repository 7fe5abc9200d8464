/*
 * Exercises the registration flow of M3D panels end to end. MainActivity opens User1Fragment for a
 * stored profile; User1Fragment checks the panel's credentials, counts down free uses, writes the
 * administracion node and its log, and offers RegisterActivity. Each RegisterActivity is built
 * from the intent MainActivity started, so the form gets what it needs through the DEVICE_ID,
 * PASSWORD, GRUPO and EDIT extras. Panel data is seeded with write(id, path, value, ...) and
 * checked with read(path), and idle() runs pending work between user actions. Dates are compared
 * through date(), so each assertion holds on whatever day the test runs.
 */
package com.sf.ms;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.sf.ms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/** M3D panels: User1Fragment's administracion check, RegisterActivity (register, edit). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Controller of the screen that open() built last; each call replaces it.
     */
    ActivityController<MainActivity> ctl;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The value at path, as the app would read it. */
    /** The log lines under id/administracion/log, oldest first. */
    static Object[] log(String id) {
        // A missing log node yields an empty array rather than null, so length checks work on a
        // fresh panel. The order is that of the map read returns.
        Object l = read(id + "/administracion/log");
        return l == null ? new Object[0] : ((Map<?, ?>) l).values().toArray();
    }

    /** Today plus days in the app's format. */
    static String date(String format, int days) {
        // days may be negative, and Calendar.add carries across month and year ends, so
        // date("yyyy-MM-dd", -1) is the day before even on the first of a month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat(format, Locale.getDefault()).format(c.getTime());
    }

    /**
     * Clicks a button of the dialog that dialog() currently returns, then drains pending work so
     * that writes and started activities are visible to the next assertion.
     */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * Reads the current text of a view; it throws ClassCastException if the id does not belong to
     * a TextView.
     */
    static String s(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** An M3D panel online with credentials 1234 / group 1, stored as profile "M3D". */
    static void panel(String id, String password) {
        // The stored profile gets model index 5, camera 0, group 1 and password 1234. The panel
        // reports itself as M3D, online and disarmed, with grupo1 to grupo3 set to 1, 2 and 3, so
        // group 1 matches. Only the panel's password varies, and passing anything other than 1234
        // makes the credential check fail.
        storeProfile("M3D", id, "1", "1234", 5, 0);
        write(id, "config/credentials/password", password, "config/credentials/grupo1", "1",
                "config/credentials/grupo2", "2", "config/credentials/grupo3", "3",
                "conexion/estado", "online", "estadoGlobal/armado", "0", "config/device/devType", "M3D");
    }

    /** Opens the panel's user screen as the profile list does. */
    MainActivity open() {
        // Each call builds a fresh MainActivity as a new visit would, so counters and log entries
        // advance once per call.
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("profileName", "M3D")).setup();
        idle();
        return ctl.get();
    }

    @Test
    public void firstUseWritesTheNodeAndOffersRegistration() {
        panel("F7000001", "1234");
        MainActivity m = open();
        // The log child is removed because it is checked on its own below. The rest is the node
        // written on first use: cuenta 30, estado SIN_REGISTRAR, devId set and the personal fields
        // empty.
        Map<?, ?> a = (Map<?, ?>) read("F7000001/administracion");
        a.remove("log");
        assertEquals("{celular=, cuenta=30, devId=F7000001, dni=, estado=SIN_REGISTRAR, fecha=, "
                + "fechaGarantiaInicio=, mail=, nombre=, pruebaVencida=0, tipo=}", a.toString());
        assertEquals(1, log("F7000001").length);
        // The first entry is a fixed text, a line break, then today's date in d-M-yyyy without
        // leading zeros. Only its start is compared.
        assertTrue(log("F7000001")[0].toString().startsWith("Primer uso del equipo\n" + date("d-M-yyyy", 0)));
        // First use does not take a use: cuenta is still 30 and the alert shows "30 usos".
        assertEquals(m.getString(R.string.msg_register_time_left, "30 usos"), message(dialog()));
        assertEquals("Registrar", dialog().getButton(BUTTON_POSITIVE).getText().toString());
        // The Registrar button hands the device id, the profile's password and its group to
        // RegisterActivity; they are compared here as one joined string.
        press(BUTTON_POSITIVE);
        Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("F7000001 1234 1", i.getStringExtra("DEVICE_ID") + " " + i.getStringExtra("PASSWORD")
                + " " + i.getStringExtra("GRUPO"));
    }

    @Test
    public void freeUsesCountDownThenBlock() {
        panel("F7000002", "1234");
        // Starts from cuenta 2 and each open takes one. Going from 2 to 1 shows "restante: 1 uso."
        // with no log entry. Going from 1 to 0 shows the register-now alert and logs that the free
        // uses ran out.
        write("F7000002", "administracion/estado", "SIN_REGISTRAR", "administracion/cuenta", "2");
        open();
        assertEquals("1", read("F7000002/administracion/cuenta"));
        assertTrue(message(dialog()).contains("restante: 1 uso."));
        assertEquals(0, log("F7000002").length);
        MainActivity m = open();
        assertEquals("0", read("F7000002/administracion/cuenta"));
        assertEquals(m.getString(R.string.msg_register_now), message(dialog()));
        assertTrue(log("F7000002")[0].toString().startsWith("Usuario agotó usos libres\n"));
        // The blocking alert leaves the screen open; backing out of it is what finishes
        // MainActivity.
        assertFalse(m.isFinishing());
        dialog().onBackPressed();
        idle();
        assertTrue(m.isFinishing());
        open(); // still 0: blocked again, nothing counted below 0
        assertEquals("0", read("F7000002/administracion/cuenta"));
        assertEquals(m.getString(R.string.msg_register_now), message(dialog()));
    }

    @Test
    public void registerWritesTheTrialAndReturnsOk() {
        panel("F7000003", "1234");
        // These operator values come back in the form's read-only chip, IMEI and operator fields.
        write("F7000003", "operadora/icc", "8954", "operadora/imei", "3569", "operadora/prestadora", "Claro");
        MainActivity m = open();
        press(BUTTON_POSITIVE);
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(m).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // Before any input the form shows the panel's operator data, today as dd-MM-yyyy and a
        // save button labelled REGISTRAR.
        assertEquals("8954 3569 Claro " + date("dd-MM-yyyy", 0) + " REGISTRAR", s(r, R.id.textViewCHIPGSMData) + " "
                + s(r, R.id.textViewIMEIGSMData) + " " + s(r, R.id.textViewOperadorData) + " "
                + s(r, R.id.textViewFechaReg) + " " + s(r, R.id.button_save));
        // textEditMail appears twice. The first pass fills it with an address that has no domain,
        // so the next save reports the invalid-mail alert; the second pass corrects it. The alerts
        // follow the field order: name, DNI, empty mail, invalid mail, phone.
        int[] fields = {R.id.textEditNombre, R.id.textEditDNI, R.id.textEditMail, R.id.textEditMail, R.id.textEditTelefono};
        String[] values = {"Ana Gil", "30111222", "ana", "ana@x.example", "1155550000"};
        int[] alerts = {R.string.msg_name_empty, R.string.msg_dni_empty, R.string.msg_mail_empty,
                R.string.msg_mail_invalido, R.string.msg_celular_empty};
        // Each turn saves with the fields filled so far, expects the alert for the first field
        // still wrong, checks that estado has not moved, then fills that field. After the fifth
        // turn every field is valid.
        for (int k = 0; k < fields.length; k++) {
            r.findViewById(R.id.button_save).performClick();
            assertEquals(r.getString(alerts[k]), message(dialog()));
            assertEquals("SIN_REGISTRAR", read("F7000003/administracion/estado"));
            ((EditText) r.findViewById(fields[k])).setText(values[k]);
        }
        // This save passes validation, and idle() lets its writes land before the node is read.
        r.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals(r.getString(R.string.msg_contratar_abono), message(dialog()));
        Map<?, ?> a = (Map<?, ?>) read("F7000003/administracion");
        // A successful registration sets estado REGISTRADO, cuenta 0, fecha three days ahead in
        // yyyy-MM-dd, fechaGarantiaInicio today and tipo USUARIO, alongside the typed fields.
        assertEquals("REGISTRADO 0 " + date("yyyy-MM-dd", 3) + " " + date("yyyy-MM-dd", 0)
                        + " Ana Gil 30111222 ana@x.example 1155550000 USUARIO",
                a.get("estado") + " " + a.get("cuenta") + " " + a.get("fecha") + " " + a.get("fechaGarantiaInicio")
                        + " " + a.get("nombre") + " " + a.get("dni") + " " + a.get("mail") + " " + a.get("celular")
                        + " " + a.get("tipo"));
        // Index 1, because index 0 is the first-use entry written when the screen opened.
        assertTrue(log("F7000003")[1].toString().startsWith("Usuario registró equipo\n"));
        // A copy also goes under registraciones/<yyyy-MM>/<device id>. It has fecha set to today
        // and the operator's icc, imei and prestadora added, but no cuenta or guarantee date.
        assertEquals("{celular=1155550000, devId=F7000003, dni=30111222, estado=REGISTRADO, fecha="
                        + date("yyyy-MM-dd", 0) + ", icc=8954, imei=3569, mail=ana@x.example, nombre=Ana Gil, "
                        + "prestadora=Claro, tipo=USUARIO}",
                String.valueOf(read("registraciones/" + date("yyyy-MM", 0) + "/F7000003")));
        // The neutral button of the subscription offer leads to a second alert that gives the
        // trial's end as dd-MM-yyyy. Only that alert's positive button finishes the form with
        // RESULT_OK.
        press(BUTTON_NEUTRAL);
        assertEquals(r.getString(R.string.msg_abono_expire_date, date("dd-MM-yyyy", 3)), message(dialog()));
        assertFalse(r.isFinishing());
        press(BUTTON_POSITIVE);
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
    }

    @Test
    public void wrongCredentialsKeepTheCheckAndFormShut() {
        // The panel password 9999 against the profile's 1234 fails the check on the user screen,
        // and no administracion node is written.
        panel("F7000004", "9999");
        MainActivity m = open();
        assertEquals(m.getString(R.string.clave_nok), message(dialog()));
        assertNull(read("F7000004/administracion"));
        for (String id : new String[] {"F7000004", "F7000003"}) { // wrong password, no credentials
            RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, new Intent()
                    .putExtra("DEVICE_ID", id).putExtra("PASSWORD", "1234").putExtra("GRUPO", "1")).setup().get();
            // Every field gets the same address-shaped text, so the form's field checks cannot be
            // what refuses the save.
            for (int f : new int[] {R.id.textEditNombre, R.id.textEditDNI, R.id.textEditMail, R.id.textEditTelefono}) {
                ((EditText) r.findViewById(f)).setText("a@b.example");
            }
            r.findViewById(R.id.button_save).performClick(); // before the check is back, and after it
            idle();
            r.findViewById(R.id.button_save).performClick();
            idle();
            // Neither save wrote anything, not under the node and not even a registraciones root.
            assertNull(read(id + "/administracion"));
            assertNull(read("registraciones"));
            assertEquals(r.getString(R.string.clave_nok), message(dialog()));
            // The credential alert's positive button sends the user to ProfileListActivity.
            press(BUTTON_POSITIVE);
            assertEquals(ProfileListActivity.class.getName(),
                    shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void editRegistrationFromTheHelpMenu() {
        panel("F7000005", "1234");
        // The stored registration has fecha two days ahead, a guarantee start of yesterday and
        // tipo INSTALADOR. The opening alert's neutral button is pressed first so that the toolbar
        // menu can be used.
        write("F7000005", "operadora/icc", "8954", "operadora/imei", "3569", "operadora/prestadora", "Claro",
                "administracion/estado", "REGISTRADO", "administracion/fecha", date("yyyy-MM-dd", 2),
                "administracion/fechaGarantiaInicio", date("yyyy-MM-dd", -1), "administracion/nombre", "Ana",
                "administracion/dni", "301", "administracion/mail", "a@b.example", "administracion/celular", "115",
                "administracion/tipo", "INSTALADOR");
        MainActivity m = open();
        press(BUTTON_NEUTRAL);
        assertTrue(((Toolbar) m.findViewById(R.id.tbMain)).getMenu().findItem(R.id.ayuda).isVisible());
        shadowOf(m).clickMenuItem(R.id.ayuda);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Copiar-Editar Registro", p.getMenu().getItem(0).getTitle().toString());
        // Item id 1 opens the form in edit mode, with the EDIT extra set.
        p.getMenu().performIdentifierAction(1, 0);
        Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
        assertTrue(i.getBooleanExtra("EDIT", false));
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
        idle();
        // In edit mode the save button reads ACTUALIZAR instead of REGISTRAR.
        assertEquals("ACTUALIZAR", s(r, R.id.button_save));
        r.findViewById(R.id.button_copy).performClick();
        // The copy button puts ten lines on the clipboard: guarantee start as dd-MM-yyyy, name,
        // DNI, mail, phone, tipo, then IMEI before ICC, operator and estado.
        assertEquals(date("dd-MM-yyyy", -1) + "\nAna\n301\na@b.example\n115\nINSTALADOR\n3569\n8954\nClaro\nREGISTRADO",
                ((ClipboardManager) r.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        ((EditText) r.findViewById(R.id.textEditNombre)).setText("Ana Gil");
        r.findViewById(R.id.button_save).performClick();
        idle();
        // Saving an edit changes only the typed field; estado and the trial's fecha stay as
        // stored. The edit adds a log entry at index 0, since this panel had no log before.
        assertEquals("Ana Gil", read("F7000005/administracion/nombre"));
        assertEquals("REGISTRADO", read("F7000005/administracion/estado"));
        assertEquals(date("yyyy-MM-dd", 2), read("F7000005/administracion/fecha"));
        assertTrue(log("F7000005")[0].toString().startsWith("Usuario editó sus datos de registración\n"));
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertTrue(r.isFinishing());
    }

    @Test
    public void trialStates() {
        panel("F7000006", "1234");
        // Registered with two days of trial left, the alert says "2 días" and its positive button
        // opens ChipSelectionActivity for this device.
        write("F7000006", "administracion/estado", "REGISTRADO", "administracion/fecha", date("yyyy-MM-dd", 2));
        MainActivity m = open();
        assertEquals(m.getString(R.string.msg_abono_time_left, "2 días"), message(dialog()));
        press(BUTTON_POSITIVE);
        Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(ChipSelectionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("F7000006", i.getStringExtra("DEVICE_ID"));
        // fecha passed: pruebaVencida 1 and one log line, however often it opens
        write("F7000006", "administracion/fecha", date("yyyy-MM-dd", -1));
        // Opening twice after the end date must neither add a second log entry nor move
        // pruebaVencida past 1.
        for (int k = 0; k < 2; k++) {
            m = open();
            assertEquals(m.getString(R.string.msg_abono_expired), message(dialog()));
            assertEquals("1", read("F7000006/administracion/pruebaVencida"));
            assertEquals(1, log("F7000006").length);
        }
        assertTrue(log("F7000006")[0].toString().startsWith("Usuario agotó los 3 días de prueba gratis\n"));
        // The expired alert's neutral button finishes MainActivity.
        press(BUTTON_NEUTRAL);
        assertTrue(m.isFinishing());
        // With CHIP_MX_PDTE, a past fecha gives the pending-payment expired alert. A fecha one day
        // ahead gives the pending-payment time-left alert, with the singular "1 día" and a
        // Continuar button.
        write("F7000006", "administracion/estado", "CHIP_MX_PDTE");
        open();
        assertEquals(m.getString(R.string.msg_abono_expired_pago_pendiente), message(dialog()));
        write("F7000006", "administracion/fecha", date("yyyy-MM-dd", 1));
        open();
        assertEquals(m.getString(R.string.msg_abono_time_left_pago_pendiente, "1 día"), message(dialog()));
        assertEquals("Continuar", dialog().getButton(BUTTON_NEUTRAL).getText().toString());
        // no fecha yet: the app sets the trial's end, today plus 3 days
        write("F7000006", "administracion/estado", "REGISTRADO", "administracion/fecha", null);
        open();
        assertEquals(date("yyyy-MM-dd", 3), read("F7000006/administracion/fecha"));
        assertEquals(m.getString(R.string.msg_abono_time_left, "3 días"), message(dialog()));
        // paid (written by the back office): no alert, the screen stays
        write("F7000006", "administracion/estado", "CHIP_MX_OK");
        // The last dialog is kept so the check can show that opening a CHIP_MX_OK panel shows no
        // new one: dialog() still returns the same object.
        AlertDialog last = dialog();
        m = open();
        assertSame(last, dialog());
        assertFalse(m.isFinishing());
    }

    @Test
    public void unpaidAndFailedChipsBlockTheScreen() {
        panel("F7000007", "1234");
        // For CHIP_MX_FALLA, the alert's positive button opens the technical help URL from Utils
        // and finishes the screen.
        write("F7000007", "administracion/estado", "CHIP_MX_FALLA");
        MainActivity m = open();
        assertEquals(m.getString(R.string.msg_alarm_falla), message(dialog()));
        press(BUTTON_POSITIVE);
        assertEquals(Utils.getWebSiteMesaAyudaTecnico(), shadowOf(m).getNextStartedActivity().getDataString());
        assertTrue(m.isFinishing());
        // For CHIP_MX_IMP, both the alert text and the button's URL are read from globalConfig, so
        // both are written before opening.
        write("globalConfig", "mensajes/CHIP_MX_IMP", "Adeuda dos meses", "urls/mesa_ayuda_admin", "http://admin.example/");
        write("F7000007", "administracion/estado", "CHIP_MX_IMP");
        m = open();
        assertEquals("Adeuda dos meses", message(dialog()));
        assertEquals("Contactar", dialog().getButton(BUTTON_POSITIVE).getText().toString());
        press(BUTTON_POSITIVE);
        assertEquals("http://admin.example/", shadowOf(m).getNextStartedActivity().getDataString());
        assertTrue(m.isFinishing());
    }

    @Test
    public void backOnAChipBlockClosesTheScreen() {
        panel("F7000008", "1234");
        for (String estado : new String[]{"CHIP_MX_IMP", "CHIP_MX_FALLA"}) {
            write("F7000008", "administracion/estado", estado);
            MainActivity m = open();
            dialog().onBackPressed();
            idle();
            // The estado is the assertion message, so a failure names the state that left the
            // screen open.
            assertTrue(estado, m.isFinishing());
        }
    }
}
