/*
 * Chooses preview and picture sizes from a camera's supported lists and works out how far the
 * preview must be turned for the current display. selectPreviewSize ranks sizes by closeness of
 * aspect ratio and then by area. findClosestSize ranks them by width and ratio deviation. Each
 * falls back to a looser search when nothing qualifies, and findSizeByWidth is the last such
 * fallback. applyDisplayOrientation pushes the computed rotation to any IFrameGenerator.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import com.lanlazo.misnap.params.CameraParamMgr;
import com.lanlazo.misnap.utils.Utils;

import java.util.List;

/**
 * Helpers for choosing camera sizes and the display orientation
 */
public class CameraUtils {

    // orientation the camera preview has to be turned by to match the current display rotation
    public int getDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();

        // Fills info with the sensor's mounting orientation and its facing for this id; any
        // unlisted display rotation below leaves degrees at 0.
        Camera.getCameraInfo( cameraId, info );

        int degrees = 0;
        int rotation = Utils.getDisplayRotation(context);

        switch (rotation) {
            case Surface.ROTATION_0:   degrees =   0;break;
            case Surface.ROTATION_90:  degrees =  90;break;
            case Surface.ROTATION_180: degrees = 180;break;
            case Surface.ROTATION_270: degrees = 270;break;
        }

        int result;

