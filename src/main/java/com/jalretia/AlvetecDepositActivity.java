/*
 * Hosts the remote deposit capture fragment from RDCFramework, set up from JSON in the launching
 * intent, and passes the framework's broadcasts back to the app's web view. onCreate registers two
 * non-exported receivers and builds RDCParameters from the "extendedData" extra. It then adds the
 * framework fragment, but only on a fresh creation. The raw account array is kept in a field so
 * the commit receiver can map a deposit's account number to an accountId and call saveDeposit in
 * the web view. User events call setAppAsActive instead, and both receivers are unregistered in
 * onDestroy.
 */
package com.jalretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alvetec.rdcframework.api.RDCAccountTypes;
import com.alvetec.rdcframework.api.RDCDepositAccount;
import com.alvetec.rdcframework.api.RDCFramework;
import com.alvetec.rdcframework.api.RDCParameters;
import com.alvetec.rdcframework.utility.EventManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sacu.mobile.R;

public class AlvetecDepositActivity extends AppCompatActivity {

    private final String logTag = "AlvetecDepositActivity";
    /**
     * These four labels are matched case-insensitively against rdcSettings.fiType, and the chosen
     * logo label is passed on as the UI style name.
     */
    private final String bankLabel = "Bank";
    private final String fdicLogoLabel = "FDIC Logo";
    private final String creditUnionLabel = "Credit Union";
    private final String ncuaLogoLabel = "NCUA Logo";
    /**
     * Holds the raw "data" array from extendedData, assigned in onCreate and searched by
     * commitReceiver. It stays null if the extra is missing or the JSON fails to parse before
     * assignment.
     */
    private JSONArray accounts;

    /**
     * Static, so it needs no activity instance. It calls reset before initialize on the shared
     * INSTANCE, in that order.
     */
    public static void initRdc(Context context) {
        RDCFramework rdcFramework = RDCFramework.INSTANCE;
        rdcFramework.reset();
        rdcFramework.initialize(context);
    }

    /**
     * Builds one RDCDepositAccount per JSON object and sets only keys that are present and
     * non-null, so absent keys keep the account's defaults. The whole loop shares one try. A
     * failure logs and returns the accounts parsed so far, and later entries are dropped. An empty
     * array gives an empty list.
     */
    private List<RDCDepositAccount> parseAccounts(JSONArray accountsJson) {
        List<RDCDepositAccount> accounts = new ArrayList<>();
        try {
            for (int i = 0; i < accountsJson.length(); i++) {
                RDCDepositAccount account = new RDCDepositAccount();
                JSONObject accountObj = accountsJson.getJSONObject(i);
                if (!accountObj.isNull("userName"))
                    account.setUserName(accountObj.getString("userName"));
                if (!accountObj.isNull("userEmail"))
                    account.setUserEmail(accountObj.getString("userEmail"));
                if (!accountObj.isNull("requestor"))
                    account.setRequestor(accountObj.getString("requestor"));
                if (!accountObj.isNull("routing"))
                    account.setRouting(accountObj.getString("routing"));
                if (!accountObj.isNull("member"))
                    account.setMember(accountObj.getString("member"));
                if (!accountObj.isNull("account"))
                    account.setAccount(accountObj.getString("account"));
                if (!accountObj.isNull("accountType")) {
                    // accountType arrives as a string, for example "2", which parses to short 2
                    // and maps through RDCAccountTypes.fromId. Text that is not a number, or is
                    // outside the short range, throws and ends the loop.
                    short accountType = Short.parseShort(accountObj.getString("accountType"));
                    account.setAccountType(RDCAccountTypes.Companion.fromId(accountType));
                }

                if (!accountObj.isNull("accountTitle"))
                    account.setAccountTitle(accountObj.getString("accountTitle"));
                // timeStamp is also sent as a string and parsed to a long.
                if (!accountObj.isNull("timeStamp"))
                    account.setTimestamp(Long.parseLong(accountObj.getString("timeStamp")));
                if (!accountObj.isNull("session"))
                    account.setSession(accountObj.getString("session"));
                // This key is upper-case "MAC", unlike the other keys.
                if (!accountObj.isNull("MAC"))
                    account.setMac(accountObj.getString("MAC"));
                if (!accountObj.isNull("profile"))
                    account.setProfile(accountObj.getString("profile"));
                accounts.add(account);
            }
        } catch (Exception ex) {
            Log.error(logTag, ex.toString());
        }
        return accounts;
    }

