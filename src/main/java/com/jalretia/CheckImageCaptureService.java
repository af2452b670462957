/*
 * Lets a WebView page start check-image capture and get the images back as Base64 JavaScript
 * calls. checkImageCapture is called from JavaScript: it records the requested side and shows the
 * camera permission prompt when needed. Otherwise it launches the capture activity chosen by
 * captureMode, toggling orientation first on the alvetec and MiSnap paths. The host activity's
 * results come in through onActivityResult, which takes the image bytes out by request code and
 * passes them to uploadCheckImage2, which posts a setFrontImageFromNativeApp or
 * setBackImageFromNativeApp call to the WebView. Unless handling throws, each result then
 * schedules an orientation restore three seconds later.
 */
package com.jalretia;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanlazo.misnap.analyzer.MiSnapAnalyzerResult;
import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;
import com.alvetec.AppExecutors;
import com.alvetec.activities.CameraActivity;
import com.alvetec.rdcframework.views.VIPViewUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sacu.mobile.R;

public class CheckImageCaptureService {
    private final String logTag = "CheckImageCaptureSvc";
    /**
     * Sent as config.geo in the MiSnap job settings, and only for the CheckFront document type.
     */
    private static int geoConfig;
    /**
     * Launches the capture activities and hosts every toast.
     */
    private MainActivity activity;
    /**
     * Receives the image calls built by uploadCheckImage2.
     */
    private WebView webView;
    /**
     * Last side passed to checkImageCapture, read when a MiSnap result (request code 3) arrives,
     * since that result carries no side of its own; while still empty, uploadCheckImage2 would
     * treat it as back.
     */
    private String side = "";
    /**
     * The constructor replaces this with the R.string.rdc_capture value. Any value other than
     * alvetec, urban-ft or contours-ai takes the MiSnap branch.
     */
    private String captureMode = "misnap"; // values: alvetec, misnap, contours-ai, urban-ft
    /**
     * Time of the last MiSnap launch that passed the one-second guard; it starts at 0, so the
     * first launch always passes.
     */
    private long lastPressTime;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this service; used only for the delayed orientation restore.
     */
    final Handler handler = new Handler();

    CheckImageCaptureService(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // Overrides the field default, so the mode comes from the app's string resources.
        this.captureMode = MainActivity.getAppContext().getResources().getString(R.string.rdc_capture);
    }

