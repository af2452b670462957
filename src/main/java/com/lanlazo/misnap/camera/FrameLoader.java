/*
 * Stands in for a camera by loading one still frame and replaying it: raw NV21 YUV bytes from an
 * asset, or an image from an asset or a drawable. open loads the source into frameData, the bytes
 * handed to the preview callback, and into bitmap, a display-sized picture drawn onto the surface
 * holder. width and height record the frame's size, which getParameters reports as the only
 * preview and picture size. startPreview repeats the same frame every 500 ms on the main looper
 * until stopPreview clears the handler. release drops the bitmap and the loaded state.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.lanlazo.imaging.ImageLoader;
import com.lanlazo.imaging.JPEGProcessor;
import com.lanlazo.imaging.PreviewFrameConverter;
import com.lanlazo.misnap.storage.CameraInfoCacher;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves frames loaded from an asset or a drawable resource through the IFrameGenerator methods
 */
public class FrameLoader implements IFrameGenerator {
    protected PreviewCallback previewCallback;
    protected SurfaceHolder surfaceHolder;
    /**
     * Held weakly; each helper that needs a Context does nothing, or fails the load, once it is
     * collected.
     */
    protected WeakReference contextRef;
    protected Handler handler;

    protected byte[] frameData;
    protected Bitmap bitmap;

    protected int width;
    protected int height;

    /**
     * The sourceType and sourceKind codes are read in loadFromSource; orientation is compared with
     * Configuration.ORIENTATION_PORTRAIT.
     */
    protected int sourceType;
    protected int sourceKind;
    protected String sourceName;

    protected boolean loaded;
    protected boolean useBackCamera;
    protected int orientation;

    public FrameLoader(Context context, String sourceName, int sourceType, int frameType, boolean useBackCamera, int devicePortraitOrientation) {
        this.sourceName = sourceName;
        this.sourceType = sourceType;
        this.sourceKind = frameType;

        this.useBackCamera = useBackCamera;
        this.orientation = devicePortraitOrientation;

        this.contextRef = new WeakReference(context);
        this.handler = new Handler(Looper.getMainLooper());

        configureCameraInfoCache();
    }

    private void loadBitmap(Bitmap currentBitmap) {
        // In portrait, frameData comes from the image turned landscape and bitmap from it turned
        // portrait, with whichever form the source lacks made by rotating it.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            // if original image is landscape, rotate it to a portrait for the view
            if (currentBitmap.getWidth() > currentBitmap.getHeight()) {
                frameData = PreviewFrameConverter.toFrameData(currentBitmap);

                bitmap = rotateBitmap(currentBitmap);
            } else {
                // keep the image in portrait but store the frame rotated as if landscape
                frameData = PreviewFrameConverter.toFrameData(rotateBitmap(currentBitmap));

                bitmap = currentBitmap;
            }

            // the frame is landscape, so its width is the portrait bitmap's height
            width = bitmap.getHeight();
            height = bitmap.getWidth();
        } else {
            width = currentBitmap.getWidth();
            height = currentBitmap.getHeight();

            frameData = PreviewFrameConverter.toFrameData(currentBitmap);

            bitmap = currentBitmap;
        }

