/*
 * Fixed settings for the front-facing camera: mirrored, no exposure compensation, a 640x480
 * default preview, a 1280x720 maximum picture and no autofocus.
 */
package com.lanlazo.misnap.camera;

import android.hardware.Camera;

public class FrontCameraRequirements implements ICameraRequirements {
    @Override
    public int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isMirrored() {
        return true;
    }

    @Override
    public float getExposureCompensation() {
        return 0;
    }

    @Override
    public CameraSize getDefaultPreviewSize() {
        return new CameraSize(640, 480);
    }

    @Override
    public CameraSize getMaxPictureSize() {
        // Returned by selectPreviewSize in place of any search when useMaxPictureSize is set.
        return new CameraSize(1280, 720);
    }

    @Override
    public boolean hasAutoFocus() {
        return false;
    }
}
