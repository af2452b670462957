/*
 * Widget work arrives as intents queued through enqueueUpdate, and onHandleWork dispatches on the
 * action. A chosen account is drawn straight from the intent; the other actions first get a token
 * and then post to the balance endpoint. Balance replies are matched to widgets through the
 * private preference file that maps widget id strings to account ids, while account-list replies
 * pass the raw JSON to a list service that fills the widget's collection. Both reply paths store
 * the server's refresh interval and restart the alarm when it changes. A WIDGET_DISABLED result
 * code sends the affected widgets back to the sign-in prompt.
 */
package com.jalretia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;
import com.jalretia.QuickBalanceResponse.QuickBalanceData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.sacu.mobile.R;

/**
 * Runs widget work off the main thread: posts to the quick-balance endpoint through Volley and
 * pushes the result into RemoteViews. All work items share one request queue, made by the first
 * fetch.
 */
public class QuickBalanceService extends JobIntentService {
    private final String logTag = "QuickBalanceService";
    /**
     * Points at sharedQueue; onHandleWork sets it on each networked branch, and it must be set
     * before requestBalance runs because that method adds to it.
     */
    private RequestQueue requestQueue;
    /**
     * Static, so it is built from the application context only on the first networked action in
     * the process and every later work item reuses it.
     */
    private static RequestQueue sharedQueue;


    private String getBaseUrl() {
        return "https://banking.example";
    }

