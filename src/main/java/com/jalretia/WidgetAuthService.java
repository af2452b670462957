/*
 * Enrolls the device for the balance widget and supplies access tokens. getPublicKey creates an
 * RSA key pair in the Android keystore and passes the device id and public key to the page's
 * widgetAuthEnroll script. saveAuthToken stores the auth token the page returns, encrypted through
 * CryptoHelper, and tells the widget it is authenticated. getToken2 then returns a cached access
 * token, exchanges the stored refresh token for new tokens, or sends a new request signed with the
 * keystore private key. Tokens live in the default shared preferences, and all network calls go
 * through one Volley queue shared by every instance.
 */
package com.jalretia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.auth0.android.jwt.JWT;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

@TargetApi(23)
public class WidgetAuthService {
    private final String TAG = "WidgetAuthService";

    /**
     * Alias of the key pair made in getPublicKey and read back in requestNewToken to sign; both
     * must use the same name or signing finds no key.
     */
    private final String rsaKeyAlias = "WidgetRSAKey";
    /**
     * These three names are passed unchanged to both saveAuthToken2 and getAuthToken2, so a token
     * saved under them can be read back only with the same values.
     */
    private final String authTokenKeyAlias = "WidgetAuthTokenKey";
    private final String authTokenPrefKey = "WidgetAuthToken";
    private final String authTokenIvPrefKey = "WidgetAuthTokenIv";
    private final String accessTokenPrefKey = "WidgetAccessToken";
    private final String refreshTokenPrefKey = "WidgetRefreshToken";

    private CryptoHelper cryptoHelper;
    private WebView webView;

    /**
     * One queue for all instances, created on first use.
     */
    private static com.android.volley.RequestQueue sharedRequestQueue;

    /**
     * Synchronized so two threads asking at once still create only one queue; the queue is built
     * on the application context rather than the caller's.
     */
    private static synchronized com.android.volley.RequestQueue getRequestQueue(Context context) {
        if (sharedRequestQueue == null) {
            sharedRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedRequestQueue;
    }

    /**
     * webView is set only when MainActivity has a live instance; getPublicKey and saveAuthToken
     * dereference it, so they need that instance to exist when the service is built.
     */
    WidgetAuthService() {
        this.cryptoHelper = new CryptoHelper();

        if (MainActivity.activityRef != null && MainActivity.getInstance() != null) {
            this.webView = MainActivity.getInstance().getWebView();
        }
    }

    /**
     * Deletes the signing key and the stored auth token, so requestNewToken cannot sign again
     * until the device enrolls anew through getPublicKey and saveAuthToken.
     */
    private void removeKeyPairAndToken(Context context){
        Log.error(TAG, "KeyPair and WidgetToken deleted from Preferences. Re-registration will be required.");

        cryptoHelper.deleteKey(rsaKeyAlias);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(authTokenPrefKey);
        // apply writes to disk in the background and returns at once.
        editor.apply();
    }

    /**
     * Clearing both tokens makes the next getToken2 skip the cache and the refresh, and go
     * straight to requestNewToken.
     */
    private void removeTokens(Context context){
        Log.error(TAG, "access_token and refresh_token deleted from Preferences.");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(accessTokenPrefKey);
        editor.remove(refreshTokenPrefKey);
        editor.apply();
    }

    /* Return an access_token string if there is one that isn't expired, otherwise null */
    private String getCachedAccessToken(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BankingApplication.getAppContext());
        String access_token = settings.getString(accessTokenPrefKey, "");
        // The empty default stands for a token that was never stored or was removed.
        if (access_token.equals("")) {
            Log.debug(TAG, "access_token not found in settings.");
            return null;
        }

        // Parse access JWT token.
        JWT jwt;
        jwt = new JWT(access_token);

        // Check to see if the access_token expires in the next 5 minutes. If so we will renew it early.
        long now = Calendar.getInstance().getTimeInMillis();
        // 1000*60*5 is 300000 ms. Example: a token expiring 3 minutes from now falls before this
        // five-minute mark, so null is returned and getToken2 refreshes it early.
        Date timeFromNow = new Date(now + 1000*60*5);

        // Get the expiration date of the token
        Date expiration = jwt.getExpiresAt();
        if (expiration.before(timeFromNow)) {
            Log.debug(TAG, "access_token expires in less than 5 minutes. Expiration date: " + expiration.toString());
            return null;
        }

        Log.debug(TAG, "Returning cached access_token");
        return access_token;
    }

    /* Return a refresh_token string if there is one, otherwise null */
    private String getCachedRefreshToken(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BankingApplication.getAppContext());
        String refresh_token = settings.getString(refreshTokenPrefKey, "");
        if (refresh_token.equals("")) {
            Log.debug(TAG, "refresh_token not found in settings.");
            return null;
        }