    private final BroadcastReceiver commitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing depositId extra defaults to 0 and becomes "0", which the check below
            // treats as no deposit.
            String depositId = Long.toString(intent.getLongExtra("depositId", 0));
            String depositDisposition = intent.getStringExtra("depositDisposition");
            String depositAccount = intent.getStringExtra("depositAccount");
            double depositAmount = intent.getDoubleExtra("depositAmount", 0);
            Log.debug(logTag, String.format(Locale.getDefault(), "Alvetec: received deposit commit broadcast with depositId=%s, depositDisposition=%s, depositAccount=%s, depositAmount=%.2f", depositId, depositDisposition, depositAccount, depositAmount));

            String accountId = null;
            // Linear search for the first entry whose "account" equals the broadcast's account
            // number, taking its "accountId". An entry lacking either key throws JSONException,
            // which is logged, and the search goes on to the next entry.
            for (int i = 0; i < accounts.length(); i++) {
                try {
                    JSONObject accountObj = accounts.getJSONObject(i);
                    if (accountObj.getString("account").equals(depositAccount)) {
                        accountId = accountObj.getString("accountId");
                        break;
                    }
                } catch (JSONException ex) {
                    Log.debug(logTag, "Error iterating through accounts: " + ex);
                }
            }
            // The web view is told only when an account matched and the deposit id is nonzero.
            if (accountId != null && !depositId.equals("0")) {
                Log.info(logTag, String.format(Locale.getDefault(), "Alvetec: received deposit commit broadcast with depositId=%s, depositDisposition=%s, accountId=%s, depositAmount=%.2f", depositId, depositDisposition, accountId, depositAmount));
                WebViewA3 wv = BankingApplication.getWebView();
                // All three arguments are passed as quoted strings, and the amount uses Java's
                // default double text. For example, 12.5 becomes '12.5' and 100 becomes '100.0'.
                String script = "saveDeposit('" + accountId + "', '" + depositAmount + "', '" + depositId + "')";
                // Posted so that evaluateJavascript runs on the web view's thread, not on the
                // broadcast's.
                wv.post(() -> wv.evaluateJavascript(script, null));
            }
        }
    };

    private final BroadcastReceiver userEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any non-null event, whatever its kind, leads to setAppActive. The event id is only
            // logged.
            EventManager.RDCUserEvents eventId = (EventManager.RDCUserEvents) intent.getSerializableExtra("eventType");

            if (eventId != null) {
                Log.info(logTag, "Received user event broadcast with eventId=" + eventId.getEventId());

                WebViewA3 wv = BankingApplication.getWebView();
                wv.post(AlvetecDepositActivity.this::setAppActive);
            }
        }
    };

    /**
     * Calls the web view directly, so callers post it to the web view first, as userEventReceiver
     * does.
     */
    private void setAppActive() {
        WebViewA3 wv = BankingApplication.getWebView();
        wv.evaluateJavascript("setAppAsActive();", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both receivers are registered before the fragment is added, so they are already
        // listening when it starts sending broadcasts.
        IntentFilter intentFilter1 = new IntentFilter("com.alvetec.deposit.CommitComplete");
        IntentFilter intentFilter2 = new IntentFilter("com.alvetec.deposit.UserEventNotification");
        // API 33 and later use the platform overload with its flag, and older versions go through
        // ContextCompat. In both cases the receivers are not exported, so outside apps cannot
        // deliver these actions to them.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(commitReceiver, intentFilter1, RECEIVER_NOT_EXPORTED);
            registerReceiver(userEventReceiver, intentFilter2, RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, commitReceiver, intentFilter1, ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, userEventReceiver, intentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        setContentView(R.layout.activity_alvetec);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        setTitle(R.string.alvetec_v9_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            // The navigation icon exists only after setDisplayHomeAsUpEnabled, so it is fetched
            // and tinted white after that call.
            Drawable upArrow = toolbar.getNavigationIcon();
            if (upArrow != null) {
                upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
            Drawable overflowIcon = toolbar.getOverflowIcon();
            if (overflowIcon != null) {
                overflowIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }


        // Filled in below. If the extra is missing or parsing fails partway, the fragment is still
        // created with whatever was set up to that point.
        RDCParameters parameters = new RDCParameters();


        Intent intent = this.getIntent();
        // extendedData must be a JSON object holding a "data" array of accounts and an
        // "rdcSettings" object.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("extendedData")) {
            String extended_data = intent.getExtras().getString("extendedData", "");

            try {
                JSONObject alvetecData = new JSONObject(extended_data);
                accounts = alvetecData.getJSONArray("data");
                List<RDCDepositAccount> orderedAccounts = parseAccounts(accounts);
                parameters.getDepositAccounts().addAll(orderedAccounts);


                // showDepositLimitAlways is required, so a missing value throws and skips every
                // setting after it. fiType uses optString, so a missing value becomes empty and
                // matches neither label.
                boolean showDepositLimitAlways = alvetecData.getJSONObject("rdcSettings").getBoolean("showDepositLimitAlways");
                String fiType = alvetecData.getJSONObject("rdcSettings").optString("fiType");
                // Test mode and the server choice both follow Utils.isProduction.
                boolean isTestServer = !Utils.isProduction();

                parameters.getSettings().setTestMode(isTestServer);
                parameters.getSettings().setDebugMode(false);
                parameters.getSettings().setServerUrl(isTestServer ? "https://test.member-data.com" : "https://www.member-data.com");
                parameters.getSettings().setEnableEndorsementUsabilityWarnings(true);
                parameters.getSettings().setShowDepositLimitAlways(showDepositLimitAlways);
                // The comparison ignores case, so "credit union" selects the NCUA logo and "BANK"
                // selects the FDIC logo. Any other value leaves the regulatory image and style
                // unset.
                if (fiType.equalsIgnoreCase(creditUnionLabel)) {
                    parameters.getUiSchema().setImageRegulatoryResourceId(R.drawable.ncua_logo);
                    parameters.getUiSchema().setStyleName(ncuaLogoLabel);
                }
                if (fiType.equalsIgnoreCase(bankLabel)) {
                    parameters.getUiSchema().setImageRegulatoryResourceId(R.drawable.fdic_logo);
                    parameters.getUiSchema().setStyleName(fdicLogoLabel);
                }
                parameters.getUiSchema().setThemeResourceId(R.style.AppTheme_Alvetec);

                parameters.getUiSchema().setColorPrimaryResId(R.color.colorPrimary);
                parameters.getUiSchema().setColorPrimaryDarkResId(R.color.colorPrimaryDark);
                parameters.getUiSchema().setColorPopoverTintResId(R.color.colorPopoverTint);
                parameters.getUiSchema().setColorPopoverLabelTintResId(R.color.colorPopoverLabelTint);
                parameters.getUiSchema().setColorPopoverButtonTintResId(R.color.colorPopoverButtonTint);
                // These color setters take resolved color ints, unlike the resource-id setters
                // above.
                parameters.getUiSchema().setColorBadgeBackground(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                parameters.getUiSchema().setColorValue(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                parameters.getUiSchema().setColorBarLabel(Color.WHITE);
                parameters.getUiSchema().setColorBarButton(Color.WHITE);
                parameters.getUiSchema().setColorBadgeText(Color.WHITE);
                parameters.getUiSchema().setColorTextPrimary(Color.BLACK);


            } catch (JSONException ex) {
                Log.error(logTag, ex.toString());
            }
        } else
            Log.error(logTag, "Unable to find data in intent.extras");


        // On recreation the fragment manager restores the existing fragment itself. Adding another
        // here would stack a second copy in fragmentContainer.
        if (savedInstanceState == null) {
            try {
                RDCFramework rdcFramework = RDCFramework.INSTANCE;
                Fragment rdcFragment = rdcFramework.createFragment(this, parameters);
                Log.debug(logTag, "SDK Version: " + rdcFramework.getVersion());

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragmentContainer, rdcFragment);
                transaction.commit();
            } catch (Exception ex) {
                Log.error(logTag, ex.toString());
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These match the two registrations made in onCreate.
        unregisterReceiver(commitReceiver);
        unregisterReceiver(userEventReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity. Other items return false, leaving them to
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

}
