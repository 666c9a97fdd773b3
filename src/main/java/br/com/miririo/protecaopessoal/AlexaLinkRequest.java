/*
 * Parses an account-linking authorization URL and returns its redirect and state, or null when any
 * check fails. Only an https URL on the panel host at /alexa/app with no port, user info or
 * fragment is accepted. Its query pairs are decoded into a map, and the request must ask for
 * response_type code with the expected client id, a nonempty state of at most 2048 characters, an
 * empty or "modes" scope, no PKCE parameters, and one of three fixed redirect URIs.
 */
package br.com.miririo.protecaopessoal;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class AlexaLinkRequest {
    final String redirect, state;

    private AlexaLinkRequest(String redirect, String state) {
        this.redirect = redirect;
        this.state = state;
    }

    /**
     * Never throws: URI syntax and decoding errors fall into the catch and give null. The
     * 4096-character cap is checked before parsing.
     */
    static AlexaLinkRequest parse(String raw) {
        try {
            if (raw == null || raw.length() > 4096) return null;
            URI uri = new URI(raw);
            if (!"https".equals(uri.getScheme()) || !"panel.example".equals(uri.getHost())
                    || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null
                    || !"/alexa/app".equals(uri.getPath())) return null;
            Map<String, String> params = new HashMap<>();
            // A URL without a query cannot carry the required parameters, so it is rejected before
            // the split.
            if (uri.getRawQuery() == null) return null;
            for (String part : uri.getRawQuery().split("&")) {
                // The limit of 2 keeps any '=' inside the value, so "a=b=c" gives key a and value
                // "b=c". A bare key such as "state" maps to an empty value.
                String[] kv = part.split("=", 2);
                // Repeated query parameters are rejected.
                if (params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8.name()), URLDecoder.decode(kv.length == 2 ? kv[1] : "", StandardCharsets.UTF_8.name())) != null) return null;
            }
            // A missing redirect_uri gives null, which fails every equality check below.
            String redirect = params.get("redirect_uri"), state = params.get("state"), scope = params.get("scope");
            if (!"code".equals(params.get("response_type")) || !"ALEXA_CLIENT_ID".equals(params.get("client_id"))
                    || state == null || state.isEmpty() || state.length() > 2048 || (scope != null && !scope.isEmpty() && !"modes".equals(scope))
                    || params.containsKey("code_challenge") || params.containsKey("code_challenge_method")) return null;
            if (!"https://pitangui.amazon.com/api/skill/link/ALEXA_VENDOR_ID".equals(redirect)
                    && !"https://layla.amazon.com/api/skill/link/ALEXA_VENDOR_ID".equals(redirect)
                    && !"https://alexa.amazon.co.jp/api/skill/link/ALEXA_VENDOR_ID".equals(redirect)) return null;
            return new AlexaLinkRequest(redirect, state);
        } catch (Exception ignored) { return null; }
    }
}
