/*
 * Shows a push sign-in request and sends the user's answer. onCreate fills the title and body from
 * the intent extras and wires the two buttons; respond builds a PushAuthResponse from the same
 * extras and posts it.
 */
package com.jalretia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.sacu.mobile.R;

/**
 * Asks the user to approve or deny a PUSH_AUTH message. The extras are the message's data (with
 * its title and body); the choice goes to the bank through PushAuthService.
 */
public class PushAuthActivity extends Activity {
    private static final String TAG = "PushAuthActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_auth);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.push_auth_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.push_auth_body)).setText(intent.getStringExtra("body"));
        findViewById(R.id.push_auth_approve).setOnClickListener(v -> respond("AUTHORIZE"));
        findViewById(R.id.push_auth_deny).setOnClickListener(v -> respond("DENY"));
    }

    private void respond(String action) {
        Intent intent = getIntent();
        Log.info(TAG, "respond(" + action + ")");
        // The transactionId extra fills the response's push id; an absent extra is passed as null.
        PushAuthResponse response = new PushAuthResponse(
                MainActivity.getOrCreateDeviceId(getApplicationContext()),
                intent.getStringExtra("sessionId"),
                intent.getStringExtra("userId"),
                intent.getStringExtra("eventType"),
                intent.getStringExtra("transactionId"),
                intent.getStringExtra("nonce"),
                action,
                Utils.getTimestamp());
        // No listeners are given, so the screen closes at once without waiting for the server, and
        // a failed send is not shown to the user.
        new PushAuthService().sendResponse2(response, null, null, null);
        finish();
    }
}
