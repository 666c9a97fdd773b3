/*
 * Decrypts a PIN envelope of the form iv.ciphertext, both standard base64, with AES-GCM and a
 * 128-bit tag. The key is SHA-256 of "remote-pin-v1:" followed by the lowercase hex SHA-256 of the
 * device secret. The command fields are authenticated as additional data, so an envelope opens
 * only for the exact command it was made for.
 */
package br.com.miririo.protecaopessoal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RemotePinEnvelope {
  static String open(String envelope, String deviceSecret, Map<String,String> command) throws Exception {
    // Limit -1 keeps trailing empty parts, so "a." splits into two parts rather than one.
    String[] parts = envelope.split("\\.", -1);
    if (parts.length != 2) throw new IllegalStateException("Autorização inválida.");
    byte[] secretHash = MessageDigest.getInstance("SHA-256").digest(deviceSecret.getBytes(StandardCharsets.UTF_8));
    StringBuilder keyMaterial = new StringBuilder();
    // The 64-character lowercase hex text, not the raw digest bytes, is what gets hashed into the
    // key.
    for (byte value : secretHash) keyMaterial.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    byte[] key = MessageDigest.getInstance("SHA-256").digest(("remote-pin-v1:" + keyMaterial).getBytes(StandardCharsets.UTF_8));
    StringBuilder additionalData = new StringBuilder();
    // The sender must join these seven values in this order with newlines. A newline is added only
    // once something has been appended, so leading missing values add none; deviceId "d",
    // commandId "c", action "a" with the rest missing gives "d\nc\na\n\n\n\n".
    for (String name : new String[]{"deviceId","commandId","action","packageName","mode","setting","enabled"}) {
      if (additionalData.length() > 0) additionalData.append('\n');
      String value = command.get(name);
      additionalData.append(value == null ? "" : value);
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
      new GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])));
    cipher.updateAAD(additionalData.toString().getBytes(StandardCharsets.UTF_8));
    // doFinal throws if the key, IV, additional data or ciphertext do not match, so an altered
    // command is rejected rather than decrypted.
    return new String(cipher.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8);
  }
}
