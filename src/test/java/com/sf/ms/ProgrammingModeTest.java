/*
 * Plays the profile list's long press into programming mode, checks the intent it starts, and
 * checks the screen titles MainActivity's arrows step through for each model. enter() builds a new
 * ProfileListActivity, picks modoProgramacion on its first row, checks the warning and accepts it.
 * It returns whatever activity the list started next, null when entry was refused. lastList keeps
 * that list so a test can long-press another row on it. walk() builds its panel and activity
 * through ProgScreensTest.open.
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

import java.util.ArrayList;
import java.util.List;

/** Entering programming mode from the profile list, and the toolbar's screen arrows. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammingModeTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    static ProfileListActivity lastList;

    /** Long press on the profile, modoProgramacion, the warning's Sí: the intent the list starts (null if none). */
    static Intent enter() {
        // lastList is overwritten by each enter(), so a later long press acts on the most recent
        // list.
        ProfileListActivity list = lastList = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        idle();
        ListView lv = list.findViewById(R.id.profile_list);
        // Row 0 is used, so with two stored profiles the outcome depends on which one the list
        // shows first.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.modoProgramacion));
        idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.ia_advertencia_ingreso_programacion),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void entersProgrammingModeWithTheModelFound() throws Exception {
        ProgScreensTest.panel("F8000001", "MGO_PLUS");
        Intent next = enter();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("modoProgramacion", false));
        assertEquals("MGO_PLUS", next.getStringExtra("modeloEquipo"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertEquals("DISPOSITIVOS", ((TextView) m.findViewById(R.id.tvProfileName)).getText().toString());
        assertTrue(m.findViewById(R.id.ivForward).isShown());
    }

    @Test
    public void refusedWhenOfflineOrNotInProgramming() throws Exception {
        // Each case is refused with msg_modo_prog_error and starts no activity: offline with prog
        // 1, and online with prog 0. reset() runs per case because both use F8000002.
        String[][] cases = {{"offline", "1"}, {"online", "0"}};
        for (String[] c : cases) {
            reset();
            ProgScreensTest.panel("F8000002", "MIP");
            write("F8000002", "conexion/estado", c[0], "estadoGlobal/prog", c[1]);
            assertNull(enter());
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_modo_prog_error),
                    ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        }
        // a profile ready for programming checked first, then one whose panel gives no prog state
        write("F8000002", "estadoGlobal/prog", "1");
        ProgScreensTest.panel("F8000005", "MIP");
        write("F8000005", "estadoGlobal/prog", null);
        // Setting prog back to 1 makes row 0 enter. The second row's panel has no prog node, so
        // accepting its warning starts nothing.
        assertEquals(MainActivity.class.getName(), enter().getComponent().getClassName());
        ListView lv = lastList.findViewById(R.id.profile_list);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.modoProgramacion));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(shadowOf(lastList).getNextStartedActivity());
    }

    /** The titles seen going forward to the end and back to the start. */
    static List<String> walk(String model) throws Exception {
        reset();
        MainActivity m = ProgScreensTest.open("F8000003", model);
        TextView title = m.findViewById(R.id.tvProfileName);
        List<String> seen = new ArrayList<>();
        seen.add(title.getText().toString());
        // Seven forward clicks, then seven back. A title equal to the last one seen is not added
        // again, so a click at either end adds nothing. On MIP the forward steps stop at
        // ESPECIALES and the back steps go past DISPOSITIVOS to UPGRADE.
        for (int i = 0; i < 14; i++) {
            m.findViewById(i < 7 ? R.id.ivForward : R.id.ivBack).performClick();
            idle();
            String t = title.getText().toString();
            if (!t.equals(seen.get(seen.size() - 1))) seen.add(t);
        }
        return seen;
    }

    @Test
    public void arrowsStepThroughTheModelsScreens() throws Exception {
        // Only M3D and MIP_DISC have a seventh screen, filled in by %s. IC2 has only GENERALES and
        // ESPECIALES.
        String all = "[DISPOSITIVOS, USUARIOS, ZONAS, TIPO DE ZONAS, GENERALES, ESPECIALES, %s"
                + "GENERALES, TIPO DE ZONAS, ZONAS, USUARIOS, DISPOSITIVOS, UPGRADE]";
        assertEquals(String.format(all, "CLAVES, ESPECIALES, "), walk("M3D").toString());
        assertEquals(String.format(all, "TELEFONOS, ESPECIALES, "), walk("MIP_DISC").toString());
        assertEquals(String.format(all, ""), walk("MIP").toString());
        assertEquals(String.format(all, ""), walk("MGO_BASE").toString());
        assertEquals("[GENERALES, ESPECIALES, GENERALES]", walk("IC2").toString());
    }
}
