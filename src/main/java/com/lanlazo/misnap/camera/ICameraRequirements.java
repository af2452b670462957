/*
 * Per-camera settings that CameraWrapper reads to pick a camera and CameraUtils reads for fixed
 * sizes.
 */
package com.lanlazo.misnap.camera;

public interface ICameraRequirements {
    int getFacing();

    boolean isMirrored();

    float getExposureCompensation();

    CameraSize getDefaultPreviewSize();

    CameraSize getMaxPictureSize();

    boolean hasAutoFocus();
}