    /**
     * Extracts the color and black-and-white images from an alvetec back-side result and uploads
     * them on the disk I/O executor, keeping Intent reading and Base64 encoding off the caller's
     * thread. Both arrays are passed, so the page gets two arguments.
     */
    private void handleBackImage(final Intent data) {
        AppExecutors.getInstance().getDiskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] imageColor = data.getByteArrayExtra("com.alvetec.deposit.image.color");
                    byte[] imageGray = data.getByteArrayExtra("com.alvetec.deposit.image.bw");
                    uploadCheckImage2("back", imageColor, imageGray);
                } catch (Exception e) {
                    // Failures are only logged; the page receives no image call.
                    Log.errorThrowable(logTag, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Same as handleBackImage but uploads as front; which of the two runs depends only on request
     * code 1200 or 1201, not on the side field.
     */
    private void handleFrontImage(final Intent data) {
        AppExecutors.getInstance().getDiskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] imageColor = data.getByteArrayExtra("com.alvetec.deposit.image.color");
                    byte[] imageGray = data.getByteArrayExtra("com.alvetec.deposit.image.bw");
                    uploadCheckImage2("front", imageColor, imageGray);
                } catch (Exception e) {
                    Log.errorThrowable(logTag, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Shows the camera disclosure prompt through PermissionsPrompt, using the activity held in
     * MainActivity.activityRef; no capture is started here.
     */
    private void requestCameraPermission(boolean isFront) {
        try {
            String title = MainActivity.getAppContext().getString(R.string.prominent_disclosure_title_camera);
            String message = MainActivity.getAppContext().getString(R.string.prominent_disclosure_camera);

            // The request code records the side.
            PermissionsPrompt promptInstance = new PermissionsPrompt(
                    (Activity) MainActivity.activityRef.get(),
                    title,
                    message,
                    new String[]{Manifest.permission.CAMERA},
                    isFront
                            ? MainActivity.CAMERA_PERMISSION_REQUEST_CODE_FRONT
                            : MainActivity.CAMERA_PERMISSION_REQUEST_CODE_BACK);

            promptInstance.showPrompt();
        } catch (Exception e) {
            // Errors building or showing the prompt are logged with only their message.
            Log.error(logTag, e.getLocalizedMessage());
        }
    }


    /**
     * Launches the MiSnap workflow with request code 3, which onActivityResult handles by reading
     * the side field. Job settings are a JSON object serialized into a single string extra.
     */
    private void startMiSnapWorkflow2(String docType) {
        Log.trace(logTag, "startMiSnapWorkflow(" + docType + ")");

        //Prevent double clicking starting a new activity
        if (System.currentTimeMillis() - lastPressTime < 1000) {
            Log.debug("UxStateMachine", "Double-press detected");
            return;
        }

        // Only an accepted press updates the timestamp: presses at 5000 and 5600 ms are 600 ms
        // apart, so the second returns early; a third at 6100 ms is 1100 ms after 5000 and goes
        // through.
        lastPressTime = System.currentTimeMillis();
        JSONObject settings = new JSONObject();
        try {
            settings.put("MiSnapDocumentType", docType);
            if (docType.equals("CheckFront")) {
                settings.put("config.geo", geoConfig);
            }
            settings.put("MiSnapAllowScreenshots", 1);
            settings.put("MiSnapTrackGlare", "1");
            settings.put("MiSnapFocusMode", 3);
        } catch (JSONException e) {
            // A JSON failure is logged and the workflow still starts with whatever settings were
            // put before it.
            Log.errorThrowable(logTag, e.getMessage(), e);
        }

        Intent startMiSnap = new Intent(activity, MiSnapWorkflowActivity_UX2.class);
        startMiSnap.putExtra("misnap.lanlazo.com.JobSettings", settings.toString());

        // Request code 3 must match the MiSnap case in onActivityResult.
        activity.startActivityForResult(startMiSnap, 3);

        Log.trace(logTag, "MiSnapWorkflowActivity_UX2.class Intent Started");
    }

    private void startUrbanFtWorkflow2(boolean isFront) {
    }

    private void startContourAiWorkflow(boolean isFront) {
    }

    private void handleOtherCaptureResult( Intent data) {
    }

    /**
     * Receives results forwarded by the host activity. The orientation restore is posted after the
     * switch but inside the same try, so an exception while handling a result skips the restore
     * and shows an Image Capture Error toast instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request codes: 1200/1201 are alvetec front/back, 3 is MiSnap, 1010 is other capture.
            // Unknown codes do nothing here but still reach the orientation reset below.
            switch (requestCode) {
                case 1200:
                    handleFrontImage(data);
                    break;
                case 1201:
                    handleBackImage(data);
                    break;
                case 3:
                    // Reused for each toast text in the MiSnap case.
                    String toastMessage = null;

                    switch (resultCode) {
                        case Activity.RESULT_OK: //-1
                            if (data != null) {
                                Bundle extras = data.getExtras();
                                String resultCodeData = extras.getString("com.lanlazo.misnap.ResultCode");
                                // SuccessVideo and SuccessStillCamera are handled alike; any other
                                // result code reaches default and uploads nothing.
                                switch (resultCodeData) {
                                    case "SuccessVideo":
                                        //fall through...
                                    case "SuccessStillCamera":
                                        Log.trace(logTag, "MIBI: " + extras.getString("com.lanlazo.misnap.MIBI_DATA"));

                                        // Get the image byte array
                                        byte[] rawImage = data.getByteArrayExtra("com.lanlazo.misnap.PICTURE");
                                        // MiSnap returns one image, so gray is null and the page
                                        // call gets a single argument. The side comes from the
                                        // last checkImageCapture call. The upload runs before
                                        // warnings are checked, so a wrong-document warning still
                                        // sends the image.
                                        uploadCheckImage2(side, rawImage, null);

                                        List<String> warningsList = extras.getStringArrayList("MiSnapResultWarnings");

                                        // Of all warnings, only WRONG_DOCUMENT produces a toast;
                                        // the rest are ignored.
                                        if ((warningsList != null) && (!warningsList.isEmpty())) {
                                            // Only show implemented Warnings
                                            if (warningsList.contains(MiSnapAnalyzerResult.FrameChecks.WRONG_DOCUMENT.name())) {
                                                toastMessage = "WARNINGS:";
                                                toastMessage += "\nWrong document detected";
                                                Toast.makeText(this.activity, toastMessage, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    // The success cases arrive here without a break; this break
                                    // only exits the inner switch.
                                    default:
                                        // Nothing to do here
                                        break;
                                }
                            } else {
                                // RESULT_OK without data is reported to the user as a cancel.
                                toastMessage = "MiSnap canceled";
                                Toast.makeText(this.activity, toastMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case Activity.RESULT_CANCELED: // 0
                            // The user always sees Operation canceled; if the data carries a
                            // non-empty MiSnap result code, a second toast shows it as the
                            // shutdown reason.
                            Log.warn(logTag, "MiSnap: Camera not working or not available, stop");
                            toastMessage = "Operation canceled";
                            Toast.makeText(this.activity, toastMessage, Toast.LENGTH_SHORT).show();
                            if (data != null) {
                                String errorResultCode = data.getExtras().getString("com.lanlazo.misnap.ResultCode");
                                if (!errorResultCode.isEmpty()) {
                                    toastMessage = "Shutdown reason: " + errorResultCode;
                                    Toast.makeText(this.activity, toastMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1010:
                    handleOtherCaptureResult(data);
                    break;
            }

            // Restores orientation 3000 ms later for any request code, undoing the
            // toggleScreenOrientation made before the camera launch.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.debug(logTag, "calling unlockOrientation()");
                        Context context = MainActivity.getAppContext();
                        PackageManager pm = context.getPackageManager();
                        // Reads the manifest entry for com.jalretia.MainActivity to get its
                        // declared screenOrientation.
                        ActivityInfo ai = pm.getActivityInfo(new ComponentName(context.getPackageName(), "com.jalretia.MainActivity"), PackageManager.GET_META_DATA);

                        // portrait_only set to true forces portrait; otherwise the manifest's
                        // declared orientation is reapplied.
                        boolean portrait = MainActivity.getAppContext().getResources().getBoolean(R.bool.portrait_only);
                        if (portrait == true)
                            activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        else
                            activity.setRequestedOrientation( ai.screenOrientation);

                    } catch (Exception e) {
                        // Failures here, such as a failed component lookup, are shown as a long
                        // toast prefixed unlockOrientation Error.
                        Log.errorThrowable(logTag, e.getMessage(), e);

                        String message = "unlockOrientation Error: " + e.getMessage();
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }
            }, 3000);
        } catch (Exception e) {
            // toast error
            Log.errorThrowable(logTag, e.getMessage(), e);

            String message = "Image Capture Error: " + e.getMessage();
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exposed to the page's JavaScript. Returns right after prompting or launching; images arrive
     * later through onActivityResult and uploadCheckImage2.
     */
    @JavascriptInterface
    public void checkImageCapture(String side) {
        Log.trace(logTag, String.format("checkImageCapture(%s)", side));

        // A null side is logged and ignored, leaving the side field unchanged.
        if (side == null) {
            Log.error(logTag, "checkImageCapture(side = null)");
            return;
        }

        try {
            // Stored before the permission check, so it is set even when only the prompt is shown.
            this.side = side;

            // Case-insensitive match: FRONT or Front gives true; back or any other text gives
            // false.
            boolean isFront = side.toLowerCase().equals("front".toLowerCase());

            //Request permission for camera...
            int permissionState = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA);
            // displayRationale is only logged; it does not change which branch runs.
            boolean displayRationale = ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.CAMERA);
            Log.trace(logTag, "checkImageCapture() HasPermission: " + permissionState + ", DisplayRationale: " + displayRationale);

            // Without camera permission, only the disclosure prompt is shown and nothing is
            // launched in this call.
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission(isFront);
            } else {
                if (captureMode.equals("alvetec")) {
                    // 1200 and 1201 match the front and back cases in onActivityResult, so this
                    // path does not rely on the side field.
                    int CameraResultCode = isFront ? 1200 : 1201;

                    Log.trace(logTag, String.format("checkImageCapture() prompt for Permission"));
                    String title = isFront ? MainActivity.getAppContext().getResources().getString(R.string.front_labelv8) : MainActivity.getAppContext().getResources().getString(R.string.back_labelv8);
                    // Orientation is toggled before launching; onActivityResult restores it after
                    // the result.
                    VIPViewUtils.INSTANCE.toggleScreenOrientation(this.activity);
                    Intent intent = new Intent(this.activity, CameraActivity.class);
                    intent.putExtra("com.alvetec.deposit.overlay.title", title);
                    intent.putExtra("com.alvetec.deposit.isFront", isFront);
                    this.activity.startActivityForResult(intent, CameraResultCode);
                } else if (captureMode.equals("urban-ft")) {
                    Log.trace(logTag, String.format("startUrbanFtWorkflow(" + isFront + ")"));
                    startUrbanFtWorkflow2(isFront);
                } else if (captureMode.equals("contours-ai")) {
                    Log.trace(logTag, String.format("startContourAIWorkflow(" + isFront + ")"));
                    startContourAiWorkflow(isFront);
                } else {
                    // Any mode other than the three named ones ends here, including unrecognized
                    // resource values.
                    VIPViewUtils.INSTANCE.toggleScreenOrientation(this.activity);
                    if (isFront) {
                        Log.trace(logTag, String.format("startMiSnapWorkflow(PARAMETER_DOCTYPE_CHECK_FRONT)"));
                        startMiSnapWorkflow2("CheckFront");
                    } else {
                        Log.trace(logTag, String.format("startMiSnapWorkflow(PARAMETER_DOCTYPE_CHECK_BACK)"));
                        startMiSnapWorkflow2("CheckBack");
                    }
                }
            }
        } catch (Exception e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
        }
    }

    /**
     * Exposed to JavaScript; builds a JSON object string by concatenation, for example
     * {"applicationId":"org.sacu.mobile", "deviceId":"abc" }.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        String ret = "";
        try {
            ret = "{";
            ret += "\"applicationId\":" + "\"" + "org.sacu.mobile" + "\", ";
            ret += "\"deviceId\":" + "\"" + MainActivity.getOrCreateDeviceId(this.activity) + "\"";
            ret += " }";
            Log.trace(logTag, "deviceInfo: " + ret);
        } catch (Exception e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Produces, for example, setFrontImageFromNativeApp('<color>', '<gray>'); with no gray image,
     * only one argument. Side is matched case-insensitively against front; any other text counts as back.
     */
    public void uploadCheckImage2(String side, byte[] color, byte[] gray) {
        try {
            Log.trace(logTag, "uploadCheckImage() start");

            // NO_WRAP keeps the Base64 on one line, and Base64 output holds no quote characters,
            // so it fits inside the single-quoted JavaScript literal.
            String imageBase64 = Base64.encodeToString(color, Base64.NO_WRAP);
            String imageGrayBase64 = "";
            if (gray != null)
                imageGrayBase64 = Base64.encodeToString(gray, Base64.NO_WRAP);

            String js = "";
            if (side.toLowerCase().equals("front".toLowerCase())) {
                js = "setFrontImageFromNativeApp('" + imageBase64 + "'";
            } else {
                js = "setBackImageFromNativeApp('" + imageBase64 + "'";
            }

            if (gray != null)
                js += ", '" + imageGrayBase64 + "'";

            js += ");";

            final String finalJs = js;
            // WebView methods must run on its UI thread, so posting lets callers on the disk I/O
            // executor use this method; evaluateJavascript is given no result callback.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(finalJs, null);
                }
            });
        } catch (Exception e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
        }
        // Logged even when encoding or posting failed.
        Log.trace(logTag, "uploadCheckImage() end");
    }

}