        // Scaling happens after width and height are taken, so they keep the source pixel size.
        bitmap = scaleToDisplay(bitmap);
    }

    private byte[] toJpegBytes(byte data[], int imgWidth, int imgHeight) {
        // We'll take the YUV NV21 data and compress it to JPEG
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, imgWidth,
                imgHeight, null);

        // The whole frame is compressed at the maximum JPEG quality of 100.
        Rect bitmapSize = new Rect(0, 0, imgWidth, imgHeight);

        int jpegQuality = 100;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        yuvImage.compressToJpeg(bitmapSize, jpegQuality, byteArrayOutputStream);

        return byteArrayOutputStream.toByteArray();
    }

    private int[] parseImageSize(String assetName) throws Exception {
        // asset filename regex pattern example: "3-lines-2-points-landscape-13-degrees-i0-j0-scale1.3-imgsize640x480.yuv"

        Pattern pattern = Pattern.compile(".*imgsize(\\d+)x(\\d+)\\.yuv");

        Matcher matcher = pattern.matcher(assetName);

        boolean foundResult = matcher.matches();

        if (!foundResult) {
            throw new Exception("Your asset filename " + assetName + " doesn't include \"imgsize<width>x<height>\" at the end of the " +
                    "filename.");
        }

        // Digits too long for an int make Integer.valueOf throw NumberFormatException, which
        // loadFromSource catches just like a missing match.
        int[] size  = {Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2))};

        return size;
    }

    private Bitmap rotateBitmap(Bitmap bitmap) {
        // Rotates a landscape into a vertical portrait image
        Matrix matrix = new Matrix();

        // -90 turns the image a quarter turn counter-clockwise, so a 640x480 bitmap comes out
        // 480x640.
        matrix.postRotate(-90);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    private void configureCameraInfoCache() {
        Context context = (Context) contextRef.get();

        if (context != null) {
            // The back camera maps to id 0 and the front camera to id 1 for the cache.
            int loaderCamId = useBackCamera ? 0 : 1;

            CameraInfoCacher cameraInfoCacher = new CameraInfoCacher(context.getApplicationContext(), loaderCamId);

            // Marks preview sizes, picture sizes and focus modes as not cached for that id; this
            // runs at construction and again on release.
            cameraInfoCacher.setPreviewSizesCached( false);
            cameraInfoCacher.setPictureSizesCached( false);
            cameraInfoCacher.setFocusModesCached( false);
        }
    }

    private CameraParametersWrapper buildParameters() {
        // Builds fresh lists on each call, and each size list holds only the loaded frame's size,
        // which is 0x0 before any load. The wrapper's constructor makes the first entries current,
        // so focus starts as auto and flash as torch.
        final List<CameraSize> previewSizes = new ArrayList<>();
        final List<CameraSize> pictureSizes = new ArrayList<>();

        final List<String> focusModes = new ArrayList<>();
        final List<String> flashModes = new ArrayList<>();

        previewSizes.add(new CameraSize(width, height));
        pictureSizes.add(new CameraSize(width, height));

        focusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        focusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        focusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        focusModes.add(Camera.Parameters.FOCUS_MODE_FIXED);
        focusModes.add(Camera.Parameters.FOCUS_MODE_INFINITY);

        flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);

        return new CameraParametersWrapper(previewSizes, pictureSizes, flashModes, focusModes);
    }

    private Bitmap scaleToDisplay(Bitmap bitmap) {
        Context context = (Context) contextRef.get();

        if (context != null) {
            // Stretches to the full display width and height without keeping the aspect ratio;
            // with no Context the bitmap is returned unscaled.
            return Bitmap.createScaledBitmap(
                    bitmap,
                    context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels,
                    true);
        }
        else
        {
            return bitmap;
        }
    }

    @Override
    public void takePicture(PictureCallback pictureCallback) {
        // Compresses the display-scaled bitmap, not the source frame, with quality 50.
        pictureCallback.onPictureData(JPEGProcessor.compress(bitmap, 50));
    }

    @Override
    public ICameraRequirements getRequirements() {
        return useBackCamera ? new BackCameraRequirements() : new FrontCameraRequirements();
    }

    @Override
    public int getCameraId() {
        // Always 0, whichever facing is simulated.
        return 0;
    }

    @Override
    public void open() {
        // isReady reflects whether the last load succeeded; release clears it.
        loaded = loadFromSource();
    }

    @Override
    public void setPreviewCallback(PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    /**
     * Focus cancelling, display orientation and parameter changes have no effect on a loaded
     * frame.
     */
    @Override
    public void cancelAutoFocus() {

    }

    @Override
    public void setDisplayOrientation(int orientation) {

    }

    @Override
    public CameraParametersWrapper getParameters() {
        return buildParameters();
    }

    @Override
    public void stopPreview() {
        // Removes every pending runnable, which stops the repeating frame loop started by
        // startPreview.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void applyParameters(CameraParametersWrapper cameraParametersWrapper) {

    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public void autoFocus(AutoFocusCallback autoFocusCallback) {
        // Reports success at once without any focusing.
        autoFocusCallback.onFocusResult(true);
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    public void startPreview() {
        // Nothing is scheduled unless a frame is loaded and a preview callback is set; the first
        // delivery comes after 500 ms.
        if (loaded && previewCallback != null) {
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The same frameData array is sent on every tick.
                                            previewCallback.onPreviewData(frameData);

                                            // A null surfaceHolder, as after release, throws
                                            // NullPointerException here, which is caught and
                                            // printed.
                                            Canvas canvas = surfaceHolder.lockCanvas();

                                            if (canvas != null && bitmap != null) {
                                                canvas.drawBitmap(bitmap, 0, 0, null);

                                                surfaceHolder.unlockCanvasAndPost(canvas);
                                            }
                                        } catch (NullPointerException exception) {
                                            exception.printStackTrace();
                                        }

                                        // Reposts itself even after a caught exception, so the
                                        // loop runs until stopPreview clears the handler.
                                        handler.postDelayed(this, 500);
                                    }
                                },
                    500);
        }
    }

    @Override
    public void release() {
        surfaceHolder = null;

        // Clearing loaded makes isReady false until open loads again.
        loaded = false;

        if (bitmap != null) {
            // Recycled before the reference is dropped so its pixel memory is freed at once.
            bitmap.recycle();

            bitmap = null;
        }

        configureCameraInfoCache();
    }

    protected void decodeYuvFrame(byte[] data, int imgWidth, int imgHeight) {
        // NV21 is turned into a Bitmap by compressing it to JPEG and decoding that. width and
        // height keep the YUV frame's size, not the rotated bitmap's.
        byte[] jpegData = toJpegBytes(data, imgWidth, imgHeight);

        // Decode Bitmap frame and properly orient portrait
        bitmap = JPEGProcessor.decode(jpegData);

        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            bitmap = rotateBitmap(bitmap);
        }

        width = imgWidth;
        height = imgHeight;

        bitmap = scaleToDisplay(bitmap);
    }

    protected boolean loadFromSource() {
        Context context = (Context) this.contextRef.get();

        if (context != null) {
            // sourceKind 201 reads an asset, 200 a drawable resource; sourceType 101 is a YUV frame, 100 an image
            if (sourceKind == 201) {
                if (sourceType == 101) {
                    // frameData keeps the raw YUV bytes for the preview callback, while the bitmap
                    // is derived from them.
                    frameData = ImageLoader.loadBytes(context, sourceName);

                    int[] imgSize;

                    try {
                        imgSize = parseImageSize(sourceName);
                    } catch (Exception e) {
                        // A name without a parsable size is shown in a toast and the load fails.
                        Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                        return false;
                    }

                    decodeYuvFrame(frameData, imgSize[0], imgSize[1]);

                    return true;
                } else if (sourceType == 100) {
                    loadBitmap(ImageLoader.loadBitmap(context, sourceName));

                    return true;
                }
            } else if (sourceKind == 200) {
                if (sourceType == 100) {
                    int resourceID =
                            context.getResources().getIdentifier(
                                    sourceName,
                                    "drawable",
                                    context.getPackageName());

                    // getIdentifier returns 0 when no drawable has that name, which fails the
                    // load.
                    if (resourceID != 0) {
                        loadBitmap(BitmapFactory.decodeResource(context.getResources(), resourceID));

                        return true;
                    }
                }
            }
        }

        // Also reached for an unknown source code combination or a collected Context.
        return false;
    }
}
