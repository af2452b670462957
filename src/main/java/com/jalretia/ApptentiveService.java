/*
 * Bridges the app and web content to the Apptentive feedback SDK. initialize registers the SDK
 * with the key and signature given to the constructor. logApptentiveEvent and
 * updateApptentiveWithUserId are exposed to JavaScript through @JavascriptInterface. SDK results
 * arrive through callbacks that only log, and every public method catches and logs its own
 * exceptions.
 */
package com.jalretia;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

import apptentive.com.android.feedback.Apptentive;
import apptentive.com.android.feedback.ApptentiveConfiguration;
import apptentive.com.android.feedback.EngagementResult;
import apptentive.com.android.feedback.RegisterResult;

@SuppressWarnings("checkstyle:SummaryJavadoc")
public class ApptentiveService {

    MainActivity activity;
    String key;
    String signature;

    ApptentiveService(MainActivity activity, String key, String signature) {
        this.activity = activity;
        this.key = key;
        this.signature = signature;
    }

    /**
     * Maps each registration outcome to a log level. A result of any other subtype is silently
     * ignored.
     */
    private static void handleRegisterResult(RegisterResult result) {
        if (result instanceof RegisterResult.Success) {
            // Registration was successful
            Log.info("Apptentive Registration", "Registration successful");
        } else if (result instanceof RegisterResult.Failure) {
            // Registration failed
            // Call getResponseCode() to get the status code from the HTTP response
            // Call getMessage() to get a human-readable error message
            final RegisterResult.Failure failure = ((RegisterResult.Failure) result);
            Log.warn("Apptentive Registration", "Registration failed with response code: " + failure.getResponseCode() + ", and error message: " + failure.getMessage());
        } else if (result instanceof RegisterResult.Exception) {
            // An exception was thrown while making the HTTP request.
            final RegisterResult.Exception exception = (RegisterResult.Exception) result;
            Log.errorThrowable("Apptentive Registration", "Registration failed with an exception", exception.getError());
        }
    }

    /**
     * Only logs the outcome; no result is passed back to the calling page.
     */
    private static void handleEngagementResult(EngagementResult result) {
        if (result instanceof EngagementResult.InteractionShown) {
            // An interaction was shown
            Log.info("ApptentiveService", "engage: InteractionShown");
        } else if (result instanceof EngagementResult.InteractionNotShown) {
            // No interaction was shown
            Log.info("ApptentiveService", "engage: InteractionNotShown");
        } else if (result instanceof EngagementResult.Error) {
            // An error occurred while engaging the event
            Log.error("ApptentiveService", "engage: Error");
        } else if (result instanceof EngagementResult.Exception) {
            // An exception was raised by the SDK
            Log.error("ApptentiveService", "engage: Exception");
        }
    }

    public void initialize() {
        Log.info("ApptentiveService", "Apptentive init()");
        try {
            // When the key is the literal UNSET-VALUE, registration is skipped and a long toast is
            // shown instead. A null key throws here and is logged by the catch below.
            if (key.equals("UNSET-VALUE")) {
                Toast.makeText(activity.getApplicationContext(), "Apptentive Key is UNSET-VALUE", Toast.LENGTH_LONG).show();
                return;
            }
            // The SDK is registered against the process-wide Application held by
            // BankingApplication, not against the activity.
            final ApptentiveConfiguration configuration = new ApptentiveConfiguration(key, signature);
            Apptentive.register(BankingApplication.getApplication(), configuration, result -> {
                handleRegisterResult(result);
            });
        } catch (Exception ex) {
            Log.errorThrowable("ApptentiveService", ex.getMessage(), ex);
        }
    }

    @JavascriptInterface
    public void logApptentiveEvent(String eventName) {
        // Send an event to the Apptentive SDK
        //     eventName - Required - String - A name to use for the event.
        try {
            Log.info("ApptentiveService","Logging Apptentive Event: "+eventName);
            // No custom data is attached to the event. The outcome is delivered asynchronously to
            // handleEngagementResult.
            Apptentive.engage(eventName, null, result -> {
                handleEngagementResult(result);
            });

        } catch (Exception ex) {
            Log.errorThrowable("ApptentiveService", ex.getMessage(), ex);
        }
    }
    @JavascriptInterface
    public void updateApptentiveWithUserId(String userId) {
        try {
            Log.info("ApptentiveService","Apptentive.addCustomPersonData(\"LuminUserID\"): "+userId);
            // Delegates to BankingApplication, which stores the id, initializes NudgeHelper and
            // sends it to Apptentive as custom person data.
            BankingApplication.setUserId2(userId);
        } catch (Exception ex) {
            Log.errorThrowable("ApptentiveService", ex.getMessage(), ex);
        }
    }
}
