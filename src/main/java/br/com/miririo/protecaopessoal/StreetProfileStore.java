/*
 * Keeps one encrypted panel profile in private preferences, bound to the remote device id it was
 * saved for. save validates and seals the JSON profile; read returns the plaintext only while the
 * device is still linked with the same id, and an empty string otherwise.
 */
package br.com.miririo.protecaopessoal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class StreetProfileStore {
    private static final String PREFERENCES = "street_panel_profile";

    static String read(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            // A profile saved for another device id, or kept after unlinking, is ignored rather
            // than deleted.
            if (!SecurePrefs.isRemoteLinked(context)
                    || !SecurePrefs.remoteDeviceId(context).equals(prefs.getString("deviceId", ""))) return "";
            String sealed = prefs.getString("profile", "");
            return sealed.isEmpty() ? "" : LocalCredentialCipher.open(sealed);
        } catch (Exception e) {
            return "";
        }
    }

    static void save(Context context, JSONObject source) throws Exception {
        String deviceId = SecurePrefs.remoteDeviceId(context);
        // getString throws if "deviceId" is missing, so that case fails with a JSON error instead
        // of this message.
        if (!SecurePrefs.isRemoteLinked(context) || !deviceId.equals(source.getString("deviceId"))) {
            throw new Exception("Perfil pertence a outro aparelho.");
        }
        JSONObject profile = source.getJSONObject("profile");
        // Limita o tamanho e as listas do perfil; "lock" precisa ser booleano.
        if (profile.toString().length() > 1_800
                || profile.getJSONArray("apps").length() > 20
                || profile.getJSONArray("protections").length() > 12
                || !(profile.get("lock") instanceof Boolean)) {
            throw new Exception("Perfil inválido.");
        }
        // O perfil é guardado cifrado; falha na gravação é tratada como erro.
        if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("deviceId", deviceId)
                .putString("profile", LocalCredentialCipher.seal(profile.toString()))
                .commit()) throw new Exception("Não foi possível salvar o perfil do painel.");
    }
}
