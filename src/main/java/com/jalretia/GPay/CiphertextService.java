/*
 * Fills the card-data step of the add-to-wallet flow through the web page. getEncryptedCardData
 * builds a JSON request from the wallet and account ids and calls the page function
 * getEncryptedCardData with it. getEncryptedCardDataCompletionHandler, which the page can call as
 * a JavaScript interface method, parses a JSON response into MobileEncryptedCardDataResponse. On
 * an "OK" result it builds a PushTokenizeRequest and passes it to pushToWallet.
 */
package com.jalretia.GPay;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.google.gson.Gson;
import com.jalretia.BankingApplication;
import com.jalretia.Log;
import com.jalretia.WebViewA3;

import org.json.JSONObject;

public class CiphertextService extends CardTokenizerBase {
    private static final String TAG = "CiphertextService";

    public CiphertextService(FragmentActivity issuerClass) {
        super(issuerClass);
    }

    /**
     * Only walletId, stableHardwareId, luminAccountId and cardId reach the page; the other
     * arguments are not used here.
     */
    @Override
    public void getEncryptedCardData(String walletId,
                                     String stableHardwareId,
                                     String paymentNetwork,
                                     String cardHolderName,
                                     String fileUrlPath,
                                     String luminAccountId,
                                     String cardId) {
        Log.info(TAG, "getEncryptedCardData()");

        final String walletJsonString = getPayload(walletId, stableHardwareId, luminAccountId, cardId);
        Log.info(TAG, "Calling js getEncryptedCardData() with walletJsonString: " + walletJsonString);

        final WebViewA3 webView = BankingApplication.getWebView();
        // JSONObject.quote turns the payload into a JS string literal, so the page receives a
        // string, e.g. getEncryptedCardData("{\"vendorRequestData\":{...},...}").
        final String js = "getEncryptedCardData(" + JSONObject.quote(walletJsonString) + ");";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void getEncryptedCardDataCompletionHandler(final String data) {
        Log.info(TAG, "getEncryptedCardDataCompletionHandler()");

        MobileEncryptedCardDataResponse mobileEncryptedCardDataResponse;

        try {
            mobileEncryptedCardDataResponse = new Gson().fromJson(data, MobileEncryptedCardDataResponse.class);
            // Only a resultCode of exactly "OK" proceeds; a null, empty or other code shows "Error
            // getting Card Token".
            if (TextUtils.isEmpty(mobileEncryptedCardDataResponse.resultCode) == false &&
                    mobileEncryptedCardDataResponse.resultCode.equals("OK")) {
                // cardNetwork must be a canonical name such as "VISA"; any other value gives 0 for
                // provider and network.
                NetworkInfo networkInfo = getNetworkInfo(mobileEncryptedCardDataResponse.vendorResponseData.cardNetwork);

                String zip = mobileEncryptedCardDataResponse.vendorResponseData.address.zipCode;
                // US ZIP+4 is cut to five digits, e.g. "12345-6789" becomes "12345"; shorter or
                // null values pass through unchanged.
                if (zip != null && zip.length() > 5) {
                    zip = zip.substring(0, 5);
                    Log.info(TAG, "Zip after trim: " + zip);
                }

                UserAddress userAddress =
                        UserAddress.newBuilder()
                                .setAddress1(mobileEncryptedCardDataResponse.vendorResponseData.address.addressLine1)
                                .setAddress2(mobileEncryptedCardDataResponse.vendorResponseData.address.addressLine2)
                                .setCountryCode(mobileEncryptedCardDataResponse.vendorResponseData.address.countryCode)
                                .setLocality(mobileEncryptedCardDataResponse.vendorResponseData.address.city)
                                .setAdministrativeArea(mobileEncryptedCardDataResponse.vendorResponseData.address.state)
                                .setName(mobileEncryptedCardDataResponse.vendorResponseData.cardholderName)
                                .setPhoneNumber(mobileEncryptedCardDataResponse.vendorResponseData.phone)
                                .setPostalCode(zip)
                                .build();

                // getBytes uses the platform default charset, which is UTF-8 on Android.
                PushTokenizeRequest tokenRequest = new PushTokenizeRequest.Builder()
                        .setOpaquePaymentCard(mobileEncryptedCardDataResponse.encryptedCardData.getBytes())
                        .setNetwork(networkInfo.cardNetwork)
                        .setUserAddress(userAddress)
                        .setTokenServiceProvider(networkInfo.tokenProvider)
                        .setDisplayName(mobileEncryptedCardDataResponse.vendorResponseData.cardNickname)
                         .setLastDigits(mobileEncryptedCardDataResponse.vendorResponseData.lastFour)
                        .build();
                // The push result comes back through onActivityResultHandler in the base class.
                pushToWallet(tokenRequest);
            }
            else {
                Log.error(TAG, "getEncryptedCardDataCompletionHandler Error: " + mobileEncryptedCardDataResponse.resultCode);
                Toast.makeText(BankingApplication.getAppContext(),
                        "Error getting Card Token",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Malformed input, such as a missing vendorResponseData, address or encryptedCardData,
            // throws here and ends in this toast.
            Toast.makeText(BankingApplication.getAppContext(),
                    "Error adding Card to Wallet",
                    Toast.LENGTH_LONG).show();
            Log.errorThrowable(TAG, "getEncryptedCardDataCompletionHandler Error " + e.getMessage(), e);
        }

    }


    /**
     * Example: ids w, h, a, c give
     * {"vendorRequestData":{"walletId":"w","stableHardwareId":"h"},"luminAccountId":"a","walletType":"GOOGLE_PAY","cardId":"c"}.
     * A null cardId leaves out the key, and a JSON failure returns "".
     */
    public String getPayload(String walletId, String stableHardwareId, String luminAccountId, String cardId) {
        String jsonString = "";
        try {
            JSONObject vendorRequestData = new JSONObject();
            vendorRequestData.put("walletId", walletId);
            vendorRequestData.put("stableHardwareId", stableHardwareId);

            JSONObject walletRequestData = new JSONObject();
            walletRequestData.put("vendorRequestData", vendorRequestData);
            walletRequestData.put("luminAccountId", luminAccountId);
            walletRequestData.put("walletType", "GOOGLE_PAY");
            if (cardId != null) {
                walletRequestData.put("cardId", cardId);
            }
            jsonString = walletRequestData.toString();

        } catch(Exception e) {
            Log.errorThrowable(TAG, e.getMessage(), e);
        }
        return jsonString;
    }

}
