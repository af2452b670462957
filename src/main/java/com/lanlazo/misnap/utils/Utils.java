package com.lanlazo.misnap.utils;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

public class Utils {
    private static int cameraId = -1;

    // One of the Surface.ROTATION_* constants.
    public static int getDisplayRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    // Remembers the id of the camera last opened.
    public static void setCameraId(int id) {
        cameraId = id;
    }

    // Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
    public static int getDeviceOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }
}
