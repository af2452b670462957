/*
 * Adds a bank card to the device's Google Pay wallet through the TapAndPay client, driven by calls
 * from a web page. A page request reaches addToWallet, which keeps the JSON in addToWalletData
 * and, while walletId is unknown, creates the wallet and fetches the wallet ids. It then re-enters
 * itself through onActivityResultHandler and getWalletInfo until walletId is set.
 * checkTokenizationStatus then rejects a card already present, resumes a token that needs identity
 * verification, or passes a new card to the subclass hook getEncryptedCardData, whose result ends
 * in pushToWallet. Tokenize results return through onActivityResultHandler, and card status is
 * reported to the page by evaluating cardInWalletStatus in the shared web view.
 */
package com.jalretia.GPay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalretia.BankingApplication;
import com.jalretia.Log;
import com.jalretia.WebViewA3;

import java.util.List;

import org.json.JSONObject;

/**
 * Subclasses supply getEncryptedCardData and getEncryptedCardDataCompletionHandler. The base keeps
 * walletId, stableHardwareId, addToWalletData and lastFour as mutable state that every async
 * callback below reads and writes.
 */
public abstract class CardTokenizerBase implements CardTokenizer {
    private static String TAG = "CardTokenizerBase";
    /**
     * Activity passed to createWallet, tokenize and pushTokenize; their outcomes come back as
     * activity results tagged with the REQUEST_ codes below.
     */
    private FragmentActivity issuerClass;
    private TapAndPayClient tapAndPayClient;
    /**
     * Taken once in the constructor and used to post cardInWalletStatus calls to the page.
     */
    private WebViewA3 webView;

    // Request and status codes
    public static final int REQUEST_CREATE_WALLET = 200;
    /**
     * Shared by tokenize and pushTokenize, so onActivityResultHandler handles both outcomes in one
     * branch.
     */
    public static final int REQUEST_CODE_PUSH_TOKENIZE = 201;
    public static final int REQUEST_WALLET_INFORMATION = 202;
    public static final int EXCEPTION_TOKEN_PENDING_STATE = 203;

    // Scheme names
    public static final String GOOGLE_PAY = "Google_Pay";
    /**
     * These are the canonical scheme names: getPaymentNetwork maps page input onto them, and
     * getNetworkInfo accepts only them.
     */
    public static final String VISA = "VISA";
    public static final String MASTERCARD = "MASTERCARD";
    public static final String AMEX = "AMEX";
    public static final String DISCOVER = "DISCOVER";

    // Error codes and messages
    public static final int ERROR_CODE_JSON_FORMATTING_EXCEPTION = 1;
    /**
     * displayError picks its toast text by these codes; a code with no case of its own, such as 1,
     * gets the generic "GPay Error" text.
     */
    public static final int ERROR_CODE_WALLET_NOT_INTIALIZED = 2;
    public static final int ERROR_CODE_CARD_EXISTS_IN_WALLET = 3;
    public static final int ERROR_CODE_FAILED_TO_GET_ENCRYPTED_DATA = 4;
    public static final int ERROR_CODE_ENCRYPTED_DATA = 5;

    private static final String ERROR_MESSAGE_INVALID_PAYMENT_NETWORK = "Invalid payment network";
    private static final String ERROR_MESSAGE_CARD_EXISTS = "Card already exist in wallet";

    /**
     * Null until the first successful getActiveWalletId callback; addToWallet uses null to decide
     * whether to create the wallet or fetch the ids first.
     */
    public String walletId = null;
    public String stableHardwareId = null;
    /**
     * Holds the page's add request while wallet creation runs, so that addToWallet(null) can pick
     * it up again afterwards.
     */
    private String  addToWalletData = null;

    /**
     * Last digits of the card most recently checked or added. The data-changed listener and a
     * successful tokenize both re-check it; the initial "" has length 0, so no check runs until it
     * is set.
     */
    public String lastFour = "";

    private String walletProviderName = null;
    private String providerClientId = null;

    private CardTokenizer walletProvider;

    private Context context;

