/*
 * Stand-in for a YubiKey, the device. Android hands a key to the app as an android.nfc.Tag (in the
 * NFC intent or to reader mode); YubiKit then sends ISO 7816 APDUs through IsoDep, which
 * KeyIsoDep (a Robolectric shadow) carries to the key behind that Tag. The key answers as one
 * does: its FIDO2 applet speaks CTAP2 (getInfo, clientPin with PIN/UV protocol 2 and 1,
 * makeCredential, getAssertion) with its own PIN, retry counter and ES256 credentials, real
 * signatures and the CTAP errors a key gives; its OTP applet keeps the NDEF record written to it.
 * new YubiKey(pin) is a FIDO 2.1 key (protocols 2 and 1); new YubiKey(pin, 1) a FIDO 2.0 key.
 */
package host.key;

import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.yubico.yubikit.core.fido.CtapException;
import com.yubico.yubikit.core.smartcard.AppId;
import com.yubico.yubikit.fido.Cbor;
import com.yubico.yubikit.fido.ctap.PinUvAuthProtocol;
import com.yubico.yubikit.fido.ctap.PinUvAuthProtocolV1;
import com.yubico.yubikit.fido.ctap.PinUvAuthProtocolV2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyAgreement;

/**
 * Models a FIDO2 and OTP key reached through APDUs, keeping its PIN, retry counter and credentials
 * in memory for the run. Unlike a real YubiKey, it answers no U2F commands, keeps no discoverable
 * credentials and gives no attestation.
 */
