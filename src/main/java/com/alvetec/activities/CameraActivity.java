/*
 * Runs the camera screen that captures one side of a check, processes the shot off the main
 * thread, and returns color and black-and-white image bytes to the caller. onCreate wires the
 * views and either opens the instruction screen or starts CreateOverlayTask, which builds the
 * overlay once viewBounds is set. Code outside this class stores a frame in capturedImage and
 * calls resetCapture. resetCapture swaps the live preview for a review screen and runs
 * processCapture. processCapture crops, validates and encodes the image on the disk executor, then
 * either reports failures or enables accept. Accept returns colorImageBytes and bwImageBytes with
 * result code 1. Reject restarts the preview, and the brightness slider re-renders the
 * black-and-white image.
 */
package com.alvetec.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.jalretia.Log;
import com.jalretia.MainActivity;
import com.alvetec.AppExecutors;
import com.alvetec.imageproc.ImageProcessing;
import com.alvetec.model.DepositModel;
import com.alvetec.views.CameraOverlay;
import com.alvetec.views.CameraPreview;
import com.alvetec.views.FocusRectView;
import com.alvetec.rdcframework.views.VIPViewUtils;
import com.alvetec.viplibrary.RearEndorsementTest;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.sacu.mobile.R;

public class CameraActivity extends Activity {
    /**
     * Shared singleton that supplies the endorsement rectangle, the per-side error maps and the
     * endorsement messages, and receives endorsementResult after a back-side capture.
     */
    private DepositModel depositModel;
    /**
     * Holds the processed color image between processCapture and later brightness changes. It is
     * created in onCreate for the chosen side and released in onDestroy.
     */
    private ImageProcessing imageProcessing;

    private CameraPreview cameraPreview;
    private FocusRectView focusRectView;
    /**
     * Stays null until CreateOverlayTask finishes. The toggle listener and onActivityResult check
     * for null, but resetCapture, focusAt, showOverlayIcon, onFocusFailed and the reject listener
     * expect it to exist.
     */
    public CameraOverlay cameraOverlay;

    /**
     * Read from the intent extra and defaulting to true, it picks the side-specific branches: no
     * endorsement rectangle when cropping, which error map is read, the instruction request code
     * and the overlay icon.
     */
    private boolean frontCamera;
    /**
     * Set in onPause and never cleared, so onResume restarts the preview only on a resume that
     * follows a pause.
     */
    private boolean paused = false;
    /**
     * Cycle state for updateFlashMode, where 0 follows "off", 1 follows "auto" and 2 follows "on".
     */
    private int flashMode = 0;

    /**
     * CreateOverlayTask polls viewBounds until something outside this class sets it.
     * showOverlayIcon uses its width and height, and cropBounds is handed to cropCheckImage.
     */
    public Rect viewBounds, cropBounds;
    /**
     * normalizedCrop holds fractions that showOverlayIcon multiplies by the viewBounds size.
     * cropRect goes to cropCheckImage unchanged.
     */
    public RectF normalizedCrop, cropRect;

    private ImageButton flashButton;
    private ToggleButton cameraModeToggle;
    private ImageButton infoButton;

    private ImageView zoomImage;
    private ProgressBar progressBar;
    private ImageButton rejectButton;
    private ImageButton acceptButton;
    private SeekBar brightnessSlider;

    private RelativeLayout layoutView;
    private RelativeLayout toolbarCameraLayout;
    private RelativeLayout toolbarPreviewLayout;
    private TextView labelText;

    /**
     * Raw bytes decoded by BitmapFactory in processCapture, which sets the field to null right
     * after decoding so the buffer can be collected.
     */
    public byte[] capturedImage;
    /**
     * JPEG bytes at quality 30 of the cropped color image. These, together with bwImageBytes
     * (PNG), are what the accept listener returns.
     */
    private byte[] colorImageBytes;
    /**
     * Written by processCapture and again by each brightness change, so accept always returns the
     * most recent black-and-white version.
     */
    private byte[] bwImageBytes;

    /**
     * Waits on a background thread until viewBounds is set, then builds the overlay on the main
     * thread. The activity is held weakly so the polling loop does not keep a destroyed activity
     * alive.
     */
    private class CreateOverlayTask extends AsyncTask<Void, Void, Void> {
        WeakReference activityRef;

        CreateOverlayTask() {
            this.activityRef = new WeakReference(CameraActivity.this);
        }

