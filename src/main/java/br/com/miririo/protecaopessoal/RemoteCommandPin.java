/*
 * Checks the PIN confirmation attached to a remote command. It throws IllegalStateException with a
 * user-facing message on any rejection and returns normally when the command may go ahead. The
 * envelope is opened with the device secret and bound to the command fields, then checked for
 * freshness, lockout and the PIN itself.
 */
package br.com.miririo.protecaopessoal;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

final class RemoteCommandPin {
  static void verify(Context context, Map<String,String> data) throws Exception {
    String envelope = data.get("pinEnvelope");
    if (envelope == null || envelope.length() > 1024) throw new IllegalStateException("Confirme esta ação com o PIN no painel atualizado.");
    String plaintext = RemotePinEnvelope.open(envelope, SecurePrefs.remoteDeviceSecret(context), data);
    JSONObject payload = new JSONObject(plaintext);
    // Math.abs tolerates clock skew in either direction; a missing issuedAt reads as 0, so age
    // equals the current epoch time and always fails.
    long age = Math.abs(System.currentTimeMillis() - payload.optLong("issuedAt"));
    if (age > 120_000L) throw new IllegalStateException("Confirmação expirada. Envie novamente pelo painel.");
    // Enabling street mode needs only a valid, fresh envelope; lockout and PIN are not checked.
    if ("street_mode".equals(data.get("action")) && "true".equals(data.get("enabled"))) return;
    long retry = SecurePrefs.blockedRemaining(context);
    // Rounds remaining milliseconds up to whole seconds, e.g. 1500 gives 2.
    if (retry > 0) throw new IllegalStateException("PIN bloqueado. Aguarde " + ((retry + 999) / 1000) + " segundos.");
    String pin = payload.optString("pin");
    if (!pin.matches("\\d{4,8}") || !SecurePrefs.verifyPin(context, pin)) {
      SecurePrefs.recordFailure(context);
      throw new IllegalStateException("PIN incorreto. Nenhuma alteração foi realizada.");
    }
    SecurePrefs.clearFailures(context);
  }
}
