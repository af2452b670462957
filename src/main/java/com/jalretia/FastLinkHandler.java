/*
 * Receives JSON messages posted by page script through a WebView bridge and acts on their "type":
 * POST_MESSAGE passes the "data" object back into the page through publishYodleeEvent, and
 * OPEN_EXTERNAL_URL opens the given URL in another app through an ACTION_VIEW intent. Malformed
 * JSON or a missing "type" or "data" field is logged and ignored.
 */
package com.jalretia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class FastLinkHandler {

    private final WebView webView;
    Context context;

    FastLinkHandler(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        Log.debug("FL:MESSAGE", message);
        try {

            JSONObject jsonMessage = new JSONObject(message);

            String messageType = jsonMessage.getString("type");
            JSONObject data = jsonMessage.getJSONObject("data");

            // Backslashes are doubled before quotes are escaped, so the added escapes are not
            // doubled again and the JSON stays inside the single-quoted argument.
            if (messageType.equals("POST_MESSAGE")) {
                // escape the JSON text for use inside a single-quoted script string
                final String script = "publishYodleeEvent('" + data.toString().replace("\\", "\\\\").replace("'", "\\'") + "');";
                // Bridge methods run off the UI thread, but evaluateJavascript must run on the
                // WebView's thread, so the call is posted.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, null);
                    }
                });
            }

            if (messageType.equals("OPEN_EXTERNAL_URL")) {
                String externalUrl = data.getString("url");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                context.startActivity(intent);
            }

        } catch (JSONException e) {
            Log.debug("FL:ERROR", e.getMessage());
        }
    }
}
