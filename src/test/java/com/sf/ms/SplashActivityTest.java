/*
 * Checks what SplashActivity does on start. It writes first-run values into the Preferencias
 * shared preferences and, after its delay, starts one screen and finishes. start() builds the
 * splash, advances the main looper by 100 ms so the delayed start fires, and returns the started
 * intent. Which screen opens depends on whether profiles are stored and on lastProfileName and
 * lastOpenState.
 */
package com.sf.ms;

import static com.sf.ms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** First start: the first-run preferences, then the form, the last profile or the list. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    static Intent start() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing looper time, rather than waiting, fires the delayed start; the tests rely on
        // that delay fitting within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(s.isFinishing());
        return shadowOf(s).getNextStartedActivity();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", 0);
    }

    @Test
    public void firstStartWritesPreferencesAndOpensForm() {
        assertEquals(ProfileABMActivity.class.getName(), start().getComponent().getClassName());
        assertEquals("hola", prefs().getString("testigo", null));
        assertTrue(prefs().getBoolean("speechApp", false));
        assertTrue(prefs().getBoolean("lastOpenState", false));
        // lastProfileName is written as an empty string, so no profile counts as the last one
        // opened.
        assertEquals("", prefs().getString("lastProfileName", null));
    }

    @Test
    public void withProfilesOpensLastProfileOrList() throws Exception {
        storeProfile("Casa", "F5000001", "2", "1234", 3, 4);
        // The profile must still be found after this reset, with all five stored fields intact.
        reset();
        ConnectionProfile p = ConnectionProfileList.getInstance(RuntimeEnvironment.getApplication()).getProfileByName("Casa");
        assertEquals("F5000001 2 1234 3 4", p.getDeviceID() + " " + p.getGrupoSuscriptor() + " "
                + p.getPassword() + " " + p.getPanelModelIndex() + " " + p.getCamaraIndex());
        assertEquals(ProfileListActivity.class.getName(), start().getComponent().getClassName());
        // With a last profile name and lastOpenState true, the splash opens MainActivity for that
        // profile. Turning lastOpenState off sends it to the list again, and speechApp keeps its
        // first-run value.
        prefs().edit().putString("lastProfileName", "Casa").commit();
        Intent main = start();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Casa", main.getStringExtra("profileName"));
        prefs().edit().putBoolean("lastOpenState", false).commit();
        assertEquals(ProfileListActivity.class.getName(), start().getComponent().getClassName());
        assertTrue(prefs().getBoolean("speechApp", false));
    }
}
