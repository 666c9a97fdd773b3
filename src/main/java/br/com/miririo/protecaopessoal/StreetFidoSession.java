/*
 * Enrols and checks FIDO2 credentials on a security key over a CTAP2 session opened by connect.
 * Both enroll and verify first call auth, which reads the PIN through PinReader, gets a PIN token
 * with the needed permission and uses it to authenticate the 32-byte client data hash; the PIN and
 * token arrays are zeroed afterwards. enroll creates a non-resident ES256 credential and returns a
 * JSON record holding its handle and X.509 public key. verify asks for an assertion against each
 * stored fido2 record and returns the first record whose signature checks out, or null.
 */
package br.com.miririo.protecaopessoal;

import android.util.Base64;

import com.yubico.yubikit.core.YubiKeyDevice;
import com.yubico.yubikit.core.fido.CtapException;
import com.yubico.yubikit.core.fido.FidoConnection;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.fido.ctap.ClientPin;
import com.yubico.yubikit.fido.ctap.Ctap2Session;
import com.yubico.yubikit.fido.ctap.PinUvAuthProtocol;
import com.yubico.yubikit.fido.ctap.PinUvAuthProtocolV1;
import com.yubico.yubikit.fido.ctap.PinUvAuthProtocolV2;
import com.yubico.yubikit.fido.webauthn.AttestedCredentialData;
import com.yubico.yubikit.fido.webauthn.AuthenticatorData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StreetFidoSession {
    /**
     * Supplies the PIN for each auth call, and auth wipes the returned array. confirmed runs only
     * after the token request succeeds, so a rejected PIN never reaches it.
     */
    interface PinReader {
        char[] read() throws Exception;
        default void confirmed() {}
    }

    /**
     * Prefers the FIDO HID transport and falls back to a smart-card connection. If the session
     * constructor throws, the opened connection is closed before rethrowing; otherwise the
     * connection stays open for the returned session.
     */
    static Ctap2Session connect(YubiKeyDevice device) throws Exception {
        if (device.supportsConnection(FidoConnection.class)) {
            FidoConnection connection = device.openConnection(FidoConnection.class);
            try {
                return new Ctap2Session(connection);
            } catch (Exception failure) {
                connection.close();
                throw failure;
            }
        }
        SmartCardConnection connection = device.openConnection(SmartCardConnection.class);
        try {
            return new Ctap2Session(connection);
        } catch (Exception failure) {
            connection.close();
            throw failure;
        }
    }

    /**
     * Carries the pinUvAuthParam and the protocol version, which are passed together to
     * makeCredential or getAssertions.
     */
    private static final class Auth {
        byte[] value;
        Integer protocol;

        Auth(byte[] value, Integer protocol) {
            this.value = value;
            this.protocol = protocol;
        }
    }

    private static Auth auth(Ctap2Session session, byte[] hash, int permission, PinReader reader) throws Exception {
        // Fails early when the authenticator reports no PIN set, since no PIN token can be
        // requested without one.
        if (!Boolean.TRUE.equals(session.getCachedInfo().getOptions().get("clientPin"))) {
            throw new GeneralSecurityException("Defina o PIN FIDO2 desta YubiKey antes de usá-la para o modo Rua.");
        }
        PinUvAuthProtocol protocol = session.getCachedInfo().getPinUvAuthProtocols().contains(2)
                ? new PinUvAuthProtocolV2() : new PinUvAuthProtocolV1();
        char[] pin = reader.read();
        byte[] token = null;
        try {
            token = new ClientPin(session, protocol).getPinToken(pin, permission, StreetFidoProof.RP);
            reader.confirmed();
            // The token is scoped to the given permission and RP and is used once here to
            // authenticate hash; the finally block wipes it even when authenticate throws.
            return new Auth(protocol.authenticate(token, hash), protocol.getVersion());
        } finally {
            Arrays.fill(pin, '\0');
            if (token != null) Arrays.fill(token, (byte) 0);
        }
    }

    static JSONObject enroll(Ctap2Session session, String label, PinReader reader) throws Exception {
        byte[] hash = new byte[32];
        byte[] id = new byte[32];
        new SecureRandom().nextBytes(hash);
        new SecureRandom().nextBytes(id);
        Map<String, Object> rp = new HashMap<>();
        rp.put("id", StreetFidoProof.RP);
        rp.put("name", "Example Guard");
        Map<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("name", label);
        user.put("displayName", label);
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("type", "public-key");
        parameter.put("alg", -7);
        Auth auth = auth(session, hash, ClientPin.PIN_PERMISSION_MC, reader);
        // rk false asks for a non-resident credential, so verify must later pass the handle in the
        // allow list.
        AuthenticatorData data = AuthenticatorData.parseFrom(ByteBuffer.wrap(session.makeCredential(
                hash, rp, user, Collections.singletonList(parameter), null, null,
                Collections.singletonMap("rk", false), auth.value, auth.protocol, null, null).getAuthenticatorData()));
        byte[] rpHash = MessageDigest.getInstance("SHA-256").digest(StreetFidoProof.RP.getBytes(StandardCharsets.UTF_8));
        // Rejects the response unless its RP hash matches and the user-present bit (flag 0x01) is
        // set.
        if (!MessageDigest.isEqual(rpHash, data.getRpIdHash()) || (data.getFlags() & 1) == 0) {
            throw new GeneralSecurityException("Resposta de cadastro inválida");
        }
        AttestedCredentialData credential = data.getAttestedCredentialData();
        if (credential == null) throw new GeneralSecurityException("Credencial ausente");
        Map<Integer, ?> key = credential.getCosePublicKey();
        // COSE key type must be EC2 and algorithm ES256.
        if (!(key.get(1) instanceof Number) || ((Number) key.get(1)).intValue() != 2
                || !(key.get(3) instanceof Number) || ((Number) key.get(3)).intValue() != -7) {
            throw new GeneralSecurityException("Algoritmo incompatível");
        }
        // COSE labels -2 and -3 are the EC2 x and y coordinates; publicKey rejects them unless
        // each is 32 bytes, and a value of another type fails the byte[] cast. The record id is a
        // fresh UUID, separate from the credential handle.
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("name", label)
                .put("type", "fido2")
                .put("handle", Base64.encodeToString(credential.getCredentialId(), Base64.NO_WRAP))
                .put("public", Base64.encodeToString(StreetFidoProof.publicKey(
                        (byte[]) key.get(-2), (byte[]) key.get(-3)), Base64.NO_WRAP));
    }

    /**
     * The PIN token is taken once and reused for every stored record tried, and records of other
     * types, such as the legacy placeholder, are skipped. Returns null when no fido2 record
     * matches the connected authenticator.
     */
    static JSONObject verify(Ctap2Session session, JSONArray keys, PinReader reader) throws Exception {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        Auth auth = auth(session, challenge, ClientPin.PIN_PERMISSION_GA, reader);
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            if (!"fido2".equals(key.optString("type"))) continue;
            byte[] handle = Base64.decode(key.getString("handle"), Base64.NO_WRAP);
            Map<String, Object> allowed = new HashMap<>();
            allowed.put("type", "public-key");
            allowed.put("id", handle);
            Ctap2Session.AssertionData assertion;
            try {
                // up true requires a touch, and only the first assertion is used because the allow
                // list holds one handle.
                assertion = session.getAssertions(StreetFidoProof.RP, challenge,
                        Collections.singletonList(allowed), null, Collections.singletonMap("up", true),
                        auth.value, auth.protocol, null).get(0);
            } catch (CtapException failure) {
                // No matching credential on this key: try the next stored one.
                if (failure.getCtapError() == CtapException.ERR_NO_CREDENTIALS) continue;
                throw failure;
            }
            Map<?, ?> returned = assertion.getCredential();
            // A null credential map is accepted; when present, its type and id must match the
            // handle that was sent.
            if (returned != null && (!"public-key".equals(returned.get("type"))
                    || !(returned.get("id") instanceof byte[])
                    || !MessageDigest.isEqual(handle, (byte[]) returned.get("id")))) {
                throw new GeneralSecurityException("Credencial inesperada");
            }
            // A failed signature throws instead of moving on to the next record, so one bad match
            // ends the whole check.
            if (!StreetFidoProof.verify(Base64.decode(key.getString("public"), Base64.NO_WRAP),
                    challenge, assertion.getAuthenticatorData(), assertion.getSignature())) {
                throw new GeneralSecurityException("Assinatura inválida");
            }
            return key;
        }
        return null;
    }
}
