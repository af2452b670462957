/*
 * Stand-in for Google Play services' TapAndPay API (play-services-tapandpay, not served by any registry): the
 * members the app's GPay classes and the card-network SDK call. The wallet lives on this device in
 * TapAndPayClient's store; calls that take an Activity and a request code answer through onActivityResult,
 * as Google's client does, by way of TapAndPayActivity.
 */
package com.google.android.gms.tapandpay;

import android.content.Context;

public final class TapAndPay {
    public static final int TOKEN_STATE_PENDING = 2;
    public static final int TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION = 3;
    public static final int TOKEN_STATE_SUSPENDED = 4;
    public static final int TOKEN_STATE_ACTIVE = 5;

    public static final int TOKEN_PROVIDER_AMEX = 2;
    public static final int TOKEN_PROVIDER_MASTERCARD = 3;
    public static final int TOKEN_PROVIDER_VISA = 4;
    public static final int TOKEN_PROVIDER_DISCOVER = 5;

    public static final int CARD_NETWORK_AMEX = 1;
    public static final int CARD_NETWORK_MASTERCARD = 2;
    public static final int CARD_NETWORK_VISA = 3;
    public static final int CARD_NETWORK_DISCOVER = 4;

    /** The activity result's extra that names the new token (pushTokenize). */
    public static final String EXTRA_ISSUER_TOKEN_ID = "extra_issuer_token_id";

    private TapAndPay() {}

    public static TapAndPayClient getClient(Context context) {
        return new TapAndPayClient(context.getApplicationContext());
    }

    public interface DataChangedListener {
        void onDataChanged();
    }
}
