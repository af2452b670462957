/*
 * Reports whether the device has any camera, front, back or external, by asking the context's
 * PackageManager for FEATURE_CAMERA_ANY.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraHardwareChecker {
    private final Context context;

    public CameraHardwareChecker(Context context) {
        this.context = context;
    }

    public boolean hasCameraHardware() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
