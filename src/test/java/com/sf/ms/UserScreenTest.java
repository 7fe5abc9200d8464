/*
 * Drives MainActivity's user screen for stored profiles against panel data written to the
 * database. It checks icons, button states, played sounds, dialogs, started intents and the
 * commands sent to the panel. open() stores a profile, writes the panel's credentials, online
 * state, model and firmware plus any extra path/value pairs, then builds the screen and idles;
 * screen keeps its controller for tests that must tear it down. Media playback is faked so that
 * every source played lands in played. buttons() condenses ten enabled flags into a string of 1s
 * and 0s.
 */
package com.sf.ms;

import static com.sf.ms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** The user screen: MainActivity showing User1Fragment for a stored profile and its panel. */
@RunWith(RobolectricTestRunner.class)
public class UserScreenTest {

    Application app;
    final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        reset();
        // Every data source handed to a MediaPlayer is recorded in played, in order, and given a
        // 100 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(s -> { played.add(s); return new ShadowMediaPlayer.MediaInfo(100, 0); });
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen opens, so the screens find these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
    }

    /** The controller of the screen open() opened last. */
    static ActivityController<MainActivity> screen;

    /** Stores profile name (password 1234) for panel id, writes the panel as online and opens the screen. */
    static MainActivity open(String name, String id, String group, int model, int cam, String type, String base,
                             String com, Object... more) {
        // Profile and panel both use password 1234, so the credentials match whenever group is 1,
        // 2 or 3.
        storeProfile(name, id, group, "1234", model, cam);
        write(id, "config/credentials/password", "1234", "config/credentials/grupo1", "1",
                "config/credentials/grupo2", "2", "config/credentials/grupo3", "3", "conexion/estado", "online",
                "estadoGlobal/armado", "0", "config/device/devType", type, "config/device/firmBaseRev", base,
                "config/device/firmComRev", com);
        // Extra pairs are written after the base values, so a pair here can replace one of them,
        // such as estadoGlobal/pgm1.
        if (more.length > 0) write(id, more);
        screen = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("profileName", name)).setup();
        idle();
        return screen.get();
    }

    static MainActivity open(String id, int cam, String type, Object... more) {
        // Shorthand for profile Casa, group 2, model index 0 and firmware revisions 1 and 1.
        return open("Casa", id, "2", 0, cam, type, "1", "1", more);
    }

    static void press(AlertDialog d) {
        // Clicks the positive button and drains pending work, so writes and started activities are
        // visible afterwards.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String icon(MainActivity m, int id) {
        ImageView v = m.findViewById(id);
        // Names the drawable by the resource it was created from, so tests compare resource entry
        // names instead of images.
        return m.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    static int background(MainActivity m, int id) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) m.findViewById(id).getBackground()).getColor();
    }

    static String buttons(MainActivity m) {
        StringBuilder s = new StringBuilder();
        for (int b : new int[]{R.id.ivF1B2, R.id.ivF1B3, R.id.ivF1B4, R.id.ivF1B5, R.id.ivF1B6, R.id.ivF1B7,
                R.id.ivF1B8, R.id.ivF1B9, R.id.ivF1B10, R.id.ivF1B11}) {
            // The order is ivF1B2 to ivF1B11. For example, 1111101111 means every button is
            // enabled except ivF1B7.
            s.append(m.findViewById(b).isEnabled() ? '1' : '0');
        }
        return s.toString();
    }

    static Intent started(MainActivity m) {
        idle();
        // Returns null when nothing was started, which several tests assert.
        return shadowOf(m).getNextStartedActivity();
    }

    @Test
    public void credentialsMatchOrSendBackToTheList() {
        // Group 3 matches grupo3, so no dialog appears and the usual button set is enabled.
        MainActivity ok = open("Casa", "F6000001", "3", 0, 0, "MIP", "1", "1");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("1111101111", buttons(ok));

        for (int i = 0; i < 3; i++) { // wrong group, wrong password, grupo2 and grupo3 missing
            String id = "F600000" + (i + 2);
            // i=0 uses group 7, which matches no grupo; i=1 uses password 9999 against the panel's
            // 1234; i=2 uses group 2 on a panel that only has grupo1.
            storeProfile("P" + i, id, i == 0 ? "7" : "2", i == 1 ? "9999" : "1234", 0, 0);
            write(id, "config/credentials/password", "1234", "config/credentials/grupo1", "2");
            if (i < 2) write(id, "config/credentials/grupo2", "2", "config/credentials/grupo3", "3");
            MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("profileName", "P" + i))
                    .setup().get();
            idle();
            AlertDialog d = dialog();
            assertTrue(d.isShowing());
            assertEquals(app.getString(R.string.clave_nok), message(d));
            // The dialog title is read through appcompat's alertTitle id.
            assertEquals(app.getString(R.string.titulo_autenticacion),
                    ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            press(d);
            assertEquals(ProfileListActivity.class.getName(), started(m).getComponent().getClassName());
        }
    }

    @Test
    public void liveStateSetsScreenIconsAndSounds() {
        app.getSharedPreferences("Preferencias", 0).edit().putBoolean("speechApp", true).commit();
        MainActivity m = open("F6000001", 0, "MIP");
        assertEquals(0xFFFFFFFF, background(m, R.id.clU1));
        // Values outside 0, 1, 2 and 6, and a missing value, both show actualizando.
        String[][] armado = {{"1", "armado_total_081119"}, {"2", "armado_parcial_081119"}, {"0", "desactivado_081119"},
                {"6", "armado_error"}, {null, "actualizando"}, {"9", "actualizando"}}; // null: no state yet
        for (String[] a : armado) {
            write("F6000001", "estadoGlobal/armado", a[0]);
            idle();
            assertEquals(a[1], icon(m, R.id.ivF1B1));
        }
        List<DataSource> sounds = new ArrayList<>();
        for (int s : new int[]{R.raw.spk4, R.raw.spk2, R.raw.spk3, R.raw.spk4, R.raw.error}) {
            sounds.add(DataSource.toDataSource("android.resource://com.sf.ms/" + s));
        }
        // played holds every source since setUp, and it must equal these five clips in this order.
        assertEquals(sounds, played);

        // alm12v 2 gives dc_critico, 1 gives dc_bajo and 0 gives dc_normal. pgm2 at 100 shows
        // pgm2_blanco, while pgm1 at 1 shows pgm1_on.
        write("F6000001", "estadoGlobal/alm12v", "2", "estadoGlobal/alm220v", "1", "estadoGlobal/sirenaExt", "1",
                "estadoGlobal/intrusion", "1", "estadoGlobal/medico", "1", "estadoGlobal/asalto", "1",
                "estadoGlobal/incendio", "1", "estadoGlobal/pgm1", "1", "estadoGlobal/pgm2", "100");
        idle();
        // With several alarms set at once, the message line shows INTRUSION.
        assertEquals("INTRUSION", ((TextView) m.findViewById(R.id.tvMensajes)).getText().toString());
        int[] ids = {R.id.ivDc, R.id.ivAc, R.id.ivSirena, R.id.ivMedica, R.id.ivAsalto, R.id.ivIncendio, R.id.ivF1B8, R.id.ivF1B10};
        String[] on = {"dc_critico", "ac_off", "sirena_on", "medica_on", "asalto_on", "incendio_on", "pgm1_on_081119", "pgm2_blanco_081119"};
        String[] off = {"dc_normal", "ac_on", "sirena_off", "medica_off", "asalto_off", "incendio_off", "pgm1_off_081119", "pgm2_off_081119"};
        for (int i = 0; i < ids.length; i++) assertEquals(on[i], icon(m, ids[i]));
        write("F6000001", "estadoGlobal/alm12v", "0", "estadoGlobal/alm220v", "0", "estadoGlobal/sirenaExt", "0",
                "estadoGlobal/intrusion", "0", "estadoGlobal/medico", "0", "estadoGlobal/asalto", "0",
                "estadoGlobal/incendio", "0", "estadoGlobal/pgm1", "0", "estadoGlobal/pgm2", "0");
        idle();
        for (int i = 0; i < ids.length; i++) assertEquals(off[i], icon(m, ids[i]));
        write("F6000001", "estadoGlobal/alm12v", "1");
        idle();
        assertEquals("dc_bajo", icon(m, R.id.ivDc));

        // Going offline greys the background, cuts the buttons down to 0001001011 and shows the
        // bad-internet alert. Pressing its positive button restores the white background and the
        // full button set.
        write("F6000001", "conexion/estado", "offline");
        idle();
        assertEquals(app.getColor(R.color.colorGris), background(m, R.id.clU1));
        assertEquals("0001001011", buttons(m));
        AlertDialog d = dialog();
        assertEquals(app.getString(R.string.msg_bad_internet), message(d));
        press(d);
        assertEquals(0xFFFFFFFF, background(m, R.id.clU1));
        assertEquals("1111101111", buttons(m));
        // Only offline was written by the test, so reading online here shows that dismissing the
        // alert wrote online back to conexion/estado.
        List<String> estado = new ArrayList<>();
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("F6000001/conexion/estado")
                .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    public void onDataChange(com.google.firebase.database.DataSnapshot s) { estado.add(s.getValue(String.class)); }
                    public void onCancelled(com.google.firebase.database.DatabaseError e) {}
                });
        idle();
        assertEquals("[online]", estado.toString());
    }

    @Test
    public void commandsReachThePanelWithTheUsersName() throws Exception {
        app.getSharedPreferences("Preferencias", 0).edit().putString("nombre", "Ana").commit();
        // pgm1 and pgm2 start at 0, so the PGM buttons first send ENCENDER commands.
        MainActivity m = open("F6000001", 0, "MIP", "estadoGlobal/pgm1", "0", "estadoGlobal/pgm2", "0");
        awaitMqtt(m);
        // The broker listens on a topic that ends in the device id followed by 1234. Each message
        // is the password, the command, the nombre preference and '#', as in 1234DESARMAR followed
        // by that name and #.
        try (Broker broker = new Broker("MWIFI_1/cmds/F60000011234")) {
            Object[][] presses = {{R.id.ivF1B2, "ARMAR_TOTAL"}, {R.id.ivF1B3, "ARMAR_PARCIAL"}, {R.id.ivF1B4, "DESARMAR"},
                    {R.id.ivF1B6, "ACTIVAR_SIRENA"}, {R.id.ivF1B8, "ENCENDER_PGM1"}, {R.id.ivF1B10, "ENCENDER_PGM2"}};
            for (Object[] p : presses) {
                m.findViewById((Integer) p[0]).performClick();
                assertEquals("1234" + p[1] + "Ana#", broker.next());
            }
            // With the outputs at 1 the same buttons send APAGAR. At 100 they send nothing, so
            // poll() finds no message.
            write("F6000001", "estadoGlobal/pgm1", "1", "estadoGlobal/pgm2", "1");
            idle();
            m.findViewById(R.id.ivF1B8).performClick();
            assertEquals("1234APAGAR_PGM1Ana#", broker.next());
            m.findViewById(R.id.ivF1B10).performClick();
            assertEquals("1234APAGAR_PGM2Ana#", broker.next());
            write("F6000001", "estadoGlobal/pgm1", "100", "estadoGlobal/pgm2", "100");
            idle();
            m.findViewById(R.id.ivF1B8).performClick();
            m.findViewById(R.id.ivF1B10).performClick();
            assertNull(broker.poll());
        }
    }

    @Test
    public void sosSharesTheLocationThroughWhatsApp() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The network provider's last known location is what the SOS text embeds as
        // latitude,longitude.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-34.6);
        here.setLongitude(-58.4);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        MainActivity m = open("F6000001", 0, "MIP");
        m.findViewById(R.id.ivF1B5).performClick();
        // The shared text is S.O.S, CR LF, then a maps link with the coordinates printed as
        // doubles, such as -34.6,-58.4.
        Intent share = started(m);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("S.O.S\r\nhttp://maps.google.com/?q=-34.6,-58.4", share.getStringExtra(Intent.EXTRA_TEXT));

        // With no known location the link falls back to 0.0,0.0.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        MainActivity unknown = open("Sin", "F6000003", "2", 0, 0, "MIP", "1", "1");
        unknown.findViewById(R.id.ivF1B5).performClick();
        assertEquals("S.O.S\r\nhttp://maps.google.com/?q=0.0,0.0", started(unknown).getStringExtra(Intent.EXTRA_TEXT));

        // On this MGO panel at upgrade level 100, pressing SOS starts nothing and shows the offer
        // text instead.
        MainActivity go = open("Go", "F6000002", "2", 0, 0, "MGO", "1", "1", "config/upgrade/level", "100");
        go.findViewById(R.id.ivF1B5).performClick();
        assertNull(started(go));
        assertEquals("Contratalo en www.proveedor.example", message(dialog()));
    }

    @Test
    public void camerasLaunchTheChosenAppOrItsPlayPage() {
        // Camera index 0 in the profile disables the camera button and shows its off icon.
        MainActivity none = open("Sin", "F6000001", "2", 0, 0, "MIP", "1", "1");
        assertFalse(none.findViewById(R.id.ivF1B7).isEnabled());
        assertEquals("ver_camaras_off_081119", icon(none, R.id.ivF1B7));

        MainActivity m = open("Cam", "F6000002", "2", 0, 3, "MIP", "1", "1");
        assertTrue(m.findViewById(R.id.ivF1B7).isEnabled());
        m.findViewById(R.id.ivF1B7).performClick();
        // With no camera app installed nothing starts; the alert's button opens the app's store
        // page instead.
        assertNull(started(m));
        AlertDialog d = dialog();
        assertEquals("Debe instalar la APP de cámaras", message(d));
        press(d);
        assertEquals("https://play.google.com/store/apps/details?id=com.hikvision.hikconnect",
                started(m).getDataString());

        // Registers an installed package with a MAIN/LAUNCHER activity so the package manager can
        // resolve a launch intent. The button then starts exactly that component.
        PackageInfo camApp = new PackageInfo();
        camApp.packageName = "com.hikvision.hikconnect";
        shadowOf(app.getPackageManager()).installPackage(camApp);
        ComponentName main = new ComponentName(camApp.packageName, camApp.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        m.findViewById(R.id.ivF1B7).performClick();
        assertEquals(main, started(m).getComponent());

        MainActivity go = open("Go", "F6000003", "2", 2, 3, "MGO", "1", "1", "config/upgrade/level", "100");
        go.findViewById(R.id.ivF1B7).performClick();
        assertNull(started(go));
        assertEquals("Contratalo en www.proveedor.example", message(dialog()));
    }

    @Test
    public void emergencyCallDialsThePhonePreference() {
        MainActivity m = open("F6000001", 0, "MIP");
        m.findViewById(R.id.ivF1B11).performClick();
        Intent dial = started(m);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // With no phone preference the dial intent uses 911. Setting phone changes the number used
        // on the next press.
        assertEquals("tel:911", dial.getDataString());
        app.getSharedPreferences("Preferencias", 0).edit().putString("phone", "107").commit();
        m.findViewById(R.id.ivF1B11).performClick();
        assertEquals("tel:107", started(m).getDataString());
    }

    @Test
    public void panelMessageShowsWhenTheScreenOpens() {
        // The message is written before the screen opens, so its alert is already up when open()
        // returns.
        open("F6000001", 0, "MIP", "notificaciones/mensaje", "Service el lunes");
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("Service el lunes", message(d));
    }

    @Test
    public void helpMenuOpensTheHelpPage() {
        // Written before opening so the help entry has its URL.
        write("globalConfig", "urls/mesa_ayuda_general", "https://ayuda.example/general");
        MainActivity m = open("F6000001", 0, "MIP");
        android.view.Menu menu = ((Toolbar) m.findViewById(R.id.tbMain)).getMenu();
        assertTrue(menu.findItem(R.id.ayuda).isVisible());
        menu.performIdentifierAction(R.id.ayuda, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, popup.getMenu().size());
        MenuItem mesa = popup.getMenu().getItem(0);
        assertEquals("Mesa de Ayuda", mesa.getTitle().toString());
        // The popup's listener is called directly with its single item, as a tap would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(mesa);
        Intent web = started(m);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://ayuda.example/general", web.getDataString());
    }

    @Test
    public void modelFromThePanelIsStoredAndSetsTheButtons() {
        // The columns are devType, firmBaseRev, firmComRev, upgrade level, expected model index
        // and expected buttons, where an empty value skips the button check. MIP with DISC1/DISC2
        // stores index 1 and with DISC1/2 stores 0. MGO at level 100 stores 2 and at level 101
        // stores 3.
        String[][] cases = {{"MIP", "DISC1", "DISC2", "", "1", "1111101111"}, {"MIP", "DISC1", "2", "", "0", "1111101111"},
                {"M3D", "1", "1", "", "5", "1111101111"}, {"IC2", "1", "1", "", "4", "1011000111"},
                {"MGO", "1", "1", "100", "2", ""}, {"MGO", "1", "1", "101", "3", ""}};
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            String id = "F600000" + (i + 1);
            // Each profile is named after its device and starts at model index 1, so every other
            // expected index shows that the panel's report overwrote it.
            MainActivity m = open(id, id, "2", 1, 0, c[0], c[1], c[2], "config/upgrade/level", c[3]);
            ConnectionProfileList profiles = ConnectionProfileList.getInstance(app);
            // The assertion message is devType plus level, which names the failing case.
            assertEquals(c[0] + c[3], Integer.parseInt(c[4]), profiles.getProfileByName(id).getPanelModelIndex());
            if (!c[5].isEmpty()) assertEquals(c[5], buttons(m));
            profiles.deleteProfile(id);
        }
    }

    @Test
    public void mgoButtonsFollowThePanelsLevelNotTheProfile() {
        // Profile index 3 at level 100 still gets the plus icons and enabled cameras, and index 2
        // at level 101 gets the plain ones, so the panel's level decides. With no level given, the
        // profile's index 3 is left as it is.
        Object[][] cases = {{3, "100", "ver_camaras_plus_081119", true, "sos_plus_081119"},
                {2, "101", "ver_camaras_off_081119", false, "sos_081119"}};
        for (Object[] c : cases) {
            String id = "F600000" + c[0];
            MainActivity m = open(id, id, "2", (Integer) c[0], 0, "MGO", "1", "1", "config/upgrade/level", c[1]);
            assertEquals(c[2], icon(m, R.id.ivF1B7));
            assertEquals(c[3], m.findViewById(R.id.ivF1B7).isEnabled());
            assertEquals(c[4], icon(m, R.id.ivF1B5));
        }
        MainActivity m = open("F6000009", "F6000009", "2", 3, 0, "MGO", "1", "1"); // level not given yet
        assertEquals(3, ConnectionProfileList.getInstance(m).getProfileByName("F6000009").getPanelModelIndex());
    }

    @Test
    public void backArrowOpensTheProfileList() {
        MainActivity m = open("Casa", "F6000001", "2", 0, 0, "MIP", null, "1"); // no firmware revision given
        m.findViewById(R.id.ivBackToMain).performClick();
        assertEquals(ProfileListActivity.class.getName(), started(m).getComponent().getClassName());
    }

    @Test
    public void leftScreenNoLongerFollowsThePanel() {
        MainActivity m = open("F6000001", 0, "MIP");
        write("F6000001", "conexion/estado", "offline");
        idle();
        press(dialog());
        write("F6000001", "conexion/estado", "offline");
        idle();
        write("F6000001", "conexion/estado", "online");
        idle();
        m.findViewById(R.id.ivBackToMain).performClick();
        // The list is built from the intent the back arrow started, as if the user had arrived
        // there.
        ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class, started(m)).setup().get();
        // Once the user screen is paused, stopped and destroyed, later panel changes must not act
        // on the list: it stays unfinished.
        screen.pause().stop().destroy();
        write("F6000001", "conexion/estado", "offline");
        idle();
        write("F6000001", "conexion/estado", "online", "estadoGlobal/armado", "1");
        idle();
        assertFalse(list.isFinishing());
    }

    @Test
    public void channelsExistAndTheAppSpeaks() {
        open("F6000001", 0, "MIP");
        // The TreeSet sorts the channel ids, so the comparison ignores the order they were created
        // in.
        TreeSet<String> ids = new TreeSet<>();
        for (NotificationChannel c : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            ids.add(c.getId());
        }
        assertEquals("[alarmas, arm_disarm, info, noticias, silencioso]", ids.toString());

        // Marks the default locale as available so the fake speech engine accepts it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        for (boolean speech : new boolean[]{false, true}) {
            app.getSharedPreferences("Preferencias", 0).edit().putBoolean("speechApp", speech).commit();
            // Each pass opens the screen in programming mode with msgRtas set, then fires onInit
            // with SUCCESS by hand. The welcome text is expected only when speechApp is true.
            write("F6000001", "msgRtas/respuesta", "0", "msgRtas/paginaNumero", "1", "msgRtas/sector", "1");
            Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("profileName", "Casa")
                    .putExtra("modoProgramacion", true).putExtra("modeloEquipo", "MIP")).setup();
            idle();
            ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            assertEquals(speech ? app.getString(R.string.ia_bienvenida) : null, tts.getLastSpokenText());
        }
    }
}
