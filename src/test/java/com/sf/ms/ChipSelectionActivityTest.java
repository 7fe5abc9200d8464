/*
 * Drives ChipSelectionActivity through its check boxes and buttons and checks what each choice
 * writes to the database and returns. The first test covers the gating: the check boxes and
 * button_chip_otro stay disabled until the page has loaded. button_chip_marshall is enabled only
 * after the load, while both boxes are ticked, and only when the database holds an ICC for the
 * device. The second test reaches the screen the way the app does, from RegisterActivity's dialog,
 * and hands the chip screen's result back to the registration; panel and log come from
 * RegistrationTest.
 */
package com.sf.ms;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.sf.ms.AppTestSupport.*;
import static com.sf.ms.RegistrationTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ChipSelectionActivity: the subscription's chip, chosen once its page has loaded. */
@RunWith(RobolectricTestRunner.class)
public class ChipSelectionActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Whether the view with this id is enabled; shorthand for the gating checks.
     */
    static boolean on(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    /** The host's page load: the WebView client's onPageFinished. */
    static void pageLoaded(ChipSelectionActivity c) {
        // The URL check fails the test if another page was loaded; onPageFinished is called by
        // hand because the WebView here loads nothing.
        WebView w = c.findViewById(R.id.webview);
        assertEquals("https://acme-alarmas.example/chip-acme/", shadowOf(w).getLastLoadedUrl());
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void acmeChipCopiesTheIdAndOpensTheSubscriptionPage() {
        // A device with no operadora/icc: even after the load with both boxes ticked, the chip
        // button stays off.
        ChipSelectionActivity noIcc = Robolectric.buildActivity(ChipSelectionActivity.class,
                new Intent().putExtra("DEVICE_ID", "F7000010")).setup().get();
        idle();
        pageLoaded(noIcc);
        noIcc.findViewById(R.id.checkTerms).performClick();
        noIcc.findViewById(R.id.checkCopy).performClick();
        assertFalse(on(noIcc, R.id.button_chip_marshall)); // no chip ICC to copy
        // Stored before the activity is built, so the ICC is there when the screen starts.
        write("F7000008", "operadora/icc", "8954");
        ChipSelectionActivity c = Robolectric.buildActivity(ChipSelectionActivity.class,
                new Intent().putExtra("DEVICE_ID", "F7000008")).setup().get();
        idle();
        View terms = c.findViewById(R.id.checkTerms), copy = c.findViewById(R.id.checkCopy);
        assertFalse(terms.isEnabled() || copy.isEnabled() || on(c, R.id.button_chip_otro));
        terms.performClick(); // ticked before the page is there: ACME stays off
        copy.performClick();
        assertFalse(on(c, R.id.button_chip_marshall));
        // The second clicks untick both boxes again, so the steps below start from two clear
        // boxes.
        terms.performClick();
        copy.performClick();
        pageLoaded(c);
        assertTrue(terms.isEnabled() && copy.isEnabled() && on(c, R.id.button_chip_otro));
        assertFalse(on(c, R.id.button_chip_marshall));
        // Terms alone is not enough: both boxes must be ticked, and unticking either turns the
        // button off again.
        terms.performClick();
        assertFalse(on(c, R.id.button_chip_marshall));
        copy.performClick();
        assertTrue(on(c, R.id.button_chip_marshall));
        terms.performClick();
        assertFalse(on(c, R.id.button_chip_marshall));
        terms.performClick();
        // Opens the terms page in a view intent; the boxes stay ticked, so the chip button is
        // still on for the click below.
        c.findViewById(R.id.buttonReadTerms).performClick();
        assertEquals("http://security-vendor.example/terminos-condiciones/",
                shadowOf(c).getNextStartedActivity().getDataString());
        c.findViewById(R.id.button_chip_marshall).performClick();
        idle();
        assertEquals("CHIP_MX_PDTE", read("F7000008/administracion/estado"));
        assertTrue(log("F7000008")[0].toString().startsWith("Usuario eligió CHIP ACME\n"));
        assertEquals("F7000008@8954.com", ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
        assertEquals(c.getString(R.string.msg_copy_id), message(dialog()));
        assertFalse(c.isFinishing());
        // Confirming opens the subscription page and returns RESULT_OK.
        press(BUTTON_POSITIVE);
        assertEquals("http://link.example/abono", shadowOf(c).getNextStartedActivity().getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
    }

    @Test
    public void otherChipAfterRegisteringReturnsOkToTheRegistration() {
        // Prepares device F7000009 with password 1234 through RegistrationTest's helper before the
        // registration starts.
        panel("F7000009", "1234");
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, new Intent()
                .putExtra("DEVICE_ID", "F7000009").putExtra("PASSWORD", "1234").putExtra("GRUPO", "1")).setup().get();
        idle();
        int[] fields = {R.id.textEditNombre, R.id.textEditDNI, R.id.textEditMail, R.id.textEditTelefono};
        // The mail field gets an address and the other three get 7, enough for save to go through.
        for (int id : fields) ((EditText) r.findViewById(id)).setText(id == R.id.textEditMail ? "a@b.example" : "7");
        r.findViewById(R.id.button_save).performClick();
        idle();
        // The dialog after saving has an Ahora no button; its positive button starts the chip
        // screen for a result.
        assertEquals("Ahora no", dialog().getButton(BUTTON_NEUTRAL).getText().toString());
        press(BUTTON_POSITIVE);
        Intent i = shadowOf(r).getNextStartedActivityForResult().intent;
        // Built from the exact intent RegisterActivity started, so the chip screen sees the extras
        // the registration passed.
        ChipSelectionActivity c = Robolectric.buildActivity(ChipSelectionActivity.class, i).setup().get();
        idle();
        pageLoaded(c);
        c.findViewById(R.id.button_chip_otro).performClick();
        idle();
        assertEquals("CHIP_OTRO", read("F7000009/administracion/estado"));
        Object[] log = log("F7000009");
        // The last entry is checked because earlier entries may already be in the log.
        assertTrue(log[log.length - 1].toString().startsWith("Usuario eligió otro CHIP\n"));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
        assertFalse(r.isFinishing());
        // Delivering the chip screen's result by hand is what makes RegisterActivity finish with
        // RESULT_OK; until then it stays open.
        shadowOf(r).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertTrue(r.isFinishing());
    }
}
