/*
 * Host side of the sign-in stand-in (see com.google.firebase.auth.FirebaseAuth): the accounts it
 * holds (stubs/resources/stand-in/accounts.txt), TOTP codes (RFC 6238, SHA-1, 30 s, 6 digits) and
 * ID tokens signed with a key of this run, which the stand-in panel checks.
 * `java -cp <classpath> host.Accounts <e-mail>` prints the account's current TOTP code.
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Accounts {
    public static final class Account {
        public final String email, password, totpSecret, factorName;

        Account(String email, String password, String totpSecret, String factorName) {
            this.email = email;
            this.password = password;
            this.totpSecret = totpSecret;
            this.factorName = factorName;
        }

        public String factorUid() { return "totp-" + Integer.toHexString(email.hashCode()); }
    }

    private static final long TOKEN_LIFETIME_MS = 3_600_000L;
    /**
     * Made anew on each class load, so tokens signed in an earlier run never verify.
     */
    private static final byte[] TOKEN_KEY = new SecureRandom().generateSeed(32);
    private static final Map<String, Account> ACCOUNTS = load();

    private static Map<String, Account> load() {
        Map<String, Account> accounts = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Accounts.class.getResourceAsStream("/stand-in/accounts.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] part = line.split("\\s+", 4);
                accounts.put(part[0].toLowerCase(Locale.ROOT), new Account(part[0], part[1],
                        part.length > 2 ? part[2] : null, part.length > 3 ? part[3] : null));
            }
        } catch (Exception error) {
            throw new IllegalStateException("stand-in/accounts.txt", error);
        }
        return accounts;
    }

    public static Account find(String email) {
        return email == null ? null : ACCOUNTS.get(email.trim().toLowerCase(Locale.ROOT));
    }

    public static String totp(String base32Secret, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000L).array());
            int offset = h[h.length - 1] & 0x0f;
            int value = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16)
                    | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
            return String.format(Locale.ROOT, "%06d", value % 1_000_000);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Accepts the code of the current 30-second step or of the one before or after it. */
    public static boolean totpMatches(String base32Secret, String code, long timeMillis) {
        for (int step = -1; step <= 1; step++)
            if (totp(base32Secret, timeMillis + step * 30_000L).equals(code)) return true;
        return false;
    }

    private static byte[] base32(String text) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteBuffer out = ByteBuffer.allocate(text.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : text.toUpperCase(Locale.ROOT).toCharArray()) {
            int value = alphabet.indexOf(c);
            if (value < 0) continue;
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        byte[] result = new byte[out.position()];
        out.flip();
        out.get(result);
        return result;
    }

    /**
     * Not a Firebase JWT: the URL-safe Base64 of the e-mail and the expiry joined by a newline, a
     * dot, then an HMAC-SHA256 of that text with TOKEN_KEY.
     */
    public static String idToken(String email) {
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (email + "\n" + (System.currentTimeMillis() + TOKEN_LIFETIME_MS)).getBytes(StandardCharsets.UTF_8));
        return body + "." + sign(body);
    }

    /** The e-mail of a valid, unexpired ID token of an account still held, or null. */
    public static String verifyIdToken(String token) {
        try {
            String[] part = token.split("\\.");
            if (part.length != 2 || !MessageDigest.isEqual(sign(part[0]).getBytes(StandardCharsets.UTF_8),
                    part[1].getBytes(StandardCharsets.UTF_8))) return null;
            String[] claims = new String(Base64.getUrlDecoder().decode(part[0]), StandardCharsets.UTF_8).split("\n");
            if (Long.parseLong(claims[1]) < System.currentTimeMillis()) return null;
            Account account = find(claims[0]);
            return account == null ? null : account.email;
        } catch (Exception error) {
            return null;
        }
    }

    private static String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static void main(String[] args) {
        Account account = find(args[0]);
        System.out.println(account == null || account.totpSecret == null ? "no authenticator" : totp(account.totpSecret, System.currentTimeMillis()));
    }
}
