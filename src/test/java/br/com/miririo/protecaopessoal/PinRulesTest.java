/*
 * Checks the PIN rules in SecurePrefs, the sealing of stored secrets by LocalCredentialCipher, and
 * RemoteCommandPin's checks on the PIN envelopes that come with remote commands. Envelopes are
 * built by seal(), which derives an AES-GCM key from SECRET and binds the command's fields as
 * associated data. For that reason SECRET must be registered through saveRemoteLink before any
 * envelope can be opened. Consent version 1 is written before each test.
 */
package br.com.miririo.protecaopessoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PIN rules and the sealed secrets that the PIN gates and the panel's commands rest on. */
@RunWith(RobolectricTestRunner.class)
public class PinRulesTest {
    /**
     * Must be the same secret given to saveRemoteLink, because seal() derives the envelope key
     * from it.
     */
    private static final String SECRET = "device-secret-123";
    private Context context;

    @Before
    public void setUp() {
        host.AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
    }

    @Test
    public void pinIsFourToEightDigitsAndFailuresLockWithDoublingDelay() {
        // Three digits, nine digits, a letter and null are each refused.
        for (String bad : new String[]{"123", "123456789", "12a4", null})
            assertThrows(IllegalArgumentException.class, () -> SecurePrefs.savePin(context, bad));
        SecurePrefs.savePin(context, "4321");
        assertTrue(SecurePrefs.verifyPin(context, "4321"));
        assertFalse(SecurePrefs.verifyPin(context, "1234"));
        // These four failures leave no block. That also requires the refused verifyPin call above
        // not to count as a failure.
        for (int i = 0; i < 4; i++) SecurePrefs.recordFailure(context);
        assertEquals(0, SecurePrefs.blockedRemaining(context));
        SecurePrefs.recordFailure(context);
        // The fifth failure blocks for at most 30,000 ms; the lower bound allows 5 s for elapsed
        // test time.
        long fifth = SecurePrefs.blockedRemaining(context);
        assertTrue(fifth > 25_000 && fifth <= 30_000);
        SecurePrefs.recordFailure(context);
        // A sixth failure lengthens the block beyond 55,000 ms, about double the fifth's 30 s.
        assertTrue(SecurePrefs.blockedRemaining(context) > 55_000);
        // Saving a new PIN, here the eight-digit maximum, clears the block.
        SecurePrefs.savePin(context, "87654321");
        assertEquals(0, SecurePrefs.blockedRemaining(context));
    }

    @Test
    public void deviceSecretIsSealedInTheKeystoreAndLegacyPlaintextIsMigrated() throws Exception {
        String sealed = LocalCredentialCipher.seal("segredo");
        assertTrue(sealed.startsWith(LocalCredentialCipher.PREFIX));
        // Sealing the same text twice gives different output, so sealed values cannot be compared
        // for equality.
        assertNotEquals(sealed, LocalCredentialCipher.seal("segredo"));
        assertEquals("segredo", LocalCredentialCipher.open(sealed));
        // The character six places from the end is swapped between A and B, so the text always
        // changes; opening it must then fail.
        int at = sealed.length() - 6;
        String tampered = sealed.substring(0, at) + (sealed.charAt(at) == 'A' ? 'B' : 'A') + sealed.substring(at + 1);
        assertThrows(Exception.class, () -> LocalCredentialCipher.open(tampered));

        SecurePrefs.saveRemoteLink(context, "dev_0123456789abcdef01234567", SECRET);
        String stored = prefs().getString("remote_device_secret", "");
        // The stored secret starts with ks1: and does not contain the plaintext.
        assertTrue(stored.startsWith("ks1:") && !stored.contains(SECRET));
        assertTrue(SecurePrefs.isRemoteLinked(context));
        // A plaintext value put straight into the preference is returned as is by
        // remoteDeviceSecret. That same read rewrites it in sealed form with the ks1: prefix.
        prefs().edit().putString("remote_device_secret", "legacy").commit();
        assertEquals("legacy", SecurePrefs.remoteDeviceSecret(context));
        assertTrue(prefs().getString("remote_device_secret", "").startsWith("ks1:"));
    }

