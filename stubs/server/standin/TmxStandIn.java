/*
 * Stand-in for the TMX profiling vendor's fp server (h-sdk.online-metrix.net): POST /fp/profile takes a device
 * profile {org_id, session_id, device, custom_attributes}, keeps it under its org and session, and answers with what
 * it holds for that session.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TmxStandIn implements HttpHandler {
    /** Profiles received, by org id + "/" + session id. */
    public final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/fp/profile") && exchange.getRequestMethod().equals("POST")) {
                JSONObject profile = new JSONObject(new String(StandIns.body(exchange), StandardCharsets.UTF_8));
                String org = profile.optString("org_id"), session = profile.optString("session_id");
                if (org.isEmpty() || session.isEmpty() || !profile.has("device")) {
                    StandIns.send(exchange, 400, "application/json", "{\"error\":\"org_id, session_id and device are required\"}");
                    return;
                }
                profiles.put(org + "/" + session, profile);
                StandIns.send(exchange, 200, "application/json", new JSONObject().put("session_id", session)
                        .put("attributes", profile.getJSONObject("device").length()).toString());
            } else {
                StandIns.send(exchange, 404, "text/plain", "no such endpoint");
            }
        } catch (JSONException e) {
            StandIns.send(exchange, 400, "application/json", JSONObject.quote(e.getMessage()));
        }
    }
}
