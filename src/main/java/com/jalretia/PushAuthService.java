package com.jalretia;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Posts a PushAuthResponse to the bank's push-auth endpoint. The message's nonce in the response
 * is what the server checks.
 */
public class PushAuthService {
    private static final String TAG = "PushAuthService";

    private static RequestQueue sQueue;

    private static synchronized RequestQueue getQueue() {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(BankingApplication.getAppContext());
        }
        return sQueue;
    }

    /**
     * listener and errorListener may be null (nothing waits for the answer); tag marks the request
     * in Volley's queue and may be null too.
     */
    public void sendResponse2(PushAuthResponse response, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener, Object tag) {
        try {
            String url = BankingApplication.getBaseUrl() + "/gateway/web/public/native-app-agent/push-auth";
            JSONObject json = new JSONObject(new Gson().toJson(response));
            Log.debug(TAG, "sendResponse() to " + url);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, listener, errorListener);
            request.setTag(tag);
            getQueue().add(request);
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
        }
    }
}
