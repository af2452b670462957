/*
 * Stand-in for Google's TapAndPay TokenInfo (see ../TapAndPay.java): one token of the stand-in wallet.
 */
package com.google.android.gms.tapandpay.issuer;

import org.json.JSONObject;

public class TokenInfo {
    private final JSONObject token;

    /**
     * Wraps one stored JSON token; Google's TokenInfo has no public constructor.
     */
    public TokenInfo(JSONObject token) {
        this.token = token;
    }

    public String getIssuerTokenId() { return token.optString("issuerTokenId"); }

    public String getFpanLastFour() { return token.optString("fpanLastFour", null); }

    public int getTokenServiceProvider() { return token.optInt("tokenServiceProvider"); }

    public int getTokenState() { return token.optInt("tokenState"); }

    public boolean isDefaultToken() { return token.optBoolean("isDefault"); }

    @Override
    public String toString() { return "TokenInfo" + token; }
}
