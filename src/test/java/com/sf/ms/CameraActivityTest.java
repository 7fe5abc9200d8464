/*
 * Checks that CameraActivity reads a QR code from a camera frame and hands its text back. The test
 * draws a code into a PNG, names the file in the camera.frame system property and grants the
 * camera permission. It then sends the activity to the background and back, and fires the surface
 * callbacks by hand. After the main looper runs, the activity must have finished with RESULT_OK
 * and the code's text in the CODE extra.
 */
package com.sf.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The QR reader: CameraActivity scans the camera's frame and returns the code's text in CODE. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @After
    public void noFrame() {
        // Removes the frame path so the property does not carry over to later tests in the same
        // JVM.
        System.clearProperty("camera.frame");
    }

    @Test
    public void scannedQrCodeComesBackInCode() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("AB123456789;X", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set modules become black pixels and the rest white, giving a plain RGB image of
                // the 200 by 200 matrix.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File frame = File.createTempFile("frame", ".png");
        frame.deleteOnExit();
        ImageIO.write(image, "png", frame);
        System.setProperty("camera.frame", frame.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        // The scan must still work after a stop and restart, not only on the first start.
        controller.pause().stop().restart().start().resume(); // left to the background and back
        CameraActivity camera = controller.get();
        SurfaceView view = camera.findViewById(R.id.camera_view);
        SurfaceHolder holder = view.getHolder();
        // The fake surface is never created on its own, so each registered callback is told about
        // it here.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the posted work so the result and finish happen before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals("AB123456789;X", shadowOf(camera).getResultIntent().getStringExtra("CODE"));
    }
}
