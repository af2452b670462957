/*
 * Drives the widget's screens from broadcasts: the sign-in prompt, the account prompt and the
 * passcode error, and it hands refresh and selection work to QuickBalanceService. Both onUpdate
 * and onReceive first check that the device has a secure lock screen; without one they remove the
 * stored token, cancel the refresh alarm and show an error. The default preferences hold the auth
 * token and refresh interval, while a private preference file maps each widget id to its chosen
 * account, written on selection and pruned on delete. The refresh alarm starts when the first
 * widget is added, after sign-in and after boot, and stops when the last widget goes or a widget
 * is reset.
 */
package com.jalretia;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.jalretia.QuickBalanceResponse.QuickBalanceData;

import org.sacu.mobile.R;

public class QuickBalanceWidget extends AppWidgetProvider {
    private final String logTag = "QuickBalanceWidget";
    private final String passcodeRequiredMessage = "Device Passcode required to enable this feature. Please enable Passcode and retry.";

    /**
     * With a token, only the last id in the array gets the account prompt, so ids {4, 9} prompt
     * widget 9 alone; without one, every id gets the sign-in prompt. The array must hold at least
     * one id.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (isDeviceSecure2(context)) {
            if (!PreferenceManager.getDefaultSharedPreferences(context).getString("WidgetAuthToken", "").equals("")) {
                showAccountPrompt(context, new int[]{appWidgetIds[appWidgetIds.length - 1]});
            } else {
                showAuthPrompt(context, appWidgetIds);
            }
        } else {
            clearAuthToken(context);
            cancelRefreshAlarm(context);
            QuickBalanceService.showErrorMessage(context, passcodeRequiredMessage, appWidgetIds);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Widgets already mapped to an account are skipped, so a configured widget keeps its balance
     * view.
     */
    private void showAccountPrompt(Context context, int[] widgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        for (int widgetId : widgetIds) {
            if (!prefs.getAll().containsKey(Integer.toString(widgetId))) {

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.quick_balance_account_prompt);
                // Null when the package lookup fails, which leaves the title empty.
                String appTitle = getAppLabel(context);
                remoteViews.setTextViewText(R.id.fi_name, appTitle);

                // Tapping broadcasts DISPLAY_ACCOUNT_LIST back to this provider, which passes it
                // on to the service to fetch the list for this widget.
                Intent fallbackPendingIntent = new Intent(context, QuickBalanceWidget.class);
                fallbackPendingIntent.setAction(context.getPackageName() + ".DISPLAY_ACCOUNT_LIST");
                fallbackPendingIntent.putExtra("appWidgetId", widgetId);

                PendingIntent fallbackIntent;
                // The widget id as request code keeps one PendingIntent per widget, so
                // FLAG_UPDATE_CURRENT does not overwrite another widget's extras.
                if (Build.VERSION.SDK_INT >= 31) {
                    fallbackIntent = PendingIntent.getBroadcast(context, widgetId, fallbackPendingIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    fallbackIntent = PendingIntent.getBroadcast(context, widgetId, fallbackPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                
                remoteViews.setOnClickPendingIntent(R.id.account_selection, fallbackIntent);
                AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
            }
        }
    }

    /**
     * Every listed widget gets the sign-in layout, whose button opens the main activity at the
     * enrollment page; it is static so resetWidget can call it.
     */
    private static void showAuthPrompt(Context context, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.quick_balance_auth);
            Intent fallbackIntent = new Intent(context, MainActivity.class);
            fallbackIntent.putExtra("actionPage", "/widget-enroll");
            fallbackIntent.addFlags(536870912);
            fallbackIntent.setAction("android.intent.action.MAIN");
            fallbackIntent.addCategory("android.intent.category.LAUNCHER");
             
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= 31) {
                pendingIntent = PendingIntent.getActivity(context, widgetId, fallbackIntent, 335544320);
            } else {
                pendingIntent = PendingIntent.getActivity(context, widgetId, fallbackIntent, 335544320);
            }

            remoteViews.setOnClickPendingIntent(R.id.auth_login, pendingIntent);
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Runs when the first widget instance is added; an alarm that is already running is left
     * alone.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        scheduleRefreshAlarm(context);
    }

    /**
     * Runs when the last instance is removed: it stops refreshes and drops every widget-to-account
     * mapping, while the token and interval in the default preferences stay.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        cancelRefreshAlarm(context);
        clearSharedPreferences(context);
    }

    /**
     * Drops each deleted widget's mapping so the account-count check in the service no longer
     * includes it.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
            editor.remove(String.valueOf(appWidgetId));
            editor.apply();
        }
    }

    /**
     * The label is cast to String; null comes back when the package can't be found.
     */
    private String getAppLabel(Context context) {    
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        String appTitle;
        try {
            appTitle = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(logTag, e.getMessage());
            appTitle = null;
        }
        return appTitle;
    }

    private void clearSharedPreferences(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        Log.debug(logTag, "Quick Balance Shared Preferences have been cleared");
    }

    /**
     * An empty stored interval is replaced by 15, which is saved and returned; any stored value
     * must parse as an integer.
     */
    private static int getRefreshMinutes(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String refreshMinutes = sharedPref.getString("WIDGET_REFRESH_MINUTES", "");
        if (refreshMinutes.equals("")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("WIDGET_REFRESH_MINUTES", "15");
            editor.apply();
            return 15;
        }
        return Integer.parseInt(refreshMinutes);

    }