    @Test
    public void commandPinEnvelopeIsCheckedForFieldsAgePinAndLock() throws Exception {
        SecurePrefs.saveRemoteLink(context, "dev_0123456789abcdef01234567", SECRET);
        SecurePrefs.savePin(context, "2468");
        long now = System.currentTimeMillis();
        // A well-formed lock envelope with the right PIN, issued now, passes.
        RemoteCommandPin.verify(context, command("lock", "2468", now));

        Map<String, String> changed = command("lock", "2468", now);
        // Changing action after sealing changes the associated data the envelope was bound to, so
        // opening it fails.
        changed.put("action", "find_device");
        assertThrows(Exception.class, () -> RemoteCommandPin.verify(context, changed));
        // An envelope issued 121 s ago is already past the allowed age.
        assertMessage("Confirmação expirada", command("lock", "2468", now - 121_000));
        assertMessage("PIN incorreto", command("lock", "1357", now));
        // A command with no envelope at all is refused with a request to confirm.
        assertMessage("Confirme esta ação", new HashMap<>());
        // Four failures, plus at least one counted from the refused attempts above, reach the five
        // that block. After that, even the right PIN is refused.
        for (int i = 0; i < 4; i++) SecurePrefs.recordFailure(context);
        assertMessage("PIN bloqueado", command("lock", "2468", now));

        // Turning street mode on is accepted with an envelope that holds only issuedAt and no PIN.
        // The envelope is sealed again after enabled is added, so that field is part of the
        // associated data.
        Map<String, String> street = command("street_mode", "", now);
        street.put("enabled", "true");
        street.put("pinEnvelope", seal(street, new JSONObject().put("issuedAt", now)));
        RemoteCommandPin.verify(context, street);
    }

    /**
     * Passes only if verify throws and its message starts with the given text; the full message is
     * used as the failure text.
     */
    private void assertMessage(String start, Map<String, String> data) {
        Exception error = assertThrows(Exception.class, () -> RemoteCommandPin.verify(context, data));
        assertTrue(error.getMessage(), error.getMessage().startsWith(start));
    }

    /**
     * The preference file in which SecurePrefs keeps the remote device secret.
     */
    private android.content.SharedPreferences prefs() {
        return context.getSharedPreferences("device_owner_private_settings", Context.MODE_PRIVATE);
    }

    private static Map<String, String> command(String action, String pin, long issuedAt) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("deviceId", "dev_0123456789abcdef01234567");
        // The command id is built from issuedAt and the PIN, so calls with equal values give equal
        // ids.
        data.put("commandId", "cmd-" + issuedAt + pin);
        data.put("action", action);
        data.put("pinEnvelope", seal(data, new JSONObject().put("pin", pin).put("issuedAt", issuedAt)));
        return data;
    }

    /** The panel's side of RemotePinEnvelope. */
    private static String seal(Map<String, String> data, JSONObject payload) throws Exception {
        // The key is the SHA-256 of remote-pin-v1: followed by the lowercase hex SHA-256 of
        // SECRET, which gives 32 bytes and so an AES-256 key.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("remote-pin-v1:" + hex).getBytes(StandardCharsets.UTF_8));
        StringBuilder aad = new StringBuilder();
        // The associated data is these seven fields in fixed order, newline separated, with absent
        // ones as empty strings. The device must build the same text, or decryption fails.
        for (String name : new String[]{"deviceId", "commandId", "action", "packageName", "mode", "setting", "enabled"})
            aad.append(aad.length() > 0 ? "\n" : "").append(data.getOrDefault(name, ""));
        // A fresh random 12-byte IV is used for each envelope, with a 128-bit GCM tag.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad.toString().getBytes(StandardCharsets.UTF_8));
        // The result is the Base64 IV, a dot, then the Base64 of the ciphertext with its tag
        // appended.
        return Base64.getEncoder().encodeToString(iv) + "." + Base64.getEncoder().encodeToString(
                cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
