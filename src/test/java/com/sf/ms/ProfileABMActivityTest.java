/*
 * Exercises ProfileABMActivity, the form that creates or edits a ConnectionProfile. form() starts
 * it with an optional profileName extra, null for a new profile; fill() sets the four text fields;
 * alertAfterSave() clicks save and returns the message of the dialog shown, or null when there is
 * none. A good save stores the profile, subscribes a topic made of the device ID followed by the
 * group, opens ProfileListActivity and finishes. The QR test also drives CameraActivity with a
 * generated frame and feeds its result back to the form.
 */
package com.sf.ms;

import static com.sf.ms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Set;

import javax.imageio.ImageIO;

/** The profile form: new profile, its checks, cancel, edit, and the device ID from a QR code. */
@RunWith(RobolectricTestRunner.class)
public class ProfileABMActivityTest {

    @Before
    public void setUp() throws Exception {
        // Starts each test with no profiles, database contents or topics.
        reset();
    }

    @After
    public void noFrame() {
        // Removes the frame path so it does not carry over to other tests.
        System.clearProperty("camera.frame");
    }

    static ProfileABMActivity form(String profileName) {
        ProfileABMActivity a = Robolectric.buildActivity(ProfileABMActivity.class,
                new Intent().putExtra("profileName", profileName)).setup().get();
        idle();
        return a;
    }

    static void fill(Activity a, String name, String id, String group, String pwd) {
        ((EditText) a.findViewById(R.id.profile_name)).setText(name);
        ((EditText) a.findViewById(R.id.profile_id)).setText(id);
        ((EditText) a.findViewById(R.id.grupoSuscriptor)).setText(group);
        ((EditText) a.findViewById(R.id.profile_password)).setText(pwd);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String alertAfterSave(Activity a) {
        // Clears earlier dialogs, so a null from dialog() means this save showed none.
        ShadowDialog.reset();
        a.findViewById(R.id.button_save).performClick();
        idle();
        AlertDialog d = dialog();
        return d == null ? null : message(d);
    }

    static String opened(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Null when nothing was started since the last check; each call takes one started intent
        // off the queue.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void newProfileIsStoredAndSubscribed() {
        ProfileABMActivity a = form(null);
        // The spaces around the name are dropped on save, so the profile is found as Casa.
        fill(a, " Casa ", "F5000001", "2", "1234");
        ((Spinner) a.findViewById(R.id.spModelo)).setSelection(3);
        ((Spinner) a.findViewById(R.id.spCamaras)).setSelection(4);
        idle();
        assertNull(alertAfterSave(a));
        ConnectionProfile p = ConnectionProfileList.getInstance(a).getProfileByName("Casa");
        assertEquals("F5000001", p.getDeviceID());
        assertEquals("2", p.getGrupoSuscriptor());
        assertEquals("1234", p.getPassword());
        assertEquals(3, p.getPanelModelIndex());
        assertEquals(4, p.getCamaraIndex());
        // Device F5000001 with group 2 gives the single topic F50000012.
        assertEquals(Set.of("F50000012"), topics());
        assertEquals(ProfileListActivity.class.getName(), opened(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void badValuesAndExistingNameAreRefused() {
        storeProfile("Casa", "F5000001", "1", "1111", 0, 0);
        ProfileABMActivity a = form(null);
        String bad = a.getString(R.string.msg_bad_values);
        // Each fill breaks one rule in turn (a three-digit password, an empty group, an empty
        // name, a blank ID), and each gets msg_bad_values.
        fill(a, "Otra", "F5000002", "1", "123");
        assertEquals(bad, alertAfterSave(a));
        fill(a, "Otra", "F5000002", "", "1234");
        assertEquals(bad, alertAfterSave(a));
        fill(a, "", "F5000002", "1", "1234");
        assertEquals(bad, alertAfterSave(a));
        fill(a, "Otra", " ", "1", "1234");
        assertEquals(bad, alertAfterSave(a));
        // Good values with an existing name get a message of their own; nothing is stored,
        // subscribed or opened.
        fill(a, "Casa", "F5000002", "1", "1234");
        assertEquals(a.getString(R.string.msg_existing_profile), alertAfterSave(a));
        assertEquals(1, ConnectionProfileList.getInstance(a).getProfiles().size());
        assertEquals("F5000001", ConnectionProfileList.getInstance(a).getProfileByName("Casa").getDeviceID());
        assertEquals(Set.of(), topics());
        assertNull(opened(a));
        a.findViewById(R.id.button_cancel).performClick();
        assertEquals(ProfileListActivity.class.getName(), opened(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void editKeepsChangesAndMovesTopic() {
        storeProfile("Casa", "F5000001", "1", "1111", 2, 5);
        // Subscribed by hand because storeProfile only saves the profile, so the edit can be seen
        // replacing this topic.
        FirebaseMessaging.getInstance().subscribeToTopic("F50000011");
        ProfileABMActivity a = form("Casa");
        assertEquals("Casa", text(a, R.id.profile_name));
        assertEquals("F5000001", text(a, R.id.profile_id));
        assertEquals("1", text(a, R.id.grupoSuscriptor));
        assertEquals("1111", text(a, R.id.profile_password));
        assertEquals(2, ((Spinner) a.findViewById(R.id.spModelo)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) a.findViewById(R.id.spCamaras)).getSelectedItemPosition());
        // The spinners are left alone, so model 2 and camera 5 must survive the save.
        fill(a, "Casa", "F5000003", "3", "9999");
        assertNull(alertAfterSave(a));
        ConnectionProfile p = ConnectionProfileList.getInstance(a).getProfileByName("Casa");
        assertEquals("F5000003", p.getDeviceID());
        assertEquals("9999", p.getPassword());
        assertEquals(2, p.getPanelModelIndex());
        assertEquals(5, p.getCamaraIndex());
        assertEquals(1, ConnectionProfileList.getInstance(a).getProfiles().size());
        // F50000011 is dropped and F50000033 (F5000003 with group 3) replaces it, with the list
        // still holding one profile.
        assertEquals(Set.of("F50000033"), topics());
        assertEquals(ProfileListActivity.class.getName(), opened(a));
    }

    @Test
    public void qrCodeFillsTheDeviceId() throws Exception {
        ProfileABMActivity a = form(null);
        View qr = a.findViewById(R.id.buttonReadQR);
        // The QR button is hidden for the default model and shown once model index 5 is chosen.
        assertEquals(View.GONE, qr.getVisibility());
        ((Spinner) a.findViewById(R.id.spModelo)).setSelection(5);
        idle();
        assertEquals(View.VISIBLE, qr.getVisibility());
        qr.performClick();
        // The form asks CameraActivity for a result; this intent is used below to build the camera
        // screen and to deliver its answer.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), scan.getComponent().getClassName());

        BitMatrix m = new QRCodeWriter().encode("AB123456789;X", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File frame = File.createTempFile("frame", ".png");
        frame.deleteOnExit();
        ImageIO.write(image, "png", frame);
        System.setProperty("camera.frame", frame.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, scan).setup().get();
        SurfaceView view = camera.findViewById(R.id.camera_view);
        // The fake surface is never created on its own, so its callbacks are called here.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(view.getHolder());
        idle();
        assertTrue(camera.isFinishing());

        // Hands the camera's own result back; idling 100 ms lets the delayed work on the main
        // looper run.
        shadowOf(a).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The scanned text AB123456789;X ends up as F3456789 in the ID field.
        assertEquals("F3456789", text(a, R.id.profile_id));
        // A second result with another code leaves the ID as it was.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("CODE", "AB765432100"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("F3456789", text(a, R.id.profile_id));
    }
}