        return refresh_token;
    }

    private void storeTokens(Context context, String access_token, String refresh_token){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(accessTokenPrefKey, access_token);
        editor.putString(refreshTokenPrefKey, refresh_token);
        // commit writes synchronously, so the new tokens are on disk before the caller hands the
        // access token to the callback.
        editor.commit();
    }

    @JavascriptInterface
    public void getPublicKey(){
        Log.trace(TAG,"WidgetService.getPublicKey()");

        // Enroll the device with the WidgetService
        Boolean force = false;
        String deviceId = MainActivity.getOrCreateDeviceId(webView.getContext());

        // The returned public key text may hold newlines, which are escaped on the next line so
        // the key fits inside one JavaScript string literal.
        String key = cryptoHelper.createSecureKeyPair2(rsaKeyAlias, force);
        key = key.replace("\n", "\\n"); // This is a way to send the two character "\n" as a string to javascript (in the url).
        final String request = "widgetAuthEnroll('" + deviceId + "', '" + key + "')";
        // JavascriptInterface methods run on a WebView background thread, and WebView methods must
        // run on the UI thread, so the script call is posted to it.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(request, null);
            }
        });
    }

    /** Callback invoked with an access token. */
    public interface GetTokenCallbackInterface {
        /**
         * Called when a token is available.
         *
         * @param token The access token, or an empty string when device validation failed
         */
        void onTokenReceived(String token);
    }

    /**
     * Retrieve access_token. This function will use a cached token if possible, or refresh a token
     * with the refresh_token, or if no refresh_token, will create a new access_token. It will send a
     * POST request to the widget auth endpoint and call the callback function with the updated access_token.
     *
     * @param callback The callback to call with the access_token
     */
    public void getToken2(final GetTokenCallbackInterface callback){
        // The callback runs at once when a cached token is usable; otherwise it runs later from a
        // Volley response.
        String access_token = getCachedAccessToken();

        // Check to see if we have a cached access_token - return it if we do.
        if (access_token != null) {
            callback.onTokenReceived(access_token);
            return;
        }

        // If we get here, we don't have a suitable cached token
        String refresh_token = getCachedRefreshToken();
        if (refresh_token != null) {
            // There is a refresh_token, but the access_token is not usable. Update it.
            refreshToken(refresh_token, callback);
        }
        else {
            // Create new access_token using the stored AuthToken and the signed request.
            requestNewToken(callback);
        }
    }


    /**
     * Builds a JSON body holding the device id, the decrypted auth token and a timestamp, signs
     * its exact text with the enrolled private key, and POSTs it to /auth/widget for a new access
     * and refresh token pair.
     */
    public void requestNewToken(final GetTokenCallbackInterface callback) {
        String baseUrl = BankingApplication.getBaseUrl();
        Log.debug(TAG,"baseUrl from BankingApplication: " + baseUrl);
        final Context context = BankingApplication.getAppContext();
        final String url = baseUrl + "/auth/widget";
        Log.debug(TAG,"getToken() from " + url);

        // Generate the request payload
        final JSONObject jsonBody = new JSONObject();

        try {
            String deviceId = MainActivity.getOrCreateDeviceId(context);
            Log.debug(TAG, "deviceId: " + deviceId);

            // Reads back the token stored by saveAuthToken, using the same preference and key
            // names.
            String authToken = cryptoHelper.getAuthToken2(context, authTokenPrefKey, authTokenKeyAlias, authTokenIvPrefKey);

            // Create the JSON string to be signed.
            String jwsJson;
            JSONObject jwsJsonObj = new JSONObject();
            jwsJsonObj.put("deviceId", deviceId);
            jwsJsonObj.put("authToken", authToken);
            // The timestamp is part of the signed text, so each request signs different bytes.
            jwsJsonObj.put("timestamp", Utils.getTimestamp());
            jwsJson = jwsJsonObj.toString();

            // Sign the payload using the RSA private key
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A keystore must be loaded before use; AndroidKeyStore takes null here, and its keys
            // are fetched with a null password.
            keyStore.load(null);
            PrivateKey privateKey = (PrivateKey)keyStore.getKey(rsaKeyAlias, null);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            // Signs the UTF-8 bytes of the exact JSON text; that same text is sent as authString
            // below, so the signature covers what is sent.
            signature.update(jwsJson.getBytes("UTF-8"));
            byte[] signed = signature.sign();
            String signedString = Utils.encodeBytes(signed);

            // Create request from JWS and signature
            Log.debug(TAG, "json: ** redacted **");
            Log.debug(TAG, "signature: ** redacted **");
            jsonBody.put("authString", jwsJson);
            jsonBody.put("signature", signedString);

        } catch (Exception e) {
            // Any failure, such as no enrolled key or no stored auth token, ends here: nothing is
            // sent and the callback is not called.
            Log.error(TAG,"Error creating request. " + e.getMessage());
            return;
        }

        // Will receive a refresh_token and access_token in response
        final JsonObjectRequest stringRequest = new JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.debug(TAG, "GetToken Response: ** redacted **");

                            // Absent fields leave resultCode and the tokens empty and the error
                            // fields null, so the checks below never see a missing key.
                            String resultCode = "";
                            if (response.has("resultCode"))
                                resultCode = response.getString("resultCode");

                            String access_token = "";
                            if (response.has("access_token"))
                                access_token = response.getString("access_token");

                            String refresh_token = "";
                            if (response.has("refresh_token"))
                                refresh_token = response.getString("refresh_token");

                            String resultError = null;
                            if (response.has("error"))
                                resultError = response.getString("error");

                            String resultErrorDescription = null;
                            if (response.has("error_description"))
                                resultErrorDescription = response.getString("error_description");

                            // Only an OK result stores the tokens and delivers the access token; a
                            // response that is neither OK nor carries error calls no callback.
                            if (resultCode.equals("OK")) {
                                storeTokens(context, access_token, refresh_token);
                                callback.onTokenReceived(access_token);
                            }
                            else if (resultError != null){
                                // Only these two descriptions wipe the enrollment; any other error
                                // still shows the toast and returns an empty token but keeps the
                                // key and auth token.
                                if ("RECORD_NOT_FOUND".equals(resultErrorDescription) ||
                                        "INVALID_AUTHTOKEN".equals(resultErrorDescription)) {
                                    removeKeyPairAndToken(context);

                                    // If we are deleting keys, we need to make sure the user re-authenticates the widget
                                    Intent widgetIntent = new Intent(context, QuickBalanceWidget.class);
                                    // The widget receives this action and asks the user to
                                    // authenticate again.
                                    widgetIntent.setAction(context.getPackageName() + ".AUTHENTICATE");
                                    context.sendBroadcast(widgetIntent);
                                }
                                Log.debug(TAG, "GetToken error: '" + resultError + "'.");

                                Toast.makeText(context, "An error occurred validating this device.", Toast.LENGTH_LONG).show();
                                callback.onTokenReceived("");
                            }
                        } catch (Exception e) {
                            Log.error(TAG, "Error parsing Widget Auth response. " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure is only logged; the callback is not called.
                Log.error(TAG, "requestToken() Error getting response. " + error.getMessage());
            }
        });

        // Queue the request
        getRequestQueue(context).add(stringRequest);
    }

    /**
     * POSTs the stored refresh token to the same endpoint; on an OK reply both tokens are
     * replaced, and on any error, parse failure or network failure the tokens are cleared and
     * requestNewToken is tried instead.
     */
    public void refreshToken(String refresh_token, final GetTokenCallbackInterface callback) {
        String baseUrl = BankingApplication.getBaseUrl();
        final Context context = BankingApplication.getAppContext();

        final String url = baseUrl + "/auth/widget";
        Log.debug(TAG,"updateToken() from " + url);

        // Generate the request payload
        final JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("refreshToken", refresh_token);
        } catch (Exception e) {
            Log.error(TAG,"Error creating request. " + e.getMessage());
        }

        // Will receive a refresh_token and access_token in response
        final JsonObjectRequest stringRequest = new JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.debug(TAG, "RefreshToken Response: ** redacted **");

                            String resultCode = "";
                            if (response.has("resultCode"))
                                resultCode = response.getString("resultCode");

                            String access_token = "";
                            if (response.has("access_token"))
                                access_token = response.getString("access_token");

                            String refresh_token = "";
                            if (response.has("refresh_token"))
                                refresh_token = response.getString("refresh_token");

                            String resultError = null;
                            if (response.has("error"))
                                resultError = response.getString("error");

                            if (resultCode.equals("OK")) {
                                storeTokens(context, access_token, refresh_token);
                                callback.onTokenReceived(access_token);
                            }
                            else if (resultError != null){
                                // Reset token and request a new one
                                Log.debug(TAG, "RefreshToken error: '" + resultError + "'. Requesting new token");
                                // Example: an expired refresh token gets an error reply, so both
                                // tokens are cleared and a fresh signed request delivers the token
                                // to the same callback.
                                removeTokens(context);
                                requestNewToken(callback);
                            }
                        } catch (Exception e) {
                            Log.error(TAG, "Error parsing Widget Auth response. " + e.getMessage());
                            removeTokens(context);
                            requestNewToken(callback);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures take the same fallback as error replies, so the caller still
                // gets a token if a signed request succeeds.
                removeTokens(context);
                requestNewToken(callback);
                Log.error(TAG, "updateToken() Error getting response. " + error.getMessage());
                Log.error(TAG, "access_token and refresh_token deleted from Preferences. " + error.getMessage());
            }
        });

        // Queue the request
        getRequestQueue(context).add(stringRequest);
    }

    @JavascriptInterface
    public void saveAuthToken(final String token){
        Context context = BankingApplication.getAppContext();
        Log.trace(TAG,"WidgetService.saveAuthToken()");
        try {
            cryptoHelper.saveAuthToken2(token,webView.getContext(), authTokenPrefKey, authTokenKeyAlias, authTokenIvPrefKey);

            // The auth token was saved, so tell the widget it is authenticated
            Intent widgetIntent = new Intent(context, QuickBalanceWidget.class);
            widgetIntent.setAction(context.getPackageName() + ".AUTHENTICATED");
            context.sendBroadcast(widgetIntent);

        } catch (Exception e) {
            Log.errorThrowable(TAG, e.getMessage(), e);
            Context mContext = MainActivity.getAppContext();
            Toast.makeText(mContext,mContext.getResources().getString(org.sacu.mobile.R.string.widget_auth_setup_failure), Toast.LENGTH_LONG).show();
        }
    }
}
