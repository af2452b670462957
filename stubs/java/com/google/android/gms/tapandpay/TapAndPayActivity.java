/*
 * Stand-in for the wallet screens of Google Play services that TapAndPayClient's Activity calls open (see TapAndPay).
 * It has no user to ask: it does what the intent asks on TapAndPayClient's store and finishes with the result that
 * Google's screens give, RESULT_OK (pushTokenize: with the new token's EXTRA_ISSUER_TOKEN_ID) or RESULT_CANCELED.
 */
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

import org.json.JSONException;

public class TapAndPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TapAndPayClient wallet = TapAndPay.getClient(this);
        try {
            switch (String.valueOf(intent.getAction())) {
                case "createWallet":
                    wallet.createWallet();
                    setResult(RESULT_OK);
                    break;
                case "pushTokenize":
                    String issuerTokenId = wallet.addToken((PushTokenizeRequest) intent.getSerializableExtra("request"));
                    setResult(issuerTokenId == null ? RESULT_CANCELED : RESULT_OK,
                            new Intent().putExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID, issuerTokenId));
                    break;
                case "tokenize":
                    boolean found = wallet.activate(intent.getStringExtra("issuerTokenId"), intent.getIntExtra("tokenServiceProvider", 0));
                    setResult(found ? RESULT_OK : RESULT_CANCELED);
                    break;
                default:
                    setResult(RESULT_CANCELED);
            }
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