    /**
     * Only binds the client to the activity; no wallet calls happen until init or a page call.
     */
    public CardTokenizerBase(FragmentActivity issuerClass) {
        this.issuerClass = issuerClass;
        tapAndPayClient = TapAndPay.getClient(issuerClass);
        webView = BankingApplication.getWebView();
        context = context;
    }

    /**
     * Resumes an existing token rather than creating a new one; its result arrives with
     * REQUEST_CODE_PUSH_TOKENIZE. A name that getNetworkInfo does not match sends 0 for both
     * provider and network.
     */
    public void continuePendingTokenize(String tokenId, String paymentNetwork, String cardholderName) {
        NetworkInfo info = getNetworkInfo(paymentNetwork);
        tapAndPayClient.tokenize(
                issuerClass,
                tokenId,
                info.tokenProvider,
                cardholderName,
                info.cardNetwork,
                REQUEST_CODE_PUSH_TOKENIZE);
    }

    /**
     * Returns false for a null list or a null accountNumber. Example: tokens [1234 pending, 1234
     * active] with "1234" give false, because the pending token is the first match.
     */
    public boolean cardInWallet(String accountNumber, List<TokenInfo> tokenInfo) {
        boolean inWallet = false;
        if (tokenInfo != null) {
            if (accountNumber != null) {
                for (TokenInfo info : tokenInfo) {
                    if (TextUtils.equals(accountNumber, info.getFpanLastFour())) {
                        // the card only counts as in the wallet when its token is active
                        if (info.getTokenState() == TapAndPay.TOKEN_STATE_ACTIVE) {
                            inWallet = true;
                        } else if (info.getTokenState() == TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION) {
                            Log.info(TAG,
                                    "Card ending in " + accountNumber +" is in the wallet, but requires Identity Verification");
                        }

                        // only the first card with matching last four digits is checked
                        break;
                    }
                }
            }
        }

        return inWallet;
    }

    /**
     * Checks if the card already is in the wallet.
     */
    public void checkTokenizationStatus(
            String paymentNetwork,
            String cardHolderName,
            String cardNickName,
            final String last4CardNumber,
            String luminAccountId,
            String cardId) {

        Log.info(TAG, "cardHolderName: " + cardHolderName);

        // Retrieve the list of Tokens associated included in the the Google Wallet account.
        tapAndPayClient.listTokens().addOnCompleteListener(
                new OnCompleteListener<List<TokenInfo>>() {
                    // Runs when listTokens finishes. Any card-in-wallet error from here is shown
                    // through displayError as a toast.
                    @Override
                    public void onComplete(@NonNull Task<List<TokenInfo>> task) {
                        Log.info(TAG, "getWalletInformation() onComplete handler");

                        // A failed list call falls through to new tokenization exactly as if the
                        // card were absent.
                        if (task.isSuccessful()) {
                            for (TokenInfo tokenInfo : task.getResult()) {
                                // The first token with matching last four decides; later tokens
                                // with the same digits are not examined.
                                if (TextUtils.equals(tokenInfo.getFpanLastFour(), last4CardNumber)) {
                                    Log.info(TAG, "getWalletInformation() found card in wallet");
                                    // if the card is already in the wallet and is active, pending or suspended
                                    if (tokenInfo.getTokenState() == TapAndPay.TOKEN_STATE_ACTIVE ||
                                                    tokenInfo.getTokenState() == TapAndPay.TOKEN_STATE_PENDING ||
                                                    tokenInfo.getTokenState() == TapAndPay.TOKEN_STATE_SUSPENDED ) {
                                        Log.info(TAG, "getWalletInformation() ERROR_CODE_CARD_EXISTS_IN_WALLET");
                                        displayError(ERROR_CODE_CARD_EXISTS_IN_WALLET,
                                                ERROR_MESSAGE_CARD_EXISTS);
                                    } else if (tokenInfo.getTokenState() ==
                                            TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION) {
                                        Log.info(TAG, "getWalletInformation() TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION");
                                        String tokenId = tokenInfo.getIssuerTokenId();
                                        // paymentNetwork arrives already mapped by
                                        // getPaymentNetwork in addToWallet, so getNetworkInfo can
                                        // match it.
                                        continuePendingTokenize(tokenId, paymentNetwork, cardHolderName);
                                    }
                                    else {
                                        Log.info(TAG, "getWalletInformation() unhandled code: " + tokenInfo.getTokenState());
                                    }
                                    // Returning here skips continueNewTokenization for every
                                    // matched state, including the unhandled ones logged above.
                                    return;
                                }
                            }
                        }
                        // continue card to wallet
                        continueNewTokenization(paymentNetwork, cardHolderName,
                                cardNickName, luminAccountId, cardId);
                    }
                });
    }

