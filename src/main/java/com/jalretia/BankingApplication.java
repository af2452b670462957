/*
 * Application subclass that publishes process-wide state through static fields: the application
 * context, the Application itself and a shared WebViewA3. It also wraps small SharedPreferences
 * helpers. onCreate fills appContext and application and registers lifecycle observers. Every
 * static method that reads preferences or the app label therefore depends on onCreate having run
 * first. setUserId2 fans a signed-in user id out to NudgeHelper and Apptentive.
 */
package com.jalretia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import apptentive.com.android.feedback.Apptentive;

import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCoreApplicationObserver;

public class BankingApplication extends Application implements LifecycleObserver {
    private static Context appContext;
    private static Application application;
    private static String logTag = "BankingApplication";
    private static String userId;
    private static WebViewA3 webView;
    private static LifecycleOwner lifecycleOwner;
    private static String notificationPermissionKey = "NotificationPermissionRequested";

    public static Context getAppContext() {
        return BankingApplication.appContext;
    }
    public static Application getApplication() { return BankingApplication.application; }

    /**
     * A labelRes of 0 means the label was declared as plain text, so nonLocalizedLabel is used
     * instead of a resource lookup.
     */
    public static String getAppName() {
        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : appContext.getString(stringId);
    }

    /**
     * The stored key is the given key plus "Count"; for example, getCount("rating") reads
     * ratingCount. An absent entry yields 0.
     */
    public static int getCount(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        int count = settings.getInt(key+"Count", 0);
        Log.info(logTag, key+"Count from Prefs is: "+count);
        return count;
    }

    public static boolean isNotificationPermissionRequested() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The flag is stored as the string "true" or "false", not as a boolean. An absent entry
        // reads as "", which gives false.
        String requested = settings.getString(notificationPermissionKey, "");
        Log.info(logTag, "notificationPermissionRequested from Prefs is "+requested);
        return requested.equals("true");
    }

    public static String getBaseUrl() {
        // Returns a fixed string; nothing is actually read from configuration despite the log
        // message.
        String serverUrl = "https://banking.example";
        Log.debug(logTag, "configured url from fi-settings.xml is "+serverUrl);
        return serverUrl;
    }

    public static WebViewA3 getWebView() {
        return webView;
    }

    /**
     * Writes to the same "Count"-suffixed key that getCount reads. apply() saves asynchronously,
     * although an immediate getCount already sees the new value.
     */
    public static void setCount(String key, int count) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key+"Count", count);
        editor.apply();
        Log.info(logTag, key+"Count in Prefs is set to: "+count);
    }

    public static void setNotificationPermissionRequested(boolean requested) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(notificationPermissionKey, String.valueOf(requested));
        editor.apply();
    }

    /**
     * The id is stored first. NudgeHelper is then initialized with the current MainActivity before
     * Apptentive is updated, so an exception from NudgeHelper also skips the Apptentive call.
     */
    public static void setUserId2(String userId2) {
        try {
            Log.info(logTag, "setUserId(\"LuminUserID\"): "+userId2);
            BankingApplication.userId = userId2;

            NudgeHelper nudge = new NudgeHelper();
            nudge.initialize(MainActivity.getInstance(), userId2);
            Apptentive.addCustomPersonData("LuminUserID",userId2);
        } catch (Exception ex) {
            Log.errorThrowable(logTag, ex.getMessage(), ex);
        }
    }

    public static void setWebView (WebViewA3 a3WebView) {
        webView = a3WebView;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(logTag, "BankingApp constructor");
        // The static getters return null, and the preference helpers fail, until these two
        // assignments have run.
        BankingApplication.appContext = getApplicationContext();
        BankingApplication.application = this;
        // Registers this object and the Visa in-app core observer on the process-wide lifecycle,
        // so they follow foreground and background changes of the whole app rather than of one
        // activity.
        androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(new VisaInAppCoreApplicationObserver());
        lifecycleOwner = ProcessLifecycleOwner.get();
    }
}
