/*
 * Stand-in for the TMX device-profiling SDK (TrustDefender, not served by any registry), one package for both
 * callers (the card-network SDK's ProfilingClient and the app's DalsaLioService): the members they call.
 * TMXProfiling profiles for real: it sends this device's attributes for a session to the fp server named in TMXConfig
 * and reports the outcome with a TMXStatusCode.
 */
package com.dalsalio.TrustDefender.RL;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TMXProfiling {
    /** How long one profile may take in all. */
    static final int PROFILE_TIMEOUT_SECONDS = 30;
    private static final TMXProfiling instance = new TMXProfiling();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "TMX profiling");
        thread.setDaemon(true);
        return thread;
    });
    private volatile TMXConfig config;

    public static TMXProfiling getInstance() {
        return instance;
    }

    public void init(TMXConfig config) {
        if (config.orgId == null || config.fpServer == null || config.context == null) {
            throw new IllegalArgumentException("TMXConfig needs an org id, an fp server and a context");
        }
        this.config = config;
    }

    /** Starts profiling; notifier hears the outcome on a profiling thread. */
    public TMXProfilingHandle profile(TMXProfilingOptions options, TMXEndNotifier notifier) {
        TMXConfig config = this.config;
        if (config == null) throw new IllegalStateException("TMXProfiling.init() was not called");
        String sessionId = options.sessionID != null ? options.sessionID : UUID.randomUUID().toString().replace("-", "");
        Future<TMXStatusCode> sending = executor.submit(() -> send(config, sessionId, options));
        executor.execute(() -> {
            TMXStatusCode status;
            try {
                status = sending.get(PROFILE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                sending.cancel(true);
                status = TMXStatusCode.TMX_ProfileTimeout_Error;
            } catch (InterruptedException | ExecutionException e) {
                status = TMXStatusCode.TMX_Connection_Error;
            }
            notifier.complete(new TMXProfilingHandle.Result(sessionId, status));
        });
        return new TMXProfilingHandle(sessionId);
    }

    private static TMXStatusCode send(TMXConfig config, String sessionId, TMXProfilingOptions options) throws JSONException {
        JSONObject device = new JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                .put("package", config.context.getPackageName()).put("locale", Locale.getDefault().toLanguageTag())
                .put("time_zone", TimeZone.getDefault().getID())
                .put("screen", config.context.getResources().getDisplayMetrics().widthPixels + "x"
                        + config.context.getResources().getDisplayMetrics().heightPixels);
        byte[] body = new JSONObject().put("org_id", config.orgId).put("session_id", sessionId).put("device", device)
                .put("custom_attributes", options.customAttributes == null ? new JSONArray() : new JSONArray(options.customAttributes))
                .toString().getBytes(StandardCharsets.UTF_8);
        int timeout = config.connections.getConnectionTimeoutMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://" + config.fpServer + "/fp/profile").openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code / 100 == 2 ? TMXStatusCode.TMX_OK : TMXStatusCode.TMX_Connection_Error;
        } catch (SocketTimeoutException e) {
            return TMXStatusCode.TMX_NetworkTimeout_Error;
        } catch (IOException e) {
            return TMXStatusCode.TMX_Connection_Error;
        }
    }
}
