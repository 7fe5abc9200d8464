/*
 * Drives MainActivity's programming screens under Robolectric against a panel played through
 * database writes and a Broker on the panel's command topic. panel() writes the nodes a panel of a
 * given model reports, open() starts MainActivity in programming mode on top of them, and screen()
 * walks the forward arrow to a screen number. Each test then edits widgets, clicks btnUpGrade or a
 * command button, takes the published command from the Broker, and plays the panel's answer back
 * through reply(). controller holds the activity from the last open(), so helpers can pause, stop
 * and resume it between steps.
 */
package com.sf.ms;

import static com.sf.ms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The programming screens as MainActivity shows them, the panel played through the database and the broker. */
@RunWith(RobolectricTestRunner.class)
public class ProgScreensTest {

    @Before
    public void setUp() throws Exception {
        // Ids such as F8000004 and F8000006 appear in more than one test, so each test begins from
        // reset() and not from what an earlier test wrote.
        reset();
    }

    /** Stores profile "P"+id (password 1234) and writes the panel's nodes as a panel of that model does. */
    static void panel(String id, String model) {
        // The profile name "P"+id is the profileName extra that open() passes, so both must keep
        // the same form.
        storeProfile("P" + id, id, "1", "1234", 0, 0);
        // Keys and values alternate in kv. devType drops everything from the first underscore, so
        // MGO_BASE and MGO_PLUS both report MGO. Only MIP_DISC gets the DISC revisions, and only
        // MGO_PLUS reports level 101 against descBase 100 and descPlus 101. respuesta starts at
        // "0", the value reply() expects once a screen has taken an answer.
        List<Object> kv = new ArrayList<>(List.of("conexion/estado", "online", "estadoGlobal/prog", "1",
                "config/device/devType", model.replaceAll("_.*", ""),
                "config/device/firmBaseRev", model.equals("MIP_DISC") ? "2.0DISC" : "2.0",
                "config/device/firmComRev", model.equals("MIP_DISC") ? "1.5DISC" : "1.5",
                "config/upgrade/level", model.equals("MGO_PLUS") ? "101" : "100",
                "config/upgrade/descBase", "100", "config/upgrade/descPlus", "101",
                "msgRtas/respuesta", "0", "msgRtas/paginaNumero", "0", "msgRtas/sector", "PROG"));
        // Fourteen t types and six c types, so the TIPO DE ZONAS command carries 20 positional
        // values: 14 for t and then 6 for c.
        for (int i = 1; i <= 14; i++) kv.addAll(List.of("config/zones/types/t" + i, "0"));
        for (int i = 1; i <= 6; i++) kv.addAll(List.of("config/zones/types/c" + i, "0"));
        // The order of these special flags is also the order of the first six fields of
        // PROG_ESPECIALES in especialesSendsBoxesAndInstallerData.
        for (String k : new String[]{"energyFailMsg", "SAE", "SAA", "SNC", "SSB", "beepArmDisarm"}) {
            kv.addAll(List.of("config/especiales/" + k, "0"));
        }
        // A dash marks an empty phone slot, as it does in the PROG_TELEFONOS command.
        for (int i = 1; i <= 4; i++) kv.addAll(List.of("config/telefonos/te" + i, "-"));
        write(id, kv.toArray());
    }

    /**
     * Static, and replaced by each open(); pick() and pauseAndEmptyReply() act on whichever
     * activity was opened last.
     */
    static ActivityController<MainActivity> controller;

