/*
 * Runs a sign-in and account-check flow. With no signed-in user it shows an email and password
 * form, sends a multi-factor challenge to a TOTP code form, and calls verifyAccount after any
 * successful sign-in. verifyAccount refreshes the ID token and asks the account endpoint on a
 * background thread for the user's email. Back on the UI thread it shows the account, a retry
 * screen, or the login form after signing out. Every screen is rebuilt by shell(), which replaces
 * the content and status views, so status text has to be set after the screen is built. The busy
 * flag blocks repeated submits, and the generation counter drops answers that arrive after the
 * screen changed.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthMultiFactorException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.MultiFactorAssertion;
import com.google.firebase.auth.MultiFactorInfo;
import com.google.firebase.auth.MultiFactorResolver;
import com.google.firebase.auth.TotpMultiFactorGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AccountActivity extends Activity {
    private static final String ACCOUNT_URL =
        "https://api.example/api/mobile/account";

    /**
     * Runs account requests one at a time off the UI thread; onDestroy shuts it down, so nothing
     * can be queued after that.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private FirebaseAuth auth;
    private LinearLayout content;
    private TextView status;
    private Button submit;
    /**
     * True while a sign-in, second-factor or verification call is pending; each click handler
     * returns early while it is set.
     */
    private boolean busy;
    // Incremented on every screen change so stale network results are ignored.
    private int generation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.configureWindow(getWindow());
        // FLAG_SECURE keeps these screens, which show credentials and the account email, out of
        // screenshots, screen recording and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        auth = FirebaseAuth.getInstance();
        // With a user already signed in, the form is skipped and the server check starts directly.
        if (auth.getCurrentUser() == null) {
            login();
        } else {
            shell("Minha conta", "Verificando sua sessão…");
            verifyAccount();
        }
    }

    /**
     * Replaces the whole view tree and reassigns content and status, so a status reference taken
     * before this call no longer shows on screen.
     */
    private void shell(String title, String subtitle) {
        content = Ui.column(this, 24);
        content.setBackgroundColor(Ui.BACKGROUND);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BACKGROUND);
        scroll.setFillViewport(true);
        scroll.addView(content);
        setContentView(scroll);
        Ui.applyInsets(scroll);
        Button back = Ui.secondaryButton(this, "Voltar");
        Ui.buttonIcon(back, "back");
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        back.setOnClickListener(v -> finish());
        add(back);
        TextView heading = Ui.text(this, title, 28, Ui.TEXT, true);
        heading.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        add(heading);
        add(Ui.text(this, subtitle, 15, Ui.MUTED, false));
        status = Ui.text(this, "", 14, Ui.AMBER, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(status);
    }

    private void add(View view) {
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Ui.dp(this, 12);
        // Buttons get a fixed 52dp height; other views keep their wrapped height.
        if (view instanceof Button) params.height = Ui.dp(this, 52);
        content.addView(view, params);
    }

    private EditText field(String label, int type) {
        add(Ui.text(this, label, 14, Ui.TEXT, true));
        EditText edit = new EditText(this);
        edit.setTextColor(Ui.TEXT);
        edit.setHintTextColor(Ui.MUTED);
        edit.setSingleLine(true);
        edit.setInputType(type);
        edit.setContentDescription(label);
        edit.setTextSize(16);
        edit.setMinHeight(Ui.dp(this, 56));
        edit.setBackground(Ui.rounded(Ui.SURFACE_ALT, Ui.BORDER, 12, this));
        edit.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        add(edit);
        return edit;
    }

    private void login() {
        // Bumping generation discards any verification still running, and resetting busy unlocks
        // the new form.
        generation++;
        busy = false;
        shell("Entrar no All Cordless", "Use sua conta All Cordless. O PIN dos modos continua separado.");
        EditText email = field("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field("Senha", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        email.setAutofillHints("emailAddress");
        password.setAutofillHints("password");
        submit = Ui.primaryButton(this, "Entrar");
        add(submit);
        submit.setOnClickListener(v -> {
            if (busy) return;
            String user = email.getText().toString().trim();
            String secret = password.getText().toString();
            if (user.isEmpty() || secret.isEmpty()) {
                status.setText("Informe e-mail e senha.");
                return;
            }
            busy = true;
            submit.setEnabled(false);
            status.setText("Entrando…");
            auth.signInWithEmailAndPassword(user, secret).addOnCompleteListener(task -> {
                // The password field is cleared after every attempt, whether it succeeded or not.
                password.setText("");
                busy = false;
                if (task.isSuccessful()) {
                    verifyAccount();
                } else if (task.getException() instanceof FirebaseAuthMultiFactorException) {
                    chooseFactor(((FirebaseAuthMultiFactorException) task.getException()).getResolver());
                } else {
                    submit.setEnabled(true);
                    status.setText("Não foi possível entrar. Confira os dados e a conexão.");
                }
            });
        });
    }

    private void chooseFactor(MultiFactorResolver resolver) {
        // Only authenticator-app (TOTP) second factors are supported here.
        List<MultiFactorInfo> factors = new ArrayList<>();
        for (MultiFactorInfo factor : resolver.getHints()) {
            if (TotpMultiFactorGenerator.FACTOR_ID.equals(factor.getFactorId())) factors.add(factor);
        }
        // login() rebuilds the screen and replaces status, so the message is set afterwards; the
        // same order is kept wherever login() precedes setText.
        if (factors.isEmpty()) {
            login();
            status.setText("Esta conta exige um segundo fator ainda não disponível nesta tela.");
            return;
        }
        shell("Confirmar autenticador", "Digite o código do autenticador cadastrado na sua conta.");
        Spinner choice = new Spinner(this);
        List<String> names = new ArrayList<>();
        for (MultiFactorInfo factor : factors) {
            names.add(factor.getDisplayName() == null ? "Autenticador" : factor.getDisplayName());
        }
        choice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // With a single factor the spinner stays hidden, and the adapter leaves its selection at
        // position 0, which picks that factor.
        if (factors.size() > 1) add(choice);
        EditText code = field("Código de 6 dígitos", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter only caps input at six characters; the click handler still rejects
        // shorter or non-digit input.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        submit = Ui.primaryButton(this, "Confirmar");
        add(submit);
        submit.setOnClickListener(v -> {
            if (busy) return;
            String token = code.getText().toString();
            // For example, "12345" or "12a456" stop here without a network call; only exactly six
            // ASCII digits pass.
            if (!token.matches("[0-9]{6}")) {
                status.setText("Informe os 6 dígitos.");
                return;
            }
            busy = true;
            submit.setEnabled(false);
            // The spinner position indexes factors directly because names was built from factors
            // in the same order.
            MultiFactorAssertion assertion = TotpMultiFactorGenerator.getAssertionForSignIn(
                factors.get(choice.getSelectedItemPosition()).getUid(), token);
            resolver.resolveSignIn(assertion).addOnCompleteListener(task -> {
                busy = false;
                code.setText("");
                if (task.isSuccessful()) {
                    verifyAccount();
                } else {
                    submit.setEnabled(true);
                    status.setText("Código inválido ou expirado. Tente novamente.");
                }
            });
        });
    }

    private void verifyAccount() {
        FirebaseUser user = auth.getCurrentUser();
        // Reached after sign-in, the second factor, a retry or at start; a missing user falls back
        // to the form.
        if (user == null) {
            login();
            return;
        }
        busy = true;
        status.setText("Verificando acesso…");
        // submit is still null when this runs straight from onCreate, before any form was built.
        if (submit != null) submit.setEnabled(false);
        // Captured before the token call, so a later login(), verification or onDestroy makes
        // requested differ from generation and the result is dropped at the UI step.
        final int requested = ++generation;
        // getIdToken(true) forces a refresh; if no token can be obtained, the session is ended and
        // the form is shown.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                auth.signOut();
                login();
                status.setText("Sessão expirada. Entre novamente.");
                return;
            }
            String idToken = task.getResult().getToken();
            network.execute(() -> {
                String email = null;
                String message = "Não foi possível verificar a conta. Confira a conexão.";
                boolean unauthorized = false;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(ACCOUNT_URL).openConnection();
                    // Redirects are not followed, so a 3xx answer is neither 200 nor 401/403 and
                    // ends on the retry screen.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Authorization", "Bearer " + idToken);
                    connection.setRequestProperty("Accept", "application/json");
                    int response = connection.getResponseCode();
                    // Only 401 and 403 count as rejection and sign the user out; other codes keep
                    // the session and offer a retry.
                    unauthorized = response == HttpURLConnection.HTTP_UNAUTHORIZED
                        || response == HttpURLConnection.HTTP_FORBIDDEN;
                    if (response == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream();
                             ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                            // Reject responses larger than 4 KiB.
                            byte[] chunk = new byte[1024]; int read;
                            while ((read = in.read(chunk)) != -1) {
                                // For example, with 3584 bytes kept and another 1024 read, 4608
                                // exceeds 4096; the IOException is caught below and email stays
                                // null.
                                if (body.size() + read > 4096) throw new IOException("Response too large");
                                body.write(chunk, 0, read);
                            }
                            // A 200 body without an email key makes getString throw, which also
                            // leads to the retry screen rather than sign-out.
                            email = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8))
                                .getString("email");
                        }
                    } else if (unauthorized) {
                        message = "Conta sem acesso ou sessão inválida. Entre novamente.";
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                }
                final String accountEmail = email;
                final boolean rejected = unauthorized;
                final String failureMessage = message;
                runOnUiThread(() -> {
                    // This check runs on the UI thread, the same thread where screen changes
                    // update generation.
                    if (isFinishing() || isDestroyed() || requested != generation) return;
                    busy = false;
                    // An email wins over the other outcomes; without one, rejection signs out and
                    // anything else builds the retry screen.
                    if (accountEmail != null) {
                        account(accountEmail);
                    } else if (rejected) {
                        auth.signOut();
                        login();
                        status.setText(failureMessage);
                    } else {
                        shell("Minha conta", failureMessage);
                        Button retry = Ui.primaryButton(this, "Tentar novamente");
                        retry.setOnClickListener(view -> verifyAccount());
                        add(retry);
                        Button leave = Ui.secondaryButton(this, "Sair da conta");
                        leave.setOnClickListener(view -> { auth.signOut(); login(); });
                        add(leave);
                    }
                });
            });
        });
    }

    /**
     * Shows the verified account; AlexaLinkActivity overrides it to show its consent screen
     * instead.
     */
    protected void account(String email) {
        shell("Minha conta", "Sua identidade no All Cordless");
        add(Ui.infoCard(this, "account", "Conta conectada", email));
        add(Ui.infoCard(this, "shield", "Proteção do aparelho",
            "Seu PIN, sua digital e o vínculo deste celular permanecem independentes do login da conta."));
        Button privacy = Ui.secondaryButton(this, "Privacidade e exclusão da conta");
        privacy.setOnClickListener(view -> PrivacyPolicy.show(this));
        add(privacy);
        Button logout = Ui.secondaryButton(this, "Sair da conta");
        logout.setOnClickListener(view -> { auth.signOut(); login(); });
        add(logout);
    }

    @Override
    protected void onDestroy() {
        // Invalidates any result already posted to the UI thread, and shutdownNow interrupts a
        // running request.
        generation++;
        network.shutdownNow();
        super.onDestroy();
    }
}
