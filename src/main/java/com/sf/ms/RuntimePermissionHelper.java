/*
 * Keeps one shared helper that checks the permissions listed in PERMISSIONS against a held
 * activity and asks only for those not yet granted. getInstance creates it with the first activity
 * it gets and returns that same object afterwards, so only setActivity can change the activity
 * used. isAllPermissionAvailable and requestPermissionsIfDenied both rely on deniedPermissions,
 * which walks the array in order.
 */
package com.sf.ms;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions the app's jobs use: location for the S.O.S message, phone
 * calls, the camera for the QR reader and contacts for the installer's phone numbers.
 */
public class RuntimePermissionHelper {

    /**
     * Handed back by the platform with the user's answer so the activity can tell this request
     * from others; every request made here uses this one value.
     */
    static final int PERMISSION_REQUEST_CODE = 1;

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Set on the first getInstance call and kept from then on; the activity passed to later
     * getInstance calls is ignored.
     */
    private static RuntimePermissionHelper instance = null;

    private Activity activity;

    private RuntimePermissionHelper(Activity activity) {
        this.activity = activity;
    }

    static RuntimePermissionHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new RuntimePermissionHelper(activity);
        }
        return instance;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    boolean isPermissionAvailable(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    boolean isAllPermissionAvailable() {
        return deniedPermissions().isEmpty();
    }

    /**
     * Asks only for the missing permissions, in PERMISSIONS order; when all are granted, no
     * request is made at all.
     */
    void requestPermissionsIfDenied() {
        ArrayList<String> denied = deniedPermissions();
        if (!denied.isEmpty()) {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    private ArrayList<String> deniedPermissions() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (!isPermissionAvailable(permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
