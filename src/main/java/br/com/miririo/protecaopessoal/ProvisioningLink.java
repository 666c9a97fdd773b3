/*
 * Keeps one pending enrollment in private shared preferences: the panel's token plus a random
 * secret, sealed with LocalCredentialCipher. prepare must run before link. link opens the entry
 * and enrolls through RemoteDeviceManager. It deletes the entry only after a successful
 * enrollment, so a failed attempt can be retried with the same token and secret.
 */
package br.com.miririo.protecaopessoal;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;

final class ProvisioningLink {
  private static final String STORE = "provisioning_link";
  private static final String PENDING = "pending";

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  static boolean pending(Context context) {
    return prefs(context).contains(PENDING);
  }

  /**
   * Synchronized so that two callers, such as the intent path and a QR scan, cannot interleave the
   * read, compare and write of the pending entry.
   */
  static synchronized void prepare(Context context, String enrollmentToken) throws Exception {
    if (SecurePrefs.isRemoteLinked(context)) return;
    // Accepted form: 64 lowercase hex characters, a dot, then 43 base64url characters.
    if (enrollmentToken == null || !enrollmentToken.matches("[a-f0-9]{64}\\.[A-Za-z0-9_-]{43}")) {
      throw new IllegalArgumentException();
    }
    String existing = prefs(context).getString(PENDING, "");
    if (!existing.isEmpty()) {
      String saved;
      try {
        saved = new JSONObject(LocalCredentialCipher.open(existing)).optString("token");
      } catch (Exception unreadable) {
        saved = null;
      }
      // The same token keeps its stored secret, so retries present the same secret. A different
      // token, or an entry that can no longer be opened, is replaced.
      if (enrollmentToken.equals(saved)) return;
    }
    // 32 random bytes encode to 43 base64url characters without padding.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    JSONObject value = new JSONObject()
      .put("token", enrollmentToken)
      .put("secret", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
    // commit writes synchronously, and a false result becomes an exception, so callers never go on
    // to link unless the secret was stored.
    if (!prefs(context).edit().putString(PENDING, LocalCredentialCipher.seal(value.toString())).commit()) {
      throw new IllegalStateException();
    }
  }

  static void link(Context context, RemoteDeviceManager.Callback callback) {
    if (!PolicyController.isDeviceOwner(context)) {
      callback.complete(false, "Gerenciamento do aparelho não confirmado.");
      return;
    }
    if (SecurePrefs.isRemoteLinked(context)) {
      callback.complete(true, "Aparelho vinculado. Ao abrir Ferramentas, cadastre seu PIN.");
      return;
    }
    try {
      // With no pending entry the empty string is passed to open; any failure while opening or
      // parsing ends in the catch below.
      JSONObject value = new JSONObject(LocalCredentialCipher.open(prefs(context).getString(PENDING, "")));
      RemoteDeviceManager.enroll(context, value.getString("token"), value.getString("secret"), (ok, message) -> {
        // The entry is kept on failure so a retry presents the same secret.
        if (ok) prefs(context).edit().remove(PENDING).commit();
        callback.complete(ok, message);
      });
    } catch (Exception error) {
      callback.complete(false, "Vínculo pendente indisponível. Use um novo QR de instalação.");
    }
  }
}
