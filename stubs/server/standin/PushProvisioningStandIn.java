/*
 * Stand-in for the card network's server (api.pelvinex.example, sandbox.api.pelvinex.example): push provisioning as
 * the SDK's PushProvisioningService calls it:
 *   POST /vpp/v1/nonce   -> {"signedNonce": a JWS (HS256, this server's key) whose header carries exp, 10 minutes on}
 *   POST /vpp/v1/wallets {"encPayload"} -> {"card": {last4, brand}, "wallets": [the wallets that take the card's brand]}
 *   POST /vpp/v1/opc     {"encPayload", "walletCode"} -> {"opaquePaymentCard" (base64), "displayName", "card", "address"}
 * encPayload is what the issuer's page hands over: base64url of {"nonce": a nonce of this server, "card": {last4,
 * brand, expiry "yyyy-MM", address {...}}}. Refusals: 401 BAD_NONCE (not issued here, or expired), 400 BAD_PAYLOAD,
 * 422 CARD_EXPIRED or WALLET_NOT_SUPPORTED.
 * The token lifecycle (VisaTLCMInterfaceImpl), over the tokens it holds by account (tokens; encPayload names the account):
 *   POST /vtl/v1/tokens {"encPayload", "tokenMetaData": {clientWalletAccountId, tokenLast4}?} -> [the account's tokens]
 *   POST /vtl/v1/tokens/lifecycle {tokenRequestorId, tokenReferenceId, operationType, operationReason} -> the token
 *   (1 suspend an active token, reasons 1-3; 2 resume a suspended one, 11-12; 3 delete, 21-23). Refusals: 404
 *   TOKEN_NOT_FOUND, 400 INVALID_OPERATION or INVALID_REASON, 409 INVALID_STATE.
 * Play Integrity (NonceApi, TokenVerifier):
 *   POST /vdc/v1/integrity/nonce {cardId, deviceId, fidoKey} -> {"nonce"}
 *   POST /vdc/v1/integrity/verify {token, nonce, fidoKey} -> 204 when the nonce was issued here for that key and not
 *   used before and a token came with it (Google's verdict inside the token is not read); else 401 BAD_NONCE.
 * Every answer has an X-Correlation-Id; a refusal's body carries errorCode (also as reason), message and httpStatus.
 */
