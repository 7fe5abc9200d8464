/*
 * Stand-in for the Mobile Vision camera source (play-services-vision isn't served here, and there
 * is no camera). The camera is an image file: start() reads one frame from the file that the
 * system property "camera.frame" names. Its bytes are read with java.io and decoded with
 * BitmapFactory.decodeByteArray. That gives real pixels on a device and under Robolectric 4.18 in
 * both graphics modes: legacy mode draws the real image too, so no ImageIO fallback is needed.
 * decodeFile is avoided because in native mode it needs --add-opens java.base/java.io.
 * start() returns, and a Handler post on the main looper then hands the frame to the detector, so
 * the processor runs on the main thread. CameraActivity's processor calls setResult/finish
 * directly, so it needs this.
 * No property set: nothing is delivered. The file is missing or unreadable: start() throws
 * IOException, like a camera that fails to open. Bytes that aren't an image also throw, except in
 * Robolectric's legacy mode, which gives a blank frame where nothing is decoded. stop() cancels a
 * frame not yet delivered. The preview size and autofocus settings are accepted and ignored.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraSource {

    /** System property naming the image file that plays the camera's frame. */
    public static final String FRAME_PROPERTY = "camera.frame";

    private final Detector<?> detector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingFrame;
    private boolean released;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        String path = System.getProperty(FRAME_PROPERTY);
        if (released || path == null || path.isEmpty()) {
            return this;
        }
        byte[] bytes = readFile(path);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new IOException("camera frame can't be read: " + path);
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        stop();
        final Runnable frame = new Runnable() {
            @Override
            public void run() {
                synchronized (CameraSource.this) {
                    if (pendingFrame != this) {
                        return;
                    }
                    pendingFrame = null;
                }
                detector.receiveFrame(argb, width, height);
            }
        };
        synchronized (this) {
            pendingFrame = frame;
        }
        mainHandler.post(frame);
        return this;
    }

    private static byte[] readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Cancels a frame not yet handed to the detector. */
    public void stop() {
        Runnable frame;
        synchronized (this) {
            frame = pendingFrame;
            pendingFrame = null;
        }
        if (frame != null) {
            mainHandler.removeCallbacks(frame);
        }
    }

    /** Stops; later start() calls deliver nothing. */
    public void release() {
        stop();
        synchronized (this) {
            released = true;
        }
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
