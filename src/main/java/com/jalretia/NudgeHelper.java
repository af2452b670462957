/*
 * Reads the nudge_api_key string resource and logs whether Nudge initialization is skipped or
 * started; an empty key returns early.
 */
package com.jalretia;

import android.app.Activity;

import org.sacu.mobile.R;

public class NudgeHelper {

    private final String tag = "NudgeHelper";

    public NudgeHelper() { }

    public void initialize(Activity activity, String userId) {

        // This lookup sits outside the try, so a failure here is not caught by its handler.
        String apiKey = BankingApplication.getAppContext().getResources().getString(R.string.nudge_api_key);
        try {
            if (apiKey == null || apiKey.length() == 0) {
                Log.info(tag,"skipping Nudge initialization. apiKey not found." );
                return;
            }
            Log.info(tag,"Initializing Nudge" );

            BankingApplication.getAppContext();

        } catch (Exception ex) {
            Log.errorThrowable(tag, ex.getMessage(), ex);
        }
    }
}
