/*
 * Stand-in for the card network's push-provisioning server (api.pelvinex.example, sandbox.api.pelvinex.example), as
 * the SDK's PushProvisioningService calls it:
 *   POST /vpp/v1/nonce   -> {"signedNonce": a JWS (HS256, this server's key) whose header carries exp, 10 minutes on}
 *   POST /vpp/v1/wallets {"encPayload"} -> {"card": {last4, brand}, "wallets": [the wallets that take the card's brand]}
 *   POST /vpp/v1/opc     {"encPayload", "walletCode"} -> {"opaquePaymentCard" (base64), "displayName", "card", "address"}
 * encPayload is what the issuer's page hands over: base64url of {"nonce": a nonce of this server, "card": {last4,
 * brand, expiry "yyyy-MM", address {...}}}. Refusals: 401 BAD_NONCE (not issued here, or expired), 400 BAD_PAYLOAD,
 * 422 CARD_EXPIRED or WALLET_NOT_SUPPORTED. Every answer has an X-Correlation-Id.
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
        exchange.getResponseHeaders().set("X-Correlation-Id", UUID.randomUUID().toString());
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
                default:
                    throw new Refusal(404, "NOT_FOUND", "no such endpoint");
            }
        } catch (Refusal refusal) {
            send(exchange, refusal.status, refusal.code, refusal.getMessage());
        } catch (JSONException | IllegalArgumentException | DateTimeException e) {
            send(exchange, 400, "BAD_PAYLOAD", String.valueOf(e.getMessage()));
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

    private static JSONObject brief(JSONObject card) throws JSONException {
        return new JSONObject().put("last4", card.getString("last4")).put("brand", card.getString("brand"));
    }

    private static void send(HttpExchange exchange, int status, String code, String message) throws IOException {
        try {
            StandIns.send(exchange, status, "application/json", new JSONObject().put("errorCode", code).put("message", message).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
