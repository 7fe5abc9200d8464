/*
 * Opens PreferenciasActivity as the profile list's config button does. The test checks that
 * Guardar writes the two check boxes and two text fields to the Preferencias shared preferences
 * and finishes, while Cancelar finishes without writing. Opening the screen a second time shows it
 * loads what was saved.
 */
package com.sf.ms;

import static com.sf.ms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Preferences from the list's config button: Guardar stores them, Cancelar leaves them. */
@RunWith(RobolectricTestRunner.class)
public class PreferenciasActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    static PreferenciasActivity open() {
        ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        idle();
        list.findViewById(R.id.btnConfig).performClick();
        // Follows the intent the button really started, so the screen gets whatever extras the
        // list adds; the assert fails if something else was started.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PreferenciasActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PreferenciasActivity.class, next).setup().get();
    }

    /**
     * Sets both check boxes and both fields in one call; Guardar or Cancelar then decides whether
     * they are kept.
     */
    static void edit(PreferenciasActivity a, boolean speech, boolean last, String phone, String name) {
        ((CheckBox) a.findViewById(R.id.cbSpeech)).setChecked(speech);
        ((CheckBox) a.findViewById(R.id.cbLastState)).setChecked(last);
        ((EditText) a.findViewById(R.id.etEmergenciasPhone)).setText(phone);
        ((EditText) a.findViewById(R.id.etNombre)).setText(name);
    }

    @Test
    public void guardarStoresCancelarKeeps() {
        PreferenciasActivity a = open();
        // Mode 0 is MODE_PRIVATE; this object sees what the activity writes under the same name.
        SharedPreferences p = a.getSharedPreferences("Preferencias", 0);
        // The phone already holds 5550000000 before anything is saved.
        assertEquals("5550000000", p.getString("phone", null));
        edit(a, false, false, "5551234567", "Ana");
        a.findViewById(R.id.btnGuardar).performClick();
        assertTrue(a.isFinishing());
        assertFalse(p.getBoolean("speechApp", true));
        assertFalse(p.getBoolean("lastOpenState", true));
        assertEquals("5551234567", p.getString("phone", null));
        assertEquals("Ana", p.getString("nombre", null));

        a = open();
        assertFalse(((CheckBox) a.findViewById(R.id.cbSpeech)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.cbLastState)).isChecked());
        assertEquals("5551234567", ((EditText) a.findViewById(R.id.etEmergenciasPhone)).getText().toString());
        assertEquals("Ana", ((EditText) a.findViewById(R.id.etNombre)).getText().toString());
        edit(a, true, true, "5559999999", "Luis");
        // After all four values are edited, Cancelar leaves the stored ones as Guardar left them.
        a.findViewById(R.id.btnCancelar).performClick();
        assertTrue(a.isFinishing());
        assertFalse(p.getBoolean("speechApp", true));
        assertEquals("5551234567", p.getString("phone", null));
        assertEquals("Ana", p.getString("nombre", null));
    }
}
