/*
 * Drives the back camera for the check capture screen: once the surface exists it opens and sets
 * up the camera and starts the preview, and surfaceDestroyed releases it. onSizeChanged gives the
 * activity the crop frame in fractions and in pixels. onPreviewFrame reads cropRect from the
 * activity and searches each frame on a background executor, one frame at a time, then posts the
 * corners to the main thread. focusOnArea sets focus and metering, takes the photo and stores the
 * JPEG on the activity.
 */
package com.alvetec.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.alvetec.AppExecutors;
import com.alvetec.activities.CameraActivity;
import com.alvetec.viplibrary.VIPLibrary;
import com.alvetec.viplibrary.VIPQuadrilateral;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The back camera's live preview for CameraActivity. After layout it gives the activity the crop
 * frame (a check-shaped 2.2:1 box over 90% of the view); each preview frame is searched for the
 * check's corners, which go to the overlay in view coordinates; focusOnArea focuses and then takes
 * the photo, which goes to the activity as JPEG bytes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final CameraActivity activity;
    private Camera camera;
    /**
     * Read once after setup; onPreviewFrame measures frames against it and does nothing while it
     * is null.
     */
    private Camera.Size previewSize;
    // A preview frame is being searched; frames that arrive meanwhile are skipped.
    private volatile boolean detecting;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be the CameraActivity itself; any other context fails this cast.
        this.activity = (CameraActivity) context;
        getHolder().addCallback(this);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Fits the width first and falls back to the height. On 1080x1920 the box is 972x441.8,
        // under 1728, so it stays; on 2400x800 the first try gives 2160x981.8, over 720, so it
        // becomes 1584x720.
        float frameWidth = width * 0.9f;
        float frameHeight = frameWidth / 2.2f;
        if (frameHeight > height * 0.9f) {
            frameHeight = height * 0.9f;
            frameWidth = frameHeight * 2.2f;
        }
        float left = (width - frameWidth) / 2, top = (height - frameHeight) / 2;
        // The preview fills the view, so fractions of the view are fractions of the photo too.
        activity.normalizedCrop = new RectF(left / width, top / height, (left + frameWidth) / width, (top + frameHeight) / height);
        activity.cropRect = new RectF(activity.normalizedCrop);
        // The pixel values are truncated: on 1080x1920, left 54 and top 739.1 give Rect(54, 739,
        // 1026, 1180).
        activity.cropBounds = new Rect((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight));
        // Last: the activity waits for viewBounds before it builds the overlay.
        activity.viewBounds = new Rect(0, 0, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int id = 0;
            // Looks for a back-facing camera; the bound stops the loop at the last id, so when
            // none faces back the last camera is opened.
            while (id < Camera.getNumberOfCameras() - 1 && getCameraInfo(id, info).facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                id++;
            }
            camera = Camera.open(id);
            camera.setPreviewDisplay(holder);
            // Surface.ROTATION_0..270 are 0..3 quarter turns.
            int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // Sensor orientation minus display rotation, kept in 0..359. A sensor at 90 on an
            // unrotated display gives 90; with the display at ROTATION_90 it gives 0.
            int orientation = (getCameraInfo(id, info).orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(orientation);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(orientation);
            // Keeps the supported picture size with the most pixels; on a tie the earlier size
            // stays.
            Camera.Size largest = parameters.getSupportedPictureSizes().get(0);
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                if (size.width * size.height > largest.width * largest.height) {
                    largest = size;
                }
            }
            parameters.setPictureSize(largest.width, largest.height);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            // Read from the parameters just applied; this is the frame size onPreviewFrame works
            // with.
            previewSize = parameters.getPreviewSize();
            startPreview(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the shared info object and returns it, so the result can be read inline as in the loop
     * condition.
     */
    private static Camera.CameraInfo getCameraInfo(int id, Camera.CameraInfo info) {
        Camera.getCameraInfo(id, info);
        return info;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Restarts the live preview; with searchCorners the frames are searched for the check again.
     */
    public void startPreview(boolean searchCorners) {
        if (camera != null) {
            // Without searchCorners the preview runs but onPreviewFrame is not called, so the
            // overlay keeps its last corners.
            camera.setPreviewCallback(searchCorners ? this : null);
            camera.startPreview();
        }
    }

    public void stopPreview() {
        // Unlike surfaceDestroyed the camera stays open, so startPreview can resume it.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /**
     * Flash mode "off", "auto" or "on"; false when the camera lacks it.
     */
    public boolean setFlashMode(String mode) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes gives null on a camera without a flash, so both checks are
        // needed.
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }

    /**
     * Focuses on area (camera coordinates, -1000..1000), measuring light there too, then takes the
     * photo; a failed focus is reported to the activity. cameraMode is the overlay's mode (0 auto,
     * 1 manual): both take the photo.
     */
    public void focusOnArea(Rect area, int cameraMode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // One area at the highest weight serves both focus and metering; each is set only when the
        // camera allows at least one area.
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(areas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        camera.setParameters(parameters);
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera focused) {
                if (!success) {
                    activity.onFocusFailed();
                    return;
                }
                // Only the JPEG callback is given. The preview stops once the picture is taken;
                // startPreview has to run again to resume it.
                focused.takePicture(null, null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] jpeg, Camera taken) {
                        activity.capturedImage = jpeg;
                        activity.resetCapture();
                    }
                });
            }
        });
    }

    @Override
    public void onPreviewFrame(final byte[] frame, Camera source) {
        // Skips frames while one is being searched, before the camera is set up, or before
        // onSizeChanged has set the crop.
        if (detecting || previewSize == null || activity.cropRect == null) {
            return;
        }
        detecting = true;
        // Copied to locals so the background task and toView use the size the frame was taken at.
        final int frameWidth = previewSize.width, frameHeight = previewSize.height;
        AppExecutors.getInstance().getDiskIO().execute(new Runnable() {
            public void run() {
                try {
                    // The crop is read from the activity at this moment, on the background thread;
                    // on a null result the overlay is not updated.
                    JSONObject found = VIPLibrary.Companion.cropToJson(frame, new Rect(0, 0, frameWidth, frameHeight), activity.cropRect);
                    if (found != null) {
                        // get throws if the key is missing; the catch below logs it and the frame
                        // is dropped.
                        final VIPQuadrilateral quad = (VIPQuadrilateral) found.get(VIPLibrary.Companion.getQuadPointsKeyNew());
                        AppExecutors.getInstance().getMainThread().execute(new Runnable() {
                            public void run() {
                                activity.updateOverlayCorners(toView(quad.getTopLeft(), frameWidth, frameHeight), toView(quad.getTopRight(), frameWidth, frameHeight),
                                        toView(quad.getBottomLeft(), frameWidth, frameHeight), toView(quad.getBottomRight(), frameWidth, frameHeight));
                            }
                        });
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in every case so the next frame can be searched; the overlay update
                    // may still be waiting on the main thread.
                    detecting = false;
                }
            }
        });
    }

    private Point toView(Point framePoint, int frameWidth, int frameHeight) {
        // Scales frame pixels to view pixels with integer division. A 1280x720 frame on a
        // 1080x1920 view maps (640, 360) to (540, 960).
        return new Point(framePoint.x * getWidth() / frameWidth, framePoint.y * getHeight() / frameHeight);
    }
}
