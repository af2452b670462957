/*
 * Drives an android.hardware.Camera through the IFrameGenerator methods and registers itself as
 * the camera's preview, picture and autofocus listener, relaying each event to the callback most
 * recently passed in. open picks the first camera whose facing matches the requirements chosen
 * from paramMgr. The IFrameGenerator methods are synchronized, and those that touch the camera do
 * nothing, or report failure, unless it is open and ready. release clears the ready flag, so the
 * object has to be opened again before further use.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.lanlazo.misnap.params.CameraParamMgr;
import com.lanlazo.misnap.utils.Utils;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;

/**
 * Implements the Android-specific low-level interface of the {@link Camera} class.
 */
public class CameraWrapper implements IFrameGenerator, Camera.PreviewCallback, Camera.PictureCallback, Camera.AutoFocusCallback {
    private static final String TAG = CameraManager.class.getName();
    /**
     * Package-visible; open consults it before scanning the cameras.
     */
    CameraHardwareChecker hardwareChecker;
    private AutoFocusCallback autoFocusCallback;
    private PictureCallback pictureCallback;
    private PreviewCallback previewCallback;
    private Camera camera;
    /**
     * Index of the opened camera, -1 until open succeeds; release does not reset it.
     */
    private int cameraId = -1;
    private ICameraRequirements requirements;
    /**
     * Volatile flag set by open and cleared by release; isReady also requires camera to be
     * non-null.
     */
    private volatile boolean ready = false;
    private CameraParamMgr paramMgr;

    public CameraWrapper(Context context, CameraParamMgr paramMgr) {
        this.paramMgr = paramMgr;
        hardwareChecker = new CameraHardwareChecker( context );
    }

    @Override
    public synchronized void takePicture(PictureCallback pictureCallback) {
        if (isReady()) {
            this.pictureCallback = pictureCallback;
            // Only the JPEG callback is registered, and onPictureTaken forwards its bytes to the
            // stored callback.
            camera.takePicture(null, null, null, this);
        }
        else
        {
            // When not ready, the callback is told at once with null instead of waiting for a
            // picture.
            pictureCallback.onPictureData( null );
        }
    }

    @Override
    public synchronized ICameraRequirements getRequirements() {
        return requirements;
    }

    @Override
    public synchronized int getCameraId() {
        return cameraId;
    }

