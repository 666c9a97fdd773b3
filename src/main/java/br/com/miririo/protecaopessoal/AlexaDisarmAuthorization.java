/*
 * Accepts a signed voice request only if it uses the expected protocol and turns street mode off
 * with no package, mode or setting. signedAt must be positive and lie from now minus 120000 to now
 * plus 30000.
 */
package br.com.miririo.protecaopessoal;

import java.util.Map;

final class AlexaDisarmAuthorization {
    static boolean accepts(String protocol, long signedAt, long now, Map<String, String> params) {
        return "alexa-voice-code-v1".equals(protocol)
            && signedAt > 0
            && signedAt >= now - 120000
            && signedAt <= now + 30000
            && "street_mode".equals(params.get("action"))
            && "false".equals(params.get("enabled"))
            && empty(params.get("packageName"))
            && empty(params.get("mode"))
            && empty(params.get("setting"));
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
