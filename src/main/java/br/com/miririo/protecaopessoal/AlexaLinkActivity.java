/*
 * Turns an incoming VIEW link into an Alexa account-linking flow on top of the parent's sign-in
 * and account check. The request is parsed before the parent's onCreate starts. Once the parent
 * has verified the account, the overridden account() shows a consent screen instead of the account
 * page. Confirming gets a fresh ID token, posts the stored device credentials and the request's
 * redirect on a background thread, and checks the returned code's shape on the UI thread.
 * complete() sends either that code or a denial back through the request's redirect address and
 * finishes the activity.
 */
package br.com.miririo.protecaopessoal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AlexaLinkActivity extends AccountActivity {
    /**
     * Separate from the parent's executor; each one is shut down in its own class's onDestroy.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private AlexaLinkRequest request;
    /**
     * Set while a link request is in flight; it blocks both a second confirm and cancel.
     */
    private boolean sending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only a VIEW intent is parsed, and any other action leaves request null. It is set before
        // super.onCreate so it is already in place when the parent's flow later calls account().
        request = Intent.ACTION_VIEW.equals(getIntent().getAction())
            ? AlexaLinkRequest.parse(getIntent().getDataString()) : null;
        super.onCreate(savedInstanceState);
        // The parent may already have started sign-in or verification; finish ends the activity,
        // and account() checks for null as well.
        if (request == null) {
            Toast.makeText(this, "Pedido de vinculação inválido. Inicie pela Alexa.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void account(String email) {
        if (request == null) {
            finish();
            return;
        }
        // This screen uses its own layout rather than shell(), so the parent's content and status
        // fields keep pointing at the previous views.
        LinearLayout screen = Ui.column(this, 24);
        screen.setBackgroundColor(Ui.BACKGROUND);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BACKGROUND);
        scroll.setFillViewport(true);
        scroll.addView(screen);
        setContentView(scroll);
        Ui.applyInsets(scroll);
        add(screen, Ui.text(this, "Conectar à Alexa", 28, Ui.TEXT, true));
        add(screen, Ui.text(this, "All Cordless", 16, Ui.CYAN, true));
        add(screen, Ui.infoCard(this, "account", "Sua conta", email));
        add(screen, Ui.infoCard(this, "link", "Este celular",
            "Permitir que a Alexa consulte o estado e ative o Modo Rua neste aparelho."));
        add(screen, Ui.infoCard(this, "shield", "Modo Casa com PIN",
            "Na conversa All Cordless, o desarmamento exige o PIN do app, validado neste celular. O botão da Alexa não pode desarmar sem PIN."));
        add(screen, Ui.infoCard(this, "apps", "Aplicativos com PIN",
            "Permitir ocultar e mostrar aplicativos pelo nome, sempre com seu PIN. Você pode ajustar um app individual sem desativar o Modo Rua."));
        add(screen, Ui.text(this,
            "Ao falar seu PIN, ele passa pela Alexa e pelo nosso servidor para validação no aparelho. Não salvamos o PIN no servidor. Sua fala pode constar no histórico da Alexa. O nome de aplicativo que você falar passa pela Alexa. A lista completa de apps e a localização não são compartilhadas.",
            14, Ui.MUTED, false));
        TextView links = Ui.text(this, "", 14, Ui.CYAN, false);
        links.setText(Html.fromHtml("<a href='https://privacy.example'>Privacidade All Cordless</a> · <a href='https://www.amazon.com.br/gp/help/customer/display.html?nodeId=201909010'>Privacidade Alexa</a>", Html.FROM_HTML_MODE_LEGACY));
        links.setMovementMethod(LinkMovementMethod.getInstance());
        add(screen, links);
        TextView status = Ui.text(this, "", 14, Ui.AMBER, false);
        add(screen, status);
        Button confirm = Ui.primaryButton(this, "Concordar e vincular");
        add(screen, confirm);
        // Linking sends the device id and secret read from SecurePrefs, so the button stays
        // disabled until consent is granted and this phone is remotely linked.
        if (!PrivacyConsent.granted(this) || !SecurePrefs.isRemoteLinked(this)) {
            confirm.setEnabled(false);
            status.setText("Vincule primeiro este celular ao All Cordless.");
        }
        confirm.setOnClickListener(view -> {
            if (sending) return;
            sending = true;
            confirm.setEnabled(false);
            status.setText("Vinculando…");
            link(confirm, status);
        });
        Button cancel = Ui.secondaryButton(this, "Cancelar");
        // While a request is in flight cancel does nothing; otherwise it returns a denial.
        cancel.setOnClickListener(view -> { if (!sending) complete(null); });
        add(screen, cancel);
    }

    private void add(LinearLayout screen, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Ui.dp(this, 14);
        if (view instanceof Button) params.height = Ui.dp(this, 52);
        screen.addView(view, params);
    }

    private void link(Button confirm, TextView status) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            sending = false;
            confirm.setEnabled(true);
            status.setText("Entre novamente na sua conta.");
            return;
        }
        // A fresh token is forced; on failure the button is re-enabled so the user can retry after
        // signing in again.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                sending = false;
                confirm.setEnabled(true);
                status.setText("Sessão expirada. Abra Minha conta e entre novamente.");
                return;
            }
            String idToken = task.getResult().getToken();
            network.execute(() -> {
                String code = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://api.example/api/mobile/alexa").openConnection();
                    // Redirects are not followed, so a 3xx answer counts as a failure like any
                    // other non-200 status.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Authorization", "Bearer " + idToken);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The body joins this device's stored id and secret with the redirect from the
                    // incoming request. Both consent flags are true because this runs only after
                    // the confirm button.
                    byte[] body = new JSONObject()
                        .put("deviceId", SecurePrefs.remoteDeviceId(this))
                        .put("deviceSecret", SecurePrefs.remoteDeviceSecret(this))
                        .put("clientId", "all-cordless-alexa")
                        .put("redirectUri", request.redirect)
                        .put("consent", true)
                        .put("appControlConsent", true)
                        .toString().getBytes(StandardCharsets.UTF_8);
                    try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                    // Any other status, an exception or a body over 4096 bytes leaves code null,
                    // which the UI step treats as failure.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream();
                             ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                            // Reject responses larger than 4 KiB.
                            byte[] chunk = new byte[1024]; int read;
                            while ((read = in.read(chunk)) != -1) {
                                if (response.size() + read > 4096) throw new IOException("Response too large");
                                response.write(chunk, 0, read);
                            }
                            code = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8))
                                .getString("code");
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                }
                final String linkCode = code;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    sending = false;
                    // Only a code of exactly 43 characters from letters, digits, '_' and '-' is
                    // passed on; for example, a 42-character code or one containing '+' re-enables
                    // the button with an error.
                    if (linkCode != null && linkCode.matches("[A-Za-z0-9_-]{43}")) {
                        complete(linkCode);
                    } else {
                        confirm.setEnabled(true);
                        status.setText("Não foi possível vincular. Confira a conexão e sua conta e tente novamente.");
                    }
                });
            });
        });
    }

    // Returns the authorization result (code or denial) to the Alexa app.
    private void complete(String code) {
        // The state from the incoming request is echoed back unchanged, together with source=app
        // and then either error=access_denied or the code.
        Uri.Builder result = Uri.parse(request.redirect).buildUpon()
            .appendQueryParameter("state", request.state)
            .appendQueryParameter("source", "app");
        if (code == null) result.appendQueryParameter("error", "access_denied");
        else result.appendQueryParameter("code", code);
        // setPackage limits delivery to that one app, so no other handler of the redirect address
        // receives the code.
        Intent intent = new Intent(Intent.ACTION_VIEW, result.build()).setPackage("com.amazon.dee.app");
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, "Abra ou atualize o aplicativo Alexa e tente novamente.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy then shuts down the parent's executor and bumps its generation.
        network.shutdownNow();
        super.onDestroy();
    }
}