public final class YubiKey {
    private static final Map<String, YubiKey> TAGS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] uid = new byte[7], aaguid = new byte[16];
    private final byte[] pinHash;
    private final boolean fido21;
    private final Map<String, KeyPair> credentials = new HashMap<>();
    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();
    private byte[] applet = new byte[0], pending = new byte[0];
    private int retries = 8, counter, sequence;
    private KeyPair agreement;
    private byte[] token;
    private int tokenProtocol, tokenPermissions;
    private String tokenRp;
    private NdefRecord ndef;

    public YubiKey(String pin, int... protocols) {
        RANDOM.nextBytes(uid);
        RANDOM.nextBytes(aaguid);
        pinHash = Arrays.copyOf(sha256(pin.getBytes(StandardCharsets.UTF_8)), 16);
        fido21 = protocols.length == 0 || Arrays.stream(protocols).anyMatch(p -> p == 2);
        TAGS.put(hex(uid), this);
    }

    /** The Tag Android makes when this key is held to the phone: an ISO-DEP (ISO 14443-4) card. */
    public Tag tag() {
        return Tag.createMockTag(uid, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
    }

    /** The URI of the NDEF record written to the key's OTP applet (what the key sends by NFC), or null. */
    public synchronized String ndefUri() {
        Uri uri = ndef == null ? null : ndef.toUri();
        return uri == null ? null : uri.toString();
    }

    static YubiKey of(Tag tag) {
        return TAGS.get(hex(tag.getId()));
    }

    /** One APDU in, one response (data and status word) out, with command chaining and 61xx. */
    synchronized byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff;
        if (ins == 0xC0) return next();
        int at = 5, length = apdu.length > 5 ? apdu[4] & 0xff : 0;
        if (length == 0 && apdu.length > 7) {
            at = 7;
            length = (apdu[5] & 0xff) << 8 | apdu[6] & 0xff;
        }
        chain.write(apdu, at, length);
        if ((apdu[0] & 0x10) != 0) return new byte[]{(byte) 0x90, 0};
        byte[] data = chain.toByteArray();
        chain.reset();
        if (ins == 0xA4 && p1 == 4) {
            if (!Arrays.equals(data, AppId.FIDO) && !Arrays.equals(data, AppId.OTP)) return new byte[]{0x6A, (byte) 0x82};
            applet = data;
            pending = Arrays.equals(data, AppId.FIDO) ? "FIDO_2_0".getBytes(StandardCharsets.US_ASCII) : status();
        } else if (ins == 0x10 && Arrays.equals(applet, AppId.FIDO)) {
            pending = ctap(data);
        } else if (ins == 0x01 && Arrays.equals(applet, AppId.OTP)) {
            // Slot command in P1; 0x08 writes the NDEF record of slot 1: length, type, data[54], access code[6].
            if (p1 != 0x08) return new byte[]{0x6A, (byte) 0x86};
            if (data.length != 62 || data[0] == 0 || (data[0] & 0xff) > 54) return new byte[]{0x6A, (byte) 0x80};
            ndef = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[]{data[1]}, null, Arrays.copyOfRange(data, 2, 2 + data[0]));
            sequence++;
            pending = status();
        } else {
            // Any other instruction gets 6D00. This includes the U2F register and authenticate
            // instructions on the FIDO applet, which a real YubiKey answers, even though getInfo
            // lists U2F_V2.
            return new byte[]{0x6D, 0};
        }
        return next();
    }

    private byte[] next() {
        int size = Math.min(256, pending.length), rest = pending.length - size;
        byte[] response = Arrays.copyOf(pending, size + 2);
        response[size] = (byte) (rest == 0 ? 0x90 : 0x61);
        response[size + 1] = (byte) Math.min(rest, 255);
        pending = Arrays.copyOfRange(pending, size, pending.length);
        return response;
    }

    private byte[] status() {
        return new byte[]{5, 4, 3, (byte) sequence, 0, 0};
    }

    private byte[] ctap(byte[] request) {
        try {
            Map<?, ?> args = request.length > 1 ? (Map<?, ?>) Cbor.decode(request, 1, request.length - 1) : Map.of();
            Object answer = switch (request[0]) {
                case 0x04 -> info();
                case 0x06 -> clientPin(args);
                case 0x01 -> makeCredential(args);
                case 0x02 -> getAssertion(args);
                default -> throw new CtapException(CtapException.ERR_INVALID_COMMAND);
            };
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(Cbor.encode(answer));
            return out.toByteArray();
        } catch (CtapException failure) {
            return new byte[]{failure.getCtapError()};
        } catch (RuntimeException failure) {
            return new byte[]{CtapException.ERR_INVALID_CBOR};
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * The fixed version list, options and protocols shown here are all the stub reports. It lists
     * no extensions, and it has no further fields beyond these.
     */
    private Map<Integer, Object> info() {
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("rk", true);
        options.put("up", true);
        options.put("plat", false);
        options.put("clientPin", true);
        if (fido21) options.put("pinUvAuthToken", true);
        Map<Integer, Object> info = new LinkedHashMap<>();
        info.put(1, fido21 ? List.of("U2F_V2", "FIDO_2_0", "FIDO_2_1") : List.of("U2F_V2", "FIDO_2_0"));
        info.put(3, aaguid);
        info.put(4, options);
        info.put(5, 1200);
        info.put(6, fido21 ? List.of(2, 1) : List.of(1));
        return info;
    }

    private PinUvAuthProtocol protocol(Object version) throws CtapException {
        if (version == null) throw new CtapException(CtapException.ERR_MISSING_PARAMETER);
        if (version.equals(1)) return new PinUvAuthProtocolV1();
        if (version.equals(2) && fido21) return new PinUvAuthProtocolV2();
        throw new CtapException(CtapException.ERR_INVALID_PARAMETER);
    }

    private Map<Integer, Object> clientPin(Map<?, ?> args) throws Exception {
        PinUvAuthProtocol protocol = protocol(args.get(1));
        Object sub = args.get(2);
        if (sub == null) throw new CtapException(CtapException.ERR_MISSING_PARAMETER);
        Map<Integer, Object> answer = new HashMap<>();
        if (sub.equals(1)) {
            answer.put(3, retries);
        } else if (sub.equals(2)) {
            agreement = p256();
            answer.put(1, cose((ECPublicKey) agreement.getPublic(), -25));
        } else if (sub.equals(5) || sub.equals(9) && fido21) {
            Map<?, ?> platform = (Map<?, ?>) args.get(3);
            byte[] pinHashEnc = (byte[]) args.get(6);
            if (platform == null || pinHashEnc == null || sub.equals(9) && args.get(9) == null) {
                throw new CtapException(CtapException.ERR_MISSING_PARAMETER);
            }
            // getPinToken grants makeCredential and getAssertion; the newer command names them.
            int permissions = sub.equals(5) ? 0x03 : ((Number) args.get(9)).intValue();
            if (permissions == 0) throw new CtapException(CtapException.ERR_INVALID_PARAMETER);
            if (agreement == null) throw new CtapException(CtapException.ERR_PIN_AUTH_INVALID);
            // Only the overall counter of 8 is checked. A real key also stops PIN attempts after
            // three wrong ones in a row until it is powered again, and answers
            // ERR_PIN_AUTH_BLOCKED; this stub never does.
            if (retries == 0) throw new CtapException(CtapException.ERR_PIN_BLOCKED);
            KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
            ecdh.init(agreement.getPrivate());
            ecdh.doPhase(publicKey(platform), true);
            byte[] shared = protocol.kdf(ecdh.generateSecret());
            retries--;
            if (!MessageDigest.isEqual(pinHash, protocol.decrypt(shared, pinHashEnc))) {
                agreement = null;
                throw new CtapException(retries == 0 ? CtapException.ERR_PIN_BLOCKED : CtapException.ERR_PIN_INVALID);
            }
            retries = 8;
            token = new byte[32];
            RANDOM.nextBytes(token);
            tokenProtocol = protocol.getVersion();
            tokenPermissions = permissions;
            tokenRp = (String) args.get(10);
            answer.put(2, protocol.encrypt(shared, token));
        } else {
            throw new CtapException(CtapException.ERR_INVALID_SUBCOMMAND);
        }
        return answer;
    }

    /** Checks pinUvAuthParam over the client data hash with the current token and its permissions. */
    private void verified(byte[] hash, Object param, Object version, int permission, String rp) throws CtapException {
        if (param == null) throw new CtapException(CtapException.ERR_PUAT_REQUIRED);
        PinUvAuthProtocol protocol = protocol(version);
        if (token == null || protocol.getVersion() != tokenProtocol
                || !MessageDigest.isEqual(protocol.authenticate(token, hash), (byte[]) param)
                || (tokenPermissions & permission) == 0 || tokenRp != null && !tokenRp.equals(rp)) {
            throw new CtapException(CtapException.ERR_PIN_AUTH_INVALID);
        }
        tokenRp = rp;
    }

    /**
     * The excludeList and the rk option are ignored here. A real key answers
     * ERR_CREDENTIAL_EXCLUDED for a listed credential and stores a resident credential when rk is
     * true; this stub does neither.
     */
    private Map<Integer, Object> makeCredential(Map<?, ?> args) throws Exception {
        byte[] hash = (byte[]) args.get(1);
        Map<?, ?> rp = (Map<?, ?>) args.get(2);
        List<?> parameters = (List<?>) args.get(4);
        if (hash == null || rp == null || args.get(3) == null || parameters == null) {
            throw new CtapException(CtapException.ERR_MISSING_PARAMETER);
        }
        if (parameters.stream().noneMatch(p -> Integer.valueOf(-7).equals(((Map<?, ?>) p).get("alg")))) {
            throw new CtapException(CtapException.ERR_UNSUPPORTED_ALGORITHM);
        }
        String rpId = (String) rp.get("id");
        verified(hash, args.get(8), args.get(9), 0x01, rpId);
        KeyPair pair = p256();
        byte[] id = new byte[32];
        RANDOM.nextBytes(id);
        credentials.put(hex(sha256(rpId.getBytes(StandardCharsets.UTF_8))) + hex(id), pair);
        byte[] key = Cbor.encode(cose((ECPublicKey) pair.getPublic(), -7));
        ByteBuffer data = ByteBuffer.allocate(37 + 16 + 2 + id.length + key.length);
        data.put(sha256(rpId.getBytes(StandardCharsets.UTF_8))).put((byte) 0x45).putInt(++counter)
                .put(aaguid).putShort((short) id.length).put(id).put(key);
        Map<Integer, Object> answer = new HashMap<>();
        // The attestation format is "none" with an empty statement. A real YubiKey gives "packed"
        // attestation signed with its attestation certificate.
        answer.put(1, "none");
        answer.put(2, data.array());
        answer.put(3, Map.of());
        return answer;
    }

    private Map<Integer, Object> getAssertion(Map<?, ?> args) throws Exception {
        String rpId = (String) args.get(1);
        byte[] hash = (byte[]) args.get(2);
        if (rpId == null || hash == null) throw new CtapException(CtapException.ERR_MISSING_PARAMETER);
        verified(hash, args.get(6), args.get(7), 0x02, rpId);
        byte[] rpHash = sha256(rpId.getBytes(StandardCharsets.UTF_8));
        List<?> allowed = args.get(3) == null ? List.of() : (List<?>) args.get(3);
        for (Object entry : allowed) {
            byte[] id = (byte[]) ((Map<?, ?>) entry).get("id");
            KeyPair pair = credentials.get(hex(rpHash) + hex(id));
            if (pair == null) continue;
            Map<?, ?> options = (Map<?, ?>) args.get(5);
            boolean presence = options == null || !Boolean.FALSE.equals(options.get("up"));
            byte[] data = ByteBuffer.allocate(37).put(rpHash).put((byte) (presence ? 0x05 : 0x04)).putInt(++counter).array();
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(pair.getPrivate());
            signer.update(data);
            signer.update(hash);
            Map<String, Object> credential = new HashMap<>();
            credential.put("type", "public-key");
            credential.put("id", id);
            Map<Integer, Object> answer = new HashMap<>();
            answer.put(1, credential);
            answer.put(2, data);
            answer.put(3, signer.sign());
            return answer;
        }
        // With no allow list, or none of its ids known, the stub always ends here. A real key
        // would look up resident credentials for the relying party before answering
        // ERR_NO_CREDENTIALS.
        throw new CtapException(CtapException.ERR_NO_CREDENTIALS);
    }

    private static KeyPair p256() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static Map<Integer, Object> cose(ECPublicKey key, int algorithm) {
        Map<Integer, Object> cose = new HashMap<>();
        cose.put(1, 2);
        cose.put(3, algorithm);
        cose.put(-1, 1);
        cose.put(-2, coordinate(key.getW().getAffineX()));
        cose.put(-3, coordinate(key.getW().getAffineY()));
        return cose;
    }

    private PublicKey publicKey(Map<?, ?> cose) throws Exception {
        ECPoint point = new ECPoint(new BigInteger(1, (byte[]) cose.get(-2)), new BigInteger(1, (byte[]) cose.get(-3)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point,
                ((ECPublicKey) agreement.getPublic()).getParams()));
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray(), out = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return out;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }
}
