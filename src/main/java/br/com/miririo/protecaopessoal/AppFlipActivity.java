/*
 * Handles an App Flip account-link request from a Google app. The caller is validated before the
 * base onCreate. The account(email) override then builds a consent screen. On agreement it gets a
 * fresh Firebase ID token and posts the device credentials to the panel's google-home endpoint on
 * a background thread. A 43-character code from the reply goes back to the caller as
 * AUTHORIZATION_CODE with RESULT_OK. A refusal, cancel or failure finishes with result code -2 and
 * an ERROR_TYPE/ERROR_CODE pair. The redirect field set during validation is reused in the request
 * body.
 */
package br.com.miririo.protecaopessoal;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppFlipActivity extends AccountActivity {
    /**
     * A single thread runs link requests one at a time off the main thread. It is shut down in
     * onDestroy.
     */
    private final ExecutorService linkNetwork = Executors.newSingleThreadExecutor();
    private String redirect;
    /**
     * sending is never cleared, so the agree button can start linking only once per activity
     * instance.
     */
    private boolean sending, validCaller;

    @Override public void onCreate(Bundle state) {
        // Runs before super.onCreate so that validCaller is already set before any base-class code
        // runs.
        validCaller = validateRequest();
        super.onCreate(state);
        if (!validCaller) error(3, 8);
    }

    /**
     * Returns true only when every check passes and a certificate matches. Any exception, such as
     * an unknown package, gives false.
     */
    private boolean validateRequest() {
        try {
            // getCallingActivity is null unless the activity was started for a result, so a caller
            // that expects no result is refused.
            if (getCallingActivity() == null) return false;
            String pkg = getCallingActivity().getPackageName();
            if (!AppFlipCallers.knownPackage(pkg)) return false;
            if (!"br.com.miririo.protecaopessoal.APP_FLIP".equals(getIntent().getAction())) return false;
            if (!"GOOGLE_CLIENT_ID".equals(getIntent().getStringExtra("CLIENT_ID"))) return false;
            redirect = getIntent().getStringExtra("REDIRECT_URI");
            if (!"https://oauth-redirect.googleusercontent.com/r/GOOGLE_PROJECT_ID".equals(redirect)
                    && !"https://oauth-redirect-sandbox.googleusercontent.com/r/GOOGLE_PROJECT_ID".equals(redirect)) return false;
            // The scope extra may be absent. Each entry must be "modes" or empty, so {"modes", ""}
            // passes and {"modes", "x"} fails.
            String[] scopes = getIntent().getStringArrayExtra("SCOPE");
            if (scopes != null) for (String scope : scopes) {
                if (!"modes".equals(scope) && !scope.isEmpty()) return false;
            }
            Signature[] signatures;
            // On API 28 and later, a package with several signers is refused. The signing history
            // covers the current certificate and any earlier rotated ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo info = getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                if (info == null || info.hasMultipleSigners()) return false;
                signatures = info.getSigningCertificateHistory();
            } else signatures = getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null) return false;
            // Accept the caller if any certificate's SHA-256 matches a pinned fingerprint.
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                // Produces uppercase hex with two digits per byte, so a 32-byte digest becomes the
                // 64-character form that AppFlipCallers compares.
                for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02X", b));
                if (AppFlipCallers.accepts(pkg, hex.toString())) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    @Override protected void account(String email) {
        // An unvalidated caller gets no consent UI; the activity finishes with the same error as
        // in onCreate.
        if (!validCaller) {
            error(3, 8);
            return;
        }
        LinearLayout page = Ui.column(this, 24);
        page.setBackgroundColor(Ui.BACKGROUND);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BACKGROUND);
        // Fill viewport lets the column stretch to full screen height when the content is shorter.
        scroll.setFillViewport(true);
        scroll.addView(page);
        setContentView(scroll);
        Ui.applyInsets(scroll);
        add(page, Ui.text(this, "Google Home", 28, Ui.TEXT, true));
        add(page, Ui.text(this, "Conecte sua proteção à sua casa.", 15, Ui.MUTED, false));
        add(page, Ui.infoCard(this, "account", "Conta All Cordless", email));
        add(page, Ui.infoCard(this, "link", "Controle por voz", "O Google poderá controlar os modos Rua e Casa deste celular."));
        add(page, Ui.infoCard(this, "shield", "Modo Casa protegido", "Casa exige seu PIN. Ele passa pelo Google e pelo servidor para ser validado no aparelho."));
        add(page, Ui.infoCard(this, "apps", "Aplicativos com PIN",
                "Todos os aplicativos permitidos, incluindo novos apps, terão cenas para ocultar e mostrar automaticamente, "
                        + "sem seleção manual ou interruptores individuais. Ambas as ações exigem seu PIN de seis dígitos "
                        + "e o Modo Casa."));
        add(page, Ui.text(this, "Compartilhamos o vínculo, os modos e os nomes dos aplicativos permitidos atuais e futuros. "
                + "Apps essenciais do sistema ficam excluídos e sua localização não é enviada. "
                + "Seu PIN passa pelo Google e pelo servidor para validação no celular. Você pode revogar o acesso no Google Home.",
                14, Ui.MUTED, false));
        TextView links = Ui.text(this, "", 14, Ui.CYAN, false);
        links.setText(Html.fromHtml("<a href='https://privacy.example'>Privacidade All Cordless</a>"
                + " · <a href='https://policies.google.com/privacy'>Privacidade Google</a>", Html.FROM_HTML_MODE_LEGACY));
        links.setMovementMethod(LinkMovementMethod.getInstance());
        add(page, links);
        TextView status = Ui.text(this, "", 14, Ui.AMBER, false);
        add(page, status);
        Button agree = Ui.primaryButton(this, "Concordar e vincular");
        add(page, agree);
        // Linking needs both recorded privacy consent and a prior remote link of this phone.
        // Without them the agree button stays disabled and the status explains why, while cancel
        // and change-account still work.
        if (!PrivacyConsent.granted(this) || !SecurePrefs.isRemoteLinked(this)) {
            agree.setEnabled(false);
            status.setText("Vincule primeiro este celular à sua conta All Cordless.");
        }
        agree.setOnClickListener(v -> {
            // Setting the flag and disabling the button together stop a second tap from starting
            // another request before link finishes the activity.
            if (sending) return;
            sending = true;
            agree.setEnabled(false);
            status.setText("Vinculando…");
            link();
        });
        Button cancel = Ui.secondaryButton(this, "Cancelar");
        cancel.setOnClickListener(v -> error(2, 13));
        add(page, cancel);
        Button change = Ui.secondaryButton(this, "Usar outra conta");
        // Signs out before finishing, so the next attempt starts without the current Firebase
        // user.
        change.setOnClickListener(v -> { FirebaseAuth.getInstance().signOut(); error(1, 16); });
        add(page, change);
    }

    private void add(LinearLayout page, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Ui.dp(this, 14);
        // Buttons get a fixed 52dp height. Other views keep wrap-content height.
        if (view instanceof Button) params.height = Ui.dp(this, 52);
        page.addView(view, params);
    }

    private void link() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) { error(1, 16); return; }
        // The token is force-refreshed. The listener is not bound to this activity, so a stop
        // while it is pending does not drop the answer to the caller.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) { error(1, 16); return; }
            String token = task.getResult().getToken();
            // The device id is read before the background task. The device secret is read inside
            // it.
            String device = SecurePrefs.remoteDeviceId(this);
            linkNetwork.execute(() -> {
                String code = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://panel.example/api/mobile/google-home").openConnection();
                    // Redirects are not followed, so a 3xx reply is treated like any other non-200
                    // reply and leaves code null.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The client id and redirect sent here are the ones checked in
                    // validateRequest. The three consent flags are always true because this path
                    // is reached only through the agree tap.
                    byte[] body = new JSONObject().put("deviceId", device)
                            .put("deviceSecret", SecurePrefs.remoteDeviceSecret(this)).put("clientId", "GOOGLE_CLIENT_ID")
                            .put("redirectUri", redirect).put("consent", true).put("appControlConsent", true)
                            .put("autoAppsConsent", true)
                            .toString().getBytes(StandardCharsets.UTF_8);
                    try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        try (InputStream in = connection.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            for (int read; (read = in.read(buffer)) != -1;) {
                                // Caps the body at 4096 bytes. After 4000 bytes, a further
                                // 1024-byte read throws, and the catch leaves code null.
                                if (out.size() + read > 4096) throw new IOException("Response too large");
                                out.write(buffer, 0, read);
                            }
                            // getString throws when "code" is missing or the body is not JSON,
                            // which also leaves code null.
                            code = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getString("code");
                        }
                } catch (Exception ignored) {}
                finally { if (connection != null) connection.disconnect(); }
                String result = code;
                runOnUiThread(() -> {
                    // Does nothing if the activity is already finishing or destroyed, so no result
                    // is set on it.
                    if (isFinishing() || isDestroyed()) return;
                    // The code must be exactly 43 characters from the base64url alphabet. Null or
                    // any other value ends in error(1, 5).
                    if (result != null && result.matches("[A-Za-z0-9_-]{43}")) { setResult(RESULT_OK, new Intent().putExtra("AUTHORIZATION_CODE", result)); finish(); }
                    else error(1, 5);
                });
            });
        });
    }

    /**
     * Every error path sets result code -2 with the two integers as extras and finishes the
     * activity.
     */
    private void error(int type, int code) { setResult(-2, new Intent().putExtra("ERROR_TYPE", type).putExtra("ERROR_CODE", code)); finish(); }

    @Override protected void onDestroy() {
        // shutdownNow stops the executor and tries to interrupt a running request. A UI callback
        // that still arrives sees isDestroyed and returns.
        linkNetwork.shutdownNow();
        super.onDestroy();
    }
}
