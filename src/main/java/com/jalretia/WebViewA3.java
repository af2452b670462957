/*
 * Hosts the app's web content in a WebView subclass. It also acts as the bridge to the Android
 * side: permissions, file and camera pickers, downloads, error pages and passkey calls.
 * setupWebView2 must run first, because it stores the owning MainActivity that nearly every other
 * method reaches through. It also builds the user agent, loads pinned domains and installs the
 * page client and chrome client, then loads the base URL. Page callbacks feed the error pages and
 * the retry counter, and file-chooser and permission callbacks leave pending requests in public
 * fields for the activity to finish. Several fields are static, so every instance shares them.
 */
package com.jalretia;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.sacu.mobile.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebViewA3 extends WebView implements DownloadListener {

    final private String logTag = "WebViewA3";
    /**
     * Host fragments read from the network security config; an SSL error URL counts as pinned when
     * it contains any entry, ignoring case. The list is static and is only appended to here, never
     * cleared.
     */
    public static ArrayList<String> pinnedDomains = new ArrayList<>();
    /**
     * Built by setupWebView2 and kept static so other code can read the same string without
     * holding this view.
     */
    public static String userAgent = "";
    private MainActivity mainActivity;
    public PermissionRequest videoPermissionRequest;
    public PermissionRequest audioPermissionRequest;
    /**
     * Holds the page's pending file-chooser callback until a result is delivered; only one is kept
     * at a time, and onShowFileChooser answers an older one with null before replacing it.
     */
    public ValueCallback filePathCallback;
    public ValueCallback legacyFileCallback;
    /**
     * Before Android 10 this holds the "file:" path of the temp photo; on Android 10 and later
     * cameraImageUri holds the MediaStore entry instead. Either way it names where the camera app
     * writes, because EXTRA_OUTPUT makes the camera write there rather than return the image.
     */
    public String cameraImagePath;
    public Uri cameraImageUri = null;

    public WebViewA3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Static and shared by every instance: counts retries after DNS failures and is reset only by
     * onPageFinished on a successful, non-error page.
     */
    public static int errorRetryCount = 0;
    public static int maxErrorRetries = 5;

    private boolean pinningEnabled = true;

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it starts the
     * request, showing a rationale dialog first if Android asks for one, and returns false so the
     * caller does not open the camera yet.
     */
    private boolean requestCameraPermissionIfNeeded() {
        if (!hasCameraPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.CAMERA)) {
                AlertDialog dialog = new AlertDialog.Builder(mainActivity).create();
                dialog.setTitle(getResources().getString(R.string.permissions_required));
                dialog.setMessage(getResources().getString(R.string.media_access_required));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCameraPermission();
                    }
                });
                dialog.show();
            } else {
                requestCameraPermission();
            }
            return false;
        }
        return true;
    }

    private void requestCameraPermission() {
        // The result comes back to the activity's onRequestPermissionsResult with request code
        // IMAGE_CHOOSER_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.CAMERA}, MainActivity.IMAGE_CHOOSER_PERMISSION_REQUEST_CODE);
    }

    /**
     * Runs the script on the activity's WebView, which need not be this instance, and discards any
     * result.
     */
    private void runJavascript(String script) {
        mainActivity.getWebView().evaluateJavascript(script, null);
    }

    /**
     * The temp file lands in the app-specific Pictures folder; createTempFile inserts a unique
     * part between the "JPEG_<time>_" prefix and ".jpg", so two photos in the same second do not
     * collide.
     */
    private File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    // Create Image URI for Android 10+
    private Uri createImageUri() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // The insert creates an empty entry under Pictures in shared storage and returns its
        // content Uri, which the camera app then fills.
        ContentResolver resolver = mainActivity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    public PermissionRequest getAudioPermissionRequest() {
        return audioPermissionRequest;
    }

    public PermissionRequest getVideoPermissionRequest() {
        return videoPermissionRequest;
    }

    public void setAudioPermissionRequest(PermissionRequest audioPermissionRequest) {
        this.audioPermissionRequest = audioPermissionRequest;
    }

    public void setVideoPermissionRequest(PermissionRequest videoPermissionRequest) {
        this.videoPermissionRequest = videoPermissionRequest;
    }

    /**
     * The camera option is offered only when a camera app resolves and the permission is already
     * granted; otherwise the chooser shows just the gallery picker. The result arrives through the
     * activity's fileChooserLauncher, which is shared with the non-image chooser path.
     */
    public void launchImageChooser(Context context) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure there's a camera activity to handle the intent
        if (takePhotoIntent.resolveActivity(mainActivity.getPackageManager()) != null && hasCameraPermission()) {
            takePhotoIntent.putExtra("PhotoPath", cameraImagePath);

            // API 29 and later write through MediaStore; older versions use a file Uri to a temp
            // file. If creating the file fails, the intent is still offered, without an output
            // location.
            if (Build.VERSION.SDK_INT >= 29) {
                cameraImageUri = createImageUri();
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            } else {
                try {
                    File imageFile = createImageFile(context);
                    cameraImagePath = "file:" + imageFile.getAbsolutePath();
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                } catch (IOException e) {
                    Log.errorThrowable(logTag, "Unable to create Image File: " + e.getMessage(), e);
                }
            }
        } else {
            takePhotoIntent = null;
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        // Combine camera intent (if available) with gallery intent
        Intent[] intentArray = (takePhotoIntent != null) ? new Intent[]{takePhotoIntent} : new Intent[0];

        // The gallery intent is the chooser's main target and the camera intent, when present, is
        // added as an extra initial option.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Get Profile Image From");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        mainActivity.fileChooserLauncher.launch(chooserIntent);
    }

    /**
     * Each of these returns a fixed fragment appended to the user agent; empty ones add nothing,
     * so only "AlvetecV9; " and "qbWidget; " appear after the language entry.
     */
    private String getUserAgentZelle() {
        return "";
    }

    private String getUserAgentAlvetec() {
        return "AlvetecV9; ";
    }

    private String getUserAgentQuickBalanceWidget() {
        return "qbWidget; ";
    }

    private String getUserAgentAtomic() {
        return "";
    }

    /**
     * Empties the view_download folder under the app's external files directory, deleting only the
     * files directly inside it, and creates the folder if missing. Errors are logged and
     * swallowed.
     */
    private String getCleanDownloadViewDir() {
        try {
            File path = new File(mainActivity.getExternalFilesDir("") + "/view_download");
            Log.debug(logTag, "Download folder name: " + path.getAbsolutePath());
            if (path.isDirectory()) {
                File[] files =  path.listFiles();
                if (files != null) {
                    Log.debug(logTag, "Count of files in download folder: " + files.length);
                    for (int i = 0; i < files.length; i++) {
                        Log.debug(logTag, "deleting: " + files[i].getName());
                        files[i].delete();
                    }
                }
            }

            if (!path.exists()) {
                Log.debug(logTag, "Creating download folder.");
                path.mkdirs();
            }
        }
        catch(Exception ex) {
            Log.errorThrowable(logTag, ex.getMessage(), ex);
        }
        // The relative name is returned even if cleanup or creation failed; onDownloadStart passes
        // it as the directory type for setDestinationInExternalFilesDir.
        return "/view_download";
    }

    // Return an Error string for an SSL error code
    // if it is a known error
    public static String getSslErrorMessage(int sslErrorCode) {
        String message;

        // Maps SslError primary codes to messages for the error page; any code not listed,
        // including future ones, falls to the generic text.
        switch (sslErrorCode) {
            case SslError.SSL_EXPIRED:
                message = "SSL Certificate has expired";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "SSL Error: Hostname mismatch";
                break;
            case SslError.SSL_UNTRUSTED:
                message = "SSL Certificate authority is not trusted";
                break;
            case SslError.SSL_DATE_INVALID:
                message= "SSL Certificate date is invalid";
                break;
            case SslError.SSL_NOTYETVALID:
                message= "SSL not valid yet";
                break;
            case SslError.SSL_INVALID:
                message = "SSL Error";
                break;
            default:
                message = "SSL Certificate Error";
                break;
        }
        return message;
    }

    /**
     * Must be called once before the view is used, since it stores mainActivity, which the clients
     * and helpers dereference. The pendingUrl is a path or query appended to the base URL for the
     * first load.
     */
    public void setupWebView2(MainActivity mainActivity, boolean fingerprintSupported, final PasskeyWebListener passkeyWebListener, String pendingUrl) {
        this.mainActivity = mainActivity;
        this.pendingUrl = pendingUrl;
        Log.debug(logTag, String.format("setupWebView(fingerprintSupported: %b)", fingerprintSupported));
        WebSettings webSettings = this.getSettings();

        webSettings.setJavaScriptEnabled(true);

        String fingerPrint = fingerprintSupported ? "fpEnabled" : "noFP";

        // Pinned domains are read before any page loads, so onReceivedSslError can already
        // classify errors from the first request.
        loadPinnedDomains(mainActivity.getApplicationContext());
        // For example, "<default UA> A3_APP/<version> (android; a3base ...; fpEnabled; a3language
        // en; AlvetecV9; qbWidget; )". The value is static, so it is shared by every instance.
        userAgent = webSettings.getUserAgentString()
                + " A3_APP/" + Utils.getAppVersion()
                + " (android; a3base 2025010801; "+ fingerPrint
                + "; a3language " + Locale.getDefault().getLanguage()
                + "; " + getUserAgentZelle()
                + getUserAgentAlvetec()
                + getUserAgentQuickBalanceWidget()
                + getUserAgentAtomic()
                + ")";
        Log.debug(logTag, "userAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);

        // JavaScript and DOM storage are needed by the web app and the injected passkey hook;
        // autoplay without a gesture lets calls start media right away.
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Routes every download the page starts to onDownloadStart below.
        setDownloadListener(this);

        this.setWebViewClient(new WebViewClient() {

            // Set when the main frame fails and cleared at the next page start, so onPageFinished
            // can tell a real success from a failed load that still finishes.
            private boolean mainFrameErrorSeen = false;


            // Replaces navigator.credentials.get and create for public-key requests. It
            // base64url-encodes the challenge, user id and allowed credential ids, then posts JSON
            // through __webauthn_interface__. It returns a promise that the native reply resolves,
            // decoding the binary fields back to ArrayBuffers, or rejects with NotAllowedError.
            // Other request types fall through to the saved originals.
            private static void injectWebAuthnHook(WebView view) {

                view.evaluateJavascript("\n" +
                        "            var __webauthn_interface__,__webauthn_hooks__;" +
                "!function(e){__webauthn_interface__.addEventListener('message',function e(n){var r=JSON.parse(n.data),t=r[2];'get'===t?s(r):'create'===t&&i(r)});var n=null,r=null,t=null,a=null;function s(e){if(null!==n&&null!==t){if('success'!=e[0]){var r=t;n=null,t=null,r(new DOMException(e[1],'NotAllowedError'));return}var a=l(e[1]),s=n;n=null,t=null,s(a)}}function o(e){var n=e.length%4;return Uint8Array.from(atob(e.replace(/-/g,'+').replace(/_/g,'/').padEnd(e.length+(0===n?0:4-n),'=')),function(e){return e.charCodeAt(0)}).buffer}function u(e){return btoa(Array.from(new Uint8Array(e),function(e){return String.fromCharCode(e)}).join('')).replace(/\\+/g,'-').replace(/\\//g,'_').replace(/=+$/,'')}function i(e){if(null!==r&&null!==a){if('success'!=e[0]){var n=a;r=null,a=null,n(new DOMException(e[1],'NotAllowedError'));return}var t=l(e[1]),s=r;r=null,a=null,s(t)}}function l(e){return e.rawId=o(e.rawId),e.response.clientDataJSON=o(e.response.clientDataJSON),e.response.hasOwnProperty('attestationObject')&&(e.response.attestationObject=o(e.response.attestationObject)),e.response.hasOwnProperty('authenticatorData')&&(e.response.authenticatorData=o(e.response.authenticatorData)),e.response.hasOwnProperty('signature')&&(e.response.signature=o(e.response.signature)),e.response.hasOwnProperty('userHandle')&&(e.response.userHandle=o(e.response.userHandle)),e.response.hasOwnProperty('publicKey')&&(e.response.publicKey=o(e.response.publicKey)),e.response.getTransports=function n(){return e.response.transports},e.response.getPublicKeyAlgorithm=function n(){return e.response.publicKeyAlgorithm},e.response.getPublicKey=function n(){return e.response.publicKey},e.response.getAuthenticatorData=function n(){return e.response.authenticatorData},e.getClientExtensionResults=function n(){return e.response.clientExtensionResults},e}e.create=function n(t){if(!('publicKey'in t))return e.originalCreateFunction(t);var s=new Promise(function(e,n){r=e,a=n}),o=t.publicKey;if(o.hasOwnProperty('challenge')){var i=u(o.challenge);o.challenge=i}if(o.hasOwnProperty('user')&&o.user.hasOwnProperty('id')){var l=u(o.user.id);o.user.id=l}var c=JSON.stringify({type:'create',request:o});return __webauthn_interface__.postMessage(c),s},e.get=function r(a){if(!('publicKey'in a))return e.originalGetFunction(a);var s=new Promise(function(e,r){n=e,t=r}),o=a.publicKey;if(o.hasOwnProperty('challenge')){var i=u(o.challenge);o.challenge=i}o.hasOwnProperty('allowCredentials')&&o.allowCredentials.map(e=>e.id=u(e.id));var l=JSON.stringify({type:'get',request:o});return __webauthn_interface__.postMessage(l),s},e.onReplyGet=s,e.CM_base64url_decode=o,e.CM_base64url_encode=u,e.onReplyCreate=i}(__webauthn_hooks__||(__webauthn_hooks__={})),__webauthn_hooks__.originalGetFunction=navigator.credentials.get,__webauthn_hooks__.originalCreateFunction=navigator.credentials.create,navigator.credentials.get=__webauthn_hooks__.get,navigator.credentials.create=__webauthn_hooks__.create,window.PublicKeyCredential=function(){},window.PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable=function(){return Promise.resolve(!1)};\n" +
                        "        ", null);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mainFrameErrorSeen = false;
                passkeyWebListener.onPageStarted();
                // Posting defers the injection until after this callback returns, so the script
                // runs on the page that just started.
                view.post(() -> {
                    injectWebAuthnHook(view);
                });
            }

            // Three outcomes: net::ERR_FAILED is only logged, DNS failures show the error page and
            // schedule a retry, and any other error shows the error page with the error name and
            // URL.
            private void handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    if (failingUrl == null || failingUrl.length() == 0) {
                        failingUrl = "unknown";
                    }

                    Log.debug(logTag, "handleReceivedError errorCode: " + errorCode);
                    Log.debug(logTag, "                  description: " + description);
                    Log.debug(logTag, "                   failingUrl: " + failingUrl);

                    // Description is dereferenced without a null check; a null value throws and is
                    // logged by the catch below.
                    if (description.equals("net::ERR_FAILED")) {
                        Log.warn(logTag, "Ignoring net::ERR_FAILED which interferes with .pdf downloads");
                    }
                    else if (description.equals("net::ERR_NAME_NOT_RESOLVED")) {
                        // Show the error page with a spinner and retry after 5, 30, then 60 seconds, up to maxErrorRetries times.
                        if (errorRetryCount >= maxErrorRetries) {
                            view.loadUrl("file:///android_asset/error.html?version=6.24.8");
                        } else {
                            view.loadUrl("file:///android_asset/error.html?version=6.24.8&showSpinner=1");
                            int retryDelayMilliseconds = 5000;
                            // When the failing URL was unknown the retry loads the base URL
                            // instead. Example: count 0 waits 5000 ms, count 1 waits 30000 ms,
                            // count 2 to 4 wait 60000 ms; at count 5 only the plain error page is
                            // shown.
                            String urlToLoad = failingUrl.equals("unknown") ? BankingApplication.getBaseUrl() : failingUrl;
                            if (errorRetryCount != 0) {
                                retryDelayMilliseconds = (errorRetryCount == 1) ? 30 * 1000 : 60 * 1000;
                            }
                            final Handler runtimeHandler = new Handler();
                            // The count rises before the delayed load, so a second DNS failure
                            // during the wait already picks the next delay.
                            errorRetryCount++;
                            runtimeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadUrl(urlToLoad);
                                }
                            }, retryDelayMilliseconds);
                        }
                    } else {
                        // Keeps the text after the last colon. Example:
                        // "net::ERR_CONNECTION_REFUSED" splits into "net", "" and
                        // "ERR_CONNECTION_REFUSED", so the page gets ERR_CONNECTION_REFUSED.
                        String[] descriptionParts = description.split(":");
                        String urlError = (descriptionParts.length > 0) ? descriptionParts[(descriptionParts.length - 1)] : "none";
                        view.loadUrl("file:///android_asset/error.html?version=6.24.8&error=" + URLEncoder.encode(urlError, "utf-8") + "&errorUrl=" + URLEncoder.encode(failingUrl, "utf-8"));
                    }
                }
                catch (Exception ex) {
                    Log.errorThrowable(logTag, ex.getMessage(), ex);
                }

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures replace the page; failed images, scripts or frames are
                // only logged, so the page keeps running.
                if (request.isForMainFrame()) {
                    mainFrameErrorSeen = true;
                    handleReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
                else {
                    Log.debug(logTag, "onReceivedError errorCode: " + error.getErrorCode());
                    Log.debug(logTag, "              description: " + error.getDescription().toString());
                    Log.debug(logTag, "               failingUrl: " + request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                try {
                    Log.debug(logTag, error.toString());
                    WebViewA3 webViewA3 = (WebViewA3) view;

                    boolean isTrustedDomain = false;
                    String sslErrorUrl = error.getUrl();
                    // Every entry is checked, so several matches only log more than once; the
                    // match is a substring test on the whole URL.
                    for (String domain : pinnedDomains) {
                        if (sslErrorUrl != null && sslErrorUrl.toLowerCase().contains(domain.toLowerCase())) {
                            isTrustedDomain = true;
                            Log.error(logTag, "SSL Error is from a pinned domain: " + error.getUrl());
                        }
                    }

                    // The base URL check is also a substring match. A null URL throws here and
                    // ends in the catch, which leaves the handler untouched.
                    Boolean isBaseURL = sslErrorUrl.contains(BankingApplication.getBaseUrl());

                    int errorType = error.getPrimaryError();
                    String errorMessage = getSslErrorMessage(errorType);
                    Log.debug(logTag, "primary error: " + errorType);

                    // Pinned domains show the pinning error page, and the base URL shows a
                    // certificate error page with the mapped message. Any other URL is reported to
                    // the page's session storage and the request is cancelled.
                    if (isTrustedDomain) {
                        view.loadUrl("file:///android_asset/error.html?version=6.24.8&error=PINNING_ERROR&appid=org.sacu.mobile");
                    }
                    else if (isBaseURL) {
                        view.loadUrl("file:///android_asset/error.html?version=6.24.8&error=ERR_CERT_INVALID&errorMsg=" + URLEncoder.encode(errorMessage, "utf-8") + "&errorUrl=" + URLEncoder.encode(sslErrorUrl, "utf-8"));
                    }
                    else {
                        webViewA3.logToWebPage(errorMessage + ", URL: " + sslErrorUrl);
                        handler.cancel();
                    }
                }
                catch (Exception ex) {
                    Log.errorThrowable(logTag, ex.getMessage(), ex);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load URLs that match the base URL's scheme,
                // host, port and path prefix; everything else is handed to the system.
                String baseUrl = BankingApplication.getBaseUrl();

                String url = request.getUrl().toString();
                if (isWithinBaseUrl(request.getUrl(), baseUrl)) {
                    Log.debug(logTag, "loading url " + url);
                    return false;
                }

                try {
                    Log.debug(logTag, String.format("new Intent(url: %s)", url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    // Outside URLs open with ACTION_VIEW in whatever app handles them; if none
                    // exists the error is only logged.
                    getMainActivity(WebViewA3.this).startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    Log.errorThrowable(logTag, ex.getMessage(), ex);
                }
                // True in both cases, so the WebView never navigates away from the app's own site.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page, the error page included, runs the activity's follow-up
                // tasks: push id registration, ending the refresh and spinner, scheduling the org
                // id request and logging the version.
                Log.flushBuffer();
                Log.info(logTag, String.format("onPageFinished(url: %s)", url));
                getMainActivity(WebViewA3.this).registerVendorPushId();
                getMainActivity(WebViewA3.this).setRefreshing(false);
                getMainActivity(WebViewA3.this).hideSpinner2();
                getMainActivity(WebViewA3.this).scheduleTmxOrgIdRequest();
                getMainActivity(WebViewA3.this).logAppVersion2();
                // The view is made visible here, so a view hidden by other code appears once the
                // first page finishes.
                setVisibility(View.VISIBLE);
                // The retry counter resets only after a real page finishes with no main-frame
                // error, so the error page itself does not restart the backoff.
                if (!mainFrameErrorSeen && url != null && !url.startsWith("file:///android_asset/error.html")) {
                    errorRetryCount = 0;
                }

                super.onPageFinished(view, url);
            }

        });  // WebViewClient()

        this.setWebChromeClient(new WebChromeClient() {

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.debug(logTag, "onPermissionRequest: " + Arrays.toString(request.getResources()));

                // Each resource is checked on its own, and those already permitted are granted
                // together in one call. A resource without OS permission stores the
                // request, so the activity can grant it after the permission result
                // (AUDIO_CHAT_PERMISSION_REQUEST_CODE and VIDEO_CHAT_PERMISSION_REQUEST_CODE).
                // Resources other than audio and video are neither granted nor denied.
                ArrayList<String> grantedResources = new ArrayList<>();
                for (String permission : request.getResources()) {
                    if (permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        if (ContextCompat.checkSelfPermission(getMainActivity(WebViewA3.this), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            // If the page asks for both audio and video and neither is granted,
                            // the same request is stored in both fields and two separate
                            // permission requests are made.
                            setAudioPermissionRequest(request);
                            ActivityCompat.requestPermissions(getMainActivity(WebViewA3.this),
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    MainActivity.AUDIO_CHAT_PERMISSION_REQUEST_CODE);
                        } else {
                            grantedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                        }
                    } else if (permission.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        if (ContextCompat.checkSelfPermission(getMainActivity(WebViewA3.this), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            setVideoPermissionRequest(request);
                            ActivityCompat.requestPermissions(getMainActivity(WebViewA3.this),
                                    new String[]{Manifest.permission.CAMERA},
                                    MainActivity.VIDEO_CHAT_PERMISSION_REQUEST_CODE);
                        } else {
                            grantedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                        }
                    }
                }
                if (!grantedResources.isEmpty()) {
                    request.grant(grantedResources.toArray(new String[0]));
                }
            }

            @ RequiresApi(21)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                Log.debug(logTag, "onShowFileChooser(filePath)");
                // Answering the old callback with null tells the page that its earlier chooser was
                // cancelled; WebView expects each callback to be answered.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = filePath;

                // True only if every accept type contains "image/"; an empty accept list leaves it
                // true and takes the image path.
                boolean isImageOnly = true;
                for (String acceptType : fileChooserParams.getAcceptTypes()) {
                    Log.debug(logTag, "FileChooserParams AcceptType: " + acceptType);
                    if (!acceptType.contains("image/")) {
                        isImageOnly = false;
                    }
                }

                if (isImageOnly) {
                    // Without camera permission nothing is launched yet, but the callback stays
                    // stored, so the activity can finish it after the permission result, for
                    // example through canOpenCamera.
                    if (requestCameraPermissionIfNeeded()) {
                        launchImageChooser(webView.getContext());
                    }
                }
                else {
                    // Non-image requests use WebView's own chooser intent, with the accept types
                    // passed as EXTRA_MIME_TYPES so pickers can filter more than one type.
                    Intent chooserIntent = fileChooserParams.createIntent();
                    chooserIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                    getMainActivity(WebViewA3.this).fileChooserLauncher.launch(chooserIntent);
                }
                return true;
            }

        });  // WebChromeClient()

        // With an empty base URL nothing loads and pendingUrl is kept; otherwise it is used once
        // and cleared.
        String url = BankingApplication.getBaseUrl();
        if (url.length() > 0) {
            this.loadUrl(url + this.pendingUrl);
            Log.info(logTag, "Startup URL: " + url + this.pendingUrl);
            this.pendingUrl = "";
        }
    }

    /**
     * Initialised before setupWebView2 runs, so it is empty until that call sets it.
     */
    private String pendingUrl = "";

    /**
     * Walks the network security config XML and collects the text of each domain element. The last
     * TEXT event before a domain end tag is taken as its host. Parse errors are logged and leave
     * whatever was collected so far.
     */
    private void loadPinnedDomains(Context context) {
        try {
            if (!pinningEnabled) {
                return;
            }

            XmlResourceParser xrp = getResources().getXml(R.xml.network_security_config);
            int eventType = xrp.getEventType();
            String currentTagText = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String currentTag = xrp.getName();
                Log.debug(logTag, String.format("tag for parser event: %s", currentTag));
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (currentTag.equals("domain")) {
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace between tags is also a TEXT event, so only the text seen just
                        // before a domain end tag counts.
                        currentTagText = xrp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (currentTag.equals("domain")) {
                            Log.debug(logTag, String.format("text for domain tag: %s", currentTagText));
                            if (currentTagText != null) {
                                pinnedDomains.add(currentTagText);
                            }
                        }
                        break;
                }
                eventType = xrp.next();
            }
        }
        catch (IOException ex) {
            Log.error(logTag, ex.getMessage());
        }
        catch (XmlPullParserException ex) {
            Log.error(logTag, ex.getMessage());
        }
    }

    public void logToWebPage(String message) {
        try {
            Log.debug(logTag, "webLog('" + message + "')");
            final String fMessage = message;
            // JSONObject.quote yields a double-quoted, escaped string, which is also a valid
            // JavaScript string literal, so quotes in the message cannot break the script.
            final String script = "setSessionStorageItems(" + JSONObject.quote("AndroidLog: " + fMessage) + ");";
            WebViewA3 webView = this;
            // The script runs through post, so this method can be called from any thread.
            post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
        catch (Exception ex) {
            Log.errorThrowable(logTag, ex.getMessage(), ex);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        try {
            Log.debug(logTag, "download url: " + url);
            Log.debug(logTag, "contentDisposition: " + contentDisposition);
            Log.debug(logTag, "mimeType: " + mimetype);

            // This will only be hit when clicking the download button inside the Payveris iframe
            if (url.toLowerCase().contains("/get-statement-image/")) {
                Log.debug(logTag, "Intercepting Payveris iframe pdf statement");
                final String fURL = url;
                // The download URL is handed to the page's getPdf function instead of
                // DownloadManager, so the page fetches the statement itself.
                final String script = "getPdf(" + JSONObject.quote(fURL) + ");";
                WebViewA3 webView = this;
                post(() -> {
                    webView.runJavascript(script);
                });
                return;
            }

            boolean openFile = url.toLowerCase().contains("openfile=true");  // Files tagged 'openfile=true' go to the app's view_download folder instead of Downloads

            // DownloadManager runs outside the WebView, so the session cookies and user agent are
            // copied onto the request; without them an authenticated download would be rejected.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);

            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");

            // Derives the name from Content-Disposition, then the URL, then the MIME type; the
            // same name is used as title and file name.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            request.setTitle(fileName);
            request.allowScanningByMediaScanner();

            String viewDirectory = "";
            // Files to open in the app go to a freshly emptied view_download folder in app
            // storage, with the default notification setting.
            if (openFile) {
                viewDirectory = getCleanDownloadViewDir();
            }

            if (openFile) {
                request.setDestinationInExternalFilesDir(mainActivity.getApplicationContext(), viewDirectory, fileName);
            }
            else {
                // After Android 9 the file goes to the public Downloads folder; on 9 and earlier
                // it goes to the app-specific Downloads folder instead. Both show a notification
                // when done.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                }
                else {
                    request.setDestinationInExternalFilesDir(mainActivity.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
                }
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            DownloadManager downloadManager = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadRequestId = downloadManager.enqueue(request);
            // The id and the openFile flag are handed to the activity so it can tell, when the
            // download completes, whether to open the file.
            mainActivity.putDownloadRequest(downloadRequestId, openFile);
        }
        catch (Exception ex) {
            // Any failure, including a bad URL or a missing download service, ends with a toast
            // and a log entry; nothing is retried.
            String message = getResources().getString(R.string.download_failed);
            Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            Log.errorThrowable(logTag, ex.getMessage(), ex);
        }
    }

    /**
     * Package-level access to the stored activity for the anonymous clients; it is null until
     * setupWebView2 has run.
     */
    static MainActivity getMainActivity(WebViewA3 webView) {
        return webView.mainActivity;
    }

    private static boolean isWithinBaseUrl(Uri uri, String baseUrl) {
        Uri base = Uri.parse(baseUrl);
        if (uri == null || base.getScheme() == null || base.getHost() == null) {
            return false;
        }
        if (!base.getScheme().equalsIgnoreCase(uri.getScheme())
                || !base.getHost().equalsIgnoreCase(uri.getHost())
                || base.getPort() != uri.getPort()) {
            return false;
        }
        // A missing path counts as empty, so a base with no path admits every path on that host.
        String basePath = base.getPath() == null ? "" : base.getPath();
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.startsWith(basePath);
    }

    /**
     * Static hooks for the activity's permission result handling, reusing the instance's camera
     * permission logic.
     */
    static boolean canOpenCamera(WebViewA3 webView) {
        return webView.requestCameraPermissionIfNeeded();
    }
    static void requestCameraPermissionAgain(WebViewA3 webView) {
        webView.requestCameraPermission();
    }

    /**
     * Pull-to-refresh is re-enabled only when the page is clamped at a scroll edge, so swiping up
     * from the top refreshes while normal scrolling does not.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (clampedX || clampedY) {
            ViewParent parent = getParent();
            if (parent instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout)parent).setEnabled(true);
            }
        }
    }

    /**
     * Every touch-down disables the parent refresh layout until onOverScrolled re-enables it at an
     * edge.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout)parent).setEnabled(false);
            }
        }
        // Always consumes the event, whatever the WebView itself returned.
        return true;
    }

    /**
     * Exposed to page JavaScript, once the view is registered as a JavaScript interface. Reloads
     * the base URL without any pendingUrl.
     */
    @JavascriptInterface
    public void reloadApp() {
        try {
            Log.debug(logTag, "reloadApp()");
            WebViewA3 webView = this;
            // Calls through @JavascriptInterface arrive on a background thread, so the WebView is
            // only touched from a posted UI-thread task, 2 s later.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = BankingApplication.getBaseUrl();
                        webView.loadUrl(url);
                    }
                    catch (Exception ex) {
                        Log.errorThrowable(logTag, ex.getMessage(), ex);
                    }
                }
            }, 2000);
        }
        catch (Exception ex) {
            Log.errorThrowable(logTag, ex.getMessage(), ex);
        }
    }

}
