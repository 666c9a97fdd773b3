/*
 * Checks the rules the YubiKey flows depend on, one rule per test and without driving any screen.
 * The rules are the StreetKeyAccess time window, how StreetFidoProof builds a key from raw
 * coordinates and checks a signature, the USB interface filter, the byte layout of the NFC payload
 * and the manifest route it resolves to. A final test enrolls and verifies a FIDO 2.0 key. The
 * proof test builds its own P-256 key pair, authenticator data and signatures, so each failing
 * case changes exactly one input.
 */
package br.com.miririo.protecaopessoal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;

import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice;
import com.yubico.yubikit.fido.ctap.Ctap2Session;

import host.key.KeyIsoDep;
import host.key.YubiKey;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the YubiKey jobs rest on: the PIN window, the proof, the USB interface, the NFC payload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyIsoDep.class)
public class StreetKeyRulesTest {
    @Test
    public void appPinAuthorizationLastsNinetySecondsUntilRevoked() {
        StreetKeyAccess access = new StreetKeyAccess();
        assertFalse(access.allowed(0, true));
        // Authorizing at 1000 ms opens a window of 90000 ms. Time 90999 is still inside it and
        // 91000 is not, so the end is exclusive.
        access.authorize(1_000);
        assertTrue(access.allowed(90_999, true));
        assertFalse(access.allowed(91_000, true));
        // The second argument must be true even inside the window.
        assertFalse(access.allowed(2_000, false));
        access.revoke();
        assertFalse(access.allowed(2_000, true));
    }

    @Test
    public void proofNeedsThisRpPresenceVerificationAndTheSignatureOverDataThenHash() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        byte[] encoded = pair.getPublic().getEncoded(); // ends with the point: 04, x, y
        // The last 64 bytes of the P-256 encoding are x and then y, 32 bytes each.
        byte[] x = Arrays.copyOfRange(encoded, encoded.length - 64, encoded.length - 32);
        byte[] y = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
        byte[] key = StreetFidoProof.publicKey(x, y);
        // publicKey rebuilds exactly the encoding Java produced.
        assertArrayEquals(encoded, key);
        // A 31-byte x coordinate is rejected.
        assertThrows(Exception.class, () -> StreetFidoProof.publicKey(Arrays.copyOf(x, 31), y));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("desafio".getBytes(StandardCharsets.UTF_8));
        // Flags 0x05 set user present (0x01) and user verified (0x04). Only presence (0x01) fails,
        // and so does a different relying party.
        assertTrue(StreetFidoProof.verify(key, hash, data(StreetFidoProof.RP, 0x05), sign(pair, data(StreetFidoProof.RP, 0x05), hash)));
        assertFalse(StreetFidoProof.verify(key, hash, data(StreetFidoProof.RP, 0x01), sign(pair, data(StreetFidoProof.RP, 0x01), hash)));
        assertFalse(StreetFidoProof.verify(key, hash, data("outro.example", 0x05), sign(pair, data("outro.example", 0x05), hash)));
        byte[] other = hash.clone();
        other[0] ^= 1;
        // The signature covers the original hash but is checked against a hash with one flipped
        // bit, so it must fail.
        assertFalse(StreetFidoProof.verify(key, other, data(StreetFidoProof.RP, 0x05), sign(pair, data(StreetFidoProof.RP, 0x05), hash)));
    }

    @Test
    public void usbFidoInterfaceIsYubicoHidWithoutTheKeyboardOtpInterface() {
        // Vendor 0x1050 with HID class 3, subclass 0 and protocol 0 matches. Boot-keyboard 1/1,
        // class 11 (smart card) and any other vendor do not.
        assertTrue(StreetUsbFidoInterface.matches(0x1050, 3, 0, 0));
        assertFalse(StreetUsbFidoInterface.matches(0x1050, 3, 1, 1));
        assertFalse(StreetUsbFidoInterface.matches(0x1050, 11, 0, 0));
        assertFalse(StreetUsbFidoInterface.matches(0x1234, 3, 0, 0));
    }

    @Test
    public void nfcPayloadIsAUriRecordThatAndroidHandsToTheNfcAlias() {
        byte[] payload = StreetNfcPayload.encode();
        byte[] uri = StreetNfcPayload.URI.getBytes(StandardCharsets.UTF_8);
        assertEquals(62, payload.length);
        // The first byte is the URI length plus one for the prefix byte. 0x55 is the NDEF URI
        // record type, and prefix code 0 adds no prefix to the URI.
        assertArrayEquals(new byte[]{(byte) (uri.length + 1), 0x55, 0}, Arrays.copyOf(payload, 3));
        assertArrayEquals(uri, Arrays.copyOfRange(payload, 3, 3 + uri.length));
        // The rest of the 62 bytes is zero padding. For an N-byte URI that is 59 - N bytes.
        assertArrayEquals(new byte[62 - 3 - uri.length], Arrays.copyOfRange(payload, 3 + uri.length, 62));
        Context context = RuntimeEnvironment.getApplication();
        Intent tapped = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(StreetNfcPayload.URI)).setPackage(context.getPackageName());
        // The manifest routes an NDEF tap on the payload URI to the StreetNfcAlias activity.
        assertEquals(context.getPackageName() + ".StreetNfcAlias",
                context.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
    }

    @Test
    public void aFido20KeyEnrollsAndProvesWithPinProtocolOne() throws Exception {
        host.AndroidKeyStoreProvider.install();
        // The second argument builds the key with PIN protocol one, as the test name says.
        YubiKey key = new YubiKey("123456", 1);
        NfcYubiKeyDevice device = new NfcYubiKeyDevice(key.tag(), 1000, Executors.newSingleThreadExecutor());
        try (Ctap2Session session = StreetFidoSession.connect(device)) {
            JSONObject entry = StreetFidoSession.enroll(session, "Antiga", "123456"::toCharArray);
            // verify returns the stored entry whose credential the key proves.
            assertEquals(entry, StreetFidoSession.verify(session, new JSONArray().put(entry), "123456"::toCharArray));
            // Only the credential handle is changed, so no stored entry matches and verify gives
            // null.
            JSONObject stranger = new JSONObject(entry.toString()).put("handle", "AAAA");
            assertNull(StreetFidoSession.verify(session, new JSONArray().put(stranger), "123456"::toCharArray));
        }
    }

    private static byte[] data(String rp, int flags) throws Exception {
        // The 37 bytes are the SHA-256 of the relying party (32), one flags byte and a 4-byte
        // counter of 7.
        return ByteBuffer.allocate(37).put(MessageDigest.getInstance("SHA-256").digest(rp.getBytes(StandardCharsets.UTF_8)))
                .put((byte) flags).putInt(7).array();
    }

    private static byte[] sign(KeyPair pair, byte[] data, byte[] hash) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        // The signature covers the authenticator data followed by the client data hash, in that
        // order.
        signer.update(data);
        signer.update(hash);
        return signer.sign();
    }
}
