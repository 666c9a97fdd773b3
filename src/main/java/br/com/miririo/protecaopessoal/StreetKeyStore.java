/*
 * Keeps the enrolled key records as one JSON array, sealed by LocalCredentialCipher in private
 * preferences. keys decrypts the array and, while a non-empty legacy secret exists, adds a
 * placeholder record with id legacy and type recadastrar. confirm and remove rewrite the whole
 * array through save, and count reports only fido2 records. The read-modify-write methods are
 * class-synchronized, so concurrent edits do not drop each other.
 */
package br.com.miririo.protecaopessoal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class StreetKeyStore {
    static synchronized JSONArray keys(Context context) throws Exception {
        String sealed = context.getSharedPreferences("street_key_private", Context.MODE_PRIVATE).getString("keys", "");
        // An absent value gives an empty list; anything LocalCredentialCipher.open or the JSON
        // parser throws reaches the caller.
        JSONArray result = sealed.isEmpty() ? new JSONArray() : new JSONArray(LocalCredentialCipher.open(sealed));
        if (!context.getSharedPreferences("street_key_private", Context.MODE_PRIVATE).getString("secret", "").isEmpty()) {
            boolean found = false;
            for (int i = 0; i < result.length(); i++) {
                if ("legacy".equals(result.getJSONObject(i).optString("id"))) found = true;
            }
            if (!found) {
                result.put(new JSONObject().put("id", "legacy")
                        .put("name", "YubiKey anterior").put("type", "recadastrar"));
            }
        }
        return result;
    }

    private static void save(Context context, JSONArray array) throws Exception {
        if (!context.getSharedPreferences("street_key_private", Context.MODE_PRIVATE).edit()
                .putString("keys", LocalCredentialCipher.seal(array.toString())).commit()) {
            throw new Exception("Não foi possível salvar as chaves.");
        }
    }

    static synchronized void confirm(Context context, JSONObject key) throws Exception {
        // Because keys adds the placeholder, saving here also stores it. Matching ids are replaced
        // in place: [A, B] with a new B gives [A, B'], and a new id C is appended.
        JSONArray keys = keys(context);
        JSONArray next = new JSONArray();
        boolean replaced = false;
        for (int i = 0; i < keys.length(); i++) {
            JSONObject item = keys.getJSONObject(i);
            if (item.getString("id").equals(key.getString("id"))) {
                next.put(key);
                replaced = true;
            } else {
                next.put(item);
            }
        }
        if (!replaced) next.put(key);
        save(context, next);
    }

    static synchronized void remove(Context context, String id) throws Exception {
        JSONArray keys = keys(context), next = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            if (!id.equals(keys.getJSONObject(i).getString("id"))) next.put(keys.getJSONObject(i));
        }
        save(context, next);
        // Removing the legacy record also drops the secret; otherwise keys would add the
        // placeholder back on the next read.
        if ("legacy".equals(id)) {
            context.getSharedPreferences("street_key_private", Context.MODE_PRIVATE).edit().remove("secret").commit();
        }
    }

    static int count(Context context) {
        try {
            JSONArray keys = keys(context);
            int result = 0;
            for (int i = 0; i < keys.length(); i++) if ("fido2".equals(keys.getJSONObject(i).optString("type"))) result++;
            return result;
        } catch (Exception ignored) {
            // -1 means the list could not be read, which keeps it distinct from 0 enrolled keys.
            return -1;
        }
    }
}
