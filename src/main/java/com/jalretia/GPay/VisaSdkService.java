/*
 * Adds a Visa card to Google Pay by relaying between a WebView page and the Visa push-provisioning
 * SDK. init() configures the SDK and creates the provisioning interface. On success, the listener
 * stores the signed nonce and resumes any walletInit() call that was parked while the nonce was
 * missing or expired. walletInit() reads card identifiers from the page's JSON and calls the
 * page's getEncryptedCardData(); the page answers through getEncryptedCardDataCompletionHandler(),
 * which passes the encrypted data to the SDK. The SDK's wallet list or provisioning result goes
 * back to the page through setSupportedWallets(). Two failure paths each allow one retry, which
 * re-runs init(null) with the cached init data.
 */
package com.jalretia.GPay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.jalretia.BankingApplication;
import com.jalretia.Log;
import com.jalretia.WebViewA3;
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppConfig;
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCore;
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppEnvironment;
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningRequest;
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse;
import com.pelvinex.mobileEnablement.pushProvisioning.VPError;
import com.pelvinex.mobileEnablement.pushProvisioning.VPInitResponse;
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus;
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWallet;
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode;
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletRequest;
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletResponse;
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface;
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterfaceFactory;
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisaSdkService implements CardTokenizer {
    private static final String TAG = "VisaSdkService";
    /**
     * Only initializationSuccess() sets this. It is a dot-separated token whose first segment is a
     * URL-safe Base64 JSON header, and isNonceStillValid() reads its "exp" field in seconds.
     */
    private String signedNonce;             //jws jwt
    /**
     * These three identifiers are reset and refilled by saveCardData() on every walletInit() that
     * has a valid nonce, then sent to the page by getSupportedWallets().
     */
    private String lastFour = null;
    private String luminAccountId;
    private String cardId;
    private String cachedWalletInitData = null;  //saved initData, in case a retry is needed
    /**
     * Non-null only while a walletInit() call waits for initializationSuccess(). walletInit()
     * clears it once the nonce is valid, so a later initialization does not replay the request.
     */
    private String walletInitData = null;   //Arg data from client JS initiates the VisaSDK process
    /**
     * Cleared when a failed getEncryptedCardData reply triggers its retry. Only
     * cardProvisioningSuccess() sets it back to true, so until then any further failure shows a
     * toast.
     */
    private boolean canRetryGetEncryptedCardDataCompletionHandler = true;   //Prevents endless retry loop
    /**
     * Cleared after one supportedWalletFailure() retry. Only supportedWalletSuccess() sets it back
     * to true.
     */
    private boolean canRetrySupportedWalletFailure = true;
    /**
     * Makes VisaInAppCore configuration run at most once per instance. It is checked and set
     * inside the class-level lock in init().
     */
    private boolean visaConfigCalled = false;
    /**
     * Every init() call replaces this with a new interface. A call that uses it before the first
     * one exists throws inside its own try block, and the exception is only logged.
     */
    private VisaPushProvisioningInterface pushProvisioningInterface;

    /**
     * Receives the SDK's callbacks. Each result is reported to the page, shown as a toast, logged,
     * or turned into a retry.
     */
    VisaPushProvisioningListener listener = new VisaPushProvisioningListener() {

        @Override
        public void cardProvisioningFailure( @NonNull VisaPushProvisioningInterface vppi, @NonNull VPError error) {
            Log.error(TAG, "cardProvisioningFailure: "+error);
            Toast toast = Toast.makeText(BankingApplication.getAppContext(), "Failed to add card", Toast.LENGTH_LONG);
            toast.show();
        }

        @Override
        public void cardProvisioningSuccess(@NonNull VisaPushProvisioningInterface vppi, @NonNull VPCardProvisioningResponse response) {
            Log.info(TAG, "cardProvisioningSuccess: "+response.toString());
            //report the card to the web page as already provisioned
            List<VPSupportedWallet> availableWallets = new ArrayList<>();
            // A single hand-built entry replaces the SDK's wallet list, so the page receives a
            // one-element array.
            VPSupportedWallet card = new VPSupportedWallet(
                    VPSupportedWalletCode.GooglePayPushProvision,
                    VPProvisionStatus.AlreadyProvisioned,
                    "GOOGLE",
                    null,
                    "Pays",
                    "",
                    false
            );
            availableWallets.add(card);
            setAvailableWallets(availableWallets);
            // This is the only place that re-arms the one-time retry in
            // getEncryptedCardDataCompletionHandler().
            canRetryGetEncryptedCardDataCompletionHandler = true;
        }

        @Override
        public void initializationFailure(@NonNull VisaPushProvisioningInterface vppi, @NonNull VPError error) {
            // Only logs. Any parked walletInitData stays set and is used by the next
            // initializationSuccess() that arrives.
            Log.error(TAG, "initializationFailure: "+error);
        }

        @Override
        public void initializationSuccess(@NonNull VisaPushProvisioningInterface vppi, @NonNull VPInitResponse response) {
            try {
                //save for later calls
                signedNonce = response.getSignedNonce();
                // If the SDK returns a null nonce, getNonceSignatureHeader() throws here and the
                // catch below skips resuming the parked flow.
                Log.info(TAG, "initializationSuccess, response.signedNonce.header: " + getNonceSignatureHeader());
                // walletInitData has data for us, start that process now
                if (walletInitData != null) {
                    Log.info(TAG, "found initData, calling walletInit()" + response.getSignedNonce());
                    // Checking here keeps an already-expired nonce from sending walletInit()
                    // straight back into init(); the parked data just stays set.
                    if (isNonceStillValid()) {
                        walletInit(walletInitData);
                    }
                }
            } catch (Exception ex) {
                Log.errorThrowable(TAG, ex.getMessage(), ex);
            }
        }

        @Override
        public void supportedWalletFailure(@NonNull VisaPushProvisioningInterface vppi, @NonNull VPError error) {
            Log.error(TAG, "supportedWalletFailure: "+error);
            //retry once with the cached init data
            if( cachedWalletInitData != null && canRetrySupportedWalletFailure){
                Log.info(TAG, "Retrying init() after supportedWalletFailure" );
                canRetrySupportedWalletFailure = false;
                walletInitData = cachedWalletInitData;
                // init(null) skips SDK configuration and recreates the interface. When that
                // succeeds, initializationSuccess() calls walletInit() with the restored data, and
                // walletInit() caches it again.
                init(null);
                // After this retry, the next failure shows the toast until a
                // supportedWalletSuccess() re-arms the retry.
                cachedWalletInitData = null;
            } else {
                Toast toast = Toast.makeText(BankingApplication.getAppContext(), "Failed to get Wallet Status", Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        public void supportedWalletSuccess(@NonNull VisaPushProvisioningInterface vppi, @NonNull VPSupportedWalletResponse response) {
            Log.info(TAG, "supportedWalletSuccess: "+response.toString() + " lastFour: " + lastFour);
            List<VPSupportedWallet> wallets = response.getWallets();
            canRetrySupportedWalletFailure = true;
            setAvailableWallets(wallets);
        }

    };/////////// end VisaPushProvisioningListener  ////////////

    
    
    //---------------------------------------------------------------------
    // Service class fields and methods
    //---------------------------------------------------------------------
    public VisaSdkService() {
        //constructor
        try {
            Log.debug(TAG, "VisaSdkService constructor");
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }

    //Stores the card identifiers found in the init data from JS
    private void saveCardData(String initDataString) {
        // Resetting first means identifiers missing from this JSON are not carried over from an
        // earlier card. A parse error likewise leaves all three null.
        lastFour = null;
        luminAccountId = null;
        cardId = null;
        try {
            Log.info(TAG, "saveCardData(" + initDataString +")");
            JSONObject initData = new JSONObject(initDataString);
            if (initData.has("lastFour")) {
                lastFour = initData.getString("lastFour");
            }
            if (initData.has("luminAccountId")) {
                luminAccountId = initData.getString("luminAccountId");
            }
            if (initData.has("cardId")) {
                cardId = initData.getString("cardId");
            }
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    //SDK Interface methods
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    //Called from Javascript to start the wallet flow; re-initializes the SDK first if the nonce has expired
    @Override
    @JavascriptInterface
    public void walletInit(String initData) {
        Log.info(TAG, "walletInit(" + initData + ")");
        // Example: a header with exp 1000 checked when now is 1001 fails the check, so the data is
        // parked in walletInitData and init(null) gets a new nonce; initializationSuccess() then
        // calls back into this method.
        if (isNonceStillValid()) {
            //proceed with flow
            walletInitData = null;
            cachedWalletInitData = initData;    //raw init data in case we have to init again later
            saveCardData(initData);
            // This step only calls the page. The SDK's own getSupportedWallets() runs later, in
            // getEncryptedCardDataCompletionHandler().
            getSupportedWallets();
        } else {
            Log.warn(TAG, "expired nonce, calling init() again");
            walletInitData = initData;
            init(null);
        }

    }

    //calls the Javascript function getEncryptedCardData() with the nonce and card identifiers
    public void getSupportedWallets() {
        Log.info(TAG, "getSupportedWallets()");
        try {
            // JSONObject.put with a null value removes the key, so a missing nonce or identifier
            // is simply absent from the JSON the page receives.
            JSONObject opts = new JSONObject();
            opts.put("nonceJws", this.signedNonce);
            opts.put("luminAccountId", this.luminAccountId);
            opts.put("cardId", this.cardId);
            opts.put("walletType", "GOOGLE_PAY");
            String optsJsonString = opts.toString();
            Log.info(TAG, "Calling js getEncryptedCardData() with jsonString: " + optsJsonString);

            final WebViewA3 webView = BankingApplication.getWebView();
            // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
            // receives a string to parse rather than an object.
            final String js = "getEncryptedCardData("+JSONObject.quote(optsJsonString)+");";
            // WebView methods must run on its UI thread, and this method can be reached from the
            // JavaScript bridge thread through walletInit(), so the evaluation is posted.
            webView.post(new Runnable() {
                @Override
                public void run() {
                        webView.evaluateJavascript(js, null);
                }
            });

        } catch(Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }

    //this is called by JS code in getEncryptedCardData() to callback completion
    @Override
    @JavascriptInterface
    public void getEncryptedCardDataCompletionHandler(String getEncryptedDataResultSerialized){
        Log.info(TAG, "getEncryptedCardDataCompletionHandler()");
        try {
            // If resultCode is missing, or encryptedCardData is missing on an OK result, getString
            // throws; the catch only logs it, so there is no retry and no toast.
            JSONObject jsonObj = new JSONObject(getEncryptedDataResultSerialized);
            String resultCode = jsonObj.getString("resultCode");
            if (!TextUtils.isEmpty(resultCode) && resultCode.equals("OK")) {
                //continue
                String encryptedCardData = jsonObj.getString("encryptedCardData");
                // The SDK answers this request through supportedWalletSuccess() or
                // supportedWalletFailure().
                VPSupportedWalletRequest request = new VPSupportedWalletRequest(encryptedCardData, null);
                pushProvisioningInterface.getSupportedWallets(request);
            } else {
                //this is an error, retry once with the cached init data
                if (cachedWalletInitData != null && canRetryGetEncryptedCardDataCompletionHandler == true) {
                    Log.info(TAG, "Retrying init() after error: " + resultCode);
                    walletInitData = cachedWalletInitData;
                    init(null);
                    canRetryGetEncryptedCardDataCompletionHandler = false;
                } else {
                    Toast toast = Toast.makeText(BankingApplication.getAppContext(), "Google Wallet status error", Toast.LENGTH_LONG);
                    toast.show();
                }

            }
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }


    //This is called from client Javascript
    @Override
    @JavascriptInterface
    public void addToWallet(String jsonData) {
        try {
            Log.info(TAG, "addToWallet(" + jsonData + ")");
            //----------------------------------------------------------------------------
            // Add card to digital wallet
            //----------------------------------------------------------------------------
            VPCardProvisioningRequest request = new VPCardProvisioningRequest(VPSupportedWalletCode.GooglePayPushProvision, "GOOGLE", null);
            pushProvisioningInterface.startCardProvisioning(BankingApplication.getApplication(), request);
            Log.info(TAG, "VisaSDK addToWallet() completed");
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void isCardInWallet(String jsonData) {
        //Do nothing for now
    }

    ////////////////////////////////////////////////////
    //init() - initialize, which reports back through initializationSuccess()
    ///////////////////////////////////////////
    @Override
    public void init(Bundle instanceState) {
        try {
            // Locking on the class serializes init() calls from all instances, which covers the
            // check-and-set of visaConfigCalled. The delayed runnable runs later, outside the
            // lock.
            synchronized (VisaSdkService.class ) {
                Log.info(TAG, "init()");
                // The first call with a bundle configures the Visa SDK
                if (!visaConfigCalled && null != instanceState) {
                    visaConfigCalled = true;
                    // Bundle.getString returns null when the key is absent, and that null is
                    // passed into the config unchanged.
                    String walletProviderClientID = instanceState.getString("WALLET_PROVIDER_CLIENT_ID");

                    Log.info(TAG, "RAM2-"+Thread.currentThread ().getId()+"-calling VisaInAppCore.Companion.configure()-"+System.currentTimeMillis());

                    VisaInAppConfig visaInAppConfig = new VisaInAppConfig(VisaInAppEnvironment.Production, walletProviderClientID, null);
                    VisaInAppCore.Companion.configure(BankingApplication.getAppContext(), visaInAppConfig);

                    //initialize after a delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.info(TAG, "RAM2-Calling .initialize() from timer");
                            pushProvisioningInterface = VisaPushProvisioningInterfaceFactory.INSTANCE.createPushProvisioningInterface(listener, null);
                            pushProvisioningInterface.initialize();
                        }

                    }, 3000);

                } else {
                    Log.info(TAG, "RAM2-Calling pushProvisioningInterface.initialize() with bundle == null");
                    // Each call here drops the previous interface, so results for an older request
                    // arrive through the same shared listener.
                    pushProvisioningInterface = VisaPushProvisioningInterfaceFactory.INSTANCE.createPushProvisioningInterface(listener, null);
                    pushProvisioningInterface.initialize();
                }
            }

        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }

    public boolean isNonceStillValid() {
        try {
            // Example: with exp 500 the nonce is valid when now is 500, because only exp < now
            // fails; at now 501 it has expired.
            if ( this.signedNonce != null && this.signedNonce.length() != 0 ) {
                String nonceSignatureHeader = getNonceSignatureHeader();
                JSONObject sigData = new JSONObject(nonceSignatureHeader);
                if (sigData.has("exp")) {
                    long exp = sigData.getLong("exp");
                    // Date.getTime() is in milliseconds, so it is divided by 1000 to match exp in
                    // seconds.
                    long now = new Date().getTime() / 1000;
                    Log.info(TAG, "isNonceStillValid: exp: " + exp + ", now: " + now);
                    if (exp < now) {
                        Log.error(TAG, "Nonce has expired");
                        return false;
                    }
                    return true;
                } else {
                    Log.error(TAG, "Failed to find exp in Nonce");
                    return false;
                }
            } else {
                Log.error(TAG, "this.signedNonce is empty");
                return false;
            }
        } catch (Exception ex) {
            // Any decode or parse failure, including a header that is not JSON, falls through to
            // false.
            Log.errorThrowable(TAG, "Exception checking exp in nonce", ex);
        }
        return false;
    }

    //Decodes the header part (before the first ".") of the signed nonce
    public String getNonceSignatureHeader() {
        // For a token "H.P.S", only H is decoded. Returning "" when there is no dot makes the
        // JSONObject constructor in isNonceStillValid() throw, so the result is false. A null
        // signedNonce throws here, so callers must check it first or catch.
        int dot = this.signedNonce.indexOf(".");
        if (dot == -1) {
            Log.error(TAG, "Failed to find . in Nonce");
            return "";
        }
        byte[] decoded = android.util.Base64.decode(this.signedNonce.substring(0, dot), Base64.URL_SAFE);
        return new String(decoded, StandardCharsets.UTF_8);

    }


    //Passes the wallet list to the JavaScript function setSupportedWallets() as a JSON string
    public void setAvailableWallets(List<VPSupportedWallet> availableWallets) {
        Log.info(TAG, "setAvailableWallets()");
        try {
            JSONArray cardArray = new JSONArray();
            // An empty list still calls setSupportedWallets with "[]"; a null list throws and is
            // only logged.
            for (int i = 0; i<availableWallets.size(); i++) {
                VPSupportedWallet sw = availableWallets.get(i);
                JSONObject card = new JSONObject();
                // Any getter that returns null drops that key from the entry, because put() with a
                // null value removes it.
                card.put("code", sw.getCode());
                card.put("status", sw.getStatus());
                card.put("name", sw.getName());
                card.put("reason", sw.getReason());
                card.put("category", sw.getCategory());
                card.put("logoImageUrlString", sw.getLogoImageUrlString());

                cardArray.put(card);
            }
            // The array is quoted the same way as in getSupportedWallets(), so the page receives a
            // JSON string.
            final String js = "setSupportedWallets(" + JSONObject.quote(cardArray.toString()) + ");";
            Log.info(TAG, js);
            final WebViewA3 webView = BankingApplication.getWebView();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void pushToWallet(PushTokenizeRequest pushTokenizeRequest) {
        //Do nothing for now
    }

    @Override
    public void onActivityResultHandler (int request_code, int resultCode, Intent data) {
        // Only logs. Provisioning results reach this class through the listener instead.
        Log.info(TAG, "enter VisaSDK.onActivityResultHandler requestCode: "+request_code);
    }


}
