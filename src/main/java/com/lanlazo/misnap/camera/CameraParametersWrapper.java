/*
 * Holds a detached copy of camera settings that callers can read and change before
 * CameraWrapper.applyParameters writes them back to the device. One constructor snapshots a live
 * Camera.Parameters and converts its sizes to CameraSize. The other takes ready-made lists, as
 * FrameLoader does, and picks the first entry of each as the current value. Integer extras
 * gathered in a JSONObject are copied into the device parameters by key when the settings are
 * applied.
 */
package com.lanlazo.misnap.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraParametersWrapper {
    private int pictureFormat;
    private int jpegQuality;
    private CameraSize pictureSize;
    private int previewFormat;
    // Integer.MIN_VALUE means no rotation is applied to the camera
    private int rotation = Integer.MIN_VALUE;
    private CameraSize previewSize;
    private String flashMode;
    private String focusMode;

    /**
     * Raw lists where the size lists hold CameraSize and the mode lists hold String; the getters
     * return these same list objects, not copies.
     */
    private List supportedPictureSizes;
    private List supportedPreviewSizes;
    private List supportedFlashModes;
    private List supportedFocusModes;

    /**
     * Extra integer parameters keyed by camera parameter name; calling putExtraInt again with an
     * existing key replaces its value.
     */
    private JSONObject extraParams = new JSONObject();

    CameraSize toCameraSize(Camera.Size size) {
        return new CameraSize(size.width, size.height);
    }

    /**
     * Every element must be a Camera.Size or the cast throws ClassCastException; the result keeps
     * the input order.
     */
    List convertSizes(List sizes) {
        ArrayList cameraSizes = new ArrayList();

        for (Camera.Size size : (List<Camera.Size>) sizes) {
            cameraSizes.add(new CameraSize(size.width, size.height));
        }

        return cameraSizes;
    }

    public CameraParametersWrapper(Camera.Parameters wrappedParameters) {

        this.supportedPreviewSizes = convertSizes(wrappedParameters.getSupportedPreviewSizes());
        this.supportedPictureSizes = convertSizes(wrappedParameters.getSupportedPictureSizes());
        this.supportedFlashModes = wrappedParameters.getSupportedFlashModes();
        this.supportedFocusModes = wrappedParameters.getSupportedFocusModes();
        this.flashMode = wrappedParameters.getFlashMode();
        this.focusMode = wrappedParameters.getFocusMode();
        this.previewSize = toCameraSize(wrappedParameters.getPreviewSize());
        this.pictureSize = toCameraSize(wrappedParameters.getPictureSize());
        this.previewFormat = wrappedParameters.getPreviewFormat();
        this.pictureFormat = wrappedParameters.getPictureFormat();
        this.jpegQuality = wrappedParameters.getJpegQuality();
    }

    /**
     * Formats and JPEG quality stay 0 here, and a null or empty list leaves its matching current
     * value null; applyParameters needs non-null preview and picture sizes.
     */
    public CameraParametersWrapper(List supportedPreviewSizes, List supportedPictureSizes, List supportedFlashModes, List supportedFocusModes) {

        this.supportedPreviewSizes = supportedPreviewSizes;
        this.supportedPictureSizes = supportedPictureSizes;
        this.supportedFlashModes = supportedFlashModes;
        this.supportedFocusModes = supportedFocusModes;

        if (supportedFlashModes != null && !supportedFlashModes.isEmpty()) {
            // The first listed mode becomes current, so list order decides the default;
            // FrameLoader's list makes torch the flash mode.
            this.flashMode = (String) supportedFlashModes.get(0);
        }

        if (supportedFocusModes != null && !supportedFocusModes.isEmpty()) {
            this.focusMode = (String) supportedFocusModes.get(0);
        }

        if (supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty()) {
            this.previewSize = (CameraSize) supportedPreviewSizes.get(0);
        }

        if (supportedPictureSizes != null && !supportedPictureSizes.isEmpty()) {
            this.pictureSize = (CameraSize) supportedPictureSizes.get(0);
        }
    }

    public List getSupportedPreviewSizes() {
        return this.supportedPreviewSizes;
    }

    public List getSupportedPictureSizes() {
        return this.supportedPictureSizes;
    }

    public List getSupportedFlashModes() {
        return this.supportedFlashModes;
    }

    public List getSupportedFocusModes() {
        return this.supportedFocusModes;
    }

    public String getFlashMode() {
        return this.flashMode;
    }

    public String getFocusMode() {
        return this.focusMode;
    }

    public CameraSize getPreviewSize() {
        return this.previewSize;
    }

    public CameraSize getPictureSize() {
        return this.pictureSize;
    }

    public int getPreviewFormat() {
        return this.previewFormat;
    }

    public int getPictureFormat() {
        return this.pictureFormat;
    }

    public int getJpegQuality() {
        return this.jpegQuality;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    /**
     * The setters replace the size with a new CameraSize instead of altering one that may also sit
     * in a supported list.
     */
    public void setPreviewSize(int width, int height) {
        this.previewSize = new CameraSize(width, height);
    }

    public void setPictureSize(int width, int height) {
        this.pictureSize = new CameraSize(width, height);
    }

    public void setPreviewFormat(int previewFormat) {
        this.previewFormat = previewFormat;
    }

    public void setPictureFormat(int pictureFormat) {
        this.pictureFormat = pictureFormat;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /**
     * Returns the Integer.MIN_VALUE sentinel by default, which makes applyParameters skip
     * setRotation.
     */
    public int getRotation() {
        return this.rotation;
    }

    public void putExtraInt(String key, int value) {
        // A failed JSON put is printed and the key is dropped instead of being thrown to the
        // caller.
        try {
            this.extraParams.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returned live, so changes made through it reach the next applyParameters call.
     */
    public JSONObject getExtraParams() {
        return this.extraParams;
    }

}