    /** MainActivity in programming mode with the extras ProfileListActivity puts, MQTT connected. */
    static MainActivity open(String id, String model) throws Exception {
        panel(id, model);
        // These are the extras that ProgrammingModeTest checks on the intent ProfileListActivity
        // starts. setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("profileName", "P" + id)
                .putExtra("modoProgramacion", true).putExtra("modeloEquipo", model)).setup();
        MainActivity m = controller.get();
        idle();
        // Clicks come right after open() in the tests, so it returns only once the connection is
        // reported up.
        awaitMqtt(m);
        return m;
    }

    /** Forward arrow until screen n shows. */
    static MainActivity screen(MainActivity m, int n) {
        // n must be a screen that the model's forward arrow reaches, or the loop never ends. For
        // IC2, whose only screens are GENERALES and ESPECIALES, only 5 is used.
        while (m.progScreenNumber < n) {
            m.findViewById(R.id.ivForward).performClick();
            idle();
        }
        return m;
    }

    /** The panel's reply; returns respuesta as it stands after the screen has seen it. */
    static Object reply(String id, String respuesta, String pagina) {
        // All three reply nodes are written together. The value read back after idle() is "0" when
        // the current screen took the reply as its own. It is left unchanged when the page or code
        // belongs to another screen, as repliesCountOnlyOnTheirOwnPage shows.
        write(id, "msgRtas/respuesta", respuesta, "msgRtas/paginaNumero", pagina, "msgRtas/sector", "PROG");
        idle();
        return read(id + "/msgRtas/respuesta");
    }

    /** A pause without a stop (a window over the screen), then a reply node without its children, as on a fresh panel. */
    static void pauseAndEmptyReply(String id) {
        // pause().resume() without stop() leaves the activity started. The tests that call this
        // still expect "0" from the reply that follows, so the screen must keep taking replies
        // after both the pause and the childless node.
        controller.pause().resume();
        write(id, "msgRtas/respuesta", null, "msgRtas/paginaNumero", null, "msgRtas/sector", null);
        idle();
    }

    static void click(Activity a, int id) {
        // idle() runs posted work, so dialogs and publishes from the click exist before the next
        // assertion.
        a.findViewById(id).performClick();
        idle();
    }

    static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void dispositivosPublishesEachCommandAndMovesAnExistingSensor() throws Exception {
        MainActivity m = open("F8000004", "MGO_BASE");
        // The topic is "MWIFI_1/cmds/" followed by the panel id and the password 1234, and every
        // command starts with that password.
        try (Broker b = new Broker("MWIFI_1/cmds/F80000041234")) {
            click(m, R.id.btnCrIniciar);
            assertEquals("1234CARGAR_CR", b.next());
            ((Spinner) m.findViewById(R.id.spTpoSAE)).setSelection(3);
            idle();
            click(m, R.id.btnSenIniciar);
            assertEquals("1234CARGAR_SEN4#", b.next());
            ((Spinner) m.findViewById(R.id.spTpoSAE)).setSelection(8);
            idle();
            click(m, R.id.btnSenIniciar);
            assertEquals("1234CARGAR_SEN15#", b.next());
            click(m, R.id.ivCrTodos);
            assertEquals("1234BORRAR_CR_ALL", b.next());
            click(m, R.id.ivSenTodos);
            assertEquals("1234BORRAR_SEN_ALL", b.next());
            click(m, R.id.ivEquipo);
            assertEquals("1234BORRAR_DEFAULT", b.next());
            // The dialog must appear after a pause and a childless reply node. reply() returns "0"
            // because page 1 is the page DISPOSITIVOS answers on, and the positive button then
            // publishes MOVER_DE_ZONA.
            pauseAndEmptyReply("F8000004");
            assertEquals("0", reply("F8000004", "Sensor existente en zona 2", "1"));
            assertEquals("Sensor existente en zona 2", message(dialog()));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("1234MOVER_DE_ZONA", b.next());
        }
    }

    @Test
    public void usuariosSendsTheNamesWithStarsForBlanks() throws Exception {
        MainActivity m = screen(open("F8000005", "MGO_BASE"), 2);
        write("F8000005", "config/remotes/names/n1", "Ana", "config/remotes/names/n3", "Luis",
                "config/remotes/names/n4", "Eva");
        idle();
        // Writing a name node fills its field without any click. n2 is never written, so slot 2
        // stays blank.
        assertEquals("Luis", text(m, R.id.etUsuario3));
        // On MGO_BASE the fourth user can be edited but the fifth cannot, and neither can its
        // clear button.
        assertTrue(m.findViewById(R.id.etUsuario4).isEnabled());
        assertFalse(m.findViewById(R.id.etUsuario5).isEnabled());
        assertFalse(m.findViewById(R.id.ivUsuario5).isEnabled());
        // Clearing slot 4 turns Eva into a star. The command then carries ten names, with a star
        // for every blank: Ana;*;Luis;* and six more stars.
        click(m, R.id.ivUsuario4);
        try (Broker b = new Broker("MWIFI_1/cmds/F80000051234")) {
            click(m, R.id.btnUpGrade);
            assertEquals("1234PROG_USUARIOS;Ana;*;Luis;*;*;*;*;*;*;*;#", b.next());
        }
        // No pause comes before this reply, so the screen takes OK*#g2 on page 2 straight after
        // publishing.
        assertEquals("0", reply("F8000005", "OK*#g2", "2"));
    }

    @Test
    public void zonasSendsTheNamesWithStarsForBlanks() throws Exception {
        MainActivity m = screen(open("F8000006", "MGO_BASE"), 3);
        write("F8000006", "config/zones/names/z1", "Garage", "config/zones/names/z14", "Patio");
        idle();
        assertEquals("Garage", text(m, R.id.etZona1));
        // On MGO_BASE zones 9 and above are disabled and tvSoloPlus shows. Clicking ivZona14
        // removes Patio, so all 14 positions after Cocina are stars.
        assertFalse(m.findViewById(R.id.etZona9).isEnabled());
        assertTrue(m.findViewById(R.id.etZona8).isEnabled());
        assertTrue(m.findViewById(R.id.tvSoloPlus).isShown());
        click(m, R.id.ivZona14);
        // Typed text is sent as it stands, so etZona2 goes out as Cocina even though it was never
        // written to the database.
        text(m, R.id.etZona2, "Cocina");
        try (Broker b = new Broker("MWIFI_1/cmds/F80000061234")) {
            click(m, R.id.btnUpGrade);
            assertEquals("1234PROG_NOMBRES_ZONAS;Garage;Cocina;*;*;*;*;*;*;*;*;*;*;*;*;#", b.next());
        }
        pauseAndEmptyReply("F8000006");
        assertEquals("0", reply("F8000006", "OK*#g3", "3"));
    }

    @Test
    public void tipoDeZonasSendsPositionalCodes() throws Exception {
        MainActivity m = screen(open("F8000007", "MIP"), 4);
        // t1 sets spTpoSAE on this screen, t5=4 shows KEY SWITCH, and c3=1 checks cbSNC. Clicking
        // cbZ6Cab sets the sixth c value. The command then reads 3;1;0;0;4 and nine zeros for t,
        // then 0;0;1;0;0;1 for c.
        write("F8000007", "config/zones/types/t1", "3", "config/zones/types/t5", "4",
                "config/zones/types/t2", "1", "config/zones/types/c3", "1");
        idle();
        assertEquals("TEMPORIZADA", ((Spinner) m.findViewById(R.id.spTpoSAE)).getSelectedItem());
        assertEquals("KEY SWITCH", ((Spinner) m.findViewById(R.id.spZ5Tipo)).getSelectedItem());
        assertTrue(((CheckBox) m.findViewById(R.id.cbSNC)).isChecked());
        click(m, R.id.cbZ6Cab);
        try (Broker b = new Broker("MWIFI_1/cmds/F80000071234")) {
            click(m, R.id.btnUpGrade);
            assertEquals("1234PROG_TIPO_ZONAS;3;1;0;0;4;0;0;0;0;0;0;0;0;0;0;0;1;0;0;1;#", b.next());
        }
        // A missing t1 and an explicit "0" for t2 must both be handled. t2 going back to 0 resets
        // spZ2Tipo to its first position.
        write("F8000007", "config/zones/types/t1", null, "config/zones/types/t2", "0"); // a zone not stored yet
        idle();
        assertEquals(0, ((Spinner) m.findViewById(R.id.spZ2Tipo)).getSelectedItemPosition());
        pauseAndEmptyReply("F8000007");
        assertEquals("0", reply("F8000007", "OK*#g5", "4"));
    }

    @Test
    public void generalesSendsTimesHeldToTheirRange() throws Exception {
        MainActivity m = screen(open("F8000008", "MIP"), 5);
        write("F8000008", "config/generales/nombreEquipo", "Casa", "config/generales/tpoEntrada", "30",
                "config/generales/tpoSalida", "45", "config/generales/tpoSirena", "180",
                "config/generales/tpoSAE", "2", "config/generales/pgm1Tipo", "1", "config/generales/pgm2Tipo", "4");
        idle();
        assertEquals("45", text(m, R.id.etTiempoSalida));
        // pgm2Tipo 4 selects Porton, so spinner positions follow the stored number.
        assertEquals("Porton", ((Spinner) m.findViewById(R.id.spPgm2Tipo)).getSelectedItem());
        // The field is cleared as soon as the text is set, without idle(). Both 251 and 0 fall
        // outside the accepted entry time, so each is cleared.
        text(m, R.id.etTiempoEntrada, "251");
        assertEquals("", text(m, R.id.etTiempoEntrada));
        text(m, R.id.etTiempoEntrada, "0");
        assertEquals("", text(m, R.id.etTiempoEntrada));
        // With the name cleared and the entry time emptied, the command opens with two stars. It
        // is followed by salida 45, sirena 180, SAE 2 and the two PGM types.
        click(m, R.id.ivClearNombreEquipo);
        try (Broker b = new Broker("MWIFI_1/cmds/F80000081234")) {
            click(m, R.id.btnUpGrade);
            assertEquals("1234PROG_GENERALES;*;*;45;180;2;1;4;#", b.next());
        }
        pauseAndEmptyReply("F8000008");
        assertEquals("0", reply("F8000008", "OK*#g4", "5"));
    }

    @Test
    public void especialesSendsBoxesAndInstallerData() throws Exception {
        MainActivity m = screen(open("F8000009", "MGO_BASE"), 6);
        write("F8000009", "config/especiales/SNC", "1", "config/especiales/datosInstalador", "Juan 4444");
        idle();
        assertTrue(((CheckBox) m.findViewById(R.id.cbSNC)).isChecked());
        assertEquals("Juan 4444", text(m, R.id.etDatosInstalador));
        // On MGO_BASE the SAE box is shown disabled.
        assertFalse(m.findViewById(R.id.cbSAE).isEnabled());
        // A missing SAA and a non-numeric SSB both go out as 0. With SNC set and the beep box
        // clicked, the flags read 0;0;0;1;0;1 in the order panel() writes them.
        write("F8000009", "config/especiales/SAA", null, "config/especiales/SSB", "x"); // not stored yet, not a number
        idle();
        click(m, R.id.cbBeepSirena);
        try (Broker b = new Broker("MWIFI_1/cmds/F80000091234")) {
            click(m, R.id.btnUpGrade);
            assertEquals("1234PROG_ESPECIALES;0;0;0;1;0;1;Juan 4444;#", b.next());
            // Text containing ; or # is refused with msg_bad_values, and b.poll() shows nothing
            // was published.
            text(m, R.id.etDatosInstalador, "Juan;4444#");
            click(m, R.id.btnUpGrade);
            assertEquals(m.getString(R.string.msg_bad_values), message(dialog()));
            assertNull(b.poll());
        }
        pauseAndEmptyReply("F8000009");
        assertEquals("0", reply("F8000009", "OK*#g6", "6"));
    }

    /** The contacts provider as the host has it: contact 7 with the given phone rows (number, type). */
    static void contacts(Object[]... rows) {
        // It answers only Phone.CONTENT_URI queries whose first selection argument is "7", one row
        // per given (number, type). Any other query gets an empty cursor, so the activity's phone
        // query must pass the contact id first.
        ContentProvider provider = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
                if (uri.equals(Phone.CONTENT_URI) && args[0].equals("7")) {
                    for (Object[] r : rows) c.addRow(new Object[]{7, r[0], r[1]});
                }
                return c;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        };
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
    }

    static void pick(MainActivity m, int button) {
        click(m, button);
        // The button must start ACTION_PICK on Contacts.CONTENT_URI for a result, and a RESULT_OK
        // delivered here would fail on any other intent.
        Intent picker = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        // The result arrives after a full stop and restart, as when the picker covers the screen.
        // The returned contact URI ends in 7 to match the provider.
        controller.pause().stop();
        idle();
        controller.restart();
        shadowOf(m).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        controller.resume();
        idle();
    }

    @Test
    public void telefonosPicksContactsAndSendsDashesForBlanks() throws Exception {
        MainActivity m = screen(open("F8000001", "MIP_DISC"), 7);
        // te3 is a dash, and the field for it shows empty; a dash is sent back out for a blank
        // slot.
        write("F8000001", "config/telefonos/te1", "1144445555", "config/telefonos/te3", "-");
        idle();
        assertEquals("1144445555", text(m, R.id.etTel1));
        write("F8000001", "config/telefonos/te4", null, "msgRtas/respuesta", null); // slot and reply not written yet
        idle();
        contacts(new Object[]{"+54 11 4567-8901", Phone.TYPE_MOBILE});
        pick(m, R.id.ivBuscarTel2);
        // Only digits are kept from a picked number: "+54 11 4567-8901" becomes 541145678901.
        assertEquals("541145678901", text(m, R.id.etTel2));
        contacts(new Object[]{"351 111", Phone.TYPE_HOME}, new Object[]{"(351) 222-333", Phone.TYPE_WORK});
        pick(m, R.id.ivBuscarTel4);
        // With more than one phone on the contact, a list offers each number with its type label.
        // Choosing item 1 keeps only its digits, 351222333.
        assertEquals("Work: (351) 222-333", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("351222333", text(m, R.id.etTel4));
        click(m, R.id.ivBuscarTel3);
        // A cancelled pick leaves the field empty, and the command sends "-" for it.
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("", text(m, R.id.etTel3));
        try (Broker b = new Broker("MWIFI_1/cmds/F80000011234")) {
            click(m, R.id.btnUpGrade);
            assertEquals("1234PROG_TELEFONOS;1144445555;541145678901;-;351222333;#", b.next());
        }
        assertEquals("0", reply("F8000001", "OK*#g1", "7"));
    }

    @Test
    public void clavesConfirmsThenSends() throws Exception {
        // On M3D screen 7 is CLAVES, while on MIP_DISC it is TELEFONOS.
        MainActivity m = screen(open("F8000002", "M3D"), 7);
        write("F8000002", "config/credentials/password", "1234", "config/credentials/grupo1", "11",
                "config/credentials/grupo2", "22");
        idle();
        assertEquals("22", text(m, R.id.etGrupo2));
        text(m, R.id.etClave, "98765");
        try (Broker b = new Broker("MWIFI_1/cmds/F80000021234")) {
            // Nothing is published until the msg_change_claves confirmation is accepted with its
            // positive button.
            click(m, R.id.btnUpGrade);
            assertEquals(m.getString(R.string.msg_change_claves), message(dialog()));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("1234PROG_CLAVES;98765;11;22;grupo3;#", b.next());
        }
        // A missing reply node before the answer must not stop the screen from taking OK*#s1 on
        // page 7.
        write("F8000002", "msgRtas/respuesta", null); // the reply node before the panel answers
        idle();
        assertEquals("0", reply("F8000002", "OK*#s1", "7"));
    }

    @Test
    public void upgradeLogsAndPublishesTheTargetLevel() throws Exception {
        MainActivity m = open("F8000003", "MGO_BASE");
        // The account's name before the @ becomes the author in both the command and the log.
        shadowOf(AccountManager.get(m)).addAccount(new Account("instalador@example.com", "com.google"));
        // Back from DISPOSITIVOS leads to UPGRADE, which shows the model, the base firmware
        // revision and the PLUS level from descPlus.
        click(m, R.id.ivBack);
        assertEquals("UPGRADE", text(m, R.id.tvProfileName));
        assertEquals("MGO_BASE", text(m, R.id.tvModelo));
        assertEquals("2.0", text(m, R.id.tvFirmPic));
        assertEquals("101", text(m, R.id.tvLevelPlus));
        try (Broker b = new Broker("MWIFI_1/cmds/F80000031234")) {
            click(m, R.id.rbDistribuidor);
            text(m, R.id.etComentarios, "cliente pidio plus");
            click(m, R.id.btnUpGrade);
            // Upgrade publishes the PLUS level 101 and downgrade the base level 100. After the
            // author comes a date and time in yyyy-MM-dd HH:mm form.
            assertTrue(b.next().matches("1234PROG_UPGRADE;101;0;instalador;\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d#"));
            click(m, R.id.btnDownGrade);
            assertTrue(b.next().startsWith("1234PROG_UPGRADE;100;0;instalador;"));
        }
        // Entries are grouped by a yyyy-MM month key, then by panel id. Both clicks fall in one
        // month here, so there is one month holding two entries for F8000003.
        Map<?, ?> months = (Map<?, ?>) read("upgradesLog");
        assertEquals(1, months.size());
        assertTrue(months.keySet().iterator().next().toString().matches("\\d{4}-\\d\\d"));
        Map<?, ?> log = (Map<?, ?>) ((Map<?, ?>) months.values().iterator().next()).get("F8000003");
        assertEquals(2, log.size());
        Map<?, ?> first = (Map<?, ?>) log.values().iterator().next();
        assertEquals("upGrade", first.get("body"));
        assertEquals("instalador", first.get("author"));
        assertEquals("distribuidor", first.get("clienteTipo"));
        assertEquals("cliente pidio plus", first.get("comentarios"));
        // Even after the password node changes, nothing logged under Prog0Fragment may contain the
        // password.
        write("F8000003", "config/credentials/password", "1234");
        idle();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Prog0Fragment")) assertFalse(l.msg, l.msg.contains("1234"));
    }

    @Test
    public void repliesCountOnlyOnTheirOwnPage() throws Exception {
        MainActivity m = open("F8000004", "MIP");
        // DISPOSITIVOS ignores a reply on page 2, so respuesta stays as written and no dialog
        // opens.
        assertEquals("Sensor existente en zona 2", reply("F8000004", "Sensor existente en zona 2", "2"));
        assertNull(ShadowDialog.getLatestDialog());
        screen(m, 2);
        // On screen 2 a reply is taken only when both the page and the code match: g2 on page 1
        // and g3 on page 2 stay, while g2 on page 2 becomes "0".
        assertEquals("OK*#g2", reply("F8000004", "OK*#g2", "1"));
        assertEquals("OK*#g3", reply("F8000004", "OK*#g3", "2"));
        assertEquals("0", reply("F8000004", "OK*#g2", "2"));
    }

    @Test
    public void clavesRefusesAShortPasswordOrAnEmptyGroup() throws Exception {
        MainActivity m = screen(open("F8000005", "M3D"), 7);
        write("F8000005", "config/credentials/password", "1234", "config/credentials/grupo1", "11",
                "config/credentials/grupo2", "22");
        idle();
        try (Broker b = new Broker("MWIFI_1/cmds/F80000051234")) {
            // A password shorter than four digits, and a group of only a space, are each refused
            // after confirmation with msg_bad_values, and nothing is published.
            String[][] bad = {{"123", "22"}, {"1234", " "}};
            for (String[] c : bad) {
                text(m, R.id.etClave, c[0]);
                text(m, R.id.etGrupo2, c[1]);
                click(m, R.id.btnUpGrade);
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                assertEquals(m.getString(R.string.msg_bad_values), message(dialog()));
                assertNull(b.poll());
            }
        }
    }

    @Test
    public void theModelDecidesWhatShows() throws Exception {
        MainActivity m = open("F8000006", "MGO_BASE");
        // MGO_BASE offers 9 sensor zones.
        assertEquals(9, ((Spinner) m.findViewById(R.id.spTpoSAE)).getCount());
        // After the level rises to 101, the spinner shows 15 only once the screen is rebuilt by
        // forward and back.
        controller.pause().resume(); // the panel is raised to PLUS after a pause
        write("F8000006", "config/upgrade/level", "101");
        idle();
        click(m, R.id.ivForward);
        click(m, R.id.ivBack);
        assertEquals(15, ((Spinner) m.findViewById(R.id.spTpoSAE)).getCount());
        write("F8000006", "config/upgrade/level", "100");
        idle();
        // With the level back at 100, GENERALES hides the PGM types and disables spTpoSAE, but
        // keeps the entry time.
        screen(m, 5);
        assertFalse(m.findViewById(R.id.spPgm1Tipo).isShown());
        assertFalse(m.findViewById(R.id.spTpoSAE).isEnabled());
        assertTrue(m.findViewById(R.id.etTiempoEntrada).isShown());
        reset();
        // IC2 shows the device name but not the entry time.
        m = screen(open("F8000006", "IC2"), 5);
        assertFalse(m.findViewById(R.id.etTiempoEntrada).isShown());
        assertTrue(m.findViewById(R.id.etNombreEquipo).isShown());
        reset();
        m = open("F8000006", "MIP");
        assertEquals(15, ((Spinner) m.findViewById(R.id.spTpoSAE)).getCount());
        click(m, R.id.ivBack);
        assertEquals("MIP", text(m, R.id.tvModelo));
        // A MIP panel has no PLUS level to offer, so UPGRADE shows No disponible and disables the
        // upgrade button.
        assertEquals("No disponible", text(m, R.id.tvLevelPlus));
        assertFalse(m.findViewById(R.id.btnUpGrade).isEnabled());
        // The model shown comes from the modeloEquipo extra, so removing the revision or devType
        // nodes leaves MIP on screen.
        write("F8000006", "config/device/firmBaseRev", null); // revisions or type not given, as on a fresh panel
        idle();
        assertEquals("MIP", text(m, R.id.tvModelo));
        write("F8000006", "config/device/devType", null);
        idle();
        assertEquals("MIP", text(m, R.id.tvModelo));
    }
}