    /**
     * With the token gone, onReceive puts every widget back on the sign-in prompt until sign-in
     * succeeds.
     */
    public static void resetWidget(Context context, int widgetId) {
        cancelRefreshAlarm(context);
        clearAuthToken(context);
        showAuthPrompt(context, new int[]{widgetId});
    }

    /**
     * Removes the token only when one is stored, so a missing token causes no write.
     */
    public static void clearAuthToken(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPref.getString("WidgetAuthToken", "").equals("")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("WidgetAuthToken");
            editor.apply();
        }
    }

    /**
     * Leaves a running alarm untouched, so repeated boots or sign-ins don't restart its timing.
     */
    private static void scheduleRefreshAlarm(Context context) {
        QuickBalanceAlarm alarm = new QuickBalanceAlarm(context.getApplicationContext());
        if (!alarm.isAlarmSet()) {
            alarm.startAlarm(getRefreshMinutes(context));
        }    
    }

    private static void cancelRefreshAlarm(Context context) {
        QuickBalanceAlarm alarm = new QuickBalanceAlarm(context.getApplicationContext());
        if (alarm.isAlarmSet()) {
            alarm.cancelAlarm();
        }       
    }

    /**
     * True when unlocking needs a PIN, pattern or password, or the SIM is locked.
     */
    public boolean isDeviceSecure2(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure();
    }

    /**
     * True only when at least one display is not off and the power manager reports interactive;
     * with no displays it is false.
     */
    public boolean isDeviceInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        boolean interactive = false;

        for (Display display : displayManager.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                interactive = true;
            }
        }

        return interactive && powerManager.isInteractive();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first routes standard widget broadcasts to onUpdate, onDeleted and the
        // others; the checks below then run for every intent, those included.
        super.onReceive(context, intent);
        Log.debug(logTag, "Intent: " + intent.getAction());
        if (isDeviceSecure2(context.getApplicationContext())) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (!sharedPref.getString("WidgetAuthToken", "").equals("")) {
                // Scheduled refreshes are dropped while the device isn't interactive, so no
                // network call runs with the screen off.
                if (intent.getAction().equals(context.getPackageName() + ".APPWIDGET_UPDATE")) {
                    if (isDeviceInteractive(context.getApplicationContext())) {
                        QuickBalanceService.enqueueUpdate(context, intent);
                    }
                } else if (intent.getAction().equals(context.getPackageName() + ".AUTHENTICATE")) {
                    ComponentName provider = new ComponentName(context, QuickBalanceWidget.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] widgetIds = appWidgetManager.getAppWidgetIds(provider);
                    showAuthPrompt(context, widgetIds);
                } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                    scheduleRefreshAlarm(context);
                    QuickBalanceService.enqueueUpdate(context, intent);
                } else if (intent.getAction().equals(context.getPackageName() + ".AUTHENTICATED")) {
                    ComponentName provider = new ComponentName(context, QuickBalanceWidget.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] widgetIds = appWidgetManager.getAppWidgetIds(provider);
                    showAccountPrompt(context, widgetIds);
                    QuickBalanceService.enqueueUpdate(context, new Intent(context.getPackageName() + ".APPWIDGET_UPDATE"));
                    scheduleRefreshAlarm(context);
                } else if (intent.getAction().equals(context.getPackageName() + ".ACCOUNT_SELECTED")) {
                    // The service draws from the intent's own extras, so queuing it before the
                    // mapping is written does not change what it shows; later refreshes use the
                    // stored mapping.
                    QuickBalanceService.enqueueUpdate(context, intent);
                    
                    int widgetId = intent.getIntExtra("appWidgetId", 0);
                    SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
                    
                    QuickBalanceData accountData = new Gson().fromJson(intent.getStringExtra("ACCOUNT_RESPONSE"), QuickBalanceData.class);              
                    editor.putString(String.valueOf(widgetId), accountData.getAccountId());
                    editor.apply();

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName provider = new ComponentName(context, QuickBalanceWidget.class);
                    int[] widgetIds = appWidgetManager.getAppWidgetIds(provider);
                    // Makes every widget's account list reload its data.
                    appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.account_list);
                } else if (intent.getAction().equals(context.getPackageName() + ".DISPLAY_ACCOUNT_LIST")) {
                    QuickBalanceService.enqueueUpdate(context, intent);
                } else if (intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                    QuickBalanceService.enqueueUpdate(context, intent);
                }
                
            } else {
                // With no token, every widget goes back to the sign-in prompt, even on standard
                // update broadcasts.
                ComponentName provider = new ComponentName(context, QuickBalanceWidget.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIds = appWidgetManager.getAppWidgetIds(provider);
                showAuthPrompt(context, widgetIds);
            }
        } else {
            clearAuthToken(context);
            // Same fallback as onUpdate, applied to all of this provider's widgets.
            ComponentName provider = new ComponentName(context, QuickBalanceWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(provider);
            cancelRefreshAlarm(context);
            QuickBalanceService.showErrorMessage(context, passcodeRequiredMessage, widgetIds);
        }
    }
}