        protected Void doInBackground(Void... params) {
            // Wait until the preview has reported its view bounds
            while (true) {
                try {
                    // The loop also stops when the reference is cleared. If that happens,
                    // onPostExecute still runs, using the enclosing instance.
                    CameraActivity activity = (CameraActivity) this.activityRef.get();
                    while (activity != null && activity.viewBounds == null) {
                        Thread.sleep(100);
                        activity = (CameraActivity) this.activityRef.get();
                    }
                    // Only this return ends the outer loop. An exception, for example an
                    // interrupted sleep, is printed and the wait starts again.
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onPostExecute(Void result) {
            cameraOverlay = new CameraOverlay(CameraActivity.this);
            // Sharing the preview's layout params makes the overlay cover exactly the preview
            // area.
            cameraOverlay.setLayoutParams(cameraPreview.getLayoutParams());
            // The checked toggle maps to overlay mode 0 and the unchecked toggle to mode 1. The
            // same mapping is used wherever the mode is restored.
            cameraOverlay.setCameraMode(cameraModeToggle.isChecked() ? 0 : 1);
            CameraActivity.this.showOverlayIcon(CameraActivity.this.frontCamera ? R.drawable.drawable_camera_icon_overlay : R.drawable.deposit_overlay_icon);
            layoutView.addView(cameraOverlay);
            getIntent().getExtras();
            labelText.setText(getIntent().getExtras().getString("com.alvetec.deposit.overlay.title"));
            // The overlay is added last, so the label and camera controls are raised again to stay
            // drawn above it.
            labelText.bringToFront();
            flashButton.bringToFront();
            cameraModeToggle.bringToFront();
        }
    }



    /**
     * Maps a touch point in preview pixels onto a -1000..1000 grid and returns a 200-unit square
     * whose top-left corner is that point. The corner is clamped to 800 so the square never passes
     * 1000. Example: width 1000 and x = 950 gives 950/1000*2000-1000 = 900, which is clamped to
     * 800, giving left 800 and right 1000. x = 0 gives -1000.
     */
    private Rect focusRectFor(int x, int y) {
        int left = Float.valueOf((((float) x) / ((float) this.cameraPreview.getWidth())) * 2000.0f - 1000.0f).intValue();
        int top = Float.valueOf((((float) y) / ((float) this.cameraPreview.getHeight())) * 2000.0f - 1000.0f).intValue();
        left = Math.min(Math.max(left, -1000), 800);
        top = Math.min(Math.max(top, -1000), 800);
        return new Rect(left, top, left + 200, top + 200);
    }

    /**
     * Runs the capture pipeline on the disk executor behind a modal, non-cancelable progress
     * dialog. failedFields collects failure keys from the image steps and is read afterwards on
     * the main thread. With capturedImage null, nothing is decoded, no field fails, and the
     * main-thread step enables accept.
     */
    private void processCapture() {
        final ProgressDialog m_Dialog = new ProgressDialog(this);
        m_Dialog.setMessage(getResources().getString(R.string.processingv8));
        m_Dialog.setIndeterminate(true);
        m_Dialog.setCancelable(false);
        m_Dialog.getWindow().clearFlags(2);
        m_Dialog.show();
        final StringBuilder failureMessage = new StringBuilder();
        final ArrayList<String> failedFields = new ArrayList<>();
        AppExecutors.getInstance().getDiskIO().execute(new Runnable() {
            public void run() {
                try {

                        if (capturedImage != null) {
                            failedFields.clear();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            Bitmap bmp = BitmapFactory.decodeByteArray(capturedImage, 0, capturedImage.length, options);
                            capturedImage = null;
                            MainActivity.runGarbageCollection();
                            Point[] corners = new Point[4];
                            // Crop fills corners and may add keys to failedFields. The back side
                            // passes the endorsement rectangle stored in the model, and the front
                            // passes null.
                            Bitmap colorImage = imageProcessing.cropCheckImage(bmp, corners, failedFields, frontCamera ? null : depositModel.item.config.getEndorsementRect(), cropRect, cropBounds);

                            // The full-size source is recycled as soon as the crop exists, so two
                            // large bitmaps are not held together.
                            bmp.recycle();
                            MainActivity.runGarbageCollection();
                            if (colorImage != null) {
                                colorImage = imageProcessing.validateCheckImage(colorImage, corners, failedFields, frontCamera ? null : depositModel.item.config.getEndorsementRect());
                            }
                            if (colorImage != null) {
                                // The color image is kept in imageProcessing only when nothing
                                // failed. A front capture also stores its full size as the
                                // endorsement rectangle that a later back capture reads.
                                if (failedFields.size() == 0) {
                                    imageProcessing.setColorImage(colorImage);
                                    if (frontCamera) {
                                        depositModel.item.config.setEndorsementRect(new Rect(0, 0, colorImage.getWidth(), colorImage.getHeight()));
                                    }
                                }
                                // The scaled color preview is produced only when the memory class
                                // is above 32. Example: a 2000-pixel-wide image and
                                // windowWidth*screenDensity = 1080 give a scale of 0.54. A
                                // narrower image keeps a scale of 1, so it is never enlarged.
                                if (((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass() > 32) {
                                    float scale = (MainActivity.windowWidth * MainActivity.screenDensity) / ((float)colorImage.getWidth());
                                    if (scale > 1.0f) {
                                        scale = 1.0f;
                                    }
                                    final Bitmap finalColorImage = Bitmap.createScaledBitmap(colorImage, (int) (((float) colorImage.getWidth()) * scale), (int) (((float) colorImage.getHeight()) * scale), false);
                                    zoomImage.post(new Runnable() {
                                        public void run() {
                                            zoomImage.setImageBitmap(finalColorImage);
                                        }
                                    });
                                }
                                Bitmap finalBWImage;
                                // The black-and-white image, both encodings and the endorsement
                                // test happen only when cropping and validation reported nothing.
                                // Otherwise the color image is recycled and the failure dialog
                                // follows.
                                if (failedFields.size() == 0) {
                                    finalBWImage = imageProcessing.createBWImage(failedFields);
                                    // "UpsideDown" is treated as fixable: it is removed from the
                                    // failures and the color image is rotated 180 degrees before
                                    // encoding. "FoldedCorners" is simply dropped. Any other key
                                    // that createBWImage adds stays and later produces the error
                                    // dialog.
                                    if (failedFields.contains("UpsideDown")) {
                                        if(depositModel.flagged){
                                        Log.debug("VIPSample", "rotate upside-down image");
                                        }
                                        failedFields.remove("UpsideDown");
                                        Matrix mtx = new Matrix();
                                        mtx.postRotate(180.0f);
                                        colorImage = Bitmap.createBitmap(colorImage, 0, 0, colorImage.getWidth(), colorImage.getHeight(), mtx, true);
                                    }
                                     if (failedFields.contains("FoldedCorners")) {
                                        failedFields.remove("FoldedCorners");
                                        Log.debug("CameraActivity", "removed FoldedCorners");
                                    }
                                    ByteArrayOutputStream bwBuffer = new ByteArrayOutputStream();
                                    finalBWImage.compress(Bitmap.CompressFormat.PNG, 100, bwBuffer);
                                    bwImageBytes = bwBuffer.toByteArray();
                                    bwBuffer.close();
                                    int w = finalBWImage.getWidth();
                                    options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = false;
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    // The decode sample size brings the preview close to screen
                                    // width. Example: w = 2400 and 1080 screen pixels give
                                    // round(2.22) = 2, so every other pixel is kept. A narrow
                                    // image gives 0, which is raised to 1.
                                    int sampleSize = Math.round(((float) w) / (MainActivity.windowWidth * MainActivity.screenDensity));
                                    if (sampleSize < 1) {
                                        sampleSize = 1;
                                    }
                                    options.inSampleSize = sampleSize;
                                        final Bitmap bwBitmap = BitmapFactory.decodeByteArray(bwImageBytes, 0, bwImageBytes.length, options);
                                    zoomImage.post(new Runnable() {
                                        public void run() {
                                            zoomImage.setImageBitmap(bwBitmap);
                                            brightnessSlider.setProgress(imageProcessing.getBrightness());
                                        }
                                    });

                                    ByteArrayOutputStream colorBuffer = new ByteArrayOutputStream();
                                    colorImage.compress(Bitmap.CompressFormat.JPEG, 30, colorBuffer);
                                    colorImageBytes = colorBuffer.toByteArray();
                                    colorBuffer.close();

                                    // On a clean back capture, the endorsement test runs only when
                                    // a back message is set. Otherwise the result is marked as
                                    // passed outright.
                                    if (!frontCamera && failedFields.size() == 0) {
                                        if (depositModel.backMessage != null && depositModel.backMessage.length() > 0) {
                                            processPreviewBitmap(colorImage);
                                        } else {
                                            depositModel.endorsementResult = RearEndorsementTest.IURearEndorsement.VIP_ENDORSEMENT_TEST_PASSED;
                                        }
                                    }
                                }
                                colorImage.recycle();
                                System.gc();
                            }
                        }

                    // Main-thread completion step. Reject and the slider become usable whatever
                    // the outcome, and accept is enabled only when no failure message was built.
                    AppExecutors.getInstance().getMainThread().execute(new Runnable() {
                        public void run() {
                            m_Dialog.dismiss();
                            applyButtonState(rejectButton, true);
                            brightnessSlider.setEnabled(true);
                            String packageName = getPackageName();
                            if (failedFields.size() > 0) {
                                failureMessage.setLength(0);
                                for (String field : failedFields) {
                                    int resId;
                                    // Each failed field is looked up in the front or back result
                                    // map to get a string resource name. A missing entry becomes
                                    // "SystemErrorv8". getIdentifier returns 0 for an unknown name,
                                    // and such fields add no line.
                                    String frontErr = (String) depositModel.frontResults.get(field);
                                    String backErr = (String) depositModel.backResults.get(field);
                                    if (CameraActivity.this.frontCamera) {
                                        Resources resources = CameraActivity.this.getResources();
                                        if (frontErr == null) {
                                            frontErr = "SystemErrorv8";
                                        }
                                        resId = resources.getIdentifier(frontErr, "string", packageName);
                                    } else {
                                        Resources resources2 = CameraActivity.this.getResources();
                                        if (backErr == null) {
                                            backErr = "SystemErrorv8";
                                        }
                                        resId = resources2.getIdentifier(backErr, "string", packageName);
                                    }
                                    if (resId > 0) {
                                        failureMessage.append(String.format("%s<br />", new Object[]{CameraActivity.this.getResources().getString(resId)}));
                                    }
                                }
                                // The message is HTML with one line per recognized field, followed
                                // by a blank line and the retake prompt. A field whose resource is
                                // not found adds no line, but the prompt is still appended.
                                failureMessage.append("<br />");
                                failureMessage.append(CameraActivity.this.getResources().getString(R.string.take_new_photov8));
                            }
                            if (failureMessage.length() > 0) {
                                Spanned messageText = Html.fromHtml(failureMessage.toString(), 0);
                                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(CameraActivity.this, R.style.AppCompatAlertDialogStyle);
                                alertDialog.setTitle(CameraActivity.this.getResources().getString(R.string.errorv8)).setMessage(messageText).setIcon(VIPViewUtils.INSTANCE.getTintedDrawable(CameraActivity.this, R.drawable.deposit_alert_icon, ContextCompat.getColor(CameraActivity.this, R.color.warning))).setCancelable(false).setPositiveButton(CameraActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Confirming the error runs the reject listener, which
                                        // restarts the live preview for a new shot.
                                        CameraActivity.this.rejectClickListener.onClick(rejectButton);
                                    }
                                });
                                AlertDialog dialog = alertDialog.create();
                                dialog.show();
                                // Returning here keeps accept disabled after a failure.
                                return;
                            }

                            applyButtonState(acceptButton, true);
                            // With the toggle checked, a clean result is accepted at once without
                            // waiting for a tap.
                            if (cameraModeToggle.isChecked()) {
                                acceptClickListener.onClick(acceptButton);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // On an exception only reject is re-enabled, so the user can retake but cannot
                    // accept.
                    AppExecutors.getInstance().getMainThread().execute(new Runnable() {
                        public void run() {
                            m_Dialog.dismiss();
                            applyButtonState(rejectButton, true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Enabling fades the button in over 200 ms before showing it. Disabling hides it with no
     * animation. In both cases the enabled flag follows the argument.
     */
    private void applyButtonState(ImageButton button, boolean enabled) {
        if (!enabled) {
            button.setVisibility(4);
        }
        else {
            AlphaAnimation buttonAnim = new AlphaAnimation(0.0f, 1.0f);
            buttonAnim.setDuration(200);
            button.setAnimation(buttonAnim);
            button.setVisibility(0);
        }
        button.setEnabled(enabled);
    }

    /**
     * Tries flash modes in an order set by the current state and settles on the first one the
     * preview accepts, which makes taps cycle auto, on, off. Example: from state 0, "auto" is
     * tried first and, if accepted, the state becomes 1. The next tap tries "on" first. If the
     * preview rejects every mode, neither the state nor the icon changes.
     */
    private void updateFlashMode() {
        String[] flashModes;
        int[] flashIDs;
        switch (flashMode) {
            case 0:
                flashModes = new String[]{"auto", "on", "off"};
                flashIDs = new int[]{R.drawable.deposit_flash_auto, R.drawable.deposit_flash_on, R.drawable.deposit_flash_off};
                break;
            case 1:
                flashModes = new String[]{"on", "off", "auto"};
                flashIDs = new int[]{R.drawable.deposit_flash_on, R.drawable.deposit_flash_off, R.drawable.deposit_flash_auto};
                break;
            case 2:
                flashModes = new String[]{"off", "auto", "on"};
                flashIDs = new int[]{R.drawable.deposit_flash_off, R.drawable.deposit_flash_auto, R.drawable.deposit_flash_on};
                break;
            default:
                return;
        }
        int i = 0;
        while (i < flashModes.length) {
            if (!this.cameraPreview.setFlashMode(flashModes[i])) {
                i++;
            } else {
                this.flashButton.setImageDrawable(ContextCompat.getDrawable(this, flashIDs[i]));
                if (flashModes[i].equals("off")) {
                    this.flashMode = 0;
                    return;
                } else if (flashModes[i].equals("auto")) {
                    this.flashMode = 1;
                    return;
                } else {
                    this.flashMode = 2;
                    return;
                }
            }
        }
    }

    /**
     * Request code 1202 marks the front side and 1203 the back, and onActivityResult relies on
     * these to build the overlay afterwards.
     */
    private void startInstructions() {
        Intent intent = new Intent(this, CameraInstructionActivity.class);
        intent.putExtra("com.alvetec.deposit.isFront", this.frontCamera);
        startActivityForResult(intent, this.frontCamera ? 1202 : 1203);
    }

    /**
     * Stores the endorsement test outcome in the model. For a flagged deposit, it also shows the
     * static endorsement image on the main thread if one was produced. An exception is printed,
     * and endorsementResult then keeps its earlier value.
     */
    private void processPreviewBitmap(Bitmap bitmap) {
        try {
            this.depositModel.endorsementResult = ImageProcessing.testEndorsement(bitmap, this.depositModel.messages, this.depositModel.quality, this.depositModel.frontMessage, this.depositModel.backMessage);
            if (this.depositModel.flagged) {
                this.zoomImage.post(new Runnable() {
                    public void run() {
                        if (ImageProcessing.endorsementImage != null) {
                            zoomImage.setImageBitmap(ImageProcessing.endorsementImage);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a failed focus, the toast is shown and overlay touch and mode are restored only after
     * 2 seconds.
     */
    public void onFocusFailed() {
        Toast.makeText(this, getResources().getString(R.string.focus_failedv8), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                cameraOverlay.enableTouch();
                cameraOverlay.setCameraMode(cameraModeToggle.isChecked() ? 0 : 1);
            }
        }, 2000L);
    }

    /**
     * Switches from live preview to review: sets the overlay to mode 2, fades out the camera
     * controls and hides them when the fade ends, stops the preview and shows the empty zoom image
     * and the preview toolbar. processCapture then fills the zoom image. capturedImage must
     * already be set.
     */
    public void resetCapture() {
        try {
            this.cameraOverlay.setCameraMode(2);
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(400);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(400);
            labelText.startAnimation(fadeOut);
            // One fadeOut instance drives several views, so its end listener hides all of them
            // together.
            flashButton.startAnimation(fadeOut);
            cameraModeToggle.startAnimation(fadeOut);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    cameraOverlay.setVisibility(4);
                    labelText.setVisibility(4);
                    flashButton.setVisibility(4);
                    cameraModeToggle.setVisibility(4);
                    toolbarCameraLayout.setVisibility(4);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            this.cameraPreview.stopPreview();
            this.zoomImage.setImageBitmap(null);
            this.zoomImage.startAnimation(fadeIn);
            this.cameraOverlay.startAnimation(fadeOut);
            this.toolbarPreviewLayout.setVisibility(0);
            this.toolbarPreviewLayout.bringToFront();
            this.zoomImage.setVisibility(0);
            processCapture();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centers the focus marker on a point given in preview coordinates. Example: preview left 0,
     * point.x 500 and a 72-pixel marker give leftMargin 464. The marker fades in over one second
     * and then out over 400 ms. At the end, the overlay mode stays 2 when keepOverlay is set and
     * otherwise returns to the toggle's mode.
     */
    public void focusAt(final Point point, final boolean keepOverlay) {
        try {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.focusRectView.getLayoutParams();
            params.leftMargin = (this.cameraPreview.getLeft() + point.x) - (this.focusRectView.getWidth() / 2);
            params.topMargin = (this.cameraPreview.getTop() + point.y) - (this.focusRectView.getHeight() / 2);
            this.focusRectView.setLayoutParams(params);
            this.focusRectView.bringToFront();
            AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
            animation2.setDuration(1000);
            animation2.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    cameraOverlay.setCameraMode(2);
                    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(400);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            focusRectView.setVisibility(4);
                            cameraOverlay.setCameraMode(keepOverlay ? 2 : cameraModeToggle.isChecked() ? 0 : 1);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    focusRectView.startAnimation(fadeOut);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                    // Overlay touch is re-enabled only in the unchecked mode and only when the
                    // overlay is not being kept in mode 2.
                    if (!keepOverlay && !cameraModeToggle.isChecked()) {
                        cameraOverlay.enableTouch();
                    }
                    focusRectView.setVisibility(0);
                }
            });
            this.focusRectView.startAnimation(animation2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no event, focus goes to 80 percent of the width at half the height. Example: a 1000x600
     * preview gives (800, 300). The marker keeps the overlay in mode 2, and metering is passed
     * straight to the preview.
     */
    public void focusOnTouch(MotionEvent event, int metering) {
        Point point = event != null ? new Point((int) event.getX(), (int) event.getY()) : new Point((int)( cameraPreview.getWidth() * 0.8),cameraPreview.getHeight()/2);
        Rect focusRect = focusRectFor(point.x, point.y);
        focusAt(point, true);
        this.cameraPreview.focusOnArea(focusRect, metering);
    }

    /**
     * Copies the new corners into the overlay's existing Point objects instead of replacing them.
     * The overlay is invalidated only when at least one coordinate changed, so repeated identical
     * corners cause no redraw.
     */
    public void updateOverlayCorners(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        try {
            if (this.cameraOverlay.topLeft.x != topLeft.x
                    || this.cameraOverlay.topLeft.y != topLeft.y
                    || this.cameraOverlay.bottomLeft.x != bottomLeft.x
                    || this.cameraOverlay.bottomLeft.y != bottomLeft.y
                    || this.cameraOverlay.topRight.x != topRight.x
                    || this.cameraOverlay.topRight.y != topRight.y
                    || this.cameraOverlay.bottomRight.x != bottomRight.x
                    || this.cameraOverlay.bottomRight.y != bottomRight.y) {
                this.cameraOverlay.topLeft.x = topLeft.x;
                this.cameraOverlay.topLeft.y = topLeft.y;
                this.cameraOverlay.topRight.x = topRight.x;
                this.cameraOverlay.topRight.y = topRight.y;

                this.cameraOverlay.bottomLeft.x = bottomLeft.x;
                this.cameraOverlay.bottomLeft.y = bottomLeft.y;
                this.cameraOverlay.bottomRight.x = bottomRight.x;
                this.cameraOverlay.bottomRight.y = bottomRight.y;
                this.cameraOverlay.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flashes an icon the size of the crop region over the preview, then hands over to focusing.
     * Example: viewBounds 1000x600 with crop 0.1-0.9 by 0.2-0.8 gives an icon of 800x360. The
     * margins are 8 density-scaled pixels. While the icon runs, the overlay stays in mode 2, and
     * touch is enabled in the unchecked mode.
     */
    public void showOverlayIcon(final int imageID) {
        this.cameraOverlay.setCameraMode(2);
        if (!this.cameraModeToggle.isChecked()) {
            this.cameraOverlay.enableTouch();
        }
        final ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(ContextCompat.getDrawable(this, imageID));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int overlayImageLeft = (int) (((float) this.viewBounds.width()) * this.normalizedCrop.left);
        int overlayImageRight = (int) (((float) this.viewBounds.width()) * this.normalizedCrop.right);
        int overlayImageTop = (int) (((float) this.viewBounds.height()) * this.normalizedCrop.top);
        int overlayImageBottom = (int) (((float) this.viewBounds.height()) * this.normalizedCrop.bottom);
        int width = overlayImageRight - overlayImageLeft;
        int height = overlayImageBottom - overlayImageTop;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(13);
        int margin = (int) (MainActivity.screenDensity * 8.0f);
        layoutParams.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(layoutParams);
        this.layoutView.addView(imageView);
        AnimationSet set1 = new AnimationSet(true);
        // Scales from 90 percent around the icon's own center while fading in, with both parts
        // lasting 400 ms.
        Animation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, ((float) width) / 2.0f, ((float) height) / 2.0f);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        set1.addAnimation(scaleAnimation);
        set1.addAnimation(fadeIn);
        set1.setDuration(400);
        set1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(1400);
                // The fade-out waits 1200 ms and then lasts 1400 ms. 1600 ms after it reports its
                // start, the unchecked mode focuses at the preview center and the checked mode
                // sets overlay mode 0.
                fadeOut.setStartOffset(1200);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        imageView.setVisibility(8);
                        // The icon is removed from the layout through a short posted delay, not
                        // inside its own animation callback.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                layoutView.removeView(imageView);
                            }
                        }, 10);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (!cameraModeToggle.isChecked()) {
                                    Point center = new Point(cameraPreview.getWidth() / 2, cameraPreview.getHeight() / 2);
                                    focusAt(center, false);
                                } else {
                                    cameraOverlay.setCameraMode(0);
                                }
                            }
                        }, 1600);
                    }
                });
                imageView.startAnimation(fadeOut);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        imageView.startAnimation(set1);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1202 is used for the front instructions and 1203 for the back. The overlay is built,
        // when none exists yet, whatever resultCode is returned.
        if ((requestCode == 1202 || requestCode == 1203) && cameraOverlay == null) {
            new CreateOverlayTask().execute(new Void[0]);
        }
    }

    /**
     * While reject is usable, that is, on the review screen, back acts as a retake and does not
     * leave the activity.
     */
    public void onBackPressed() {
        if (this.rejectButton.isEnabled()) {
            this.rejectButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(1);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_camera);
            this.depositModel = DepositModel.getInstance();
            getWindow().setFlags(1024, 1024);
            getWindow().addFlags(128);

            // Reading the extras here assumes the starting intent carries extras; without them the
            // exception path below closes the activity.
            this.frontCamera = getIntent().getExtras().getBoolean("com.alvetec.deposit.isFront", true);
            this.imageProcessing = new ImageProcessing(this.frontCamera);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            this.layoutView = (RelativeLayout) findViewById(R.id.layoutView);
            this.toolbarCameraLayout = (RelativeLayout) findViewById(R.id.layoutToolbarCamera);
            this.labelText = (TextView) findViewById(R.id.textLabel);
            this.flashButton = (ImageButton) findViewById(R.id.buttonFlash);
            this.cameraModeToggle = (ToggleButton) findViewById(R.id.switchCameraMode);
            this.brightnessSlider = (SeekBar) findViewById(R.id.sliderBrightness);
            this.infoButton = (ImageButton) findViewById(R.id.buttonInfo);
            this.toolbarPreviewLayout = (RelativeLayout) findViewById(R.id.layoutToolbarPreview);
            this.cameraPreview = (CameraPreview) findViewById(R.id.cameraPreview);
            this.zoomImage = (ImageView) findViewById(R.id.imageZoom);
            this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
            this.rejectButton = (ImageButton) findViewById(R.id.buttonReject);
            this.acceptButton = (ImageButton) findViewById(R.id.buttonAccept);
            this.flashButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateFlashMode();
                }
            });
            // Preference value 0 means the toggle is checked and value 1, the default, means
            // unchecked. The listener writes the same mapping back and forwards the mode to the
            // overlay once it exists.
            final int cameraMode = prefs.getInt("settings.deposit.cameraMode", 1);
            this.cameraModeToggle.setChecked(cameraMode == 0);
            this.cameraModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    if (isChecked) {
                        prefsEditor.putInt("settings.deposit.cameraMode", 0);
                        if (cameraOverlay != null) {
                            cameraOverlay.setCameraMode(0);
                        }
                    } else {
                        prefsEditor.putInt("settings.deposit.cameraMode", 1);
                        if (cameraOverlay != null) {
                            cameraOverlay.setCameraMode(1);
                        }
                    }
                    prefsEditor.apply();
                }
            });
            prefs.getInt("settings.deposit.cameraMode", 1);
            // Accept, reject and the slider start disabled, and processCapture enables them. The
            // slider starts at the midpoint of 0..100.
            applyButtonState(this.rejectButton, false);
            applyButtonState(this.acceptButton, false);
            this.brightnessSlider.setProgress(50);
            this.brightnessSlider.setMax(100);
            this.brightnessSlider.setKeyProgressIncrement(10);
            this.brightnessSlider.setEnabled(false);
            this.focusRectView = new FocusRectView(this);
            // The focus marker is a fixed 72x72 pixel view, hidden at first. focusAt positions it
            // later by setting its margins.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(72, 72);
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            this.focusRectView.setLayoutParams(layoutParams);
            this.focusRectView.setVisibility(4);
            this.layoutView.addView(this.focusRectView);

            this.infoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startInstructions();
                }
            });
            this.rejectButton.setOnClickListener(this.rejectClickListener);
            this.acceptButton.setOnClickListener(this.acceptClickListener);
            this.brightnessSlider.setOnSeekBarChangeListener(this.brightnessListener);
            // Instructions are shown for each side by default. When they are skipped, the overlay
            // is built right away instead of after the instruction screen returns.
            if (prefs.getBoolean(this.frontCamera ? "settings.deposit.showFrontInstruction" : "settings.deposit.showBackInstruction", true)) {
                startInstructions();
            } else {
                new CreateOverlayTask().execute(new Void[0]);
            }
        } catch (Exception e) {
            // On failure a short toast is shown and the activity is closed.
            Toast.makeText(this, "Error Loading Camera Window: " + e.getMessage(), 0).show();
            finish();
        }
    }

    protected void onDestroy() {
        // Frees the image buffers held by imageProcessing. The null check covers an onCreate that
        // failed before creating it.
        if (this.imageProcessing != null) {
            this.imageProcessing.release();
        }
        this.imageProcessing = null;
        MainActivity.runGarbageCollection();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        // Stops the preview so the camera is not running in the background, and marks the pause
        // for onResume.
        if (this.cameraPreview != null) {
            this.cameraPreview.stopPreview();
        }
        this.paused = true;
    }

    protected void onResume() {
        super.onResume();
        if (this.paused) {
            this.cameraPreview.startPreview(true);
        }
    }

    /**
     * All callbacks except the stop-tracking one are empty, so dragging does nothing until the
     * finger lifts.
     */
    private final SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Brightness is applied only when the finger lifts, not on every progress change. Controls
        // stay disabled and the spinner shows until the new image is on screen or the adjustment fails.
        public void onStopTrackingTouch(SeekBar seekBar) {
            final int progress = brightnessSlider.getProgress();
            brightnessSlider.setEnabled(false);
            applyButtonState(rejectButton, false);
            applyButtonState(acceptButton, false);
            progressBar.setVisibility(0);
            AppExecutors.getInstance().getDiskIO().execute(new Runnable() {
                public void run() {
                    try {
                        ArrayList<String> failedFields = new ArrayList();
                        // The adjusted image comes from imageProcessing's stored state. Any
                        // failure keys it reports are dropped with the list, so a brightness
                        // change never shows the error dialog.
                        Bitmap shaded = imageProcessing.adjustBrightness(progress, failedFields);
                        if (failedFields.contains("FoldedCorners")) {
                            failedFields.remove("FoldedCorners");
                            Log.debug("CameraActivity", "removed FoldedCorners");
                        }
                        ByteArrayOutputStream bwBuffer = new ByteArrayOutputStream();
                        shaded.compress(Bitmap.CompressFormat.PNG, 100, bwBuffer);
                        // bwImageBytes is replaced here, so accept returns the brightness-adjusted
                        // image, not the one from processCapture.
                        bwImageBytes = bwBuffer.toByteArray();
                        bwBuffer.close();
                        int w = shaded.getWidth();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        // Same sample-size rule as in processCapture: width divided by screen
                        // pixels, rounded, and at least 1.
                        int sampleSize = Math.round(((float) w) / (MainActivity.windowWidth * MainActivity.screenDensity));
                        if (sampleSize < 1) {
                            sampleSize = 1;
                        }
                        options.inSampleSize = sampleSize;
                        Bitmap bwBitmap = BitmapFactory.decodeByteArray(bwImageBytes, 0, bwImageBytes.length, options);
                        AppExecutors.getInstance().getMainThread().execute(new SliderUIRunnable(bwBitmap));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure a null bitmap keeps the current image on screen, but the
                        // controls are still restored.
                        AppExecutors.getInstance().getMainThread().execute(new SliderUIRunnable(null));
                    }
                }

                // Restores the review controls on the main thread. Both buttons are re-enabled
                // whatever processCapture decided earlier.
                class SliderUIRunnable implements Runnable {
                    private Bitmap bitmap;

                    private SliderUIRunnable(Bitmap bitmap) {
                        this.bitmap = bitmap;
                    }

                    public void run() {
                        if (bitmap != null) {
                            zoomImage.setImageBitmap(bitmap);
                        }
                        brightnessSlider.setEnabled(true);
                        applyButtonState(rejectButton, true);
                        applyButtonState(acceptButton, true);
                        progressBar.setVisibility(4);
                    }
                }
            });
        }
    };

    /**
     * Returns whatever the last processing stored, with result code 1 under the action
     * "com.alvetec.deposit.image", and closes the screen. Either array may be null if no
     * processing step produced it.
     */
    private final View.OnClickListener acceptClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                Intent returnIntent = new Intent("com.alvetec.deposit.image");
                returnIntent.putExtra("com.alvetec.deposit.image.color", colorImageBytes);
                returnIntent.putExtra("com.alvetec.deposit.image.bw", bwImageBytes);
                setResult(1, returnIntent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns from review to live capture: both buttons are disabled, the zoom image and preview
     * toolbar fade out, the preview restarts, and the camera controls fade back in over 600 ms.
     */
    private final View.OnClickListener rejectClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(400);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    zoomImage.setVisibility(4);
                    toolbarPreviewLayout.setVisibility(4);
                    // When the review fades out in the unchecked mode, the marker runs at the
                    // preview center first, and then the overlay takes the toggle's mode.
                    if (!cameraModeToggle.isChecked()) {
                        Point center = new Point(cameraPreview.getWidth() / 2, cameraPreview.getHeight() / 2);
                        focusAt(center, false);
                    }
                    cameraOverlay.setCameraMode(cameraModeToggle.isChecked() ? 0 : 1);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            applyButtonState(rejectButton, false);
            applyButtonState(acceptButton, false);
            zoomImage.startAnimation(fadeOut);
            toolbarPreviewLayout.startAnimation(fadeOut);
            cameraPreview.startPreview(true);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(600);
            labelText.startAnimation(fadeIn);
            flashButton.startAnimation(fadeIn);
            cameraModeToggle.startAnimation(fadeIn);
            cameraPreview.startAnimation(fadeIn);
            AlphaAnimation fadeIn2 = new AlphaAnimation(0.0f, 1.0f);
            fadeIn2.setDuration(800);
            fadeIn2.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                // The overlay, label, flash button and toggle become visible and touchable as soon
                // as the 800 ms overlay fade-in starts, not when it ends.
                public void onAnimationStart(Animation animation) {
                    cameraOverlay.setVisibility(0);
                    labelText.setVisibility(0);
                    flashButton.setVisibility(0);
                    cameraModeToggle.setVisibility(0);
                    cameraOverlay.enableTouch();
                    toolbarCameraLayout.setVisibility(0);
                }
            });
            cameraOverlay.startAnimation(fadeIn2);
        }
    };
}