    @Override
    public synchronized void open() throws Exception {
        // Opening an already ready camera is a no-op, so requirements are not recomputed.
        if (ready) {
            return;
        }

        // Camera facing 0 selects the back-camera settings; any other value selects the
        // front-camera settings.
        requirements = paramMgr.getCameraFacing() == 0 ? new BackCameraRequirements() :
                new FrontCameraRequirements();

        if (!hardwareChecker.hasCameraHardware()) {
            throw new Exception("MiSnap: Camera Hardware does not exist");
        }

        // Any camera object still held is released and dropped before the scan.
        if (camera != null) {
            camera.release();
            camera = null;

            ready = false;
        }

        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == requirements.getFacing()) {
                // If Camera.open fails for a matching id, the scan moves on to the next camera
                // with the same facing.
                try {
                    camera = Camera.open(i);

                    cameraId = i;
                    Utils.setCameraId(i);

                    ready = true;

                    break;
                } catch (Exception exception) {
                    if (camera != null) {
                        camera.release();
                        camera = null;
                        ready = false;
                    }
                }
            }
        }

        // Reached when no camera matches the facing or every matching open failed.
        if (camera == null) {
            throw new Exception("MiSnap: Trouble starting native Camera");
        }
    }

    @Override
    public synchronized void setPreviewCallback(PreviewCallback previewCallback) {
        if (isReady()) {
            // null detaches from the camera but keeps the previous callback in the field; a
            // non-null callback routes frames through onPreviewFrame.
            if (previewCallback == null) {
                camera.setPreviewCallback(null);
            } else {
                this.previewCallback = previewCallback;
                camera.setPreviewCallback(this);
            }
        }
    }

    @Override
    public synchronized void cancelAutoFocus() {
        if (isReady()) {
            camera.cancelAutoFocus();
        }
    }

    @Override
    public synchronized void setDisplayOrientation(int orientation) {
        if (isReady()) {
            camera.setDisplayOrientation(orientation);
        }
    }

    @Override
    public synchronized CameraParametersWrapper getParameters() {
        if (isReady()) {
            try {
                // A RuntimeException from the camera is printed and null is returned, the same as
                // when not ready.
                return new CameraParametersWrapper(camera.getParameters());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public synchronized void stopPreview() {
        if (isReady()) {
            camera.stopPreview();
        }
    }

    @Override
    public synchronized void applyParameters(CameraParametersWrapper cameraParametersWrapper) {
        if (isReady()) {
            // Starts from the device's current parameters so settings this wrapper does not carry
            // are kept; the preview and picture sizes must be non-null.
            android.hardware.Camera.Parameters parameters = camera.getParameters();

            parameters.setPreviewSize(cameraParametersWrapper.getPreviewSize().getWidth(), cameraParametersWrapper.getPreviewSize().getHeight());
            parameters.setPictureSize(cameraParametersWrapper.getPictureSize().getWidth(), cameraParametersWrapper.getPictureSize().getHeight());
            parameters.setPreviewFormat(cameraParametersWrapper.getPreviewFormat());
            parameters.setPictureFormat(cameraParametersWrapper.getPictureFormat());
            parameters.setJpegQuality(cameraParametersWrapper.getJpegQuality());

            // A null flash or focus mode leaves the device's current mode unchanged.
            if (cameraParametersWrapper.getFlashMode() != null) {
                parameters.setFlashMode(cameraParametersWrapper.getFlashMode());
            }

            if (cameraParametersWrapper.getFocusMode() != null) {
                parameters.setFocusMode(cameraParametersWrapper.getFocusMode());
            }

            if (cameraParametersWrapper.getRotation() != Integer.MIN_VALUE) {
                parameters.setRotation(cameraParametersWrapper.getRotation());
            }

            Iterator<String> extraParamsIterator =
                    cameraParametersWrapper.getExtraParams().keys();

            // Each extra key is written as an int; a value that getInt cannot read is printed and
            // skipped.
            while (extraParamsIterator.hasNext()) {
                String key = extraParamsIterator.next();

                try {
                    parameters.set(key, cameraParametersWrapper.getExtraParams().getInt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // None of the changes reach the camera until this single setParameters call.
            camera.setParameters(parameters);
        }
    }

    @Override
    public synchronized boolean isReady() {
        return (camera != null) && ready;
    }

    @Override
    public synchronized void autoFocus(AutoFocusCallback autoFocusCallback) {
        if (isReady()) {
            this.autoFocusCallback = autoFocusCallback;
            camera.autoFocus(this);
        } else {
            // When not ready, a failed focus is reported at once.
            autoFocusCallback.onFocusResult(false);
        }
    }

    @Override
    public synchronized void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IOException {
        if (isReady()) {
            camera.setPreviewDisplay(surfaceHolder);
        }
    }

    @Override
    public synchronized void startPreview() {
        if (isReady()) {
            camera.startPreview();
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Called by the camera after autoFocus; forwards the result to the callback stored by the
        // latest autoFocus call.
        autoFocusCallback.onFocusResult(success);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The camera argument shadows the field; data is forwarded only when the camera passes a
        // non-null instance.
        if (camera != null) {
            pictureCallback.onPictureData(data);
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if (camera != null) {
            previewCallback.onPreviewData(bytes);
        }
    }

    @Override
    public synchronized void release() {
        if (isReady()) {
            // ready is cleared before the camera is released and the reference is kept, so isReady
            // turns false and the guarded methods stop touching it.
            ready = false;

            camera.release();
        }
    }
}
