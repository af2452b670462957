/*
 * Routes wallet requests from the web page to one of three card tokenizers held in static fields,
 * chosen by a provider name. isCardInWallet takes the name as a second argument, while
 * addToWallet, getEncryptedCardDataCompletionHandler and walletInit read it from the "provider"
 * field of the JSON they receive. The static tokenizers are shared by every selector and must be
 * set before a request routes to them. An addToWallet remembers its tokenizer on this instance so
 * that later activity results reach the same one. Unknown names are only logged.
 */
package com.jalretia.GPay;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.jalretia.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to take in a JSON request to add to the wallet and route it to the correct Tokenizer
 * Providers
 */
public class CardProviderSelector {
    /**
     * Provider names are matched case-sensitively by the switches below; for example "pscu" falls
     * to the default branch and is only logged.
     */
    public static final String WALLET_PROVIDER_PSCU = "PSCU";
    public static final String WALLET_PROVIDER_VISA_SDK = "VISA_SDK";
    public static final String WALLET_PROVIDER_CLIENT_ID = "WALLET_PROVIDER_CLIENT_ID";
    public static final String WALLET_PROVIDER_CIPHERTEXT = "CIPHERTEXT";
    private static final String TAG = "ProviderSelector";

    /**
     * Shared by all selector instances; a request routed to a tokenizer whose field is still null
     * throws NullPointerException.
     */
    public static CardTokenizer pscuProvider;
    public static CardTokenizer visaSdkProvider;
    public static CardTokenizer cipherTextProvider;
    /**
     * The provider of the last addToWallet: the wallet's activity results (wallet created, card
     * pushed) go back to it.
     */
    private CardTokenizer addingProvider;


    public CardProviderSelector(){

    }


    /**
     * @param data Card data passed on to the provider
     * @param jsonProvider Provider to check
     */
    @JavascriptInterface
    public void isCardInWallet(String data, String jsonProvider){
        Log.info(TAG, "Card in wallet in selector");

        // Provider comes as a separate argument, not from the JSON. PSCU, VISA_SDK and CIPHERTEXT
        // are routed. A null provider throws before any case.
        switch (jsonProvider) {
            case WALLET_PROVIDER_VISA_SDK:
                {
                    visaSdkProvider.isCardInWallet(data);
                    break;
                }
            case WALLET_PROVIDER_PSCU:
                {
                    pscuProvider.isCardInWallet(data);
                    break;
                }
            case WALLET_PROVIDER_CIPHERTEXT:
                {
                    cipherTextProvider.isCardInWallet(data);
                    break;
                }
            // Any other name, including one that differs only in case, is logged and the request
            // is dropped.
            default:
                {
                    Log.info(TAG, "No valid provider passed in for isCardInWallet. Provider: " +
                                  jsonProvider
                            );
                }
        }
    }

    /**
     * Returns provider as defined in data input
     * @param data JSON passed in with data object
     * @return Provider string
     */
    private String getProviderFromRequest(String data){
        // Starts as an empty string so the callers' switch never receives null, since a String
        // switch on null throws, and a missing or unparsable provider reaches their default
        // branch.
        String provider = "";

        try {
            JSONObject jsonReq = new JSONObject(data);
            if (jsonReq.has("provider")) {
                provider = jsonReq.getString("provider");
            } else {
                Log.info(TAG, "No provider found.");
            }
        } catch (JSONException e) {
            // Invalid JSON is logged and yields the empty provider rather than an exception.
            Log.info(TAG, "Cannot parse out data field to get provider.");
        }
        return provider;
    }

    @JavascriptInterface
    public void addToWallet(String data) {
        // Example: data {"provider":"VISA_SDK", ...} yields "VISA_SDK", so the Visa SDK tokenizer
        // receives the whole unchanged JSON string.
        String provider = getProviderFromRequest(data);

        switch (provider) {
            case WALLET_PROVIDER_VISA_SDK:
            {
                // Set before the tokenizer call so the wallet results that follow reach this
                // tokenizer; a request with no valid provider leaves the previous one in place.
                addingProvider = visaSdkProvider;
                visaSdkProvider.addToWallet(data);
                break;
            }
            case WALLET_PROVIDER_CIPHERTEXT:
            {
                addingProvider = cipherTextProvider;
                cipherTextProvider.addToWallet(data);
                break;
            }
            case WALLET_PROVIDER_PSCU:
            {
                addingProvider = pscuProvider;
                pscuProvider.addToWallet(data);
                Log.info(TAG,"PSCU add to wallet got called");
                break;
            }
            default:
            {
                Log.info(TAG, "No valid provider passed in for add to Walled. Provider: " +
                              provider
                        );
            }
        }
    }

    @JavascriptInterface
    public void getEncryptedCardDataCompletionHandler(String data) {
        String provider = getProviderFromRequest(data);

        Log.info(TAG, "getEncryptedCardDataCompletionHandler in selector." +
                      " Provider: " + provider);
        switch (provider) {
            case WALLET_PROVIDER_VISA_SDK:
            {
                visaSdkProvider.getEncryptedCardDataCompletionHandler(data);
                break;
            }
            case WALLET_PROVIDER_CIPHERTEXT:
            {
                cipherTextProvider.getEncryptedCardDataCompletionHandler(data);
                break;
            }
            case WALLET_PROVIDER_PSCU:
            {
                pscuProvider.getEncryptedCardDataCompletionHandler(data);
                break;
            }
            default:
            {
                Log.info(TAG,
                         "No valid provider passed in for EncryptedHandler. Provider: " +
                         provider
                        );
            }
        }
    }

    /**
     * Forwards wallet activity results to the tokenizer of the latest addToWallet on this
     * instance; before any addToWallet the result is dropped.
     */
    public void onActivityResultHandler(int request, int result, Intent data) {
        if (addingProvider != null) {
            addingProvider.onActivityResultHandler(request, result, data);
        }
    }

    /**
     * Check to see if we have any providers registered
     * @return boolean
     */
    public boolean hasProviders(){
        // True when at least one of the three static tokenizers has been set.
        if ((pscuProvider != null)
            || (visaSdkProvider != null)
            || (cipherTextProvider != null))
        { return true;}
        else { return false; }
    }

    @JavascriptInterface
    public void walletInit(String data) {
        // Same routing as addToWallet, but addingProvider is left unchanged, so init calls do not
        // redirect activity results.
        String provider = getProviderFromRequest(data);

        switch (provider) {
            case WALLET_PROVIDER_VISA_SDK:
            {
                visaSdkProvider.walletInit(data);
                break;
            }
            case WALLET_PROVIDER_CIPHERTEXT:
            {
                cipherTextProvider.walletInit(data);
                break;
            }
            case WALLET_PROVIDER_PSCU:
            {
                pscuProvider.walletInit(data);
                break;
            }
            default:
            {
                Log.info(TAG, "No valid provider passed in for init wallet. Provider: " +
                              provider
                        );
            }
        }
    }
}
