/*
 * Scans QR and Data Matrix codes from the camera preview and returns the first one found to the
 * calling activity. onCreate builds the detector and calls initCamera, which creates the
 * CameraSource and attaches the detector's processor and the surface callbacks. The camera starts
 * only once the SurfaceView's surface exists, and only if camera permission is held. Otherwise
 * permission is requested, and onRequestPermissionsResult retries startCamera. The preview stops
 * when the surface goes away and starts again on a new one; onDestroy releases the detector and
 * stops and releases the camera.
 */
package com.sf.ms;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class CameraActivity extends AppCompatActivity {

    private static final String TAG = "CameraActivity";
    SurfaceView cameraView;
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    /**
     * Request code that comes back in onRequestPermissionsResult, so the camera is retried only
     * for this request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA=100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);


        cameraView = findViewById(R.id.camera_view);



        // The two format flags are ORed together, so other barcode types are never reported to the
        // processor.
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)
                .build();

        // initCamera relies on this null to build the camera source and attach the listeners
        // exactly once.
        cameraSource = null;

        initCamera();


    }

    /**
     * Finishes with RESULT_OK and puts the decoded text in the "CODE" extra.
     */
    void doReturnOK(String code){
        Intent returnIntent = new Intent();
        setResult(RESULT_OK,returnIntent);
        returnIntent.putExtra("CODE", code);
        finish();
    }

    @Override
    protected void onDestroy() {
        barcodeDetector.release();
        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
        }
        super.onDestroy();
    }

    void initCamera(){
        // This guard stops a second call from adding another surface callback or replacing the
        // processor.
        if (cameraSource == null) {
            // The source is built around barcodeDetector, so each preview frame goes to that
            // detector and its results reach the processor set below.
            cameraSource = new CameraSource.Builder(this, barcodeDetector)
                    .setRequestedPreviewSize(450, 720)
                    .setAutoFocusEnabled(true)
                    .build();



            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {

                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    final SparseArray<Barcode> detectedItems = detections.getDetectedItems();
                    // A frame with nothing decoded is ignored, and scanning goes on with the next
                    // frame.
                    if(detectedItems.size() == 0) return;

                    // Only the first detected code is used, even when several are in view.
                    doReturnOK(detectedItems.valueAt(0).displayValue);
                }
            });


            cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Starting here rather than in onCreate means cameraSource.start gets a holder
                    // whose surface already exists.
                    startCamera();


                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // The preview stops when the surface goes away, and surfaceCreated starts it
                    // again when a new surface appears.
                    if (cameraSource != null) {
                        cameraSource.stop();
                    }

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void startCamera() {
        // With permission, the preview starts, and an IOException is reported by log and toast.
        // Without permission, the runtime request is made on API 23 and later; below API 23
        // nothing happens here.
        if(ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)  {
            try {

                if(cameraSource != null) {
                    cameraSource.start(cameraView.getHolder());
                }
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
                Toast.makeText(this, R.string.error_camara, Toast.LENGTH_SHORT).show();
            }
        }else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                ActivityCompat.requestPermissions(CameraActivity.this, new String[] {Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied entry stops with a toast. An empty grantResults array passes the loop, so
        // startCamera runs again and, if permission is still missing, asks again.
        for(int ii = 0; ii < grantResults.length; ii++){
            if(grantResults[ii] != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, R.string.error_permissions, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if(requestCode == MY_PERMISSIONS_REQUEST_CAMERA){
            startCamera();
        }
    }
}
