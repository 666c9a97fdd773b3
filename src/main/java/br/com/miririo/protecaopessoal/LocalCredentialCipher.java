/*
 * Encrypts and decrypts short strings with an AES-GCM key kept in the Android Keystore under a
 * fixed alias. seal creates the key on first use and returns PREFIX, the Base64 IV, a colon, and
 * the Base64 ciphertext with its tag. open checks that shape and decrypts with the existing key,
 * failing if the key was never created. Both bind the alias as associated data, so text sealed
 * under another alias fails authentication.
 */
package br.com.miririo.protecaopessoal;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Android Keystore AES-GCM envelope for credentials retained on this device. */
final class LocalCredentialCipher {
    static final String PREFIX = "ks1:";
    private static final String ALIAS = "miririo.remote-credential.v1";

    /**
     * Synchronized so two first-time callers cannot both generate the key.
     */
    private static synchronized SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS))
            return (SecretKey) keyStore.getKey(ALIAS, null);
        if (!create) throw new IllegalStateException("Chave local indispon?vel.");
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    static String seal(String plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        // Must be called before doFinal, and open must feed the same bytes or decryption fails.
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        return PREFIX + Base64.getEncoder().encodeToString(cipher.getIV()) + ":" +
            Base64.getEncoder().encodeToString(
                cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    static String open(String sealed) throws Exception {
        if (!sealed.startsWith(PREFIX))
            throw new IllegalArgumentException("Credencial local inv?lida.");
        // The -1 limit keeps trailing empty parts, so "ks1:abc:" gives two parts, "abc" and "",
        // instead of one.
        String[] parts = sealed.substring(PREFIX.length()).split(":", -1);
        if (parts.length != 2) throw new IllegalArgumentException("Credencial local inv?lida.");
        byte[] iv = Base64.getDecoder().decode(parts[0]);
        // GCM IVs here are 12 bytes, and 128 is the tag length in bits.
        if (iv.length != 12) throw new IllegalArgumentException("Credencial local inv?lida.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        // doFinal throws when the ciphertext, tag or associated data do not match.
        return new String(cipher.doFinal(Base64.getDecoder().decode(parts[1])),
            StandardCharsets.UTF_8);
    }
}
