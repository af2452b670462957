/*
 * Stand-in for the bank's server, https://banking.example, on this machine (see StandIns): the
 * native-app-agent endpoints the app calls, answering from what it holds (accounts, enrolled widget
 * devices, issued tokens, pending push sign-ins) and what it receives, with ResultCode's codes.
 *   POST /gateway/web/public/native-app-agent/app-version      {os, fiId, version}: kept, OK
 *   POST /auth/widget  {authString, signature} signed with the widget key that the page enrolled,
 *                      or {refreshToken}: access_token (a JWT with exp) and refresh_token; a refusal
 *                      is an error (and error_description) in the answer's body, where the app reads it
 *   POST /gateway/web/native-app-agent/widgets/quick-balance  Bearer access_token: the accounts
 *   POST /gateway/web/public/native-app-agent/push-auth       a PushAuthResponse for a pending push
 * The bank's web page is not served (Robolectric's WebView loads nothing); the page's own calls to
 * the bank (widget enrollment, sending a push sign-in) are the methods below that tests call.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BankStandIn {
    public static final String HOST = "banking.example";

    /** One account as the widget shows it. */
    public record Account(String accountId, String accountName, String balance, String balanceLabel, boolean showLockCard) {}

    private record Device(PublicKey key, String authToken) {}

    private final Gson gson = new Gson();
    /** The app-version posts, as received. */
    public final List<JsonObject> appVersions = new CopyOnWriteArrayList<>();
    /** The push-auth responses accepted, as received. */
    public final List<JsonObject> pushAuthResponses = new CopyOnWriteArrayList<>();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, String> pendingPushes = new HashMap<>();
    private volatile boolean widgetEnabled = true;

    private BankStandIn() {}

    /** Starts a fresh stand-in for banking.example. */
    public static BankStandIn start() throws IOException {
        BankStandIn bank = new BankStandIn();
        StandIns.serve(HOST, bank::handle);
        return bank;
    }

    public void addAccount(Account account) {
        accounts.add(account);
    }

    public void setWidgetEnabled(boolean enabled) {
        widgetEnabled = enabled;
    }

    /** The page's enrollment of the widget key (widgetAuthEnroll): answers the device's auth token. */
    public synchronized String enrollWidget(String deviceId, String publicKeyPem) throws Exception {
        String der = publicKeyPem.replaceAll("-----[A-Z ]+-----|\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(der)));
        String authToken = UUID.randomUUID().toString();
        devices.put(deviceId, new Device(key, authToken));
        return authToken;
    }

    /** A push sign-in for userId: the FCM data message that the bank sends (its pushId and nonce are kept). */
    public synchronized Map<String, String> pushAuthMessage(String userId, String sessionId, boolean autoRespond) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("messageType", "PUSH_AUTH");
        data.put("userId", userId);
        data.put("sessionId", sessionId);
        data.put("eventType", "LOGIN");
        data.put("transactionId", UUID.randomUUID().toString());
        data.put("nonce", UUID.randomUUID().toString());
        data.put("autoRespond", String.valueOf(autoRespond));
        pendingPushes.put(data.get("transactionId"), data.get("nonce"));
        return data;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject body = gson.fromJson(new String(StandIns.body(exchange), StandardCharsets.UTF_8), JsonObject.class);
        JsonObject answer = new JsonObject();
        int status = 200;
        switch (path) {
            case "/gateway/web/public/native-app-agent/app-version":
                appVersions.add(body);
                answer.addProperty("resultCode", "OK");
                break;
            case "/auth/widget":
                widgetToken(body, answer);
                break;
            case "/gateway/web/native-app-agent/widgets/quick-balance":
                String bearer = exchange.getRequestHeaders().getFirst("authorization");
                if (bearer == null || !accessTokens.containsKey(bearer.replaceFirst("^Bearer ", ""))) {
                    status = 401;
                    answer.addProperty("error", "invalid_token");
                } else {
                    quickBalance(answer);
                }
                break;
            case "/gateway/web/public/native-app-agent/push-auth":
                String nonce = pendingPushes.get(string(body, "pushId"));
                if (nonce == null || !nonce.equals(string(body, "nonce"))) {
                    status = 400;
                    answer.addProperty("error", "invalid_request");
                } else {
                    pendingPushes.remove(string(body, "pushId"));
                    pushAuthResponses.add(body);
                    answer.addProperty("resultCode", "OK");
                }
                break;
            default:
                status = 404;
                answer.addProperty("error", "not_found");
        }
        StandIns.send(exchange, status, "application/json", gson.toJson(answer));
    }

    private void widgetToken(JsonObject body, JsonObject answer) {
        String deviceId;
        if (body.has("refreshToken")) {
            deviceId = refreshTokens.remove(string(body, "refreshToken"));
            if (deviceId == null) {
                answer.addProperty("error", "invalid_grant");
                return;
            }
        } else {
            JsonObject auth = gson.fromJson(string(body, "authString"), JsonObject.class);
            deviceId = string(auth, "deviceId");
            Device device = devices.get(deviceId);
            String error = device == null ? "RECORD_NOT_FOUND"
                    : !device.authToken().equals(string(auth, "authToken")) ? "INVALID_AUTHTOKEN"
                    : verifies(device.key(), string(body, "authString"), string(body, "signature")) ? null : "INVALID_SIGNATURE";
            if (error != null) {
                answer.addProperty("error", "invalid_request");
                answer.addProperty("error_description", error);
                return;
            }
        }
        String access = jwt(deviceId, System.currentTimeMillis() / 1000 + 3600), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, deviceId);
        refreshTokens.put(refresh, deviceId);
        answer.addProperty("resultCode", "OK");
        answer.addProperty("access_token", access);
        answer.addProperty("refresh_token", refresh);
    }

    private void quickBalance(JsonObject answer) {
        if (!widgetEnabled) {
            answer.addProperty("resultCode", "WIDGET_DISABLED");
        } else if (accounts.isEmpty()) {
            answer.addProperty("resultCode", "ACCOUNT_NOT_FOUND");
        } else {
            List<Map<String, Object>> data = new ArrayList<>();
            String asOf = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
            for (Account a : accounts) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("accountId", a.accountId());
                row.put("accountName", a.accountName());
                row.put("balance", a.balance());
                row.put("balanceLabel", a.balanceLabel());
                row.put("asOfDate", asOf.length() == 20 ? asOf.replace("Z", ".000Z") : asOf);
                row.put("showLockCard", a.showLockCard());
                data.add(row);
            }
            answer.addProperty("resultCode", "OK");
            answer.addProperty("refreshMinutes", "15");
            answer.add("data", gson.toJsonTree(data));
        }
    }

    private static boolean verifies(PublicKey key, String signed, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(signed.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** An unsigned JWT (alg none): the app only reads its exp, and the server knows its tokens. */
    private static String jwt(String subject, long exp) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"sub\":\"" + subject + "\",\"exp\":" + exp + ",\"jti\":\"" + UUID.randomUUID() + "\"}").getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + ".";
    }

    private static String string(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }
}