        // Front camera: add the display degrees, then take the complement; e.g. sensor 270 at
        // display 90 gives (270+90)%360=0, then (360-0)%360=0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else
        {
            // Back camera: subtract the display degrees, with +360 keeping the value non-negative;
            // sensor 90 gives 90 at display 0 and 0 at display 90.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /*
     * Returns the fixed size of the requirements when asked to; else the supported preview size of at least 640x480
     * that comes closest to the aspect ratio of width x height, else the biggest one that fits into width x height.
     * Returns null when the chosen size is lower than 600 and the parameters ask for a high resolution preview.
     * */
    public CameraSize selectPreviewSize(final int width, final int height, final CameraParamMgr paramMgr,
                                      final IFrameGenerator cameraWrapper,
                                      final List<CameraSize> supportedPreviewSizes, final boolean useMaxPictureSize,
                                      final boolean useDefaultPreviewSize, final ICameraRequirements requirements) {

        // Both flags are checked before the list, so they return a size even when the supported
        // list is null or empty.
        if (useMaxPictureSize) {
            return requirements.getMaxPictureSize();
        }

        if (useDefaultPreviewSize) {
            return requirements.getDefaultPreviewSize();
        }

        if (supportedPreviewSizes == null || supportedPreviewSizes.size() == 0) {
            return null;
        }

        CameraSize bestMatch = null;

        // if there's a preview size with the same aspect ratio AND same or similar size -- use it; otherwise closest will do
        double targetAspectRatio = (double) width / height;
        // Starts at MAX_VALUE so that, for positive width and height, the first size of at least
        // minArea beats it.
        double bestAspectRatio = Double.MAX_VALUE;

        // choose a preview size that is at least 640 x 480
        int minArea = 640 * 480;

        for (Object s : supportedPreviewSizes) {
            CameraSize size = (CameraSize) s;

            double proposedAspectRatio = (double) size.getWidth() / size.getHeight();
            int area = size.getWidth() * size.getHeight();

            // An exact ratio match of at least 640x480 is taken and skips the distance test; later
            // exact matches replace earlier ones, so the last one in list order is kept.
            if (targetAspectRatio == proposedAspectRatio &&
                    (targetAspectRatio == bestAspectRatio ||
                    targetAspectRatio != bestAspectRatio)) {
                if (area >= minArea) {
                    bestMatch = size;
                    bestAspectRatio = proposedAspectRatio;

                    continue;
                }
            }

            // Otherwise the size closest in ratio wins; e.g. for a 1920x1080 target (1.778),
            // 1280x800 at 1.6 beats 800x600 at 1.333. Ties keep the earlier size because the test
            // is strict.
            if (Math.abs(targetAspectRatio - proposedAspectRatio) < Math.abs(targetAspectRatio - bestAspectRatio) && area >= minArea) {
                bestMatch = size;
                bestAspectRatio = proposedAspectRatio;
            }
        }

        // fallback to smaller closest size
        if (bestMatch == null) {

            // Only sizes fitting inside width x height count here. The first one is taken, and a
            // later one replaces it if it is wider or taller with an area above the running
            // minArea, which then becomes its area. E.g. in a 600x500 view, 320x240 is taken
            // first, then 480x360 replaces it since 172800 > 76800.
            for (Object s : supportedPreviewSizes) {
                CameraSize size = (CameraSize) s;

                if (!(size.getWidth() <= width && size.getHeight() <= height)) {
                    continue;
                }

                int area = size.getWidth() * size.getHeight();

                if (bestMatch == null ||
                        ((size.getWidth() > bestMatch.getWidth() ||
                                size.getHeight() > bestMatch.getHeight()) &&
                                area > minArea)) {
                    bestMatch = size;
                    minArea = area;
                }
            }
        }

        int maxHeightForWhichSizeDownshiftingIsPermitted = 600;

        if (bestMatch != null) {
            if (maxHeightForWhichSizeDownshiftingIsPermitted > bestMatch.getHeight() && paramMgr.requiresHighResPreview()) {
                return null;
            }
        } else if (supportedPreviewSizes.size() == 1) {
            // nothing matched, so the only size there is has to do
            return supportedPreviewSizes.get( 0 );
        }

        return bestMatch;
    }

    /**
     * desiredWidth is used only by the findSizeByWidth fallback, while the search itself uses
     * desiredSize's width. An exact equals match returns desiredSize itself.
     */
    public CameraSize findClosestSize(List<CameraSize> supportedSizes, CameraSize desiredSize, int desiredWidth, float acceptableDesiredAspectRatioDeviation) {

        if (supportedSizes != null && desiredSize != null) {
            // A zero height would make the aspect ratio infinite, so such a request yields null.
            if (desiredSize.getHeight() == 0) {
                return null;
            }

            if (supportedSizes.contains(desiredSize)) {
                return desiredSize;
            }

            double desiredAspectRatio = (double) desiredSize.getWidth() / desiredSize.getHeight();

            int desiredWidthValue = desiredSize.getWidth();

            double minimalWidthDifference = Double.MAX_VALUE;

            CameraSize closestSize = null;

            for (CameraSize size : supportedSizes) {
                double currentDifference = Math.abs(size.getWidth() - desiredWidthValue);

                double currentAspectRatio = (double) size.getWidth() / size.getHeight();

                // A candidate must be at least as wide as desired and at least 9/16 of that width
                // tall (1080 for 1920), and within the allowed ratio deviation. Because the test
                // uses <=, a later size with an equal width gap replaces an earlier one.
                if ((currentDifference <= minimalWidthDifference) &&
                        size.getWidth() >= desiredWidthValue &&
                        size.getHeight() >= (desiredWidthValue * 0.5625)) {

                    if (Math.abs(currentAspectRatio - desiredAspectRatio) <= acceptableDesiredAspectRatioDeviation) {
                        minimalWidthDifference = currentDifference;

                        closestSize = size;
                    }
                }
            }

            // If nothing passes the ratio test, search by desiredWidth alone, which may still
            // return null.
            if (closestSize == null) {
                closestSize = findSizeByWidth(supportedSizes, desiredWidth);
            }

            return closestSize;
        }

        return null;
    }

    /**
     * Picks the size whose width is nearest to desiredWidth from above, with height of at least
     * desiredWidth*0.5625; e.g. 1280 needs width >= 1280 and height >= 720. Ties go to the later
     * size, and if nothing fits the result is null.
     */
    public CameraSize findSizeByWidth(List<CameraSize> supportedSizes, int desiredWidth) {
        if (supportedSizes == null) {
            return null;
        }

        CameraSize closestSize = null;
        double minimalWidthDifference = Double.MAX_VALUE;

        for (CameraSize size : supportedSizes) {
            double currentDifference = Math.abs(size.getWidth() - desiredWidth);

            if ((currentDifference <= minimalWidthDifference) &&
                    size.getWidth() >= desiredWidth &&
                    size.getHeight() >= (desiredWidth * 0.5625)) {

                minimalWidthDifference = currentDifference;

                closestSize = size;
            }
        }

        return closestSize;
    }

    public void applyDisplayOrientation(Context context, final IFrameGenerator cameraWrapper, int cameraId) {
        int camDisplayOrientation = getDisplayOrientation(context, cameraId);

        cameraWrapper.setDisplayOrientation(camDisplayOrientation);
    }

}
