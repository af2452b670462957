/*
 * Stand-in for the device's passkey provider that the credentials library finds through the app's manifest
 * (credentials-play-services-auth, which hands passkeys to Google Play services, absent here): the members the
 * library calls. It makes passkeys on this device and keeps them in memory: create answers a WebAuthn registration
 * (an ES256 key, "none" attestation), get answers an assertion signed by a passkey of the request's relying party.
 * It shows no prompt: the user counts as present and verified.
 */
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.domerrors.InvalidStateError;
import androidx.credentials.exceptions.domerrors.NotSupportedError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Unlike the library class, which also handles password credentials, this one answers only passkey
 * requests, ignores its Context and cancellation signal, and keeps its passkeys in one static map
 * shared by every instance until the process ends.
 */
public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    private static final int ES256 = -7;
    /** The passkeys made on this device, by credential id (base64url). */
    private static final Map<String, Passkey> passkeys = new ConcurrentHashMap<>();

    private static final class Passkey {
        final String rpId;
        final String userHandle;
        final KeyPair keys;
        int signCount;

        Passkey(String rpId, String userHandle, KeyPair keys) {
            this.rpId = rpId;
            this.userHandle = userHandle;
            this.keys = keys;
        }
    }

    public CredentialProviderPlayServicesImpl(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        try {
            // The library class also accepts a CreatePasswordRequest; here anything but a passkey
            // request fails as unsupported.
            if (!(request instanceof CreatePublicKeyCredentialRequest)) {
                throw new CreateCredentialUnsupportedException("only passkeys are kept by this provider");
            }
            JSONObject options = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
            String rpId = options.getJSONObject("rp").getString("id");
            if (!ids(options.optJSONArray("pubKeyCredParams"), "alg").contains(String.valueOf(ES256))) {
                throw new CreatePublicKeyCredentialDomException(new NotSupportedError(), "only ES256 passkeys are made here");
            }
            for (String excluded : ids(options.optJSONArray("excludeCredentials"), "id")) {
                if (passkeys.containsKey(excluded)) {
                    throw new CreatePublicKeyCredentialDomException(new InvalidStateError(), "this account already has a passkey on this device");
                }
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keys = generator.generateKeyPair();
            byte[] rawId = new byte[16];
            new SecureRandom().nextBytes(rawId);
            String id = base64Url(rawId);
            passkeys.put(id, new Passkey(rpId, options.getJSONObject("user").getString("id"), keys));

            ByteArrayOutputStream authData = new ByteArrayOutputStream();
            authData.write(authenticatorData(rpId, 0x45, 0));     // user present and verified, credential data follows
            authData.write(new byte[16]);                            // AAGUID
            authData.write(rawId.length >> 8);
            authData.write(rawId.length);
            authData.write(rawId);
            authData.write(coseKey((ECPublicKey) keys.getPublic()));
            ByteArrayOutputStream attestation = new ByteArrayOutputStream();
            head(attestation, 5, 3);
            text(attestation, "fmt");
            text(attestation, "none");
            text(attestation, "attStmt");
            head(attestation, 5, 0);
            text(attestation, "authData");
            bytes(attestation, authData.toByteArray());

            JSONObject response = new JSONObject()
                    .put("clientDataJSON", clientData("webauthn.create", options.getString("challenge"), rpId, request.getOrigin()))
                    .put("attestationObject", base64Url(attestation.toByteArray()))
                    .put("authenticatorData", base64Url(authData.toByteArray()))
                    .put("transports", new JSONArray().put("internal"))
                    .put("publicKeyAlgorithm", ES256)
                    .put("publicKey", base64Url(keys.getPublic().getEncoded()));
            String json = credential(id, response).toString();
            executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(json)));
        } catch (CreateCredentialException e) {
            executor.execute(() -> callback.onError(e));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new CreateCredentialUnknownException(e.getMessage())));
        }
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        try {
            GetPublicKeyCredentialOption option = null;
            for (CredentialOption each : request.getCredentialOptions()) {
                if (each instanceof GetPublicKeyCredentialOption) option = (GetPublicKeyCredentialOption) each;
            }
            // Password and other options are unsupported here too; of several passkey options or
            // matching passkeys, the last one seen is used, with no account choice.
            if (option == null) throw new GetCredentialUnsupportedException("only passkeys are kept by this provider");
            JSONObject options = new JSONObject(option.getRequestJson());
            String rpId = options.getString("rpId");
            List<String> allowed = ids(options.optJSONArray("allowCredentials"), "id");
            String id = null;
            for (Map.Entry<String, Passkey> entry : passkeys.entrySet()) {
                if (entry.getValue().rpId.equals(rpId) && (allowed.isEmpty() || allowed.contains(entry.getKey()))) id = entry.getKey();
            }
            if (id == null) throw new NoCredentialException("no passkey for " + rpId + " on this device");
            Passkey passkey = passkeys.get(id);
            String clientData = clientData("webauthn.get", options.getString("challenge"), rpId, request.getOrigin());
            byte[] authData = authenticatorData(rpId, 0x05, ++passkey.signCount);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(passkey.keys.getPrivate());
            signature.update(authData);
            signature.update(sha256(Base64.decode(clientData, Base64.URL_SAFE)));
            JSONObject response = new JSONObject()
                    .put("clientDataJSON", clientData)
                    .put("authenticatorData", base64Url(authData))
                    .put("signature", base64Url(signature.sign()))
                    .put("userHandle", passkey.userHandle);
            String json = credential(id, response).toString();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(new PublicKeyCredential(json))));
        } catch (GetCredentialException e) {
            executor.execute(() -> callback.onError(e));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.getMessage())));
        }
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without touching the passkey map, so passkeys survive a clear; the
        // library class asks Play services to clear its sign-in state.
        executor.execute(() -> callback.onResult(null));
    }

    private static JSONObject credential(String id, JSONObject response) throws Exception {
        return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("response", response).put("clientExtensionResults", new JSONObject());
    }

    /** The request's origin, or the relying party's own site when the app names none. */
    private static String clientData(String type, String challenge, String rpId, String origin) throws Exception {
        String json = new JSONObject().put("type", type).put("challenge", challenge)
                .put("origin", origin != null ? origin : "https://" + rpId).put("crossOrigin", false).toString();
        return base64Url(json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] authenticatorData(String rpId, int flags, int signCount) throws Exception {
        return ByteBuffer.allocate(37).put(sha256(rpId.getBytes(StandardCharsets.UTF_8))).put((byte) flags).putInt(signCount).array();
    }

    /** The public key as COSE: EC2, ES256, P-256, x and y. */
    private static byte[] coseKey(ECPublicKey key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        head(out, 5, 5);
        head(out, 0, 1);
        head(out, 0, 2);
        head(out, 0, 3);
        head(out, 1, -1 - ES256);
        head(out, 1, 0);
        head(out, 0, 1);
        head(out, 1, 1);
        bytes(out, coordinate(key.getW().getAffineX()));
        head(out, 1, 2);
        bytes(out, coordinate(key.getW().getAffineY()));
        return out.toByteArray();
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray(), fixed = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, fixed, 32 - length, length);
        return fixed;
    }

    /** A CBOR item's head: major type and argument (below 65536 here). */
    private static void head(ByteArrayOutputStream out, int major, int argument) {
        if (argument < 24) {
            out.write(major << 5 | argument);
        } else if (argument < 256) {
            out.write(major << 5 | 24);
            out.write(argument);
        } else {
            out.write(major << 5 | 25);
            out.write(argument >> 8);
            out.write(argument);
        }
    }

    private static void text(ByteArrayOutputStream out, String value) {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        head(out, 3, utf8.length);
        out.write(utf8, 0, utf8.length);
    }

    private static void bytes(ByteArrayOutputStream out, byte[] value) {
        head(out, 2, value.length);
        out.write(value, 0, value.length);
    }

    private static List<String> ids(JSONArray items, String field) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.has(field)) ids.add(item.optString(field));
        }
        return ids;
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String base64Url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