    /**
     * Passes the stored walletId and stableHardwareId to the subclass hook. Any exception the hook
     * throws synchronously becomes the "Failed to get card data" toast.
     */
    private void continueNewTokenization(String paymentNetwork, String cardHolderName, String cardNickName,
                                         String luminAccountId, String cardId) {
        try {
            getEncryptedCardData(walletId, stableHardwareId, paymentNetwork, cardHolderName, cardNickName,
                    luminAccountId, cardId);

        } catch (Exception e) {
            Log.warn(TAG, "getEncryptedCardData exception" + e.getLocalizedMessage());
            displayError(ERROR_CODE_FAILED_TO_GET_ENCRYPTED_DATA, "");
        }
    }

    /**
     * Pair of TapAndPay constants for one scheme, filled by getNetworkInfo.
     */
    public class NetworkInfo {
        int tokenProvider;
        int cardNetwork;
    }

    /**
     * Maps only the four canonical names; "MASTER" is not accepted here. Example: "VISA" gives
     * TOKEN_PROVIDER_VISA and CARD_NETWORK_VISA. Any other string leaves both fields at 0, and a
     * null name throws NullPointerException from the string switch.
     */
    public NetworkInfo getNetworkInfo(String paymentNetwork) {
        NetworkInfo info = new NetworkInfo();

        switch (paymentNetwork) {
          case MASTERCARD:
            info.tokenProvider = TapAndPay.TOKEN_PROVIDER_MASTERCARD;
            info.cardNetwork = TapAndPay.CARD_NETWORK_MASTERCARD;
            break;
          case VISA:
              info.tokenProvider = TapAndPay.TOKEN_PROVIDER_VISA;
              info.cardNetwork = TapAndPay.CARD_NETWORK_VISA;
              break;
          case AMEX:
              info.tokenProvider = TapAndPay.TOKEN_PROVIDER_AMEX;
              info.cardNetwork = TapAndPay.CARD_NETWORK_AMEX;
              break;
          case DISCOVER:
              info.tokenProvider = TapAndPay.TOKEN_PROVIDER_DISCOVER;
              info.cardNetwork = TapAndPay.CARD_NETWORK_DISCOVER;
              break;
        }
        return info;
    }


    /**
     * The base version does nothing, so without an override a new card ends the flow here with no
     * message.
     */
    public void getEncryptedCardData(String walletId,
                                      String stableHardwareId,
                                      String paymentNetwork,
                                      String cardHolderName,
                                      String fileUrlPath,
                                     String luminAccountId,
                                     String cardId) throws Exception{
      // overridden by derived classes
      }

    /**
     * Carries the fixed "Invalid payment network" message and reaches addToWallet's generic catch,
     * which shows "Add to Wallet Error".
     */
    static private class InvalidPaymentNetwork extends Exception {
        private InvalidPaymentNetwork() {
            super(ERROR_MESSAGE_INVALID_PAYMENT_NETWORK);
        }
    }

    /**
     * Mapping is case-sensitive: "MASTER" and "MASTERCARD" both give MASTERCARD, while "visa" or
     * any unknown name throws InvalidPaymentNetwork. A null name throws NullPointerException.
     */
    static public String getPaymentNetwork(String paymentNetwork) throws InvalidPaymentNetwork  {
        switch (paymentNetwork) {
            case MASTERCARD:
            case "MASTER":
                return MASTERCARD;
            case VISA:
                return VISA;
            case AMEX:
                return AMEX;
            case DISCOVER:
                return DISCOVER;
            default:
                throw new InvalidPaymentNetwork();
        }
    }

