/*
 * Tests ProfileListActivity, the screen listing stored profiles. Profiles are stored through
 * AppTestSupport before the list is built; list() builds it with a given intent and idles so
 * database reads arrive, and menu() long-presses a row and picks a popup item. The tests then
 * check the intent the list starts, the dialog it shows, or what changed in ConnectionProfileList,
 * the FirebaseMessaging topics and the Preferencias shared preferences.
 */
package com.sf.ms;

import static com.sf.ms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** The profile list: add, edit, open, delete, installer data, manuals, global config, notification start. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    static ProfileListActivity list(Intent intent) {
        ProfileListActivity a = Robolectric.buildActivity(ProfileListActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** Long-presses row pos and picks the menu item, as the user does. */
    static void menu(ProfileListActivity a, int pos, int item) {
        ListView lv = a.findViewById(R.id.profile_list);
        // Calls the long-click listener directly with pos as both position and id; the row must
        // already be laid out.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails if the popup has no such item or does not handle it.
        assertTrue(popup.getMenu().performIdentifierAction(item, 0));
        idle();
    }

    @Test
    public void addButtonOpensFormUntilFiveProfiles() {
        // Four profiles still leave room, so add opens the form.
        for (int i = 1; i <= 4; i++) storeProfile("P" + i, "F500000" + i, "1", "1111", 0, 0);
        ProfileListActivity a = list(new Intent());
        a.findViewById(R.id.btnAdd).performClick();
        assertEquals(ProfileABMActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A fifth reaches the limit: add shows msg_too_much_profiles and starts nothing.
        storeProfile("P5", "F5000005", "1", "1111", 0, 0);
        a.findViewById(R.id.btnAdd).performClick();
        assertEquals(a.getString(R.string.msg_too_much_profiles), message(dialog()));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void editOpensTheFormForTheProfile() {
        storeProfile("P1", "F5000001", "1", "1111", 0, 0);
        ProfileListActivity a = list(new Intent());
        menu(a, 0, R.id.editar);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileABMActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("P1", edit.getStringExtra("profileName"));
    }

    @Test
    public void tapOpensProfileAndRemembersIt() throws Exception {
        // P1 is stored with a null password; it must still load and be subscribed after the
        // reload.
        storeProfile("P1", "F5000001", "1", null, 0, 0);
        storeProfile("P2", "F5000002", "1", "1111", 0, 0);
        reset(); // loaded again from what was saved
        ProfileListActivity a = list(new Intent());
        // Each stored profile's topic is subscribed at start: F5000001 with group 1 gives
        // F50000011.
        assertEquals(Set.of("F50000011", "F50000021"), topics());
        ListView lv = a.findViewById(R.id.profile_list);
        assertEquals("P2", ((TextView) lv.getChildAt(1)).getText().toString());
        // Tapping row 1 opens MainActivity for P2 and stores P2 as lastProfileName.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("P2", main.getStringExtra("profileName"));
        assertEquals("P2", a.getSharedPreferences("Preferencias", 0).getString("lastProfileName", null));
    }

    @Test
    public void deleteAsksFirst() {
        storeProfile("P1", "F5000001", "1", "1111", 0, 0);
        storeProfile("P2", "F5000002", "2", "1111", 0, 0);
        ProfileListActivity a = list(new Intent());
        menu(a, 1, R.id.borrar);
        AlertDialog d = dialog();
        assertTrue(message(d).contains("P2"));
        // Declining keeps both profiles; only the positive button deletes.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, ConnectionProfileList.getInstance(a).getProfiles().size());
        menu(a, 1, R.id.borrar);
        // Confirming removes P2, leaves only P1's topic, finishes this list and starts a new one.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(ConnectionProfileList.getInstance(a).getProfileByName("P2"));
        assertEquals(Set.of("F50000011"), topics());
        assertTrue(a.isFinishing());
        assertEquals(ProfileListActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installerDataShownWhenPresent() {
        storeProfile("P1", "F5000001", "1", "1111", 0, 0);
        storeProfile("P2", "F5000002", "1", "1111", 0, 0);
        write("F5000002", "config/especiales/datosInstalador", "Alarmas SA 555-1234");
        ProfileListActivity a = list(new Intent());
        // P1 has no datosInstalador, so its item shows no dialog; P2's item shows the stored text.
        menu(a, 0, R.id.datosInstalador);
        assertNull(ShadowDialog.getLatestDialog());
        menu(a, 1, R.id.datosInstalador);
        assertEquals("Alarmas SA 555-1234", message(dialog()));
    }

    @Test
    public void manualsOpenTheWebPageOrToast() {
        storeProfile("P1", "F5000001", "1", "1111", 0, 0);
        ProfileListActivity a = list(new Intent());
        menu(a, 0, R.id.manuales);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.fabricante.example/tutoriales.php", web.getDataString());
        // With checkActivities on, starting an activity that nothing resolves fails, so the second
        // try takes the toast path and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(a, 0, R.id.manuales);
        assertEquals("No se pudo acceder a la pagina WEB", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void updateDialogBlocksOldVersion() {
        // min_apk_version 17 makes the list show an update dialog that cannot be cancelled.
        write("globalConfig", "min_apk_version", 17, "notificaciones/mensaje", "Hola", "notificaciones/time_stamp", "1");
        ProfileListActivity a = list(new Intent());
        AlertDialog d = dialog();
        assertFalse(shadowOf(d).isCancelable());
        // The positive button opens the store page, yet the update dialog is shown again; only the
        // negative button leaves, finishing the list.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.sf.ms", store.getDataString());
        assertNotSame(d, dialog());
        assertTrue(dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void globalMessageOncePerTimeStamp() {
        // With 16 there is no update dialog, and the notificaciones message is shown instead.
        write("globalConfig", "min_apk_version", 16, "notificaciones/mensaje", "Hola", "notificaciones/time_stamp", "1");
        list(new Intent());
        AlertDialog d = dialog();
        assertEquals("Hola", message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Same time_stamp: a new list shows no new dialog, so the latest one is still d.
        list(new Intent());
        assertSame(d, dialog());
        // A new time_stamp makes the message show once more.
        write("globalConfig", "notificaciones/time_stamp", "2");
        list(new Intent());
        assertEquals("Hola", message(dialog()));
        assertNotSame(d, dialog());
    }

    @Test
    public void notificationOpensItsProfile() {
        storeProfile("P1", "F5000001", "1", "1111", 0, 0);
        storeProfile("P2", "F5000002", "1", "1111", 0, 0);
        // openDeviceID is matched against the profiles' device IDs; F5000002 opens P2 at once and
        // remembers it.
        ProfileListActivity a = list(new Intent().putExtra("openDeviceID", "F5000002"));
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("P2", main.getStringExtra("profileName"));
        assertEquals("P2", a.getSharedPreferences("Preferencias", 0).getString("lastProfileName", null));
        // An unknown device ID opens nothing and leaves the list open.
        a = list(new Intent().putExtra("openDeviceID", "F5000009"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }
}
