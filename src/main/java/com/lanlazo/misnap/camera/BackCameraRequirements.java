/*
 * Fixed settings for the back-facing camera: not mirrored, no exposure compensation, a 1280x720
 * default preview, a 1920x1080 maximum picture and autofocus support.
 */
package com.lanlazo.misnap.camera;

import android.hardware.Camera;

public class BackCameraRequirements implements ICameraRequirements {
    @Override
    public int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public boolean isMirrored() {
        return false;
    }

    @Override
    public float getExposureCompensation() {
        return 0;
    }

    @Override
    public CameraSize getDefaultPreviewSize() {
        // Returned by selectPreviewSize, skipping its search, when the default preview size is
        // requested.
        return new CameraSize(1280, 720);
    }

    @Override
    public CameraSize getMaxPictureSize() {
        return new CameraSize(1920, 1080);
    }

    @Override
    public boolean hasAutoFocus() {
        return true;
    }
}