    /**
     * Two chained async calls: the hardware id is requested only after walletId is stored.
     * Callback failures are logged and shown when an add request is waiting, and the catch sees
     * only synchronous exceptions.
     */
    public void getWalletInfo(String addToWalletData) {
        try {
            tapAndPayClient.getActiveWalletId().addOnCompleteListener(
                    new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (task.isSuccessful()) {
                                // walletId is stored before the hardware id is requested, so it is
                                // already set when addToWallet runs again inside the inner
                                // callback.
                                walletId = task.getResult();

                                // Retrieve the Stable Hardware Id for the Android Device
                                tapAndPayClient.getStableHardwareId().addOnCompleteListener(
                                        new OnCompleteListener<String>() {
                                          @Override
                                          public void onComplete(@NonNull Task<String> task2) {
                                              if (task2.isSuccessful()) {
                                                  stableHardwareId = task2.getResult();

                                                  String stringInfo = "getWalletInfo(): walletId: " + walletId + ", stableHardwareId: " + stableHardwareId;
                                                  Log.info(TAG, stringInfo);
                                                  // This addToWalletData is the method parameter, not
                                                  // the field. init passes null, so only the ids are
                                                  // stored; a non-null value re-enters addToWallet,
                                                  // which now sees walletId set.
                                                  if (addToWalletData != null) {
                                                      Log.info(TAG, "init complete, calling back to addToWallet()");
                                                      addToWallet(addToWalletData);
                                                  }
                                              } else {
                                                  Log.info(TAG, "getStableHardwareId() failed");
                                                  if (addToWalletData != null) {
                                                      displayError(ERROR_CODE_WALLET_NOT_INTIALIZED, "");
                                                  }
                                              }
                                          }

                                        });
                            } else {
                                Log.info(TAG, "getActiveWalletId() failed");
                                if (addToWalletData != null) {
                                    displayError(ERROR_CODE_WALLET_NOT_INTIALIZED, "");
                                }
                            }

                        }
                    });
        } catch (Exception e) {
            Log.error(TAG, "getWalletInfo Failed: " + e.getLocalizedMessage());
        }
    }



    /**
     * message is used only by the default branch. Example: displayError(1, "x") shows "GPay Error:
     * 1 x" and logs a warning.
     */
    private void displayError(int errorCode, String message) {

        switch (errorCode) {
            case ERROR_CODE_CARD_EXISTS_IN_WALLET:
                Toast.makeText(BankingApplication.getAppContext(),
                        "Card already in wallet",
                        Toast.LENGTH_LONG).show();
                break;
            case ERROR_CODE_WALLET_NOT_INTIALIZED:
                Toast.makeText(BankingApplication.getAppContext(),
                        "GPay Wallet not initialized",
                        Toast.LENGTH_LONG).show();
                break;
            case ERROR_CODE_FAILED_TO_GET_ENCRYPTED_DATA:
                Toast.makeText(BankingApplication.getAppContext(),
                        "Failed to get card data",
                        Toast.LENGTH_LONG).show();
                break;
            case ERROR_CODE_ENCRYPTED_DATA:
                Toast.makeText(BankingApplication.getAppContext(),
                        "Failed to retrieve card data",
                        Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(BankingApplication.getAppContext(),
                        "GPay Error: " + errorCode + " " + message,
                        Toast.LENGTH_LONG).show();
                Log.warn(TAG, "displayError() Error not defined: " + errorCode + ", " + message);
                break;
        }
    }

    /**
     * Only logs; it starts no wallet work.
     */
    @Override
    @JavascriptInterface
    public void walletInit(String args) {
        Log.info(TAG, "wallet init got called, empty function");
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void init(Bundle savedInstanceState) {
        // getWalletInfo only starts async requests, so walletId may still be null here; the
        // listener is registered regardless.
        Log.info(TAG, "GPayBase init called");
        getWalletInfo(null);

        // Register listener for when the Google Wallet changes
        tapAndPayClient.registerDataChangedListener(
                new TapAndPay.DataChangedListener() {
                    @Override
                    public void onDataChanged() {
                        // Re-checks the remembered card on every wallet change so the page
                        // receives fresh status; it is skipped unless lastFour has exactly 4
                        // characters.
                        if (lastFour != null && lastFour.length() == 4) {
                            isCardInWallet(lastFour);
                        }
                        Log.info(TAG, "listTokens called from onDataChanged() callback");
                        }
                    }
                );
    }

    /**
     * message is ignored; this overload behaves like isCardInWallet(account).
     */
    @JavascriptInterface
    public void isCardInWallet(String account, final String message) {
        isCardInWallet(account);

    }

    @Override
    @JavascriptInterface
    public void isCardInWallet(final String data) {
        Log.info(TAG, "isCardInWallet(" + data + ")");

        // Stored before the async call so that the data-changed listener and a successful tokenize
        // re-check this same card.
        lastFour = data;
        try {
            tapAndPayClient.listTokens().addOnCompleteListener(
                    new OnCompleteListener<List<TokenInfo>>() {
                        @Override
                        public void onComplete(@NonNull Task<List<TokenInfo>> task) {
                            Log.info(TAG, "listTokens().onComplete()");
                            List<TokenInfo> tokenInfo = null;

                            if (task.isSuccessful()) {
                                tokenInfo = task.getResult();
                            } else {
                                Log.info(TAG, "listTokens() failed");
                            }

                            // task.getResult() is read again here only when tokenInfo is non-null,
                            // which means the task succeeded.
                            if ((tokenInfo != null) && task.getResult().isEmpty()) {
                                Log.info(TAG, "No tokens found");
                            } else if (tokenInfo == null) {
                                Log.info(TAG, "tokenInfo == null");
                            }

                            // A failed list gives null, so cardInWallet returns false and the page
                            // still receives 'false'.
                            boolean inWallet = cardInWallet(data, tokenInfo);
                            // JSONObject.quote makes data a JS string literal. Example: "1234"
                            // with an active token gives cardInWalletStatus("1234", 'true'), where
                            // the boolean is passed as a quoted string.
                            final String js = "cardInWalletStatus(" + JSONObject.quote(data) + ", '" + inWallet + "');";
                            Log.info(TAG, js);
                            // Posting runs evaluateJavascript on the web view's thread, whatever
                            // thread delivers this callback.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript(js, null);
                                }
                            });
                        }
                    });
        } catch(Exception e) {
            Toast.makeText(BankingApplication.getAppContext(), "GPay Wallet Error", Toast.LENGTH_LONG).show();
            Log.errorThrowable(TAG, "Google Pay Add Error: " + e.getMessage(), e);
        }

    }

    @Override
    @JavascriptInterface
    public void addToWallet(String data) {
        try {
            // The initial request to add the card comes in here with walletId == null;
            // if walletID == null and data valid, create the wallet
            Log.info(TAG, "addToWallet: this.walletId: " + walletId);
            if ((walletId == null) && (data != null)) {
                // store the data for later if walletId == null
                addToWalletData = data;
                tapAndPayClient.createWallet(issuerClass, REQUEST_CREATE_WALLET);
                return;
            }
            // A null data means the call came from onActivityResultHandler after wallet creation,
            // so the parked request is reused.
            if (data == null) {
                data = addToWalletData;
            }
            Log.info(TAG, "enter addToWallet('" + data + "')");

            String paymentNetwork;
            String cardNickname;
            String luminAccountId;
            String cardId;
            String cardHolderName;

            // All six keys are required: getString throws JSONException for a missing key, and the
            // catch below turns it into a toast. lastFour is stored before the walletId check, so
            // later re-checks use it.
            JSONObject jObject  = new JSONObject(data);

            paymentNetwork = jObject.getString("paymentNetwork");
            cardHolderName = jObject.getString("cardholderName");
            cardNickname = jObject.getString("cardNickname");
            lastFour = jObject.getString("lastFour");
            luminAccountId = jObject.getString("luminAccountId");
            cardId = jObject.getString("cardId");

            if (walletId == null) {
                Log.info(TAG, "walletId == null, calling getWalletInfo(data)");
                // getWalletInfo calls addToWallet(data) again once both ids arrive; that second
                // pass reaches checkTokenizationStatus.
                getWalletInfo(data);
            } else {
                // getPaymentNetwork throws for an unknown name, which is caught below and shown as
                // "Add to Wallet Error".
                checkTokenizationStatus(getPaymentNetwork(paymentNetwork),
                        cardHolderName,
                        cardNickname,
                        lastFour,
                        luminAccountId,
                        cardId);
            }
        } catch (Exception e) {
            Toast.makeText(BankingApplication.getAppContext(), "Add to Wallet Error", Toast.LENGTH_LONG).show();
            Log.errorThrowable(TAG, "addToWallet Error: " + e.getMessage(), e);
        }
    }

    @Override
    public void getEncryptedCardDataCompletionHandler(final String data) {
        // overridden by derived classes
    }

    /**
     * Subclasses fill this with Gson by field name, so the field names must match the JSON keys of
     * the card-data response.
     */
    protected class MobileEncryptedCardDataResponse {
        String resultCode;
        String errorMessage;
        String encryptedCardData;
        GPayResponseData vendorResponseData;
    }

    protected class Address {
        String addressLine1;
        String addressLine2;
        String zipCode;
        String countryCode;
        String city;
        String state;
    }

    protected class GPayResponseData {
        String cardholderName;
        String cardNetwork;
        String cardNickname;
        String lastFour;
        String phone;
        Address address;
    }

    /**
     * Routes activity results for the request codes used in this class; any other code is ignored.
     */
    @Override
    public void onActivityResultHandler(
            int requestCode, int resultCode, Intent data) {
        String dataStr = "no data";
        if (data != null) {
            // resultCode is appended so that the toast and log below show it next to the intent
            // data.
            dataStr = data.getDataString() + ", " + resultCode;
        }

        switch (requestCode) {
            case REQUEST_CREATE_WALLET:
                // After creating a new Google Wallet
                // Start the normal add card to account flow
                Log.info(TAG, "calling addToWallet in response to GPayBase.REQUEST_CREATE_WALLET");
                // This runs for every resultCode. The null argument makes addToWallet reuse
                // addToWalletData.
                addToWallet(null);
                break;
            case REQUEST_CODE_PUSH_TOKENIZE:
                // After trying to tokenize the card, refresh the wallet status or report an error.
                Log.info(TAG, "tapAndPayClient.tokenize result: " + dataStr);
                switch (resultCode) {
                    // A cancelled tokenize is dropped silently, with no toast and no status
                    // refresh.
                    case Activity.RESULT_CANCELED:
                        break;

                    case Activity.RESULT_OK:
                        // After the tokenization process is complete, call listTokens() again to get
                        // am updated list of tokens and account for the tokenized FPanId.
                        isCardInWallet(lastFour);
                        break;

                    // Any other result shows a toast with the intent data and result code.
                    default:
                        Toast.makeText(BankingApplication.getAppContext(),
                                "GPay Add Card Error: " + dataStr,
                                Toast.LENGTH_LONG).show();
                        Log.info(TAG, "tapAndPayClient.tokenize error result: " + dataStr);
                        break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * The outcome arrives in onActivityResultHandler under REQUEST_CODE_PUSH_TOKENIZE, where
     * RESULT_OK re-checks lastFour.
     */
    @Override
    public void pushToWallet(PushTokenizeRequest tokenizeRequest) {
        try {
            tapAndPayClient.pushTokenize(issuerClass, tokenizeRequest, REQUEST_CODE_PUSH_TOKENIZE);
        } catch (Exception e) {
            Toast.makeText(BankingApplication.getAppContext(), "Error adding card to wallet", Toast.LENGTH_LONG).show();
            Log.errorThrowable(TAG, "pushToWallet Error: " + e.getMessage(), e);
        }

    }

}