    /**
     * Builds a JSON body of the token, the noCache flag and the device id, then queues a POST
     * whose reply goes to the given listener and whose failure is only logged; noCache is false
     * when the intent has no refreshNoCache extra.
     */
    private void requestBalance(boolean noCache, Listener listener, final String token2) {
        String url = getBaseUrl() + "/gateway/web/native-app-agent/widgets/quick-balance";
        String deviceId = MainActivity.getOrCreateDeviceId(getApplicationContext());
        JSONObject jsonData = new JSONObject();
        try {
            Log.debug(logTag, "decoding jwt");
            // The token must parse as a JWT, since the auth0 parser throws on a malformed one
            // before any request is built; its string form is what goes into the body.
            JWT jwt = new JWT(token2);
            String jwt2 = jwt.toString();
            jsonData.put("token", jwt2);
            jsonData.put("noCache", noCache);
            jsonData.put("deviceId", deviceId);
        } catch (JSONException e) {
            Log.error(logTag, e.getMessage());
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            Request.Method.POST, url, jsonData, listener, createErrorListener()
        ) {
            // Sends the same raw token as a bearer authorization header, alongside its copy in the
            // body.
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("authorization", "Bearer " + token2);
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Each listener factory captures its routing value, one widget id or a snapshot of the whole
     * mapping, so a reply that arrives later is applied to the right widgets.
     */
    private Listener<JSONObject> createAccountListListener(int appWidgetId) {
        return response -> handleAccountListResponse(appWidgetId, response);
    }

    private Listener<JSONObject> createBalanceListener(Map preferences) {
        return response -> handleBalanceResponse(preferences, response);
    }

    private ErrorListener createErrorListener() {
        return e -> handleError(e);
    }

    /**
     * Only an OK result shows the list; WIDGET_DISABLED resets this widget, and any other code
     * leaves it untouched.
     */
    private void handleAccountListResponse(int appWidgetId, JSONObject response) {
        Context context = getApplicationContext();
        QuickBalanceResponse quickBalanceResponse = new Gson().fromJson(response.toString(), QuickBalanceResponse.class);
        if (quickBalanceResponse.getResultCode().equals(ResultCode.OK.name())) {
            try {
                Log.debug(logTag, "into accountListListener");
                SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                // Compares the number of accounts returned with the number of widgets already
                // mapped to an account; with 3 accounts and 3 saved mappings, the widget shows the
                // error layout instead of a list.
                if (response.getJSONArray("data").length() == sharedPref.getAll().size()) {
                    String msg = "No additional accounts can be added.";
                    int[] ids = {appWidgetId};
                    showErrorMessage(context, msg, ids);
                } else {
                    RemoteViews remoteViews;
                    Intent serviceIntent = new Intent(context, QuickBalanceListViewService.class);
                    // The whole reply travels as a string extra, so the list service parses it
                    // again rather than sharing objects with this one.
                    serviceIntent.putExtra("SERVICE_RESPONSE", response.toString());
                    serviceIntent.putExtra("appWidgetId", appWidgetId);
                    // Intent.filterEquals compares the type, so a fresh random type from 0 to 999
                    // makes this adapter intent differ from the last one and the list is bound
                    // again with the new extras.
                    serviceIntent.setType(String.valueOf(new Random().nextInt(1000)));
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.quick_balance_account_list);

                    remoteViews.setRemoteAdapter(R.id.account_list, serviceIntent);

                    // Each row's fill-in intent merges into this template, so a tap broadcasts
                    // ACCOUNT_SELECTED to the widget provider with this widget's id.
                    Intent secondPendingIntent = new Intent(context, QuickBalanceWidget.class);
                    secondPendingIntent.setAction(context.getPackageName() + ".ACCOUNT_SELECTED");
                    secondPendingIntent.putExtra("appWidgetId", appWidgetId);

                    PendingIntent secondPendingIntentTemplate;
                    // From API 31 mutability must be declared, and the template must be mutable so
                    // row fill-in extras can merge; the widget id as request code keeps one
                    // template per widget under FLAG_UPDATE_CURRENT.
                    if (Build.VERSION.SDK_INT >= 31) {
                        secondPendingIntentTemplate = PendingIntent.getBroadcast(context, appWidgetId, secondPendingIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        secondPendingIntentTemplate = PendingIntent.getBroadcast(context, appWidgetId, secondPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    remoteViews.setPendingIntentTemplate(R.id.account_list, secondPendingIntentTemplate);
                    AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
                    updateRefreshInterval(getApplicationContext(), quickBalanceResponse.getRefreshMinutes());
                }
            } catch (JSONException e) {
                // A reply without a data array lands here and is logged at debug level; the widget
                // keeps its previous view.
                Log.debug(logTag, e.getMessage());
            } 
        } else if (quickBalanceResponse.getResultCode().equals(ResultCode.WIDGET_DISABLED.name())) {
            QuickBalanceWidget.resetWidget(getApplicationContext(), appWidgetId);
        }
      
    }

    /**
     * Restarts the alarm only when the interval differs from the stored string: with 15 stored, 30
     * restarts the alarm at 30, while 15 again does nothing. The value must be a decimal integer
     * string, since parseInt runs before the new value is saved.
     */
    private void updateRefreshInterval(Context context, String refreshMinutes) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPref.getString("WIDGET_REFRESH_MINUTES", "").equals(refreshMinutes)) {
            Log.debug(logTag, "Updating refresh minutes to: " + refreshMinutes);
            new QuickBalanceAlarm(context.getApplicationContext()).startAlarm(Integer.parseInt(refreshMinutes));
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("WIDGET_REFRESH_MINUTES", refreshMinutes);
            editor.apply();
        }      
    }

    /**
     * Refreshes every widget in the preference snapshot, whose keys are widget id strings and
     * whose values are account ids.
     */
    private void handleBalanceResponse(Map preferences, JSONObject response) {
        Log.debug(logTag, "Response: " + response.toString());
        QuickBalanceResponse quickBalanceResponse = new Gson().fromJson(response.toString(), QuickBalanceResponse.class);
        if (quickBalanceResponse.getResultCode().equals(ResultCode.OK.name())) {
            for (Entry<String, String> pref : (Set<Entry<String, String>>) preferences.entrySet()) {
                int appWidgetId = Integer.parseInt(pref.getKey());
                String accountId = pref.getValue();
                // The first data item with a matching account id wins; a widget whose account is
                // absent from the reply keeps its old view.
                quickBalanceResponse
                    .getData()
                    .stream()
                    .filter(data -> matchesAccount(accountId, data))
                    .findFirst()
                    .ifPresent(data -> showAccountWidget(appWidgetId, data));
            }
            updateRefreshInterval(getApplicationContext(), quickBalanceResponse.getRefreshMinutes());
        } else if (quickBalanceResponse.getResultCode().equals(ResultCode.WIDGET_DISABLED.name())) {
            // Every mapped widget is reset, and because resetWidget also clears the token and
            // cancels the alarm, those steps run once per widget.
            for (Entry<String, String> pref : (Set<Entry<String, String>>) preferences.entrySet()) {
                int appWidgetId = Integer.parseInt(pref.getKey());
                QuickBalanceWidget.resetWidget(getApplicationContext(), appWidgetId);
            }
        }
       
    }

    private static boolean matchesAccount(String accountId, QuickBalanceData data) {
        return data.getAccountId().equals(accountId);
    }

    private void showAccountWidget(int appWidgetId, QuickBalanceData data) {
        updateWidgetView(getApplicationContext(), data, appWidgetId);
    }

    /**
     * JobIntentService needs the same job id for all work enqueued for one service class, hence
     * the fixed 1.
     */
    public static void enqueueUpdate(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, QuickBalanceService.class, 1, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        boolean noCache = intent.getBooleanExtra("refreshNoCache", false);
        // Scheduled refreshes, boot and app updates all refresh every mapped widget; the mapping
        // is read as a snapshot here, before the network call.
        if (intent.getAction().equals(getApplicationContext().getPackageName() + ".APPWIDGET_UPDATE") || 
            intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || 
            intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            if (sharedQueue == null) {
                sharedQueue = Volley.newRequestQueue(getApplicationContext());
            }
            requestQueue = sharedQueue;
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            fetchWithToken(createBalanceListener(preferences.getAll()), noCache);
        } else if (intent.getAction().equals(getApplicationContext().getPackageName() + ".ACCOUNT_SELECTED")) {
            // Draws from the account JSON carried in the intent, with no token, network call or
            // queue.
            showSelectedAccount(intent);
        } else if (intent.getAction().equals(getApplicationContext().getPackageName() + ".DISPLAY_ACCOUNT_LIST")) {
            // A missing widget id defaults to 0.
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            if (sharedQueue == null) {
                sharedQueue = Volley.newRequestQueue(getApplicationContext());
            }
            requestQueue = sharedQueue;
            fetchWithToken(createAccountListListener(appWidgetId), noCache);
        }
      
    }

    /**
     * Gets a token from WidgetAuthService and builds and queues the request only inside its
     * callback.
     */
    private void fetchWithToken(final Listener listener, final boolean noCache) {
        WidgetAuthService authService = new WidgetAuthService();
        authService.getToken2(token -> requestBalance(noCache, listener, token));
    }

    private void showSelectedAccount(Intent intent) {
        // Gson returns null for an absent extra, and in that case the widget stays as it was.
        QuickBalanceResponse.QuickBalanceData accountData = new Gson().fromJson(intent.getStringExtra("ACCOUNT_RESPONSE"), QuickBalanceData.class);
        if (accountData != null) {
            int widgetId = intent.getIntExtra("appWidgetId", 0);
            updateWidgetView(getApplicationContext(), accountData, widgetId);
        }
    }

    /**
     * Reads a UTC timestamp with milliseconds and a literal Z, then reuses the same formatter with
     * a weekday, month, day, year and 12-hour time pattern in the device zone. Pattern and zone
     * switch only after the parse succeeds; a date that can't be read is shown as it came.
     */
    public String formatDate(String date) {
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        originalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateObject = null;
        try {
            dateObject = originalFormat.parse(date);
            originalFormat.applyPattern("EEEE, MMM d, yyyy hh:mm aaa");
            originalFormat.setTimeZone(TimeZone.getDefault());
        } catch (ParseException e) {
            Log.error(logTag, e.getMessage());
            return date;
        }
        return originalFormat.format(dateObject);
    }

    /**
     * Builds a whole new view from the layout on each call, so nothing set on an earlier view
     * carries over.
     */
    private void updateWidgetView(Context context, QuickBalanceData data, int appWidgetId) {
        Log.debug(logTag, "Updating widget: " + appWidgetId + " - " + data.toString());



        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_widget);
        views.setTextViewText(R.id.account_name, data.getAccountName());
        views.setTextViewText(R.id.balance, data.getBalance());
        // A label such as Available becomes Available as of, followed by the formatted date.
        String label = data.getBalanceLabel() + " as of";
        views.setTextViewText(R.id.balance_label, label);
        // An unparseable date falls back to the raw string from the reply.
        String formattedDate = this.formatDate(data.getAsOfDate());
        views.setTextViewText(R.id.as_of_date, formattedDate);

        // Tapping transfer opens the main activity at the transfers page, tagged as coming from
        // this widget.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("actionPage", "/transfers?fromDeviceFeature=qbWidget");
        intent.addFlags(536870912);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        PendingIntent intent1;
        // The widget id as request code gives each widget its own PendingIntent rather than one
        // shared entry overwritten under FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= 31) {
            intent1 = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            intent1 = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.transfer, intent1);

        // The lock button shows only when the account allows it; otherwise it is removed from the
        // layout.
        if (!data.isShowLockCard()) {
            views.setViewVisibility(R.id.lock, View.GONE);            
        } else {
            Intent intentToLockCard = new Intent(context, MainActivity.class);
            intentToLockCard.putExtra("actionPage", "/accounts/card-controls/" + data.getAccountId());
            intentToLockCard.addFlags(536870912);
            intentToLockCard.setAction("android.intent.action.MAIN");
            intentToLockCard.addCategory("android.intent.category.LAUNCHER");

            // Offset request code so this intent does not replace the transfer one
            PendingIntent lockIntent;
            // For widget 7 the transfer code is 7 and the lock code is -8; for non-negative ids,
            // lock codes are always negative and never equal a transfer code.
            if (Build.VERSION.SDK_INT >= 31) {
                lockIntent = PendingIntent.getActivity(context, -1 - appWidgetId, intentToLockCard, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                lockIntent = PendingIntent.getActivity(context, -1 - appWidgetId, intentToLockCard, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            views.setOnClickPendingIntent(R.id.lock, lockIntent);

            // This left padding, in pixels, is applied only when the lock button is visible.
            views.setViewPadding(R.id.transfer, 50, 0, 0, 0);
        }

        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /**
     * A failed request is only logged; the widget keeps its last view.
     */
    private void handleError(VolleyError e) {
        Log.error(logTag, e.getMessage());
    }

    /**
     * Static so the widget provider can show the same error layout; one call replaces every listed
     * widget.
     */
    public static void showErrorMessage(Context context, String msg, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.quick_balance_widget_error);
        remoteViews.setTextViewText(R.id.err_msg, msg);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, remoteViews);
    }
}
