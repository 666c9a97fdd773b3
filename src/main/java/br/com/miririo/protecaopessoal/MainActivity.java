/*
 * Puts the Ferramentas screens behind privacy consent and a PIN. It draws every screen as one
 * scrolling column of views added through add(). Link, app inventory, Proteção forte changes and
 * restore run on the shared WORK thread or through RemoteDeviceManager callbacks. shell() bumps
 * generation each time it rebuilds a screen. Asynchronous results capture generation when they
 * start and skip redrawing once it has moved or the activity is destroyed. Unlock failures and
 * lockouts are kept in SecurePrefs, and intent extras pick the section that opens once the PIN is
 * accepted.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ferramentas. Asks for consent, then creates or checks the app PIN, and only then shows a
 * section: street_panel opens Rua e Casa, management_settings opens Configurações do app, and
 * without either the main section shows the panel link, Proteção forte and the other sections.
 * Each screen is rebuilt from scratch by shell().
 */
public final class MainActivity extends Activity {
    /**
     * Static, so a street change, key removal or restore that has started still finishes after
     * the screen closes. One thread keeps those policy changes in order.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Column that add() fills for the current screen; shell() replaces it, so views added after a
     * screen change land on the new screen.
     */
    private LinearLayout content;
    /**
     * Amber message line of the current screen, recreated by shell(); callbacks read this field,
     * so a message written after a rebuild appears on the new screen.
     */
    private TextView status;
    // Incremented on every screen change and in onDestroy, so results for an old screen are dropped.
    private int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.configureWindow(getWindow());
        // Keeps the PIN fields and the device's link out of screenshots and the recents preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // showSetup and showUnlock are called only from this callback, so no section can be built
        // before consent is given.
        PrivacyConsent.request(this, () -> {
            // Needs no PIN: it only reapplies lost mode or finishes a restoration already under
            // way, and the location service may start while this screen is in front.
            LostModeController.resume(this);
            // A stored PIN means unlock; otherwise the user must create one before any section
            // opens.
            if (SecurePrefs.hasPin(this)) showUnlock(); else showSetup();
        });
    }

    /**
     * Rebuilds the screen from nothing; callers then append their own views to content below the
     * status line.
     */
    private void shell(String title, String subtitle, boolean back) {
        // Bumped first, so a result captured under the old number is dropped: a link started with
        // shown = 3 is ignored after tapping Rua e Casa makes generation 4.
        generation++;
        content = Ui.column(this, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BACKGROUND);
        scroll.setFillViewport(true);
        scroll.addView(content);
        // Replaces the whole previous view tree, so nothing from the last screen stays visible.
        setContentView(scroll);
        Ui.applyInsets(scroll);
        // Sections reached after the PIN get a way back to showHome without asking for the PIN
        // again.
        if (back) {
            Button home = Ui.secondaryButton(this, "Ferramentas");
            Ui.buttonIcon(home, "back");
            home.setBackgroundColor(Color.TRANSPARENT);
            home.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            home.setOnClickListener(v -> showHome());
            add(content, home, 0);
        }
        add(content, Ui.text(this, title, 28, Ui.TEXT, true), back ? 12 : 0);
        add(content, Ui.text(this, subtitle, 15, Ui.MUTED, false), 4);
        status = Ui.text(this, "", 14, Ui.AMBER, false);
        // A polite live region lets screen readers announce each new status text without a focus
        // change.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(content, status, 8);
    }

    /**
     * Every child is full width with wrapped height; top is given in dp and converted here.
     */
    private void add(LinearLayout parent, View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(this, top);
        parent.addView(view, params);
    }

    private EditText numberField(String hint, boolean secret) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.MUTED);
        input.setTextSize(16);
        input.setSingleLine(true);
        // TYPE_CLASS_NUMBER brings up a numeric keyboard, and the password variation masks the
        // digits of a secret field.
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | (secret ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
        // A PIN is not kept in the saved instance state.
        input.setSaveEnabled(!secret);
        input.setMinHeight(Ui.dp(this, 54));
        input.setBackground(Ui.rounded(Ui.SURFACE_ALT, Ui.BORDER, 12, this));
        input.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        return input;
    }

    private LinearLayout card() {
        LinearLayout card = Ui.column(this, 14);
        card.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 12, this));
        return card;
    }

    /**
     * Same rules as the launcher's setup: 4 to 8 digits, typed twice.
     */
    private void showSetup() {
        shell("Crie seu PIN", "Este PIN protege a área privada e as Ferramentas. Use de 4 a 8 números.", false);
        EditText pin = numberField("Novo PIN", true);
        EditText confirm = numberField("Confirme o PIN", true);
        Button create = Ui.primaryButton(this, "Criar PIN e continuar");
        add(content, pin, 16);
        add(content, confirm, 10);
        add(content, create, 14);
        create.setOnClickListener(v -> {
            String value = pin.getText().toString();
            // The regex needs 4 to 8 ASCII digits and nothing else: "123" and "12a4" fail, and
            // "123456" passes.
            if (!value.matches("\\d{4,8}")) { status.setText("Use de 4 a 8 números."); return; }
            // Equality is checked only once the format is valid, so a short PIN reports the length
            // rule first.
            if (!value.equals(confirm.getText().toString())) { status.setText("Os PINs não são iguais."); return; }
            // The PIN is saved before showSection, so the next start goes to showUnlock.
            SecurePrefs.savePin(this, value);
            showSection();
        });
    }

    /**
     * Every section is reached only through here or showSetup, since the panel's Voltar para
     * Casa, Remover vínculo and Restaurar proteções have no PIN check of their own.
     */
    private void showUnlock() {
        shell("Ferramentas", "Digite seu PIN para continuar.", false);
        EditText pin = numberField("Digite seu PIN", true);
        Button confirm = Ui.primaryButton(this, "Confirmar");
        add(content, pin, 16);
        add(content, confirm, 10);
        confirm.setOnClickListener(v -> {
            // The lockout is checked first, so no PIN is compared while a wait is active.
            long wait = SecurePrefs.blockedRemaining(this);
            // Rounds up to whole seconds: 1500 ms shows 2 and 1 ms shows 1, so a blocked user
            // never sees a wait of 0.
            if (wait > 0) { status.setText("Aguarde " + ((wait + 999) / 1000) + " segundos."); return; }
            String value = pin.getText().toString();
            // An empty entry is refused without counting as a failed attempt.
            if (value.isEmpty()) { status.setText("Digite o PIN."); return; }
            // The field is cleared before verification, so the typed PIN is gone whatever the
            // result.
            pin.setText("");
            if (!SecurePrefs.verifyPin(this, value)) {
                // Each wrong PIN is recorded, and blockedRemaining uses these records to impose a
                // wait.
                SecurePrefs.recordFailure(this);
                status.setText("PIN incorreto.");
                return;
            }
            // A correct PIN resets the failure count, so earlier mistakes no longer count toward a
            // lockout.
            SecurePrefs.clearFailures(this);
            showSection();
        });
    }

    private void showSection() {
        // management_settings is tested first, so an intent carrying both extras opens the
        // settings.
        if (getIntent().getBooleanExtra("management_settings", false)) showManagement();
        else if (getIntent().getBooleanExtra("street_panel", false)) showStreet();
        else showHome();
    }

    private void showHome() {
        shell("Ferramentas", "Vínculo com o painel, proteção dos aplicativos e sua conta.", false);
        boolean linked = SecurePrefs.isRemoteLinked(this);
        add(content, Ui.infoCard(this, "link", linked ? "Vinculado ao painel" : "Não vinculado",
                linked ? "Aparelho " + SecurePrefs.remoteDeviceId(this)
                        : "Digite o código de 6 números mostrado no painel."), 16);
        if (!linked) {
            EditText code = numberField("Código de 6 números", false);
            // Input stops at six characters; a shorter code is still sent and left to
            // RemoteDeviceManager to judge.
            code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            Button link = Ui.primaryButton(this, "Vincular");
            add(content, code, 12);
            add(content, link, 10);
            link.setOnClickListener(v -> {
                // Disabled while the request runs, so a second tap cannot start a second link;
                // only a failure enables it again.
                link.setEnabled(false);
                status.setText("Vinculando…");
                int shown = generation;
                // The callback may come from a network thread, after this screen has changed.
                RemoteDeviceManager.link(this, code.getText().toString(), (success, message) -> runOnUiThread(() -> {
                    if (isDestroyed() || shown != generation) return;
                    // On success showHome rebuilds the screen in its linked state, and the message
                    // that follows goes to the new status line.
                    if (success) showHome(); else link.setEnabled(true);
                    status.setText(message);
                }));
            });
        }
        Button street = Ui.secondaryButton(this, "Rua e Casa");
        Ui.buttonIcon(street, "shield");
        street.setOnClickListener(v -> showStreet());
        add(content, street, 16);
        Button settings = Ui.secondaryButton(this, "Configurações do app");
        Ui.buttonIcon(settings, "settings");
        settings.setOnClickListener(v -> showManagement());
        add(content, settings, 8);
        Button account = Ui.secondaryButton(this, "Minha conta");
        Ui.buttonIcon(account, "account");
        account.setOnClickListener(v -> startActivity(new Intent(this, AccountActivity.class)));
        add(content, account, 8);
        add(content, Ui.text(this, "Proteção forte", 20, Ui.TEXT, true), 24);
        add(content, Ui.text(this, "Oculta o aplicativo e interrompe seu funcionamento, inclusive as notificações, até ser desativada.",
                13, Ui.MUTED, false), 4);
        // Holds a loading line until renderApps replaces it with one row per app.
        LinearLayout apps = Ui.column(this, 0);
        apps.addView(Ui.text(this, "Carregando aplicativos…", 13, Ui.MUTED, false));
        add(content, apps, 8);
        int shown = generation;
        // The worker gets the application context, which stays valid after this activity is
        // destroyed.
        Context app = getApplicationContext();
        WORK.execute(() -> {
            JSONArray list;
            // Any exception from the inventory becomes an empty list, which renderApps shows as no
            // apps found.
            try { list = AppInventory.collect(app); } catch (Exception ignored) { list = new JSONArray(); }
            // A final copy is needed because list is assigned twice and the lambda can only
            // capture an effectively final variable.
            JSONArray found = list;
            runOnUiThread(() -> { if (!isDestroyed() && shown == generation) renderApps(apps, found); });
        });
    }

    private void renderApps(LinearLayout host, JSONArray apps) {
        host.removeAllViews();
        if (apps.length() == 0) host.addView(Ui.text(this, "Nenhum aplicativo encontrado.", 13, Ui.MUTED, false));
        for (int index = 0; index < apps.length(); index++) {
            JSONObject app = apps.optJSONObject(index);
            String packageName = app.optString("packageName");
            String label = app.optString("label");
            // mode "hidden" counts as Proteção forte, "discreet" is labelled Modo discreto, and
            // any other value is Visível.
            boolean strong = "hidden".equals(app.optString("mode"));
            LinearLayout row = card();
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout text = Ui.column(this, 0);
            text.addView(Ui.text(this, label, 15, Ui.TEXT, true));
            text.addView(Ui.text(this, strong ? "Proteção forte ativa"
                    : "discreet".equals(app.optString("mode")) ? "Modo discreto" : "Visível", 12, Ui.MUTED, false));
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button toggle = Ui.secondaryButton(this, strong ? "Desativar" : "Ativar");
            toggle.setTextSize(13);
            toggle.setContentDescription((strong ? "Desativar" : "Ativar") + " Proteção forte de " + label);
            // The toggle asks for the opposite state: a hidden app goes to VISIBLE and any other
            // app, discreet ones included, goes to STRONG.
            toggle.setOnClickListener(v -> confirmMode(packageName, label,
                    strong ? PolicyController.AppMode.VISIBLE : PolicyController.AppMode.STRONG));
            row.addView(toggle);
            add(host, row, 8);
        }
    }

    /**
     * Goes through StreetModeController as the panel's app_mode command does, so an app that Rua
     * or lost mode holds is left to them.
     */
    private void confirmMode(String packageName, String label, PolicyController.AppMode mode) {
        boolean strong = mode == PolicyController.AppMode.STRONG;
        new AlertDialog.Builder(this)
                .setTitle((strong ? "Ativar" : "Desativar") + " Proteção forte?")
                .setMessage(strong
                        ? label + " ficará oculto e deixará de funcionar, inclusive as notificações, até você desativar a Proteção forte."
                        : label + " voltará a aparecer e a funcionar.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(strong ? "Ativar" : "Desativar", (dialog, which) -> {
                    // Captured when the user confirms, not when the dialog opens.
                    int shown = generation;
                    Context app = getApplicationContext();
                    WORK.execute(() -> {
                        PolicyController.PolicyResult result =
                                StreetModeController.changeAuthenticatedApp(app, packageName, label, mode);
                        // Other screens of the app are told about the change once the policy call
                        // has returned.
                        RemoteDeviceManager.notifyLocalUi(app);
                        runOnUiThread(() -> {
                            // The toast is shown even after a screen change, but home is only
                            // redrawn if it is still the current screen.
                            if (isDestroyed()) return;
                            Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                            if (shown == generation) showHome();
                        });
                    });
                }).show();
    }

    private void showStreet() {
        shell("Rua e Casa", "Ative o modo Rua com o perfil do painel e volte para Casa com o PIN ou a YubiKey.", true);
        LinearLayout panel = Ui.column(this, 0);
        add(content, panel, 12);
        int shown = generation;
        // Any later screen change bumps generation, so the old panel stops rendering its results.
        StreetModePanel.add(this, panel, WORK, () -> shown == generation, this::showStreet);
    }

    private void showManagement() {
        shell("Configurações do app", "Vínculo com o painel e proteções deste aparelho.", true);
        boolean linked = SecurePrefs.isRemoteLinked(this);
        add(content, Ui.infoCard(this, "link", linked ? "Vinculado ao painel" : "Não vinculado", linked
                ? "Remover vínculo interrompe a comunicação e solicita a exclusão dos dados do aparelho no painel. Isso não remove o Device Owner nem as proteções locais."
                : "Este aparelho não está vinculado a um painel."), 16);
        if (linked) {
            Button unlink = Ui.secondaryButton(this, "Remover vínculo");
            add(content, unlink, 10);
            unlink.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("Remover vínculo?")
                    .setMessage("O painel deixará de controlar este aparelho e os dados dele no painel serão excluídos. O Device Owner e as proteções locais continuam ativos.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Remover", (dialog, which) -> {
                        // Disabled until the callback arrives; showManagement then rebuilds the
                        // screen with a fresh button.
                        unlink.setEnabled(false);
                        status.setText("Removendo vínculo…");
                        int shown = generation;
                        RemoteDeviceManager.unlink(this, (success, message) -> runOnUiThread(() -> {
                            if (isDestroyed() || shown != generation) return;
                            // Rebuilt on success and on failure, so the card reflects whatever
                            // link state RemoteDeviceManager left, and the message goes to the new
                            // status line.
                            showManagement();
                            status.setText(message);
                        }));
                    }).show());
        }
        add(content, Ui.infoCard(this, "shield", "Restaurar proteções",
                "Mostra os aplicativos ocultos, retira as restrições, devolve a tela inicial original e libera a desinstalação. O aparelho continua gerenciado."), 16);
        Button restore = Ui.primaryButton(this, "Restaurar proteções");
        add(content, restore, 10);
        restore.setOnClickListener(v -> {
            // Blocks a second restore from being queued while the first runs on WORK.
            restore.setEnabled(false);
            status.setText("Restaurando proteções…");
            int shown = generation;
            Context app = getApplicationContext();
            WORK.execute(() -> {
                PolicyController.RestoreResult result = PolicyController.restoreAll(app);
                RemoteDeviceManager.notifyLocalUi(app);
                runOnUiThread(() -> {
                    if (isDestroyed() || shown != generation) return;
                    restore.setEnabled(true);
                    // Shows the outcome with its counts, for example "Restaurados: 3 · Falhas: 0".
                    status.setText(result.message + "\nRestaurados: " + result.restored + " · Falhas: " + result.failures);
                });
            });
        });
    }

    @Override
    protected void onDestroy() {
        // Work on WORK goes on; only its results for this screen are dropped.
        generation++;
        super.onDestroy();
    }
}
