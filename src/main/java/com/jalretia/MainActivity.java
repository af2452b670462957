/*
 * Hosts the banking web app in a WebViewA3 and connects it to native features. onCreate builds the
 * web view, the service objects and the JavaScript interfaces. The page then calls the
 * @JavascriptInterface methods here off the UI thread, and any script or window change they cause
 * is posted through webView.post or runOnUiThread. Answers go back to the page as evaluated calls
 * such as pushAuthEnroll, contactSelected or clearSpinner. Shared state includes the static
 * activityRef, appContext, window metrics and push token, plus per-instance wallet providers,
 * pending download ids and the once-only configApplied flag.
 */
package com.jalretia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import apptentive.com.android.feedback.Apptentive;
import apptentive.com.android.feedback.ApptentiveActivityInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.jalretia.GPay.CardProviderSelector;
import com.jalretia.GPay.CardTokenizer;
import com.jalretia.GPay.CardTokenizerBase;
import com.jalretia.GPay.CardTokenizerFactory;
import com.jalretia.GPay.VisaSdkConfigComplete;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlinx.coroutines.CoroutineScopeKt;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sacu.mobile.R;

/**
 * Implements OnRefreshListener for pull-to-refresh. It implements ApptentiveActivityInfo so the
 * feedback SDK can reach this activity while it is registered in onResume. It implements
 * PermissionPromptCallbackInterface so PermissionsPrompt can report granted or skipped permissions
 * back here.
 */
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        ApptentiveActivityInfo, PermissionPromptCallbackInterface {

    /**
     * Request code checked in onActivityResult. The permission codes below reuse the value 100,
     * but they arrive through onRequestPermissionsResult, so the two never meet in one switch.
     */
    private static final int SETTINGS_UPDATED = 100;
    /**
     * Permission request codes matched in onRequestPermissionsResult; each selects which pending
     * action resumes once the user answers.
     */
    static final int CAMERA_PERMISSION_REQUEST_CODE_FRONT = 100;
    static final int CAMERA_PERMISSION_REQUEST_CODE_BACK = 101;
    static final int IMAGE_CHOOSER_PERMISSION_REQUEST_CODE = 102;
    static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 103;
    static final int VIDEO_CHAT_PERMISSION_REQUEST_CODE = 104;
    static final int AUDIO_CHAT_PERMISSION_REQUEST_CODE = 105;
    static final int LOCATION_PERMISSION_REQUEST_CODE = 106;
    /**
     * Used by promptNotificationPermission and by the result branch that counts notification
     * denials.
     */
    private static final int POST_NOTIFICATION_PERMISSION_REQUEST_CODE = 107;

    /**
     * Weak, so the static slot does not keep a destroyed activity alive. registerActivityReference
     * refreshes it in onCreate and onResume, and getInstance and promptNotificationPermission read
     * it.
     */
    public static WeakReference activityRef;
    private static String LOG_TAG = "MainActivityTag";
    /**
     * Pixel size and density filled by computeWindowMetrics. After a successful run, width holds
     * the shorter side whatever the orientation.
     */
    public static int windowWidth;
    public static int windowHeight;
    public static float screenDensity;

    /**
     * Set by the first setMobileAppConfig call that parses, so wallet setup runs once per activity
     * instance even if the page sends its config again.
     */
    private boolean configApplied = false;
    /**
     * Download ids registered by putDownloadRequest, each mapped to whether the finished file
     * should be opened. Entries are removed when their completion broadcast arrives. Keys are
     * boxed to Long on both put and lookup, so ids from the broadcast match.
     */
    Map downloadRequests = new HashMap<Long, Boolean>();
    private WebViewA3 webView;
    /**
     * Application context captured in onCreate and read statically by other code; it is null until
     * the first onCreate.
     */
    private static Context appContext;
    private ProgressBar progressBar;
    /**
     * Push token set by setFirebaseToken, possibly before any activity exists;
     * registerVendorPushId writes the current value into the page's sessionStorage.
     */
    private static String vendorPushId = "";
    private static Boolean defaultFalse = false;
    BiometricAuth biometricAuth;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Single-provider wallet tokenizer. It stays null in multi-provider mode, and onActivityResult
     * then sends wallet results to cardProviderSelector instead.
     */
    private CardTokenizer cardTokenizer;
    /**
     * Service objects built in onCreate and exposed to the page as bridge objects; several are
     * also called back from permission and activity results here.
     */
    private CheckImageCaptureService checkImageCaptureService;
    private DalsaLioService dalsaLioService;
    private ApptentiveService apptentiveService;
    private WidgetAuthService widgetAuthService;
    private LocationService locationService;
    private ContactService contactService;
    private CardProviderSelector cardProviderSelector;
    boolean actionPending = false;

    private static int pendingCount = 0;

    /**
     * Receives the result of get_tmx_org_id() from evaluateJavascript, which arrives JSON-encoded:
     * a null or undefined result is the text null, and a string comes wrapped in double quotes.
     * For example, a result of "abc" including its quotes becomes abc before it is handed to
     * initDalsaLio2.
     */
    private void setTmxOrgId(String tmxOrgId) {
        if (tmxOrgId == null || tmxOrgId.equals("null")) {
            return;
        }

        Log.debug(LOG_TAG, "tmx value: " + tmxOrgId);

        // Quotes are stripped only when both ends carry one; replace then removes every quote
        // character in the value, not just the outer pair.
        if (tmxOrgId.startsWith("\"") && tmxOrgId.endsWith("\"")) {
            tmxOrgId = tmxOrgId.replace("\"", "");
        }
        Log.debug(LOG_TAG, "tmx orgId: " + tmxOrgId);

        dalsaLioService.initDalsaLio2(tmxOrgId);
    }

    /**
     * evaluateJavascript has to run on the web view's thread, so scheduleTmxOrgIdRequest posts
     * this method there.
     */
    private void requestTmxOrgId() {
        webView.evaluateJavascript(
                    "get_tmx_org_id();",
                    this::setTmxOrgId);
    }

    private void evaluateScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    private static void ignoreResult(ActivityResult act) {
        // Nothing to do with the result.
        act.getResultCode();
    }

    /**
     * A cancelled deposit resets the RDC state through initRdc, the same reset onDestroy performs;
     * other result codes leave that state untouched.
     */
    private void handleAlvetecResult(ActivityResult act) {
        if ( act.getResultCode() == RESULT_CANCELED ) {
            AlvetecDepositActivity.initRdc(getApplicationContext());
        }
    }

    /**
     * Launchers are registered in field initialisers because registerForActivityResult must be
     * called before the activity reaches the started state. This one serves screens whose result
     * is not needed, such as the one launchAtomic opens.
     */
    protected ActivityResultLauncher<Intent> emptyResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            MainActivity::ignoreResult
    );

    /**
     * Routes the result of the deposit screen started by launchNativeRdc to handleAlvetecResult.
     */
    protected ActivityResultLauncher<Intent> alvetecDepositLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::handleAlvetecResult
    );

    /**
     * Completes a page file-input request. WebViewA3 holds the pending filePathCallback and any
     * camera target, and this callback hands back one Uri or null.
     */
    ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent resultData = result.getData();

                    // No pending callback means the request is already answered, so the result is
                    // dropped.
                    if (getWebViewOf(MainActivity.this).filePathCallback == null) return;


                    Uri[] results = null;

                    // Sources are tried in order: the returned data string, then cameraImagePath,
                    // then cameraImageUri. A camera capture that returns no data still yields the
                    // file it wrote. Cancel or failure leaves results null.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        String dataString = null;
                        if (resultData != null) {
                            dataString = resultData.getDataString();
                        }

                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }

                        if (results == null && getWebViewOf(MainActivity.this).cameraImagePath != null) {
                            results = new Uri[]{Uri.parse(getWebViewOf(MainActivity.this).cameraImagePath)};
                        }

                        if (results == null && getWebViewOf(MainActivity.this).cameraImageUri != null) {
                            results = new Uri[]{getWebViewOf(MainActivity.this).cameraImageUri};
                        }
                    }

                    // Passing null on cancel still completes the request, so the page can open its
                    // file input again. Clearing the field afterwards keeps the same callback from
                    // being invoked twice.
                    getWebViewOf(MainActivity.this).filePathCallback.onReceiveValue(results);
                    getWebViewOf(MainActivity.this).filePathCallback = null;
                }
            }
    );

    // region Apptentive Service

    @Override
    public Activity getApptentiveActivityInfo() {
        return this;
    }

    // endregion

    // region Permission Handlers
    private static void showPermissionPrompt(PermissionsPrompt pp) {
        // Any exception from showPrompt is logged rather than passed up to the caller.
        try {
            pp.showPrompt();
        } catch (Exception ex) {
            Log.error(LOG_TAG, ex.getLocalizedMessage());
        }
    }
    /**
     * Opens this app's system details page, where the user can grant a permission the system
     * dialog no longer offers. It serves as the Snackbar action in showPermissionRationale, which
     * is why it takes a View.
     */
    private void openAppSettings(View view) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getAppContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    /**
     * Only the first permission of the array is examined, matching promptNotificationPermission,
     * which asks for one. A grant of POST_NOTIFICATIONS marks the request as done.
     */
    @Override
    public void onPermissionsGranted(String[] perms) {
        if ( perms == null ) return;
        // Need permission to post notifications
        if ( perms[0] == null || perms[0].isEmpty() ) return;

        if (perms[0].equals(Manifest.permission.POST_NOTIFICATIONS)) {
            BankingApplication.setNotificationPermissionRequested(true);
        }
    }

    /**
     * Skipping the notification prompt still enrols push authentication with the public key, and
     * counts the skip. On the third skip the request is marked done; for example, a stored count
     * of 2 becomes 3, which also makes promptNotificationPermission stop prompting.
     */
    @Override
    public void onPermissionsSkipped(String[] perms) {
        if ( perms == null ) return;
        // Need permission to post notifications
        if ( perms[0] == null || perms[0].isEmpty() ) return;

        if (perms[0].equals(Manifest.permission.POST_NOTIFICATIONS)) {
            sendPublicKey2();

            int count = BankingApplication.getCount(Manifest.permission.POST_NOTIFICATIONS);
            ++count;
            BankingApplication.setCount(Manifest.permission.POST_NOTIFICATIONS, count);
            if ( count >= 3 ) {
                BankingApplication.setNotificationPermissionRequested(true);
            }
        }
    }

    // endregion

    public static void runGarbageCollection() {
        // System.gc is only a request to the runtime; the 10 ms sleep gives it a moment before the
        // caller continues.
        try {
            System.gc();
            Thread.sleep(10);
        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    // region Webview

    public void logAppVersion2() {

        // Reports the build's version constant to the gateway once per new value. The saved code
        // in default preferences is compared, overwritten first, and then a JSON POST of os, fiId
        // and version is queued. Because the preference is written before the request, a failed
        // POST is only logged and is not retried until the constant changes.
        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            int savedVersionCode = sharedPreferences.getInt("SavedVersionCode", 0);
            // The reported version is this constant, not a value read from the installed package.
            int currentVersionCode = 2025010801;
            Log.info(LOG_TAG, "currentVersionCode from Prefs is " + currentVersionCode);

            if (savedVersionCode != currentVersionCode)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("SavedVersionCode", currentVersionCode);
                Log.info(LOG_TAG, "new versionCode saved:: " + currentVersionCode);
                editor.apply();

                // A new Volley queue is made on each call. The request runs off the UI thread, and
                // both listeners only log.
                RequestQueue queue = Volley.newRequestQueue(BankingApplication.getAppContext());
                String url = BankingApplication.getBaseUrl() + "/gateway/web/public/native-app-agent/app-version";
                Log.debug(LOG_TAG, "logAppVersion() sending version " + currentVersionCode + " to " + url);

                JSONObject json = new JSONObject();
                try {
                    json.put("os",1);
                    json.put("fiId","examplefi");
                    json.put("version", String.valueOf(currentVersionCode));
                }catch (JSONException ex){
                    Log.error(LOG_TAG,ex.getMessage());
                }

                JsonObjectRequest aPost = new JsonObjectRequest(Request.Method.POST, url, json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.info(LOG_TAG, "logAppVersion() response. " + response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.error(LOG_TAG, "logAppVersion() failed. " + error.getMessage());
                        }
                    });

                // Add the json request to the RequestQueue.
                queue.add(aPost);
            }
        }catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Lets the user type the site URL, prefilled with the current pref_url value; onCreate calls
     * it when the base URL is empty.
     */
    private void showSetUrlDialog() {
        String url = "";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        url = sharedPref.getString("pref_url","");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Enter the URL for the banking site:");

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated against the content view for layout parameters but not attached to it, because
        // the dialog takes ownership of the view.
        View viewInflated = inflater.inflate(R.layout.fragment_set_url, (ViewGroup) findViewById(android.R.id.content), false);
        EditText input = viewInflated.findViewById(R.id.url);
        input.setText(url);

        alertDialogBuilder.setView(viewInflated);

        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final String url = input.getText().toString();
                // commit writes synchronously, so the stored URL is in place before the page load
                // posted next.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("pref_url",url);
                editor.commit();
                // The load is posted to the web view's thread after the dialog is dismissed.
                getWebViewOf(MainActivity.this).post(new Runnable() {
                    @Override
                    public void run() {
                        getWebViewOf(MainActivity.this).loadUrl(url);
                    }
                });
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Chooses wallet setup from the page config. A walletProvider of MULTI hands the whole config
     * to initTokenProviders2; any other non-empty value builds one CardTokenizer with
     * walletProviderClientId; an absent or empty value does nothing. The class lock serialises
     * calls that arrive from the bridge thread.
     */
    private void setWalletConfig2 ( JSONObject configJson ) {
        try {
            synchronized ( MainActivity.class ) {
                String providerType = "";
                String providerClientId = "";

                if (configJson.has("walletProvider")) {
                    providerType = configJson.getString("walletProvider");
                }

                if (configJson.has("walletProviderClientId")) {
                    providerClientId = configJson.getString("walletProviderClientId");
                }

                if (providerType != null && providerType.length() > 0) {
                    if (providerType.equals("MULTI")) {
                        initTokenProviders2(configJson);
                    }
                    else {
                        VisaSdkConfigComplete flag = VisaSdkConfigComplete.getInstance();
                        Long tid = Thread.currentThread().getId();
                        Log.info(LOG_TAG, "RAM2-" + tid + "-setCardTokenizerConfig: v.completed: " + flag.completed );

                        // A tokenizer is built only once, and not at all if the shared
                        // VisaSdkConfigComplete flag reports that setup already completed. If the
                        // factory returns null for the type, setup stops and no interface is
                        // added.
                        if (cardTokenizer == null && !flag.completed) {
                            cardTokenizer = CardTokenizerFactory.createInstance(providerType, providerClientId);
                            if (cardTokenizer == null) return;

                            // The interface is added on the web view's thread and exposed to the
                            // page under the name wallet.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.info(LOG_TAG, "Single provider wallet js interface added.");
                                    getWebViewOf(MainActivity.this).addJavascriptInterface(getCardTokenizerOf(MainActivity.this), "wallet");
                                }
                            });

                            Bundle args = createWalletBundle(providerClientId);
                            cardTokenizer.init(args);
                        }

                    }
                }
            }
        }
        catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, "Got an exception from setWalletConfig()" + ex.getMessage(), ex);
        }
    }

    /**
     * Wraps the client id under the bundle key that each tokenizer's init receives; an empty id is
     * passed through unchanged.
     */
    private Bundle createWalletBundle ( String clientId ) {
        Bundle cardsdkData= new Bundle();
        cardsdkData.putSerializable("WALLET_PROVIDER_CLIENT_ID", clientId);
        return cardsdkData;
    }

    /**
     * Builds each provider listed in walletProviders, which is a string holding a JSON array. An
     * element has tokenProvider set to a provider name and data set to a string holding an object
     * with providerClientId. Each recognised name fills its static slot on CardProviderSelector
     * and is initialised with its client id. When the selector then reports providers, it is
     * exposed to the page as wallet.
     */
    private void initTokenProviders2(JSONObject jsonConfig)
    {
        try {
            // Parse the providers from the server config.
            if (jsonConfig.has("walletProviders")) {
                String tokenProvidersSetting = jsonConfig.getString("walletProviders");

                // An empty string, an unparsable array and an empty array each end setup with only
                // a log line.
                if (TextUtils.isEmpty(tokenProvidersSetting)) {
                    Log.info(LOG_TAG, "Providers config is empty.");
                    return;
                }

                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(tokenProvidersSetting);
                } catch (Exception ex) {
                    Log.info(LOG_TAG, "Providers array config is not in valid array format.");
                    return;
                }

                if (jsonArray.length() == 0) {
                    Log.info(LOG_TAG, "No settings in providers setting. No card providers to initialize.");
                    return;
                }

                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject element = jsonArray.getJSONObject(index);

                    // A missing tokenProvider throws out of the loop to the outer catch,
                    // abandoning the remaining elements. A bad data field only skips this element.
                    String walletProvider = element.getString("tokenProvider");
                    Log.info(LOG_TAG, "Provider parsed : " + walletProvider);

                    String clientId = "";
                    try {
                        String objectString = element.getString("data");
                        Log.info(LOG_TAG, "object string " + objectString);
                        JSONObject data = new JSONObject(objectString);
                        // Without providerClientId the provider is still created, with an empty
                        // client id.
                        if (data.has("providerClientId")) {
                            clientId = data.getString("providerClientId");
                        }

                        Log.info(LOG_TAG, "Client Id from config is : " + clientId);
                    } catch (JSONException je) {
                        Log.info(LOG_TAG, "Cannot parse out data field to get clientId");
                        continue;
                    }

                    // Names outside the three cases are ignored without a log line. A repeated
                    // name replaces the earlier provider in its slot.
                    switch (walletProvider) {
                        case "PSCU":
                            CardProviderSelector.pscuProvider = CardTokenizerFactory.createInstance(walletProvider, clientId);

                            Log.info(LOG_TAG, "Wallet, pscu create instance complete.");

                            Bundle cardsdkData = createWalletBundle(clientId);
                            CardProviderSelector.pscuProvider.init(cardsdkData);
                            Log.info(LOG_TAG, "Wallet, pscu init complete.");
                            break;
                        case "VISA_SDK":
                            CardProviderSelector.visaSdkProvider = CardTokenizerFactory.createInstance(walletProvider, clientId);
                            Bundle cardsdkData2 = createWalletBundle(clientId);
                            CardProviderSelector.visaSdkProvider.init(cardsdkData2);
                            break;
                        case "CIPHERTEXT":
                            CardProviderSelector.cipherTextProvider = CardTokenizerFactory.createInstance(walletProvider, clientId);
                            Bundle cipherTextBundle = createWalletBundle(clientId);
                            CardProviderSelector.cipherTextProvider.init(cipherTextBundle);
                            break;
                    }
                }

                if (cardProviderSelector.hasProviders()) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.info(LOG_TAG, "Multiple provider js interface added.");
                            getWebViewOf(MainActivity.this).addJavascriptInterface(getCardProviderSelectorOf(MainActivity.this), "wallet");
                        }
                    });
                }
            }
        }
        catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, "Got an exception from initTokenProviders() " + ex.getMessage(), ex);
        }
    }

    /**
     * Registers the default channel for pushed notifications with high importance, lights and
     * vibration. Creating a channel whose id already exists leaves its importance as the user set
     * it, so running this on each onCreate does not reset user choices.
     */
    private void createNotificationChannel() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            String channelDescription = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            notificationChannel.enableVibration(true);
            // Vibration timings in milliseconds: the first value is a delay, then the values
            // alternate between on and off.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(notificationChannel);
        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Static, so the messaging service can deliver a token while no activity instance exists; the
     * token itself stays out of the log.
     */
    public static void setFirebaseToken(String token) {
        vendorPushId = token;
        Log.debug(LOG_TAG, "new Firebase Token: ** redacted **");
    }

    /**
     * Scales the pull distance that triggers a refresh to the screen: the lesser of 60% of the
     * portrait height and 210 density-independent pixels. Example: height 2400 px at density 3.0
     * gives min(1440, 630) = 630 px; height 1000 px at density 3.0 gives min(600, 630) = 600 px.
     */
    private void setupSwipeRefresh() {
        // The metrics stay zero if the computation in onCreate failed, so they are measured again
        // here.
        if ( windowHeight == 0 ) {
            computeWindowMetrics();
        }
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);

        swipeRefreshLayout.setOnRefreshListener(this);

        // Kept only when both height and density are zero.
        int mDistanceToTriggerSync = 200; // default to 200

        if ( windowHeight > 0 || screenDensity > 0 ) {
            int maxDistance = (int)(windowHeight * 0.6f);
            mDistanceToTriggerSync = (int)Math.min((float)maxDistance, (float)210 * screenDensity);
        }

        Log.info(LOG_TAG, "mWindowHeight: " + windowHeight + ", mScreenDensity: " + screenDensity);
        Log.info(LOG_TAG, "mDistanceToTriggerSync: " + mDistanceToTriggerSync);
        swipeRefreshLayout.setDistanceToTriggerSync(mDistanceToTriggerSync);
    }

    // endregion

    // region Helper Methods

    private void showLogoutDialog() {
        // Shown when back is pressed on the dashboard. Yes loads the logout page, then calls the
        // superclass back handling directly, which skips this class's onBackPressed so the dialog
        // is not raised again. No just closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.logout_prompt_title));
        alertDialog.setMessage(getString(R.string.logout_prompt_message));

        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                String baseUrl = BankingApplication.getBaseUrl();
                String url = baseUrl + "/logged-out?logout=1";
                getWebViewOf(MainActivity.this).loadUrl(url);
                MainActivity.super.onBackPressed();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.nov8), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog2 = alertDialog.create();
        alertDialog2.show();
    }

    /**
     * Null until onCreate has run at least once.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns a random UUID stored under DeviceId in default preferences, creating it on the first
     * call. Later calls and launches return the same value until app data is cleared. apply writes
     * to disk in the background, but the in-memory preferences already hold the value for the next
     * read.
     */
    public static String getOrCreateDeviceId(Context appContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String deviceId = prefs.getString("DeviceId", null);
        Log.info(LOG_TAG, "deviceId from Prefs is " + deviceId);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DeviceId", deviceId);
            Log.info(LOG_TAG, "new deviceId created: " + deviceId);
            editor.apply();
        }
        
        Log.debug(LOG_TAG, String.format("deviceId: %s", deviceId));
        return deviceId;
    }

    /**
     * Describes the device for registerVendorPushId as an object with OS set to Android, model set
     * to manufacturer and model joined by a space, and systemVersion set to the release string.
     */
    private JSONObject getDeviceTypeJson() {
        JSONObject deviceType = new JSONObject();
        try {
            deviceType.put("OS", "Android");

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            deviceType.put("model", manufacturer + " " + model);
            deviceType.put("systemVersion", Build.VERSION.RELEASE);
        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }

        return deviceType;
    }

    /**
     * Returns the DownloadCache folder under the app cache, creating it if needed; on an exception
     * the plain cache directory is returned instead. onCreate deletes this folder at start, so
     * files written by saveAndOpenFile last only until the next launch.
     */
    private File getDownloadCacheDir() {
        File downloadCacheDir = getAppContext().getCacheDir();
        try {
            downloadCacheDir = new File(downloadCacheDir.getAbsoluteFile(), "DownloadCache");
            if (!downloadCacheDir.exists()) {
                downloadCacheDir.mkdir();
            }
        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }

        return downloadCacheDir;
    }

    /**
     * Stores the default display size and density in the static fields, swapping so that width is
     * the shorter side. Example: a landscape reading of 2400 x 1080 is stored as width 1080 and
     * height 2400. It reads getAppContext, so appContext must be set first, as onCreate does.
     */
    private void computeWindowMetrics() {
        try {
            WindowManager wm = (WindowManager)getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            windowWidth = size.x;
            windowHeight = size.y;

            if (windowWidth > windowHeight) {
                windowWidth = size.y;
                windowHeight = size.x;
            }

            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            screenDensity = dm.density;

        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    // endregion

    // region Static Public Methods and Properties

    public static MainActivity getInstance() {
        // Returns null once the referenced activity has been collected.
        return (MainActivity) activityRef.get();
    }

    /**
     * True when at least one QuickBalanceWidget instance is currently placed.
     */
    public static boolean hasQuickBalanceWidget() {
        boolean answer = AppWidgetManager.getInstance(MainActivity.getAppContext())
                .getAppWidgetIds(new ComponentName(MainActivity.getAppContext(), QuickBalanceWidget.class))
                .length > 0;

        return answer;
    }

    /**
     * Sends an explicit broadcast to QuickBalanceWidget with the package-scoped update action;
     * refreshNoCache is forwarded as an extra of the same name.
     */
    public static void updateQuickBalanceWidget(boolean refreshNoCache) {
        Intent widgetUpdate = new Intent(MainActivity.getAppContext(), QuickBalanceWidget.class);
        widgetUpdate.setAction(MainActivity.getAppContext().getPackageName() + ".APPWIDGET_UPDATE");
        widgetUpdate.putExtra("refreshNoCache", refreshNoCache);
        MainActivity.getAppContext().sendBroadcast(widgetUpdate);
    }

    // endregion

    // region Public Methods
    public String sendPublicKey2() {

        // Reads the RSA public key under the PushAuthRSAKey alias, creating the key pair if none
        // exists. It hands the key to the page's pushAuthEnroll on the web view's thread and also
        // returns it to a bridge caller.
        CryptoHelper ch = new CryptoHelper();
        String alias = "PushAuthRSAKey";
        String publicKey = ch.getPublicKey(alias);

        if (publicKey == null || publicKey.length() == 0) {
            publicKey = ch.createSecureKeyPair2(alias, false);
        }

        // Each newline becomes a backslash followed by n, so a multi-line key fits inside the
        // single-quoted JavaScript literal and the page reads back the original line breaks.
        String flatKey = publicKey.replace("\n", "\\n" );
        Log.info(LOG_TAG, "sendPublicKey();");
        String script = "pushAuthEnroll('" + flatKey + "');";

        webView.post(new Runnable() {
            @Override
            public void run() {
                getWebViewOf(MainActivity.this).evaluateJavascript(script, s3 -> Log.info(LOG_TAG, "pushAuthEnroll: " + s3));
            }
        });

        return publicKey;
    }

    public void setRefreshing(boolean refreshing) {
        Log.trace(LOG_TAG, String.format("setRefreshing: %b", refreshing));
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Pull-to-refresh clears the web view's cache, disk files included, before reloading, so the
     * page is fetched anew.
     */
    @Override
    public void onRefresh() {
        Log.trace(LOG_TAG, "initiate pull-to-refresh() of webView");
        webView.clearCache(true);
        webView.reload();
    }

    /**
     * After a denial, shows a Snackbar with a Settings action only when the system reports no
     * rationale is due. That covers the case where the permission dialog will no longer appear.
     * When a rationale is due, only a log line is written.
     */
    public void showPermissionRationale(final String prompt, String permission) {
        boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        if ( rationale ) {
            Log.info(LOG_TAG,"showRationale: false " + permission );
            return;
        }
        Snackbar snack = Snackbar.make(webView, prompt,
                Snackbar.LENGTH_LONG);
        snack.setActionTextColor(Color.WHITE);
        snack.setAction("Settings", this::openAppSettings);
        snack.show();
    }

    /**
     * Registers a DownloadManager id so downloadCompleteReceiver handles its completion; openFile
     * chooses between opening the file and showing a toast.
     */
    public void putDownloadRequest(long dId, boolean openFile) {
        downloadRequests.put(dId, openFile);
    }

    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Returns the application context; revertStatusBarColor uses its theme to resolve the primary
     * dark color.
     */
    static Context getThemeContext() {
        return appContext;
    }

    /**
     * Static accessors let the anonymous Runnable and callback classes reach these fields through
     * the activity instance.
     */
    static CardTokenizer getCardTokenizerOf(MainActivity mainActivity) {
        return mainActivity.cardTokenizer;
    }

    static CardProviderSelector getCardProviderSelectorOf(MainActivity mainActivity) {
        return mainActivity.cardProviderSelector;
    }

    static WebViewA3 getWebViewOf(MainActivity mainActivity) {
        return mainActivity.webView;
    }

    /**
     * Replaces the static reference only when it is missing or points at another instance, so
     * repeated onResume calls keep the same reference object.
     */
    public void registerActivityReference() {
        if (MainActivity.activityRef == null || MainActivity.activityRef.get() != this) {
            MainActivity.activityRef = new WeakReference<MainActivity>(this);
        }
    }

    /**
     * Called by the page with an event name that must match a SpaEvent constant exactly, case
     * included; unknown names are logged and dropped. LOGIN and LOGOUT are accepted without
     * action. A funds transfer is logged as an Apptentive event and, when a balance widget exists,
     * the widget is refreshed without cache 3000 ms later.
     */
    @JavascriptInterface
    public void handleSpaEvent(final String spaEventInput) {
        Log.debug(LOG_TAG, "SPA Event: " + spaEventInput);

        SpaEvent spaEvent;
        try {
            spaEvent = SpaEvent.valueOf(spaEventInput);
        }
        catch (IllegalArgumentException ex) {
            Log.error(LOG_TAG, "Invalid SPA Event: " + spaEventInput + ", " + ex.getMessage());
            return;
        }

        switch (spaEvent) {
            case LOGIN:
                break;
            case LOGOUT:
                break;
            case TRANSFER_FUNDS:
                apptentiveService.logApptentiveEvent(spaEventInput);
                if (MainActivity.hasQuickBalanceWidget() ) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.updateQuickBalanceWidget(true);
                        }
                    }, 3000);
                }
                break;
            default:
                Log.info(LOG_TAG, "Unsupported SPA event: " + spaEvent.toString());
                break;
        }
    }

    /**
     * Colors the status bar from a page-supplied string that Color.parseColor accepts, such as
     * #RRGGBB or #AARRGGBB, and switches to dark status icons. An unparsable color throws inside
     * the Runnable and is logged. menuItemTitle is only logged, and revertStatusBarColor undoes
     * both changes.
     */
    @JavascriptInterface
    public void setStatusBarColor(final String color, final String menuItemTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.debug(LOG_TAG, "setStatusBarColor(" + color + ", " + menuItemTitle + ")");
                    Window window = getWindow();

                    // let the window draw the system bar backgrounds so that we can change its background color
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    // update the status bar background color
                    window.setStatusBarColor(Color.parseColor(color));

                    View decor = window.getDecorView();
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Opens a link outside the web view. A scheme written in any case, such as HTTPS, is rewritten
     * as lowercase https. Links containing the base URL go through a main-selector intent in the
     * browser category, which targets a browser app. Other links use a plain ACTION_VIEW that any
     * matching app may take.
     */
    @JavascriptInterface
    public void launchBrowser(String urlString) {
        try {
            Log.debug(LOG_TAG, "launchBrowser() url: " + urlString);
            if (urlString.toLowerCase().startsWith("https")) {
                urlString = "https" + urlString.substring(5);
            }
            if (urlString.contains(BankingApplication.getBaseUrl())) {
                Intent selectorIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                selectorIntent.setData(Uri.parse(urlString));
                startActivity(selectorIntent);
            } else {
                Intent launchBrowse = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                startActivity(launchBrowse);
            }
        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Returns the push-auth public key to the page when notifications are allowed. Without the
     * permission it starts the disclosure prompt and returns an empty string. The key is then sent
     * later through sendPublicKey2, from the permission result or the skip handler.
     */
    @JavascriptInterface
    public String pushAuthGetPublicKey() {
        Log.info(LOG_TAG, "pushAuthGetPublicKey()");
        if ( ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED ){
            Log.info(LOG_TAG, "call promptForNotificationPermission()");
            promptNotificationPermission();
            return "";
        } else {
            Log.info(LOG_TAG, "call sendPublicKey()");
            return sendPublicKey2();
        }
    }

    /**
     * Only POST_NOTIFICATIONS is acted on. If it is missing, the prompt runs subject to the
     * three-prompt limit. If it is already granted, the count is set to 3 and the request is
     * marked done, so no later prompt appears.
     */
    @JavascriptInterface
    public void promptForPermission(String permission) {
        Log.info(LOG_TAG,"promptForPermission(" + permission + ")");
        if ( ContextCompat.checkSelfPermission(getAppContext(), permission) != PackageManager.PERMISSION_GRANTED ){
            if ( permission.equals(Manifest.permission.POST_NOTIFICATIONS) ) {
                promptNotificationPermission();
            }
        }
        else {
            if ( permission.equals(Manifest.permission.POST_NOTIFICATIONS) ) {
                BankingApplication.setCount(Manifest.permission.POST_NOTIFICATIONS, 3);
                BankingApplication.setNotificationPermissionRequested(true);
            }
        }
    }

    /**
     * Shows the disclosure dialog unless three prompts have already been counted. The dialog's
     * owner comes from activityRef, and this activity receives the outcome through
     * onPermissionsGranted or onPermissionsSkipped. The dialog is shown through runOnUiThread
     * because bridge calls arrive off the UI thread.
     */
    private void promptNotificationPermission() {
        try {
            int count = BankingApplication.getCount(Manifest.permission.POST_NOTIFICATIONS);
            if ( count >= 3 ) return;

            PermissionsPrompt pp = new PermissionsPrompt(
                    (Activity) activityRef.get(),
                    getAppContext().getString(R.string.prominent_disclosure_title_post_notification),
                    getAppContext().getString(R.string.prominent_disclosure_post_notification),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    POST_NOTIFICATION_PERMISSION_REQUEST_CODE,
                    this);
            runOnUiThread(() -> showPermissionPrompt(pp));
        } catch (Exception ex) {
            Log.error(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Prefers the user-set device name from global settings, falling back to manufacturer and
     * model. It then drops every character that is not a letter, digit or whitespace, so the name
     * can sit inside the single-quoted script of registerVendorPushId. Example: My Phone (2)!
     * becomes My Phone 2.
     */
    public String getDeviceName() {
        final ContentResolver cr = getContentResolver();
        String deviceId = Settings.Global.getString(cr, Settings.Global.DEVICE_NAME);

        if (deviceId == null || deviceId.length() == 0) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            deviceId = manufacturer + " " + model;
            Log.debug(LOG_TAG, "no DEVICE_NAME, using Manufacturer Model");
        }

        deviceId = deviceId.replaceAll("[^A-Za-z0-9\\s]+","");

        Log.debug(LOG_TAG, String.format("deviceName: %s", deviceId));

        return deviceId;
    }

    /**
     * Expects JSON with vendor and a vendorData object. A missing vendorData throws and is logged
     * before vendor is even checked. Only one vendor value leads to launchAtomic, with the product
     * deposit; any other vendor is ignored.
     */
    @JavascriptInterface
    public void launchDirectDeposit(String requestData) {
        Log.trace(LOG_TAG, "launchDirectDeposit()");
        Log.debug(LOG_TAG, "data: " + requestData);
        try {
            JSONObject newData = new JSONObject(requestData);
            JSONObject vendorData = newData.getJSONObject("vendorData");
            if (!newData.isNull("vendor")) {
                if (newData.getString("vendor").equals("Atomic")) {
                    launchAtomic(vendorData, "deposit");
                }
            }
        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }
    @JavascriptInterface
    public void launchZelle(String requestData) {
        Log.trace(LOG_TAG, "launchZelle()");
        Log.debug(LOG_TAG, "data: " + requestData);
        try {
            new JSONObject(requestData);
            new Intent();
        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Takes the same input shape as launchDirectDeposit, but the launched screen receives the
     * product verify.
     */
    @JavascriptInterface
    public void launchIncomeVerify(String requestData) {
        Log.trace(LOG_TAG, "launchIncomeVerify()");
        Log.debug(LOG_TAG, "data: " + requestData);
        try {
            JSONObject newData = new JSONObject(requestData);
            JSONObject vendorData = newData.getJSONObject("vendorData");
            if (!newData.isNull("vendor")) {
                if (newData.getString("vendor").equals("Atomic")) {
                    launchAtomic(vendorData, "verify");
                }
            }
        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    // The page's vendorData carries the Atomic public token under Config's own name for it.
    private void launchAtomic(JSONObject vendorData, String product) throws JSONException {
        // Besides the token and product, the screen receives the device's current language code,
        // for example en.
        Intent intent = new Intent(this, AtomicActivity.class);
        intent.putExtra("token", vendorData.getString("publicToken"));
        intent.putExtra("product", product);
        intent.putExtra("language", Locale.getDefault().getLanguage());
        // Bridge calls arrive on the JavaBridge thread; the launcher runs on the main thread.
        runOnUiThread(() -> emptyResultLauncher.launch(intent));
    }

    /**
     * Starts the deposit screen only when dataType is ALVETEC_V9, passing the whole original JSON
     * string through as extendedData; other or missing types do nothing. The outcome goes to
     * handleAlvetecResult.
     */
    @JavascriptInterface
    public void launchNativeRdc(String extendedData) {

        Log.trace(LOG_TAG, "launchNativeRdc()");
        Log.debug(LOG_TAG, "extendedData: " + extendedData);

        try {
            JSONObject newData = new JSONObject(extendedData);

            if (!newData.isNull("dataType")) {
                String dataType = newData.getString("dataType");
                if (dataType.equals("ALVETEC_V9")) {
                    Intent intent = new Intent();
                    intent.setClass(this, AlvetecDepositActivity.class);
                    intent.putExtra("extendedData", extendedData);
                    alvetecDepositLauncher.launch(intent);
                }
            }
        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Posting moves the lookup to the web view's thread, where requestTmxOrgId runs the page
     * function and setTmxOrgId receives its result.
     */
    public void scheduleTmxOrgIdRequest() {
        try {
            webView.post(this::requestTmxOrgId);
        }
        catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Asked by the page; replies only when Utilities reports the device compromised. The reply
     * calls the page's deviceRooted with a JSON string carrying the flag and the last reason
     * message. Nothing is returned directly, so any answer arrives later as a script call.
     */
    @JavascriptInterface
    public void isDeviceRooted() {
        Log.info(LOG_TAG, "isDeviceRooted()");
        if (Utilities.Companion.isCompromised()) {
            try {
                String message = Utilities.Companion.getLastMessage();
                JSONObject data = new JSONObject();
                data.put("isDeviceRooted", true);
                data.put("reason", message);

                String script = "deviceRooted('" + data + "');";
                Log.info(LOG_TAG, "Device Rooted: Reason: " + message);

                webView.post(()-> evaluateScript(script));
            }
            catch (Exception ex) {
                Log.errorThrowable(LOG_TAG,ex.getMessage(), ex);
            }
        }
    }

    public WebViewA3 getWebView() {
        return webView;
    }
    // endregion

    // region Activity Methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes results of requests started with startActivityForResult by request code. A
        // settings change reloads the base URL. Wallet codes go to the single tokenizer when one
        // exists, or else to the provider selector. Four literal codes are passed unchanged to
        // checkImageCaptureService. Unlisted codes are ignored.
        switch (requestCode) {
            case SETTINGS_UPDATED:
                try {
                    Log.trace(LOG_TAG, "onActivityResult(SETTINGS_UPDATED)");
                    String URL = BankingApplication.getBaseUrl();
                    webView.loadUrl(URL);
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
            case CardTokenizerBase.REQUEST_CREATE_WALLET:
            case CardTokenizerBase.REQUEST_CODE_PUSH_TOKENIZE:
                try {
                    if (cardTokenizer != null) {
                        cardTokenizer.onActivityResultHandler( requestCode, resultCode, data );
                    } else {
                        cardProviderSelector.onActivityResultHandler( requestCode, resultCode, data );
                    }
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
            case 3:
            case 1010:
            case 1200:
            case 1201:
                try {
                    checkImageCaptureService.onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
            case 2:
                try {
                    ValueCallback<Uri[]> filePathCallback = getWebView().legacyFileCallback;
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
        }
    }

    /**
     * Chooses the back action from the current page URL, checked in this order. A URL ending in
     * /accounts asks to log out. A login page or the bundled error page leaves through the default
     * handling. /logged-out reloads the base URL. about:blank or any off-site page goes back in
     * history, or to the base URL when there is none. Anything else asks the page to handle back
     * through ngAppBack.
     */
    @Override
    public void onBackPressed() {
        try {
            String baseUrl = BankingApplication.getBaseUrl();
            String url = webView.getUrl();
            Log.debug(LOG_TAG, "onBackPressed(" + url + ")");

            if (url.endsWith("/accounts")) {

                Log.debug(LOG_TAG, "      On dashboard: confirmExit() ");
                showLogoutDialog();
                return;
            }

            // Example: a URL ending in /login-help contains /login but is excluded here, so it
            // falls through to the later checks and, on the base site, ends in ngAppBack.
            boolean loginPage = url.contains("/login");
            if (loginPage == true ) {
                loginPage = !url.contains("/login-help");
            }

            boolean errorPage = url.contains("android_asset/error.html");

            if (loginPage || errorPage ) {

                String page = loginPage ? "login" : "error";

                Log.debug(LOG_TAG, "      On " + page + " page: MainActivity.super.onBackPressed() ");
                super.onBackPressed();
                return;
            }
            if (url.contains("/logged-out")) {
                Log.debug(LOG_TAG, "      On logged-out page: this.mWebView.loadUrl(url)");
                webView.loadUrl(baseUrl);
                return;
            }
            // The second test also catches external sites that were opened inside the web view.
            if (url.contains("about:blank") || (!url.contains(baseUrl))  ) {
                Log.debug(LOG_TAG, "      On about:blank page: this.mWebView.loadUrl(url)");
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    webView.loadUrl(baseUrl);
                }

                return;
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.debug(LOG_TAG, "      Default Action: ngAppBack()");
                    getWebViewOf(MainActivity.this).evaluateJavascript("ngAppBack()", null);
                }
            });

        } catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Only logs the new orientation; nothing in the page or layout is changed here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.trace(LOG_TAG, "onConfigurationChanged() event");
        int currentOrientation = newConfig.orientation;

        if (currentOrientation ==  Configuration.ORIENTATION_LANDSCAPE){
            Log.trace(LOG_TAG,"onConfigurationChanged(landscape)");
        }
        else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT){
            Log.trace(LOG_TAG, "onConfigurationChanged(portrait)");
        }
    }

    /**
     * Builds everything in a fixed order. First come the theme, orientation and intent extras.
     * Next come the static context, metrics and activity reference that later helpers read. Then
     * the web view, services and bridge objects are created. Finally come the URL dialog, the
     * feedback SDK, the wallet selector and any incoming link.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String actionPage = "";

        // The theme must be set before super.onCreate creates the window decor.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        boolean fixedOrientation = getResources().getBoolean(R.bool.portrait_only);

        if (fixedOrientation){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = null;
        if (this.getIntent() != null) {
            extras = this.getIntent().getExtras();
        }
        if (extras != null && extras.containsKey("actionPage")) {
            actionPage = getIntent().getExtras().getString("actionPage", "");
            Log.debug(LOG_TAG, "actionPage: " + actionPage);
        }
        // The extra may hold the literal text null; both that and a missing value become an empty
        // page path.
        actionPage = (actionPage == null || actionPage.equals("null")) ? "" : actionPage;

        // Set before computeWindowMetrics and any other code that calls getAppContext.
        appContext = getApplicationContext();
        Log.init(appContext);

        Log.trace(LOG_TAG, "onCreate() event");

        // Ensure the Firebase FcmToken is ready for the app.
        A3FirebaseMessagingService.fetchFcmToken();

        // Compute the Window/Screen metrics, used by Swipe-to-refresh
        computeWindowMetrics();

        // Registered before the services are built, since promptNotificationPermission reads
        // activityRef.
        registerActivityReference();
        setContentView(R.layout.activity_main);

        // The web view is stored in BankingApplication and read back, so this activity and other
        // classes share one instance.
        BankingApplication.setWebView((WebViewA3) findViewById(R.id.activity_main_webview));
        webView = BankingApplication.getWebView();

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // The spinner stays visible until hideSpinner2 hides it, while the web view starts
        // invisible below.
        progressBar.setVisibility(View.VISIBLE);

        // Clears temporary files left by saveAndOpenFile in an earlier run.
        FileUtils.deleteQuietly(getDownloadCacheDir());

        biometricAuth = new BiometricAuth(this, webView);
        // The biometric prompt is created only when isBiometricAvailable reports true; the same
        // flag is passed to setupWebView2.
        boolean biometricAvailable = biometricAuth.isBiometricAvailable();
        if (biometricAvailable) {
            biometricAuth.createBiometricPrompt(appContext);
        }

        // Passkey calls from the page reach PasskeyWebListener, which uses
        // CredentialManagerHandler on a main-thread coroutine scope.
        var passkeyAPI = new CredentialManagerHandler(this);
        PasskeyWebListener webAuthnMessageListener =
                new PasskeyWebListener(
                        MainActivity.this,
                        CoroutineScopeKt.CoroutineScope(CoroutineScopeKt.MainScope().getCoroutineContext()),
                        passkeyAPI);

        // The web message listener accepts messages only from frames whose origin is in this set.
        // On WebView builds without WEB_MESSAGE_LISTENER no passkey bridge is installed, though
        // the listener is still handed to setupWebView2.
        Set<String> allowedOriginSet = new HashSet<>(ListHelper.singletonImmutableList("https://digitalbanking.example"));
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    webView,
                    "__webauthn_interface__",
                    allowedOriginSet,
                    webAuthnMessageListener);

        } else {
            Log.info(LOG_TAG, "User is using an older Webview version that doesn't support WEB_MESSAGE_LISTENER");
        }

        webView.setupWebView2(MainActivity.this, biometricAvailable, webAuthnMessageListener, actionPage);
        webView.setVisibility(View.INVISIBLE);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        createNotificationChannel();
        // From API 33 the registration states whether other apps may send to the receiver; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        checkImageCaptureService = new CheckImageCaptureService(this, webView);
        dalsaLioService = new DalsaLioService(webView);
        apptentiveService = new ApptentiveService(this, this.getString(R.string.apptentive_app_key), this.getString(R.string.apptentive_app_signature));
        widgetAuthService = new WidgetAuthService();
        locationService = new LocationService(this, webView);
        contactService = new ContactService(getActivityResultRegistry(), getAppContext());
        getLifecycle().addObserver(contactService);


        // Each object is exposed to the page under the given name. fpAuth and bioAuth are two
        // names for the same BiometricAuth object, and the web view exposes itself as webView.
        webView.addJavascriptInterface(this, "main");
        webView.addJavascriptInterface(locationService,"gps");
        webView.addJavascriptInterface(biometricAuth, "fpAuth");
        webView.addJavascriptInterface(biometricAuth, "bioAuth");
        webView.addJavascriptInterface(checkImageCaptureService, "rdc");
        webView.addJavascriptInterface(dalsaLioService, "tmx");
        webView.addJavascriptInterface(apptentiveService, "apptentive");
        webView.addJavascriptInterface(widgetAuthService, "widget");

        FastLinkHandler fastLinkHandler = new FastLinkHandler(this, webView);
        webView.addJavascriptInterface(fastLinkHandler, "YWebViewHandler");
        webView.addJavascriptInterface(webView, "webView");

        WebAppInterface wai = new WebAppInterface(MainActivity.this);
        webView.addJavascriptInterface(wai, "IPSAndroidInterface");

        String processName = Application.getProcessName();
        String packageName = getPackageName();
        if (!packageName.equals(processName)) {
             WebView.setDataDirectorySuffix(processName);
        }

        setupSwipeRefresh();

        String baseUrl = BankingApplication.getBaseUrl();

        // With no base URL the user is asked for one, and the dialog's OK button loads it.
        if (baseUrl.isEmpty()) {
            showSetUrlDialog();
        }
        
        apptentiveService.initialize();
      
        // initTokenProviders2 and the wallet branch of onActivityResult dereference this selector.
        cardProviderSelector = new CardProviderSelector();
        // A launch from a link is loaded only if it belongs to the base site.
        handleIntent(getIntent());
    }

    /**
     * Unregisters the download receiver added in onCreate, so later completions are not handled,
     * and resets the RDC state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.trace(LOG_TAG, "onDestroy() event");
        unregisterReceiver(downloadCompleteReceiver);
        AlvetecDepositActivity.initRdc(getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug(LOG_TAG, "onNewIntent() event. Intent: " + intent);
        super.onNewIntent(intent);

        if ( intent != null && intent.getExtras() != null && intent.getExtras().containsKey("actionPage")) {
            String actionPage =  intent.getExtras().getString("actionPage", "");

            Log.debug(LOG_TAG, "onNewIntent() actionPage: " + actionPage);
            if ( !actionPage.isEmpty() ) {
                String baseUrl = BankingApplication.getBaseUrl();
                if ( !baseUrl.isEmpty() ) {
                    String url = baseUrl + actionPage;
                    if (isSameOrigin(Uri.parse(url), Uri.parse(baseUrl))) {
                        webView.loadUrl(url);
                    }
                }
            }
        } else if (intent != null) {
            handleIntent(intent);
        }
    }

    /**
     * The Apptentive activity callback is registered in onResume and removed here, so the SDK
     * reaches this activity only while it is resumed.
     */
    @Override
    protected void onPause() {
        Apptentive.unregisterApptentiveActivityInfoCallback();
        super.onPause();
        Log.trace(LOG_TAG, "onPause() event");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.trace(LOG_TAG, "onPostCreate() event");
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        Log.trace(LOG_TAG, "onPostResume() event");
    }

    /**
     * Resumes the action that asked for a permission, chosen by request code. Camera results act
     * only on a single answer. The image chooser reopens either way. Location needs two answers
     * with either one granted. A notification grant sends the key, while denials are counted up to
     * 3 and still enrol the key. Video and audio grants complete the web view's pending
     * PermissionRequest.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE_FRONT:
                try {
                    Log.trace(LOG_TAG, "checkImageCapture():onRequestPermissionsResult()" +
                            " HasPermission: " + ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) +
                            ", DisplayRationale: " + ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA));

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length == 1) {
                        switch (grantResults[0]) {
                            case PackageManager.PERMISSION_GRANTED: {
                                checkImageCaptureService.checkImageCapture("front");
                                break;
                            }
                            case  PackageManager.PERMISSION_DENIED: {
                                String permissionDeniedMessage = getString(R.string.camera_permission_denied);
                                showPermissionRationale(permissionDeniedMessage, android.Manifest.permission.CAMERA);
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;

            case CAMERA_PERMISSION_REQUEST_CODE_BACK:
                try {
                    if (grantResults.length == 1) {
                        switch (grantResults[0]) {
                            case PackageManager.PERMISSION_GRANTED: {
                                checkImageCaptureService.checkImageCapture("back");
                                break;
                            }
                            case  PackageManager.PERMISSION_DENIED: {
                                String permissionDeniedMessage = getString(R.string.camera_permission_denied);
                                showPermissionRationale(permissionDeniedMessage, android.Manifest.permission.CAMERA);
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;

            case IMAGE_CHOOSER_PERMISSION_REQUEST_CODE:
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // do nothing here
                    }
                    // Repeat the action to launch the file chooser, regardless whether permission is granted or not.

                    getWebView().launchImageChooser(appContext);
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
            case READ_CONTACTS_PERMISSION_REQUEST_CODE:
                try {

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        selectContact();
                    }
                    else {
                        showPermissionRationale("Read Contacts permission has been denied.", Manifest.permission.READ_CONTACTS);
                    }
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
            case LOCATION_PERMISSION_REQUEST_CODE:
                try {

                    // Needs at least two results and proceeds if either of the first two is
                    // granted; a single result is treated as a denial.
                    if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                        Log.info("LocationService", "onRequestPermissionsResult(): true");
                        locationService.fetchLastLocation(true);
                    }
                    else {
                        Log.info("LocationService", "onRequestPermissionsResult(): false");
                    }
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
            case POST_NOTIFICATION_PERMISSION_REQUEST_CODE:
                try {

                    if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.info(LOG_TAG, "POST_NOTIFICATION onRequestPermissionsResult(): true");
                        pushAuthGetPublicKey();
                    }
                    else {
                        int count = BankingApplication.getCount(Manifest.permission.POST_NOTIFICATIONS);
                        // After three counted denials nothing more happens: no rationale and no
                        // key enrolment. Example: a count of 1 becomes 2 here, the Snackbar may
                        // show, and the key is still sent.
                        if ( count >= 3 ) return;

                        BankingApplication.setCount(Manifest.permission.POST_NOTIFICATIONS, ++count);

                        Log.info(LOG_TAG, "POST_NOTIFICATION onRequestPermissionsResult(): false");
                        showPermissionRationale("Notification permission has been denied.", Manifest.permission.POST_NOTIFICATIONS);
                        sendPublicKey2();
                    }
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
            case VIDEO_CHAT_PERMISSION_REQUEST_CODE:
                try {

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The request saved when the page asked for the camera is granted for
                        // video capture only; if none is pending, nothing happens.
                        PermissionRequest pr = getWebView().getVideoPermissionRequest();
                        if ( pr != null ) {
                            pr.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        }
                    }
                    else {
                        showPermissionRationale("Camera permission has been denied.", Manifest.permission.CAMERA);
                    }
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
            case AUDIO_CHAT_PERMISSION_REQUEST_CODE:
                try {

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PermissionRequest pr = getWebView().getAudioPermissionRequest();
                        if ( pr != null ) {
                            pr.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        }
                    }
                    else {
                        showPermissionRationale("Record Audio permission has been denied.", Manifest.permission.RECORD_AUDIO);
                    }
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
                break;
        }
    }

    @Override
    public void onRestart() {
        Log.trace(LOG_TAG, "onRestart() event");
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.trace(LOG_TAG, "onRestoreInstanceState() event");
    }

    /**
     * Re-registers the activity reference in case another instance replaced it while this one was
     * paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
      
        Log.trace(LOG_TAG, "onResume() event");
        Apptentive.registerApptentiveActivityInfoCallback(this);
        registerActivityReference();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
        Log.trace(LOG_TAG, "onSaveInstanceState() event");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.trace(LOG_TAG, "onStart() event");
    }

    @Override
    public void onStop()
    {
        Log.trace(LOG_TAG, "onStop() event");
        super.onStop();
    }

    // endregion

    // region WebView Event Handlers

    private void handleIntent(Intent intent) {
        // Loads a VIEW link only when it shares the base URL's origin and its text contains the
        // lowercased base URL; other actions and links are ignored.
        String action = intent.getAction();
        Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            Log.info(LOG_TAG, "Action Intent Uri: " + data);
            String baseUrl = BankingApplication.getBaseUrl();

            baseUrl = baseUrl.toLowerCase();

            if (isSameOrigin(data, Uri.parse(baseUrl)) && data.toString().contains(baseUrl)) {
                webView.loadUrl(String.valueOf(data));
            }
        }

    }

    private static boolean isSameOrigin(Uri uri, Uri base) {
        return uri != null && base != null
                && base.getScheme() != null && base.getHost() != null
                && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * Removes the startup spinner from the layout entirely rather than just hiding it.
     */
    public void hideSpinner2() {
        progressBar.setVisibility(View.GONE);
        Log.trace(LOG_TAG, "hideSpinner()");
    }

    /**
     * Reached from the page or after READ_CONTACTS is granted; ContactService runs the picker and
     * delivers the chosen contact to onContactSelected.
     */
    @JavascriptInterface
    public void selectContact(){
        Log.trace(LOG_TAG, "selectContact()");
        try {
            contactService.requestContact(this::onContactSelected);
        }
        catch(Exception ex){
            Log.errorThrowable(LOG_TAG,ex.getMessage(), ex);
        }
    }

    /**
     * Serialises the contact with Gson and passes it to the page's contactSelected as a
     * single-quoted string, posted to the web view's thread.
     */
    public void onContactSelected(Contact contact)
    {
        Log.trace(LOG_TAG, "contactSelected()");
        String script = "contactSelected('" + new Gson().toJson(contact) + "');";
        webView.post(() -> evaluateJavascript2(script));
    }

    /**
     * Restores the theme's primary dark color and clears all system UI flags, which brings back
     * light status icons.
     */
    @JavascriptInterface
    public void revertStatusBarColor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.debug(LOG_TAG, "revertStatusBarColor()");
                    Window window = getWindow();

                    // let the window draw the system bar backgrounds so that we can change its background color
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    // Update the status bar background color
                    window.setStatusBarColor( getResources().getColor( R.color.colorPrimaryDark, getThemeContext().getTheme()));
                    View decor = window.getDecorView();
                    decor.setSystemUiVisibility(0);
                } catch (Exception ex) {
                    Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Takes a data URL and decodes the part after base64, into a temp file in DownloadCache, which
     * is then opened. The name keeps its extension. The stem has characters such as | \ ? * < " :
     * > + / ' [ ] replaced by hyphens and is padded, because createTempFile needs a prefix of at
     * least three characters. Example: a:b.pdf gives a-b, and x.pdf gives x___. A name without a
     * dot, or input without base64, is only logged.
     */
    @JavascriptInterface
    public void saveAndOpenFile(String base64String, String dataType, String fileName) {
        try {

            Log.debug(LOG_TAG, "downloadFile dataType: " + dataType);
            String[] parts = base64String.split("base64,");
            String base64 = parts[1];
            byte[] decoded = Base64.decode(base64,Base64.DEFAULT);

            int dot = fileName.lastIndexOf(".");
            String ext = fileName.substring(dot);
            String prefix = fileName.substring(0,dot).replaceAll("[|\\\\?*<\":>+/'\\[\\]]", "-");
            File tFile = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, ext, getDownloadCacheDir());

            FileOutputStream fos = new FileOutputStream(tFile);
            fos.write(decoded);
            fos.close();

            openFile2(tFile.getAbsolutePath(), dataType);
        }
        catch(Exception ex){
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    private void openFile2(String filename, String MediaType)
    {
        try {
            Log.debug(LOG_TAG, "openFile() filename: " + filename + ", MediaType: " + MediaType);
            String fullFilePath = filename.substring(0, 7);

            if (fullFilePath.matches("file://")) {
                filename = filename.substring(7);
            }

            filename = URLDecoder.decode(filename, "UTF-8");

            File file = new File(filename);

            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplication().getPackageName() + ".GenericFileProvider", file);

            Log.debug(LOG_TAG, "openFile() uri: " + contentUri.getPath());

            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setData(contentUri);
            openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(openIntent);
        } catch ( Exception ex ){
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Static entry point so the receiver's anonymous class can call the private opener.
     */
    static void openDownloadedFile(MainActivity mainActivity, String filename, String MediaType) {
        mainActivity.openFile2(filename, MediaType);
    }

    /**
     * Handles DownloadManager completion broadcasts for ids recorded by putDownloadRequest. When
     * the id's flag is true, its row is queried and, on success, the local URI is opened;
     * otherwise a toast reports completion. In both cases the page's clearSpinner is called
     * afterwards.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without the extra yields -1 and is ignored unless -1 was registered.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if ( !downloadRequests.containsKey(downloadId) ) {
                    Log.debug(getLogTag(), "Ignoring download not in our downloadId list: " + downloadId);
                    return;
                }
                // remove returns the stored flag and drops the id, so a repeated broadcast for the
                // same id is ignored.
                Boolean openFile = (Boolean)downloadRequests.remove(downloadId);
                if (openFile) {
                    Bundle extras = intent.getExtras();
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));

                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(q);

                    String filename = "";
                    String MediaType = "";

                    // A failed or missing row leaves filename empty, and openFile2 then only logs
                    // an error.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            filename = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                            MediaType = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                        }
                    }

                    Log.debug(getLogTag(), "onDownloadComplete() Filename: " + filename + ", MediaType: " + MediaType);
                    c.close();

                    openDownloadedFile(MainActivity.this, filename, MediaType);

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                }

                getWebViewOf(MainActivity.this).post(new Runnable(){
                    @Override
                    public void run() {
                        getWebViewOf(MainActivity.this).evaluateJavascript("clearSpinner()",  null);
                    }
                });
            } catch (Exception ex) {
                Log.errorThrowable(getLogTag(), ex.getMessage(), ex);
            }
        }
    };



    /**
     * Stores the page-supplied user name through BankingApplication.setUserId2.
     */
    @JavascriptInterface
    public void setUserId(String userName) {
        BankingApplication.setUserId2(userName);
    }

    /**
     * The JSON is parsed on every call, so malformed input is logged. Only the first valid config
     * sets configApplied and reaches setWalletConfig2; later configs are ignored for this activity
     * instance.
     */
    @JavascriptInterface
    public void setMobileAppConfig(String jsonString) {
        try {
            Log.info(LOG_TAG, "RAM2-setMobileAppConfig() configJson: " + jsonString);
            JSONObject json = new JSONObject(jsonString);
            if ( !configApplied ) {
                configApplied = true;
                setWalletConfig2(json);
            }
        }
        catch ( Exception ex ){
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Builds a tokenizer of the fixed factory type with no client id and initialises it with a
     * null bundle. The instance is not stored, and this runs apart from the config path and its
     * once-only flag.
     */
    @JavascriptInterface
    public void setMobileAppUrl() {
        try {
            CardTokenizer provider = CardTokenizerFactory.createInstance("PSCU", null );
            if ( provider != null ) {
                provider.init(null);
            }
        }
        catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Must run on the web view's thread, which is why onContactSelected posts it there.
     */
    private void evaluateJavascript2( String script ) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * Publishes device identity and push state to the page by writing six sessionStorage keys: the
     * device id, the current push token, the cleaned device name, the device type JSON, whether
     * the notification permission is held and whether it was already requested. Booleans are
     * stored as the text true or false. The script ends by reading deviceId back, so the callback
     * logs it as a JSON string.
     */
    public void registerVendorPushId() {
        try {
            Log.info(LOG_TAG, "into registerVendorPushId");
            // Asks for the token again; the script below uses whatever vendorPushId holds at this
            // moment.
            A3FirebaseMessagingService.fetchFcmToken();
            String deviceId = getOrCreateDeviceId( MainActivity.this );
            String deviceName = getDeviceName();
            boolean hasPermission = ContextCompat.checkSelfPermission(MainActivity.getAppContext(),
                    Manifest.permission.POST_NOTIFICATIONS)  == PackageManager.PERMISSION_GRANTED;
            boolean requested = BankingApplication.isNotificationPermissionRequested();

            JSONObject deviceTypeJson = new JSONObject();
            // Nested under a deviceType key, so the stored value is an object whose deviceType
            // member holds the OS, model and systemVersion fields.
            deviceTypeJson.put("deviceType", getDeviceTypeJson());

            String deviceType = deviceTypeJson.toString();
            String script = "sessionStorage.setItem('deviceId', '" + deviceId + "');\n" +
                    "sessionStorage.setItem('vendorPushId', '" + vendorPushId + "');\n" +
                    "sessionStorage.setItem('deviceName', '" + deviceName + "');\n" +
                    "sessionStorage.setItem('deviceType', '" + deviceType + "');\n" +
                    "sessionStorage.setItem('hasNotificationPermission', '" + hasPermission + "');\n" +
                    "sessionStorage.setItem('notificationPermissionRequested', '" + requested + "');\n" +
                    "sessionStorage.getItem('deviceId');\n"
                    ;

            // The push token is kept out of the log.
            Log.info(LOG_TAG, TextUtils.isEmpty(vendorPushId) ? script : script.replace(vendorPushId, "** redacted **"));


            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, s2 -> Log.info(getLogTag(), "sessionStorage.getItem('deviceId'): " + s2));
                }
            });
        }

        catch (Exception ex) {
            Log.errorThrowable(LOG_TAG, ex.getMessage(), ex);
        }
    }
    // endregion
}
