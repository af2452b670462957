/*
 * Stand-in for Google's TapAndPayClient (see TapAndPay): keeps this device's wallet (its id, the stable hardware
 * id and the tokens pushed into it) in the app's preferences and answers from it. Queries answer with a Task; the
 * calls that take an Activity start TapAndPayActivity for a result, which does the work and answers the caller's
 * onActivityResult.
 */
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TapAndPayClient {
    /** Google's status code for "this device has no active wallet". */
    static final int TAP_AND_PAY_NO_ACTIVE_WALLET = 15002;
    private static final List<TapAndPay.DataChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final SharedPreferences store;

    TapAndPayClient(Context context) {
        store = context.getSharedPreferences("tapandpay_standin", Context.MODE_PRIVATE);
    }

    public Task<List<TokenInfo>> listTokens() {
        List<TokenInfo> tokens = new ArrayList<>();
        JSONArray saved = tokens();
        for (int i = 0; i < saved.length(); i++) tokens.add(new TokenInfo(saved.optJSONObject(i)));
        return Tasks.forResult(tokens);
    }

    public Task<String> getActiveWalletId() {
        String walletId = store.getString("walletId", null);
        return walletId != null ? Tasks.forResult(walletId)
                : Tasks.forException(new ApiException(new Status(TAP_AND_PAY_NO_ACTIVE_WALLET)));
    }

    public Task<String> getStableHardwareId() {
        if (!store.contains("hardwareId")) store.edit().putString("hardwareId", UUID.randomUUID().toString()).commit();
        return Tasks.forResult(store.getString("hardwareId", null));
    }

    public void registerDataChangedListener(TapAndPay.DataChangedListener listener) {
        listeners.add(listener);
    }

    public void createWallet(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, TapAndPayActivity.class).setAction("createWallet"), requestCode);
    }

    public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        activity.startActivityForResult(new Intent(activity, TapAndPayActivity.class).setAction("pushTokenize")
                .putExtra("request", request), requestCode);
    }

    public void tokenize(Activity activity, String issuerTokenId, int tokenServiceProvider, String displayName,
                         int network, int requestCode) {
        activity.startActivityForResult(new Intent(activity, TapAndPayActivity.class).setAction("tokenize")
                .putExtra("issuerTokenId", issuerTokenId).putExtra("tokenServiceProvider", tokenServiceProvider), requestCode);
    }

    // --- the wallet's side, run by TapAndPayActivity ---

    void createWallet() {
        if (!store.contains("walletId")) store.edit().putString("walletId", UUID.randomUUID().toString()).commit();
    }

    /** Adds the pushed card as an active token (the default one if the wallet has none); null if the request is incomplete. */
    String addToken(PushTokenizeRequest request) throws JSONException {
        if (request == null || request.getOpaquePaymentCard() == null || request.getOpaquePaymentCard().length == 0
                || request.getNetwork() == 0 || request.getTokenServiceProvider() == 0) return null;
        createWallet();
        JSONArray tokens = tokens();
        boolean hasDefault = false;
        for (int i = 0; i < tokens.length(); i++) hasDefault |= tokens.getJSONObject(i).optBoolean("isDefault");
        String issuerTokenId = UUID.randomUUID().toString();
        tokens.put(new JSONObject().put("issuerTokenId", issuerTokenId).put("fpanLastFour", request.getLastDigits())
                .put("displayName", request.getDisplayName()).put("network", request.getNetwork())
                .put("tokenServiceProvider", request.getTokenServiceProvider())
                .put("tokenState", TapAndPay.TOKEN_STATE_ACTIVE).put("isDefault", !hasDefault));
        save(tokens);
        return issuerTokenId;
    }

    /** Finishes the identity verification of a token: it becomes active. False if the wallet has no such token. */
    boolean activate(String issuerTokenId, int tokenServiceProvider) throws JSONException {
        JSONArray tokens = tokens();
        for (int i = 0; i < tokens.length(); i++) {
            JSONObject token = tokens.getJSONObject(i);
            if (token.getString("issuerTokenId").equals(issuerTokenId) && token.getInt("tokenServiceProvider") == tokenServiceProvider) {
                token.put("tokenState", TapAndPay.TOKEN_STATE_ACTIVE);
                save(tokens);
                return true;
            }
        }
        return false;
    }

    private JSONArray tokens() {
        try {
            return new JSONArray(store.getString("tokens", "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void save(JSONArray tokens) {
        store.edit().putString("tokens", tokens.toString()).commit();
        for (TapAndPay.DataChangedListener listener : listeners) {
            new Handler(Looper.getMainLooper()).post(listener::onDataChanged);
        }
    }
}
