/*
 * Implements biometric enrollment and login for a WebView page, exchanging results with it through
 * named JavaScript functions. For enrollment, biometricGetPublicKey creates an RSA key pair
 * through CryptoHelper and hands the device id and public key to biometricsEnroll.
 * biometricSaveAuthToken then stores the page's auth token in encrypted form in preferences. For
 * login, biometricAuthenticate needs a saved token and a prompt from createBiometricPrompt; it
 * prepares a SHA256withRSA Signature over the private key and shows the prompt. A successful scan
 * unlocks that Signature, and doBiometricLogin2 signs a JSON payload with it. Failures call back
 * cancelBiometricsAuth, cancelBiometricsEnrollment or the lockout function.
 */
package com.jalretia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class BiometricAuth {
    /**
     * Static and shared by all instances. It stays null until createBiometricPrompt runs, and
     * biometricAuthenticate cancels while it is null.
     */
    public static BiometricPrompt biometricPrompt;
    public static BiometricPrompt.PromptInfo promptInfo;
    private final String logTag = "BiometricAuth";
    private final String rsaKeyAlias = "FingerprintRSAKey";
    private final String authTokenKeyAlias = "FingerprintAuthTokenKey";
    private final String authTokenPrefKey = "FingerprintAuthToken";
    private final String authTokenIvPrefKey = "FingerprintAuthTokenIv";
    private MainActivity mainActivity;
    /**
     * Set by initSignature2 and handed to the prompt inside a CryptoObject. It can only sign after
     * the user authenticates.
     */
    private Signature signature;
    private WebView webView;
    private CryptoHelper cryptoHelper = new CryptoHelper();

    BiometricAuth(MainActivity _mainActivity, WebView _webView) {
        this.mainActivity = _mainActivity;
        this.webView = _webView;
    }

    /**
     * Returns true only when the Signature was initialized with the stored private key. An
     * InvalidKeyException, which includes the keystore's permanently invalidated key case, tells
     * the page that enrollment is cancelled. Any other error just cancels the current login.
     */
    private boolean initSignature2() {
        Log.trace(logTag, "initSignature()");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore has to be loaded, with a null parameter, before any key can be
            // read from it.
            keyStore.load(null);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(rsaKeyAlias, null);
            signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            return true;
        } catch (InvalidKeyException e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
            onFingerprintInvalidated();
        } catch (Exception e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
            cancelFingerprintAuth2();
        }
        return false;
    }

    /**
     * Bails out with cancelBiometricsAuth when no token was saved, for example after unenrolling,
     * or when no prompt exists. Only SecurityException is caught here.
     */
    @JavascriptInterface
    public void biometricAuthenticate() {
        Log.trace(logTag, "biometricAuthenticate()");
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(webView.getContext());

            String authToken = settings.getString(authTokenPrefKey, "");
            if (authToken.length() == 0) {
                cancelFingerprintAuth2();
                return;
            }

            if (biometricPrompt == null) {
                cancelFingerprintAuth2();
                return;
            }

            // Init the Signature object

            final Handler handler = new Handler(Looper.getMainLooper());
            // JavascriptInterface methods are called on a background thread, while the prompt and
            // the key setup must run on the main looper.
            handler.post(new Runnable(){
                @Override
                public void run() {
                if (initSignature2()) {
                    // BIOMETRIC_STRONG is required for prompts backed by a CryptoObject. A
                    // negative button is mandatory when the device credential is not allowed;
                    // pressing it ends the prompt through onAuthenticationError.
                    promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Biometric login for " + BankingApplication.getAppName())
                            .setSubtitle("Log in using your biometric credential")
                            .setNegativeButtonText("Use Password")
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                            .setConfirmationRequired(false)
                            .build();

                    BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(signature);
                    biometricPrompt.authenticate(promptInfo, cryptoObject);
                    }
                }
            });
        } catch (SecurityException e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void biometricGetPublicKey() {
        Log.trace(logTag, "biometricGetPublicKey()");
        Boolean forceEnroll = true;
        String deviceId = MainActivity.getOrCreateDeviceId(this.webView.getContext());
        // forceEnroll is always true, so each enrollment asks CryptoHelper for a key pair under
        // the same alias, presumably replacing any earlier one.
        String publicKey = cryptoHelper.createSecureKeyPair2(rsaKeyAlias, forceEnroll);
        // Escape newlines for JS
        final String script = "biometricsEnroll('" + deviceId + "', '" + publicKey.replace("\n", "\\n") + "')";
        // WebView methods must run on the UI thread, so the script is posted rather than evaluated
        // from the bridge thread.
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @JavascriptInterface
    public void biometricSaveAuthToken(String authToken) {
        Log.trace(logTag, "biometricSaveAuthToken()");
        try {
            // The token is encrypted under its own keystore alias, with its IV kept under a
            // separate preference key; getAuthToken2 needs the same three names to read it back.
            cryptoHelper.saveAuthToken2(authToken, webView.getContext(), authTokenPrefKey, authTokenKeyAlias, authTokenIvPrefKey);
        } catch (Exception e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
            String message = mainActivity.getResources().getString(org.sacu.mobile.R.string.fingerprint_setup_failure);
            Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public void biometricUnenroll() {
        Log.trace(logTag, "biometricUnenroll()");
        try {
            // Deletes the signing key and both token preferences, so the next
            // biometricAuthenticate finds no token and cancels, before the page is told through
            // biometricsUnenroll.
            cryptoHelper.deleteKey(rsaKeyAlias);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(webView.getContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(authTokenPrefKey);
            editor.remove(authTokenIvPrefKey);
            editor.apply();
            String deviceId = MainActivity.getOrCreateDeviceId(this.webView.getContext());
            final String script = "biometricsUnenroll('" + deviceId + "');";
            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        } catch (Exception e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
        }
    }

    public void notifyFingerprintLockout() {
        Log.trace(logTag, "fingerprintCancelledByFailures()");
        String deviceId = MainActivity.getOrCreateDeviceId(this.webView.getContext());
        final String script = "cancelBiometricsEnrollmentDueToLockout('" + deviceId + "')";
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public void cancelFingerprintAuth2() {
        Log.trace(logTag, "cancelFingerprintAuth()");
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("cancelBiometricsAuth()",null);
            }
        });
    }

    /**
     * Runs after a successful scan. It decrypts the saved token and builds a JSON object such as
     * {"deviceId":…,"authToken":…,"timestamp":…}. That JSON is signed with the Signature the scan
     * unlocked, and biometricsLogin receives both the JSON and the encoded signature. Any failure
     * shows a toast and cancels the login on the page.
     */
    public void doBiometricLogin2(BiometricPrompt.CryptoObject cryptoObject) {
        Log.trace(logTag, "doBiometricLogin()");
        try {
            String deviceId = MainActivity.getOrCreateDeviceId(this.webView.getContext());
            String authToken = cryptoHelper.getAuthToken2(
                    this.webView.getContext(),
                    authTokenPrefKey,
                    authTokenKeyAlias,
                    authTokenIvPrefKey);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("authToken", authToken);
            jsonObject.put("timestamp", Utils.getTimestamp());

            String json = jsonObject.toString();
            Signature signature = cryptoObject.getSignature();
            // The signature covers the exact UTF-8 bytes of the JSON string that is sent, so the
            // receiver must verify that same text without re-serializing it.
            signature.update(json.getBytes("UTF-8"));

            String signatureString = Utils.encodeBytes(signature.sign());

            Log.debug(logTag, "json: ** redacted **");
            Log.debug(logTag, "signature: ** redacted **");

            final String script =  "biometricsLogin('" + json +  "', '" + signatureString + "');";
            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script,null);
                }
            });
        } catch (Exception e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
            String message = mainActivity.getResources().getString(org.sacu.mobile.R.string.fingerprint_login_failure);
            Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();
            cancelFingerprintAuth2();
        }
    }

    /**
     * Delegates unchanged to biometricAuthenticate; the other fingerprint* methods below likewise
     * forward to their biometric* counterparts.
     */
    @JavascriptInterface
    public void fingerprintAuthenticate() {
        Log.trace(logTag, "fingerprintAuthenticate()");
        biometricAuthenticate();
    }

    @JavascriptInterface
    public void fingerprintGetPublicKey() {
        Log.trace(logTag, "fingerprintGetPublicKey()");
        biometricGetPublicKey();
    }

    @JavascriptInterface
    public void fingerprintSaveAuthToken(String authToken) {
        Log.trace(logTag, "fingerprintSaveAuthToken()");
        biometricSaveAuthToken(authToken);
    }

    @JavascriptInterface
    public void fingerprintUnenroll() {
        Log.trace(logTag, "fingerprintUnenroll()");
        biometricUnenroll();
    }

    /**
     * Reached from initSignature2, which runs on the main looper, so the dialog is shown on the UI
     * thread. The page is told to cancel enrollment before the user sees the explanation.
     */
    public void onFingerprintInvalidated() {

        Log.trace(logTag, "fingerprintInvalidated()");
        String deviceId = MainActivity.getOrCreateDeviceId(this.webView.getContext());
        final String script = "cancelBiometricsEnrollment('" + deviceId + "')";
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script,null);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this.webView.getContext(), android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle("Fingerprint Invalidated")
                .setMessage("Your fingerprint authentication has been invalidated. This usually occurs when a new fingerprint is registered.")
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Must be called before any login attempt. It replaces the shared static prompt, and its
     * callbacks run on the main executor of the given context.
     */
    public void createBiometricPrompt(Context context) {
        Executor executor = ContextCompat.getMainExecutor(context);
        final BiometricAuth self = this;
        biometricPrompt = new BiometricPrompt(mainActivity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // Every error, including the user pressing Use Password or dismissing the prompt,
                // first cancels the pending login on the page.
                self.cancelFingerprintAuth2();

                try {

                    // Besides ERROR_LOCKOUT, the numeric code 9 also triggers the lockout notice
                    // after the cancel.
                    if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == 9){
                        self.notifyFingerprintLockout();
                    }
                    Log.debug(logTag, "onAuthenticationError() errorCode: " + errorCode + " errString: " +  errString);
                } catch (Exception e) {
                    Log.errorThrowable(logTag, "onAuthenticationError(): " + errString, e);
                }
            }
            @Override
            public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                self.doBiometricLogin2(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });
    }

    public boolean isBiometricAvailable(){
        BiometricManager biometricManager = BiometricManager.from(BankingApplication.getAppContext());
        boolean supported;
        // Only BIOMETRIC_SUCCESS yields true. Every other status, such as no enrolled biometrics,
        // falls through to false, and only the two hardware cases are logged.
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.debug(logTag, "App can authenticate using biometrics.");
                supported = true;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.error(logTag, "No biometric features available on this device.");
                supported = false;
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.error(logTag, "Biometric features are currently unavailable.");
                supported = false;
                break;
            default:
                supported = false;
        }
        Log.debug(logTag, "supported: "+supported);
        return supported;
    }
}