package standin;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.YearMonth;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushProvisioningStandIn implements HttpHandler {
    /** The wallets this network pushes cards to, and the brands each takes. */
    private static final Map<String, List<String>> WALLET_BRANDS = Map.of("GooglePayPushProvision", List.of("VISA", "MASTER_CARD"));
    private final byte[] key = new byte[32];
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    /** The network's tokens by account: tokenRequestorId, tokenRequestorName, tokenReferenceId, tokenType, tokenStatus, clientWalletAccountId, tokenLast4. */
    public final Map<String, List<JSONObject>> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> integrityNonces = new ConcurrentHashMap<>();

    public PushProvisioningStandIn() {
        new SecureRandom().nextBytes(key);
    }

    private static class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String correlationId = UUID.randomUUID().toString();
        exchange.getResponseHeaders().set("X-Correlation-Id", correlationId);
        try {
            JSONObject request = new JSONObject(new String(StandIns.body(exchange), StandardCharsets.UTF_8));
            switch (exchange.getRequestURI().getPath()) {
                case "/vpp/v1/nonce":
                    StandIns.send(exchange, 200, "application/json", new JSONObject().put("signedNonce", nonce()).toString());
                    break;
                case "/vpp/v1/wallets":
                    JSONObject card = card(request);
                    JSONArray wallets = new JSONArray();
                    for (Map.Entry<String, List<String>> wallet : WALLET_BRANDS.entrySet()) {
                        if (wallet.getValue().contains(card.getString("brand"))) {
                            wallets.put(new JSONObject().put("code", wallet.getKey()).put("name", "Google Pay").put("category", "MOBILE_WALLET")
                                    .put("logoImageUrlString", "https://api.pelvinex.example/logos/" + wallet.getKey() + ".png"));
                        }
                    }
                    StandIns.send(exchange, 200, "application/json", new JSONObject().put("card", brief(card)).put("wallets", wallets).toString());
                    break;
                case "/vpp/v1/opc":
                    StandIns.send(exchange, 200, "application/json", opaquePaymentCard(card(request), request.optString("walletCode")).toString());
                    break;
                case "/vtl/v1/tokens":
                    JSONObject filter = request.optJSONObject("tokenMetaData");
                    JSONArray listed = new JSONArray();
                    for (JSONObject token : tokens.getOrDefault(request.getString("encPayload"), List.of())) {
                        if (filter == null || (matches(filter, token, "clientWalletAccountId") && matches(filter, token, "tokenLast4"))) {
                            listed.put(token);
                        }
                    }
                    StandIns.send(exchange, 200, "application/json", listed.toString());
                    break;
                case "/vtl/v1/tokens/lifecycle":
                    StandIns.send(exchange, 200, "application/json", lifecycle(request).toString());
                    break;
                case "/vdc/v1/integrity/nonce":
                    byte[] random = new byte[32];
                    new SecureRandom().nextBytes(random);
                    String integrityNonce = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
                    integrityNonces.put(integrityNonce, request.getString("fidoKey"));
                    StandIns.send(exchange, 200, "application/json", new JSONObject().put("nonce", integrityNonce).toString());
                    break;
                case "/vdc/v1/integrity/verify":
                    if (request.optString("token").isEmpty() || !request.getString("fidoKey").equals(integrityNonces.remove(request.getString("nonce")))) {
                        throw new Refusal(401, "BAD_NONCE", "the nonce was not issued here for that key, or was used");
                    }
                    StandIns.send(exchange, 204, "application/json", "");
                    break;
                default:
                    throw new Refusal(404, "NOT_FOUND", "no such endpoint");
            }
        } catch (Refusal refusal) {
            send(exchange, refusal.status, refusal.code, refusal.getMessage(), correlationId);
        } catch (JSONException | IllegalArgumentException | DateTimeException e) {
            send(exchange, 400, "BAD_PAYLOAD", String.valueOf(e.getMessage()), correlationId);
        } catch (JOSEException | ParseException e) {
            throw new IOException(e);
        }
    }

    private String nonce() throws JOSEException {
        JWSObject nonce = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.HS256)
                .customParam("exp", System.currentTimeMillis() / 1000 + 600).build(), new Payload(UUID.randomUUID().toString()));
        nonce.sign(new MACSigner(key));
        String serialized = nonce.serialize();
        nonces.add(serialized);
        return serialized;
    }

    /** The card of an encPayload whose nonce this server issued and that has not expired. */
    private JSONObject card(JSONObject request) throws Refusal, JOSEException, ParseException, JSONException {
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(request.getString("encPayload")), StandardCharsets.UTF_8));
        String nonce = payload.getString("nonce");
        JWSObject jws = JWSObject.parse(nonce);
        Object exp = jws.getHeader().getCustomParam("exp");
        if (!nonces.contains(nonce) || !jws.verify(new MACVerifier(key)) || !(exp instanceof Number)
                || ((Number) exp).longValue() < System.currentTimeMillis() / 1000) {
            throw new Refusal(401, "BAD_NONCE", "the nonce was not issued here or has expired");
        }
        return payload.getJSONObject("card");
    }

    private JSONObject opaquePaymentCard(JSONObject card, String walletCode) throws Refusal, JOSEException, JSONException {
        if (YearMonth.parse(card.getString("expiry")).isBefore(YearMonth.now())) {
            throw new Refusal(422, "CARD_EXPIRED", "the card expired in " + card.getString("expiry"));
        }
        if (!WALLET_BRANDS.getOrDefault(walletCode, List.of()).contains(card.getString("brand"))) {
            throw new Refusal(422, "WALLET_NOT_SUPPORTED", walletCode + " does not take " + card.getString("brand"));
        }
        JWSObject opc = new JWSObject(new JWSHeader(JWSAlgorithm.HS256), new Payload(brief(card).put("wallet", walletCode).toString()));
        opc.sign(new MACSigner(key));
        return new JSONObject().put("opaquePaymentCard", Base64.getEncoder().encodeToString(opc.serialize().getBytes(StandardCharsets.UTF_8)))
                .put("displayName", card.getString("brand") + " " + card.getString("last4")).put("card", brief(card))
                .put("address", card.optJSONObject("address") == null ? new JSONObject() : card.getJSONObject("address"));
    }

    /** Suspends, resumes or deletes the token the request names, when its operation, reason and state agree. */
    private JSONObject lifecycle(JSONObject request) throws Refusal, JSONException {
        JSONObject token = null;
        for (List<JSONObject> account : tokens.values()) {
            for (JSONObject candidate : account) {
                if (candidate.getString("tokenRequestorId").equals(request.getString("tokenRequestorId"))
                        && candidate.getString("tokenReferenceId").equals(request.getString("tokenReferenceId"))) {
                    token = candidate;
                }
            }
        }
        if (token == null) throw new Refusal(404, "TOKEN_NOT_FOUND", "no token " + request.getString("tokenReferenceId"));
        int operation = Integer.parseInt(request.getString("operationType"));
        int reason = Integer.parseInt(request.getString("operationReason"));
        if (operation < 1 || operation > 3) throw new Refusal(400, "INVALID_OPERATION", "no operation " + operation);
        if ((reason - 1) / 10 != operation - 1 || reason % 10 == 0) {
            throw new Refusal(400, "INVALID_REASON", "reason " + reason + " does not go with operation " + operation);
        }
        String from = operation == 2 ? "SUSPENDED" : "ACTIVE";
        synchronized (token) {
            String status = token.getString("tokenStatus");
            if (!status.equals(from) && !(operation == 3 && status.equals("SUSPENDED"))) {
                throw new Refusal(409, "INVALID_STATE", "the token is " + status);
            }
            return token.put("tokenStatus", operation == 1 ? "SUSPENDED" : operation == 2 ? "ACTIVE" : "DELETED");
        }
    }

    private static boolean matches(JSONObject filter, JSONObject token, String key) {
        return filter.optString(key).isEmpty() || filter.optString(key).equals(token.optString(key));
    }

    private static JSONObject brief(JSONObject card) throws JSONException {
        return new JSONObject().put("last4", card.getString("last4")).put("brand", card.getString("brand"));
    }

    private static void send(HttpExchange exchange, int status, String code, String message, String correlationId) throws IOException {
        try {
            StandIns.send(exchange, status, "application/json", new JSONObject().put("errorCode", code).put("reason", code).put("message", message)
                    .put("httpStatus", String.valueOf(status)).put("correlationId", correlationId).put("requestId", correlationId).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
