package com.lanlazo.misnap.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags, per camera id, whether the camera's preview sizes, picture sizes and focus modes are
 * cached in the app's preferences.
 */
public class CameraInfoCacher {
    private final SharedPreferences prefs;
    private final String prefix;

    public CameraInfoCacher(Context context, int cameraId) {
        this.prefs = context.getSharedPreferences("misnap.camera.info", Context.MODE_PRIVATE);
        this.prefix = "camera" + cameraId + ".";
    }

    public void setPreviewSizesCached(boolean cached) {
        prefs.edit().putBoolean(prefix + "previewSizesCached", cached).apply();
    }

    public void setPictureSizesCached(boolean cached) {
        prefs.edit().putBoolean(prefix + "pictureSizesCached", cached).apply();
    }

    public void setFocusModesCached(boolean cached) {
        prefs.edit().putBoolean(prefix + "focusModesCached", cached).apply();
    }
}
