/*
 * Camera operations shared by CameraWrapper, which drives the Android camera, and FrameLoader,
 * which replays a loaded frame. CameraWrapper ignores most calls until open succeeds, and
 * FrameLoader only starts its preview after a successful open.
 */
package com.lanlazo.misnap.camera;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface IFrameGenerator {

    void takePicture(PictureCallback pictureCallback);

    ICameraRequirements getRequirements();

    // should map to Android native camera Id values for front/back/etc.
    int getCameraId();

    void open() throws Exception;

    void setPreviewCallback(PreviewCallback previewCallback);

    void cancelAutoFocus();

    void setDisplayOrientation(int result);

    CameraParametersWrapper getParameters();

    void stopPreview();

    void applyParameters(CameraParametersWrapper cameraParametersWrapper);

    boolean isReady();

    void autoFocus(AutoFocusCallback autoFocusCallback);

    void setPreviewDisplay(SurfaceHolder holder) throws IOException;

    void startPreview();

    void release();
}
