/*
 * Stand-in for the remote panel and its account API (https://panel-review.example,
 * https://panel.example, https://api.example), a server not rebuilt here. It runs in the start's
 * or the test's JVM as an HTTPS server on 127.0.0.1:443 with the key pair of
 * javax.net.ssl.trustStore (target/panel.p12, made by the build with keytool); jdk.net.hosts.file
 * (stand-in/hosts) points the three names at this machine. It issues pairing codes and enrollment
 * tokens, registers devices and keeps what they report, checks the sign-in stand-in's ID tokens
 * (host.Accounts), and makes the commands that host.Push delivers, their PIN sealed as the app's
 * RemotePinEnvelope opens it.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Panel {
    /** What the panel knows of a linked device. */
    public static final class Device {
        public final String id, secret;
        public volatile JSONObject state, location;
        /** The street profile the panel's owner set for this device. */
        public volatile JSONObject profile = new JSONObject(
                "{\"apps\":[],\"protections\":[\"add_user\",\"safe_boot\"],\"lock\":true}");
        public final Map<String, JSONObject> apps = new LinkedHashMap<>();
        public final Map<String, List<JSONObject>> results = new HashMap<>();
        volatile String lostSession;
        long lastHeartbeat;
        final List<Long> locationTimes = new ArrayList<>();

        Device(String id, String secret, JSONObject state) throws Exception {
            this.id = id;
            this.secret = secret;
            this.state = state;
        }
    }

    private static final long CODE_LIFETIME_MS = 600_000, HEARTBEAT_MS = 60_000, LOCATION_MS = 60_000;
    private static final int LOCATIONS_PER_HOUR = 30;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Long> CODES = new HashMap<>();
    private static final Set<String> TOKENS = new HashSet<>();
    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();
    private static boolean started;

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Starts the server once per JVM; a later class loader of the same JVM (another Robolectric
     * sandbox) takes it over with its own handler.
     */
    public static synchronized void start() throws Exception {
        if (started) return;
        HttpServer server = (HttpServer) System.getProperties().get("host.Panel");
        if (server == null) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.start();
            System.getProperties().put("host.Panel", server = https);
        } else server.removeContext("/");
        server.createContext("/", Panel::handle);
        started = true;
        // The start's -Dpanel.code and -Dpanel.token: the pairing code and the enrollment token the
        // owner made in the panel.
        String code = System.getProperty("panel.code", ""), token = System.getProperty("panel.token", "");
        if (code.matches("\\d{6}")) CODES.put(code, System.currentTimeMillis() + CODE_LIFETIME_MS);
        if (!token.isEmpty()) TOKENS.add(token);
    }

    /** A 6-digit pairing code, valid once for ten minutes. */
    public static synchronized String pairingCode() {
        String code;
        do code = String.format("%06d", RANDOM.nextInt(1_000_000)); while (CODES.containsKey(code));
        CODES.put(code, System.currentTimeMillis() + CODE_LIFETIME_MS);
        return code;
    }

    /** An enrollment token for the provisioning QR, valid once. */
    public static synchronized String enrollmentToken() {
        String token = hex(random(32)) + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
        TOKENS.add(token);
        return token;
    }

    public static synchronized Device device(String deviceId) { return DEVICES.get(deviceId); }

    /** The last device linked, or null. */
    public static synchronized Device lastDevice() {
        Device last = null;
        for (Device device : DEVICES.values()) last = device;
        return last;
    }

    public static synchronized JSONObject result(String deviceId, String commandId) {
        Device device = DEVICES.get(deviceId);
        List<JSONObject> results = device == null ? null : device.results.get(commandId);
        return results == null ? null : results.get(results.size() - 1);
    }

    /**
     * The data map of a push command for the device: fields are "name=value" of enabled,
     * packageName, mode and setting; the PIN the owner typed and issuedAt go sealed in
     * pinEnvelope.
     */
    public static synchronized Map<String, String> command(String deviceId, String pin, long issuedAt,
                                                           String action, String... fields) throws Exception {
        Device device = DEVICES.get(deviceId);
        if (device == null) throw new IllegalArgumentException("Unknown device " + deviceId);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("deviceId", deviceId);
        data.put("commandId", "cmd_" + hex(random(12)));
        data.put("action", action);
        for (String field : fields) {
            String[] kv = field.split("=", 2);
            if (!Set.of("enabled", "packageName", "mode", "setting").contains(kv[0]))
                throw new IllegalArgumentException("Unknown field " + kv[0]);
            data.put(kv[0], kv[1]);
        }
        // Rua takes the profile the owner set for the device.
        if ("street_mode".equals(action) && "true".equals(data.get("enabled")))
            data.putIfAbsent("packageName", device.profile.toString());
        if ("lost_mode".equals(action))
            device.lostSession = "true".equals(data.get("enabled")) ? data.get("commandId") : null;
        byte[] key = sha256("remote-pin-v1:" + hex(sha256(device.secret)));
        StringBuilder bound = new StringBuilder();
        for (String name : new String[]{"deviceId", "commandId", "action", "packageName", "mode", "setting", "enabled"})
            bound.append(bound.length() > 0 ? "\n" : "").append(data.getOrDefault(name, ""));
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(bound.toString().getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(new JSONObject().put("pin", pin).put("issuedAt", issuedAt)
                .toString().getBytes(StandardCharsets.UTF_8));
        data.put("pinEnvelope", Base64.getEncoder().encodeToString(iv) + "." + Base64.getEncoder().encodeToString(sealed));
        return data;
    }

    private static void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String email = authorization != null && authorization.startsWith("Bearer ")
                    ? Accounts.verifyIdToken(authorization.substring(7)) : null;
            synchronized (Panel.class) {
                answer = answer(exchange.getRequestURI().getPath(), body, email);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = error(refusal.getMessage());
        } catch (Exception malformed) {
            status = 400;
            answer = error("Pedido inválido.");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {}
    }

    private static JSONObject answer(String path, JSONObject body, String email) throws Exception {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/api/devices/register": return register(body, now);
            case "/api/mobile/account":
                return new JSONObject().put("email", signedIn(email));
            case "/api/mobile/alexa":
                signedIn(email);
                return grant(body, "all-cordless-alexa", "https://pitangui.amazon.com/api/skill/link/ALEXA_VENDOR_ID",
                        "https://layla.amazon.com/api/skill/link/ALEXA_VENDOR_ID", "https://alexa.amazon.co.jp/api/skill/link/ALEXA_VENDOR_ID");
            case "/api/mobile/google-home":
                signedIn(email);
                return grant(body, "GOOGLE_CLIENT_ID", "https://oauth-redirect.googleusercontent.com/r/GOOGLE_PROJECT_ID",
                        "https://oauth-redirect-sandbox.googleusercontent.com/r/GOOGLE_PROJECT_ID");
        }
        Device device = check(body.optString("deviceId"), body.optString("secret"), 401);
        JSONObject ok = new JSONObject().put("ok", true);
        switch (path) {
            case "/api/devices/heartbeat":
                if (now - device.lastHeartbeat < HEARTBEAT_MS)
                    return new JSONObject().put("deferred", true).put("retryAfterMs", device.lastHeartbeat + HEARTBEAT_MS - now);
                device.lastHeartbeat = now;
                device.state = reported(body);
                return ok;
            case "/api/devices/apps":
                JSONArray apps = body.getJSONArray("apps");
                for (int i = 0; i < apps.length(); i++)
                    device.apps.put(apps.getJSONObject(i).getString("packageName"), apps.getJSONObject(i));
                for (java.util.Iterator<String> keys = reported(body).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("apps")) device.state.put(key, body.get(key));
                }
                return ok;
            case "/api/devices/location":
                if (device.lostSession == null || !device.lostSession.equals(body.optString("session")))
                    throw new Refusal(409, "Modo perdido encerrado no painel.");
                device.locationTimes.removeIf(time -> time < now - 3_600_000);
                device.locationTimes.add(now);
                device.location = reported(body);
                // Past the hour's budget the device pauses until the oldest report leaves the hour.
                boolean paused = device.locationTimes.size() >= LOCATIONS_PER_HOUR;
                return new JSONObject().put("paused", paused)
                        .put("retryAfterMs", paused ? device.locationTimes.get(0) + 3_600_000 - now : LOCATION_MS);
            case "/api/devices/commands/result":
                device.results.computeIfAbsent(body.getString("commandId"), id -> new ArrayList<>()).add(reported(body));
                if (body.has("deviceState")) device.state = body.getJSONObject("deviceState");
                return ok;
            case "/api/devices/unlink":
                DEVICES.remove(device.id);
                return ok;
            case "/api/devices/street-profile/read":
                return new JSONObject().put("deviceId", device.id).put("profile", device.profile);
            default:
                throw new Refusal(404, "Endereço desconhecido.");
        }
    }

    private static JSONObject register(JSONObject body, long now) throws Exception {
        String code = body.optString("code"), token = body.optString("enrollmentToken"), secret;
        if (!code.isEmpty()) {
            Long expires = CODES.remove(code);
            if (expires == null || expires < now) throw new Refusal(403, "Código inválido ou expirado. Gere outro no painel.");
            secret = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
        } else {
            secret = body.optString("deviceSecret");
            if (secret.length() < 32) throw new Refusal(400, "Segredo do aparelho inválido.");
            if (!TOKENS.remove(token)) throw new Refusal(403, "QR de instalação inválido ou já usado. Gere outro no painel.");
        }
        String id = "dev_" + hex(random(12));
        JSONObject state = reported(body);
        state.remove("code");
        state.remove("enrollmentToken");
        state.remove("deviceSecret");
        DEVICES.put(id, new Device(id, secret, state));
        JSONObject answer = new JSONObject().put("deviceId", id);
        return code.isEmpty() ? answer : answer.put("secret", secret);
    }

    /** An authorization code for a voice assistant, for a signed-in account and a linked device. */
    private static JSONObject grant(JSONObject body, String clientId, String... redirects) throws Exception {
        Device device = check(body.optString("deviceId"), body.optString("deviceSecret"), 403);
        if (!clientId.equals(body.optString("clientId")) || !List.of(redirects).contains(body.optString("redirectUri"))
                || !body.optBoolean("consent")) throw new Refusal(400, "Pedido de vinculação inválido.");
        return new JSONObject().put("code", Base64.getUrlEncoder().withoutPadding().encodeToString(random(32)));
    }

    private static String signedIn(String email) {
        if (email == null) throw new Refusal(401, "Sessão inválida. Entre novamente.");
        return email;
    }

    private static Device check(String deviceId, String secret, int status) {
        Device device = DEVICES.get(deviceId);
        if (device == null || !MessageDigest.isEqual(device.secret.getBytes(StandardCharsets.UTF_8),
                secret.getBytes(StandardCharsets.UTF_8))) throw new Refusal(status, "Aparelho não vinculado ao painel.");
        return device;
    }

    /** What the device sent, without its credentials. */
    private static JSONObject reported(JSONObject body) throws Exception {
        JSONObject kept = new JSONObject(body.toString());
        kept.remove("secret");
        kept.remove("fcmToken");
        return kept;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
