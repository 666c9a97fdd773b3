/*
 * Runs a YubiKey FIDO2 ceremony that either enrolls a key, prepares a registered key for automatic
 * NFC, or verifies a key to leave street mode. onCreate builds the screen and checks
 * preconditions, and onResume starts NFC and USB discovery. Each discovered device goes to onKey,
 * which runs the key session on the single io thread and asks for the key PIN through readKeyPin,
 * a future completed by a UI dialog. The busy flag lets only one operation run at a time. The
 * volatile cancelled and resumed flags let the worker stop early, and onStop or onDestroy cancel
 * the operation and close the open session.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yubico.yubikit.android.YubiKitManager;
import com.yubico.yubikit.android.transport.nfc.NfcConfiguration;
import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice;
import com.yubico.yubikit.android.transport.usb.UsbConfiguration;
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice;
import com.yubico.yubikit.core.YubiKeyDevice;
import com.yubico.yubikit.core.fido.CtapException;
import com.yubico.yubikit.core.smartcard.ApduException;
import com.yubico.yubikit.fido.ctap.Ctap2Session;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class StreetKeyActivity extends Activity {
    /**
     * Single worker thread for app PIN checks and key sessions, so they run one after another; NFC
     * devices built in readInitialTag also receive it as their executor.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Separate single thread for starting and stopping USB discovery, so a queued stop always runs
     * after an earlier start.
     */
    private final ExecutorService usbEvents = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that carries USB device callbacks and the 75 s watchdog; onDestroy
     * clears every pending message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * App PIN authorization window: granted from the confirmation dialog, checked before each
     * enrollment step, revoked on stop and after a successful enrollment or NFC preparation.
     */
    private final StreetKeyAccess access = new StreetKeyAccess();
    /**
     * True while a key operation runs; onKey sets it with compareAndSet, and retry and onNewIntent
     * do nothing while it is set.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private String keyName;
    private boolean enroll;
    private boolean route;
    private Tag initialTag;
    private boolean nfcStarted;
    private boolean usbStarted;
    /**
     * Device found while the activity was paused, replayed by onResume; only the latest one is
     * kept, and onStop drops it.
     */
    private volatile YubiKeyDevice waiting;
    /**
     * Once set, discovery is not started again and the retry button recreates the screen as a new
     * enrollment.
     */
    private volatile boolean complete;
    private volatile boolean resumed;
    /**
     * Session open on the io thread, published so cancelOperation can close it from the UI thread.
     */
    private volatile Ctap2Session current;
    /**
     * Set by cancelOperation and reset when onKey starts a new operation; the worker checks it
     * between steps and skips error text when it is set.
     */
    private volatile boolean cancelled;
    private YubiKitManager manager;
    private AlertDialog keyProgress;
    /**
     * Future that readKeyPin is blocked on; cancelOperation cancels it so the worker wakes with a
     * CancellationException.
     */
    private volatile CompletableFuture<char[]> pinAnswer;
    /**
     * Records the transport of the current device so keyPinConfirmed can pick touch or hold
     * instructions.
     */
    private boolean usbKey;
    private TextView status;
    private TextView detail;
    private TextView progressTitle;
    private TextView progressDetail;
    private Button retry;
    private EditText name;
    private EditText appPin;
    private Button confirm;
    private TextView error;
    private LinearLayout pinCard;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.configureWindow(getWindow());
        // Keeps the screen, which holds PIN fields, out of screenshots and the recent-apps
        // preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Intent intent = getIntent();
        enroll = intent.getBooleanExtra("enroll", false);
        route = getIntent()
                .getBooleanExtra("route", false);
        // Tag delivered by NFC dispatch when the activity is launched by a tap; onResume consumes
        // it before starting discovery.
        initialTag = getIntent()
                .getParcelableExtra(NfcAdapter.EXTRA_TAG);
        LinearLayout root = Ui.column(this, 0);
        root.setBackgroundColor(Ui.BACKGROUND);
        Ui.applyInsets(root);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.column(this, 16);
        scroll.addView(content);
        root.addView(scroll);
        setContentView(root);
        Button back = Ui.secondaryButton(this, "‹  Rua e Casa");
        back.setMinHeight(Ui.dp(this, 44));
        // Returns to the main screen with the street panel open instead of just finishing.
        back.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("street_panel", true));
            finish();
        });
        add(content, back, 0);
        // Enrollment wording takes priority over route wording when both extras are set.
        add(content, Ui.text(this, enroll ? "Adicionar YubiKey" : route ? "Preparar NFC automático" : "Voltar para Casa",
                22, Ui.TEXT, true), 16);
        add(content, Ui.text(this, enroll ? "Confirme seu PIN e conecte a chave." : route
                ? "Use uma chave cadastrada. Mantenha-a próxima até concluir."
                : "Mantenha a YubiKey encostada ou conectada por USB.", 13, Ui.MUTED, false), 6);
        if (enroll)
            createPin(content);
        LinearLayout card = Ui.column(this, 14);
        card.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 12, this));
        card.addView(status = Ui.text(this, enroll ? "Confirme o PIN do app" : "Aguardando YubiKey", 16, Ui.TEXT, true));
        add(card, detail = Ui.text(this, "USB-C ou NFC", 13, Ui.MUTED, false), 6);
        retry = Ui.secondaryButton(this, "Tentar novamente");
        retry.setMinHeight(Ui.dp(this, 44));
        add(card, retry, 12);
        // During enrollment, retry stays hidden until the app PIN is confirmed.
        retry.setVisibility(enroll ? View.GONE : View.VISIBLE);
        retry.setOnClickListener(v -> {
            if (busy.get())
                return;
            // After completion, retry starts a new enrollment by rewriting the intent extras
            // before recreating.
            if (complete) {
                getIntent().putExtra("enroll", true)
                        .removeExtra("route");
                recreate();
            } else if (enroll && !access.allowed(SystemClock.elapsedRealtime(), true)) {
                showPin();
            } else {
                restartDiscovery();
            }
        });
        add(content, card, 12);
        // Each precondition failure sets complete and returns before manager is created, so
        // onResume, authorize and both discovery starts stay no-ops.
        if (!PrivacyConsent.granted(this) || !SecurePrefs.hasPin(this)) {
            complete = true;
            update("Configure o app", "Defina o PIN de proteção antes de usar a chave.");
            return;
        }
        if (!enroll && StreetKeyStore.count(this) <= 0) {
            complete = true;
            update("Cadastre uma chave FIDO2", "Os cadastros anteriores devem ser refeitos em Rua e Casa.");
            return;
        }
        if (!enroll && !route && !StreetModeController.active(this)) {
            complete = true;
            update("Modo Casa ativo", "O modo Rua já está desativado.");
            return;
        }
        manager = new YubiKitManager(this);
        StreetUsbFidoHandler.register();
    }

    private void add(LinearLayout parent, View v, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(this, top);
        parent.addView(v, params);
    }

    /**
     * Builds a styled single-line input; a secret field is a numeric password whose text is not
     * saved into instance state.
     */
    private EditText field(String hint, boolean secret) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.MUTED);
        input.setTextSize(15);
        input.setSingleLine();
        input.setSaveEnabled(!secret);
        input.setInputType(secret ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        input.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        input.setBackground(Ui.rounded(Ui.SURFACE_ALT, Ui.BORDER, 10, this));
        return input;
    }

    private void createPin(LinearLayout parent) {
        pinCard = Ui.column(this, 14);
        pinCard.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 12, this));
        name = field("Nome da chave", false);
        // Caps the key name at 40 characters.
        name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
        pinCard.addView(name);
        appPin = field("PIN do All Cordless", true);
        add(pinCard, appPin, 8);
        error = Ui.text(this, "", 12, Ui.RED, false);
        error.setVisibility(View.GONE);
        add(pinCard, error, 6);
        confirm = Ui.primaryButton(this, "Continuar");
        confirm.setMinHeight(Ui.dp(this, 44));
        add(pinCard, confirm, 10);
        confirm.setOnClickListener(v -> authorize());
        add(parent, pinCard, 12);
    }

    /**
     * Only acts in enrollment mode, where the PIN card exists; it shows the card again when the
     * authorization window has ended.
     */
    private void showPin() {
        if (pinCard != null) {
            pinCard.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            update("Confirme o PIN do app", "Sua autorização terminou.");
        }
    }

    /**
     * Ignored while paused, during a key operation, or when preconditions failed and manager is
     * null.
     */
    private void authorize() {
        if (!resumed || busy.get() || manager == null)
            return;
        long wait = SecurePrefs.blockedRemaining(this);
        if (wait > 0) {
            // Rounds the lockout up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2 s, and
            // 1 ms gives 1 s.
            pinError("Aguarde " + ((wait + 999) / 1000) + " s e tente novamente.");
            return;
        }
        String value = appPin.getText().toString();
        if (value.isEmpty()) {
            pinError("Digite o PIN do app.");
            return;
        }
        confirm.setEnabled(false);
        // Verification and failure counting run off the UI thread; the confirm button stays
        // disabled until the result returns.
        io.execute(() -> {
            boolean valid = SecurePrefs.verifyPin(this, value);
            if (valid)
                SecurePrefs.clearFailures(this);
            else
                SecurePrefs.recordFailure(this);
            // The button is re-enabled even if the activity is paused, but the result is acted on
            // only while resumed.
            runOnUiThread(() -> {
                if (isDestroyed())
                    return;
                confirm.setEnabled(true);
                if (!resumed)
                    return;
                if (!valid) {
                    appPin.setText("");
                    pinError("PIN do app incorreto.");
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("Cadastrar YubiKey?")
                        .setMessage("Cria uma credencial FIDO2 e prepara a chave para abrir este app por NFC. As outras credenciais da chave são preservadas.")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Cadastrar", (d, which) -> {
                            // The authorization window opens only when the user accepts this
                            // dialog, not on PIN success alone.
                            access.authorize(SystemClock.elapsedRealtime());
                            keyName = name.getText().toString().trim();
                            if (keyName.isEmpty())
                                keyName = "YubiKey " + (Math.max(0, StreetKeyStore.count(this)) + 1);
                            appPin.setText("");
                            pinCard.setVisibility(View.GONE);
                            retry.setVisibility(View.VISIBLE);
                            InputMethodManager imm = getSystemService(
                                    InputMethodManager.class);
                            if (imm != null)
                                imm.hideSoftInputFromWindow(appPin.getWindowToken(), 0);
                            update("Aproxime ou conecte a chave", "Mantenha-a próxima até concluir.");
                            // USB discovery was held back during enrollment until now; NFC
                            // discovery is already running, and onKey accepts keys once access is
                            // allowed.
                            startUsb();
                        }).show();
            });
        });
    }

    private void pinError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so a later recreate or retry reads its extras.
        setIntent(intent);
        if (busy.get())
            return;
        // An explicit enroll or route request restarts the screen in that mode.
        if (intent.hasExtra("enroll") || intent.hasExtra("route")) {
            recreate();
            return;
        }
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                Intent.ACTION_VIEW.equals(action)) {
            // A key arrival after completion, or while enrolling or preparing a route, restarts
            // the screen from the new intent.
            if (complete || route || enroll) {
                recreate();
                return;
            }
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Otherwise the tag is read now if resumed, with reader discovery stopped first; when
        // paused it waits in initialTag for onResume.
        if (tag != null && !busy.get()) {
            initialTag = tag;
            if (resumed) {
                stopNfc();
                readInitialTag();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Nothing starts after a failed precondition or a finished operation.
        if (manager == null || complete)
            return;
        if (initialTag != null)
            readInitialTag();
        else
            startNfc();
        // During enrollment, USB starts only inside an active authorization window; otherwise
        // authorize starts it.
        if (!enroll || access.allowed(SystemClock.elapsedRealtime(), true))
            startUsb();
        if (waiting != null) {
            YubiKeyDevice pending = waiting;
            waiting = null;
            onKey(pending);
        }
    }

    /**
     * Clears initialTag before reading, so the same tag is handled only once; 20000 ms matches the
     * NFC discovery timeout.
     */
    private void readInitialTag() {
        Tag tag = initialTag;
        initialTag = null;
        onKey(new NfcYubiKeyDevice(tag, 20000, io));
    }

    private void startUsb() {
        if (manager == null || usbStarted || complete || !resumed)
            return;
        // The flag is set before the asynchronous start so repeated calls do not queue a second
        // start.
        usbStarted = true;
        usbEvents.execute(() -> {
            try {
                manager.startUsbDiscovery(new UsbConfiguration(),
                        device -> handler.post(() -> onKey(device)));
            } catch (Exception ignored) {
                handler.post(() -> {
                    // Clearing the flag on failure lets a later retry attempt USB again.
                    usbStarted = false;
                    update("USB indisponível", "Reconecte a chave ou use NFC.");
                });
            }
        });
    }

    private void startNfc() {
        if (manager == null || nfcStarted || complete || !resumed)
            return;
        try {
            // NDEF checking is skipped, and the flag is set only if the start call did not throw.
            manager.startNfcDiscovery(new NfcConfiguration().skipNdefCheck(true).timeout(20000), this,
                    this::onKey);
            nfcStarted = true;
        } catch (Exception ignored) {
            update("Use USB-C", "Ative o NFC para leitura por aproximação.");
        }
    }

    private void stopNfc() {
        if (manager != null && nfcStarted) {
            try {
                // An IllegalStateException on stop is ignored, and the flag is still cleared so a
                // later start is allowed.
                manager.stopNfcDiscovery(this);
            } catch (IllegalStateException ignored) {
            }
            nfcStarted = false;
        }
    }

    private void stopUsb() {
        if (manager != null && usbStarted) {
            // The flag is cleared at once, and the stop is queued on the USB thread behind any
            // pending start.
            usbStarted = false;
            usbEvents.execute(manager::stopUsbDiscovery);
        }
    }

    private void restartDiscovery() {
        // Stopping first clears the started flags; otherwise both start calls would return without
        // doing anything.
        stopNfc();
        stopUsb();
        startNfc();
        startUsb();
        update("Aguardando YubiKey", "Afaste e aproxime a chave, ou reconecte por USB-C.");
    }

    @Override
    public void onPause() {
        // Clearing resumed first makes in-flight work and arriving devices wait or stop; NFC
        // discovery is restarted in onResume.
        resumed = false;
        stopNfc();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Leaving the screen ends the app PIN authorization, so enrolling again needs the PIN
        // again.
        access.revoke();
        waiting = null;
        cancelOperation();
        stopUsb();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        cancelOperation();
        stopUsb();
        usbEvents.shutdown();
        // shutdownNow interrupts a worker that may be blocked on the PIN future or the key.
        io.shutdownNow();
        super.onDestroy();
    }

    private void cancelOperation() {
        // Marks the operation cancelled, closes the progress dialog, unblocks any PIN wait and
        // closes the open session.
        cancelled = true;
        closeKeyProgress();
        CompletableFuture<char[]> future = pinAnswer;
        if (future != null)
            future.cancel(false);
        Ctap2Session session = current;
        if (session != null) {
            // The session is closed on a throwaway thread so the caller, often the UI thread, does
            // not wait on the transport.
            new Thread(() -> {
                try {
                    session.close();
                } catch (Exception ignored) {
                }
            }).start();
        }
    }

    /**
     * Posted to the UI thread because the io worker calls it too.
     */
    private void closeKeyProgress() {
        runOnUiThread(() -> {
            if (keyProgress != null) {
                keyProgress.dismiss();
                keyProgress = null;
            }
        });
    }

    /**
     * Status text always updates, but the progress dialog is shown only while an uncancelled
     * operation runs on a live, resumed screen; an existing dialog just gets new text.
     */
    private void keyStage(String title, String message) {
        update(title, message);
        runOnUiThread(() -> {
            if (!resumed || isDestroyed() || cancelled || !busy.get())
                return;
            if (keyProgress == null) {
                LinearLayout panel = Ui.column(this, 20);
                panel.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 16, this));
                panel.addView(progressTitle = Ui.text(this, title, 20, Ui.TEXT, true));
                add(panel, progressDetail = Ui.text(this, message, 15, Ui.MUTED, false), 12);
                Button cancel = Ui.secondaryButton(this, "Cancelar");
                add(panel, cancel, 18);
                // Both the Cancel button and back cancel the whole operation.
                cancel.setOnClickListener(v -> {
                    cancelOperation();
                    update("Leitura cancelada", "Reconecte ou aproxime a chave para tentar novamente.");
                });
                keyProgress = new AlertDialog.Builder(this).setView(panel).create();
                keyProgress.setCanceledOnTouchOutside(false);
                keyProgress.setOnCancelListener(d -> cancelOperation());
                keyProgress.show();
                keyProgress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                keyProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } else {
                progressTitle.setText(title);
                progressDetail.setText(message);
            }
        });
    }

    private void keyPinConfirmed() {
        keyStage(usbKey ? "Toque na YubiKey" : "Mantenha a YubiKey encostada",
                usbKey
                        ? "PIN confirmado. Quando a chave piscar, toque no contato metálico para concluir. Mantenha-a conectada ao USB-C."
                        : "PIN confirmado. Mantenha a chave parada no leitor NFC até concluir a confirmação.");
    }

    /**
     * Safe to call from any thread; the text change is posted to the UI thread and skipped after
     * destruction.
     */
    private void update(String title, String message) {
        runOnUiThread(() -> {
            if (isDestroyed())
                return;
            status.setText(title);
            detail.setText(message);
        });
    }

    /**
     * Called on the io thread through the PinReader; it builds the PIN dialog on the UI thread and
     * blocks up to 60 s, throwing TimeoutException or CancellationException.
     */
    private char[] readKeyPin() throws Exception {
        CompletableFuture<char[]> answer = new CompletableFuture<>();
        pinAnswer = answer;
        runOnUiThread(() -> {
            // A paused or destroyed screen cancels at once, so get throws instead of waiting out
            // the 60 s.
            if (!resumed || isDestroyed()) {
                answer.cancel(false);
                return;
            }
            EditText input = field("PIN FIDO2 da YubiKey", false);
            input.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setSaveEnabled(false);
            LinearLayout panel = Ui.column(this, 20);
            panel.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 16, this));
            panel.addView(Ui.text(this, "YUBIKEY · FIDO2", 12, Ui.CYAN, true));
            add(panel, Ui.text(this, "Confirme o PIN da chave", 20, Ui.TEXT, true), 8);
            add(panel, Ui.text(this, "Digite o PIN FIDO2 da sua YubiKey. Ele não será salvo.",
                    14, Ui.MUTED, false), 8);
            add(panel, input, 16);
            TextView message = Ui.text(this, "Digite o PIN para continuar.", 12, Ui.RED, false);
            message.setVisibility(View.GONE);
            add(panel, message, 6);
            Button confirm = Ui.primaryButton(this, "Confirmar PIN");
            add(panel, confirm, 16);
            Button cancel = Ui.secondaryButton(this, "Cancelar");
            add(panel, cancel, 6);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(panel)
                    .setOnCancelListener(d -> answer.cancel(false))
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            confirm.setOnClickListener(v -> {
                if (input.length() == 0) {
                    message.setVisibility(View.VISIBLE);
                    return;
                }
                // The PIN goes out as a char array and the field is cleared before the dialog
                // closes.
                char[] pin = input.getText().toString().toCharArray();
                input.setText("");
                dialog.dismiss();
                keyStage("Verificando PIN", "Aguarde a confirmação do PIN da YubiKey.");
                answer.complete(pin);
            });
            cancel.setOnClickListener(v -> answer.cancel(false));
            dialog.show();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Every way the future finishes, whether completed, cancelled or timed out, closes the
            // dialog.
            answer.whenComplete((pin, failure) -> runOnUiThread(dialog::dismiss));
        });
        try {
            return answer.get(60, TimeUnit.SECONDS);
        } finally {
            // A timeout leaves the future open; cancelling it dismisses the dialog.
            answer.cancel(false);
            pinAnswer = null;
        }
    }

    private void onKey(YubiKeyDevice device) {
        if (isDestroyed())
            return;
        // A device arriving while paused is kept for onResume rather than dropped.
        if (!resumed) {
            waiting = device;
            return;
        }
        if (complete || busy.get())
            return;
        // Enrollment without a live authorization window shows the app PIN card again instead of
        // touching the key.
        if (enroll && !access.allowed(SystemClock.elapsedRealtime(), true)) {
            runOnUiThread(this::showPin);
            return;
        }
        if (!busy.compareAndSet(false, true))
            return;
        cancelled = false;
        usbKey = device instanceof UsbYubiKeyDevice;
        update(enroll ? "Cadastrando…" : "Validando…", "Mantenha a chave próxima. Confirme o toque se solicitado.");
        // Watchdog: abort the key operation if it is still running after 75 s.
        Runnable timeout = () -> {
            if (busy.get()) {
                cancelOperation();
                update("Leitura interrompida", "Reconecte a chave e tente novamente.");
            }
        };
        handler.postDelayed(timeout, 75000);
        io.execute(() -> {
            try {
                long openStart = SystemClock.elapsedRealtime();
                JSONObject saved;
                // The session is closed when this block ends; an early return still runs the outer
                // finally, which clears busy and restarts NFC.
                try (Ctap2Session session = StreetFidoSession.connect(device)) {
                    Log.d("StreetUsb", "Sessão " + device.getTransport() + " aberta em " +
                            (SystemClock.elapsedRealtime() - openStart) + " ms");
                    current = session;
                    if (cancelled || !resumed)
                        return;
                    StreetFidoSession.PinReader pins = new StreetFidoSession.PinReader() {
                        @Override
                        public char[] read() throws Exception {
                            return StreetKeyActivity.this.readKeyPin();
                        }

                        @Override
                        public void confirmed() {
                            StreetKeyActivity.this.keyPinConfirmed();
                        }
                    };
                    // A null result from either ceremony is turned into a failure whose message
                    // says the key is not registered.
                    saved = enroll
                            ? StreetFidoSession.enroll(session, keyName, pins)
                            : StreetFidoSession.verify(session, StreetKeyStore.keys(this),
                                    pins);
                    if (saved == null)
                        throw new Exception("Esta chave não está cadastrada. O modo Rua foi mantido.");
                    if (cancelled || !resumed)
                        return;
                    if (enroll) {
                        // Authorization is checked again after the ceremony because the window may
                        // have run out during PIN entry and touch.
                        if (!access.allowed(SystemClock.elapsedRealtime(), true))
                            throw new Exception("Confirme o PIN do app novamente.");
                        StreetKeyStore.confirm(this, saved);
                    }
                } finally {
                    current = null;
                }
                closeKeyProgress();
                if (cancelled || !resumed)
                    return;
                // Enrollment and route both try to set up automatic NFC; a failure still saves the
                // key, with nfcReady false.
                if (enroll || route) {
                    String nfcError = "";
                    boolean nfcReady;
                    try {
                        StreetNfcRoute.configure(device);
                        nfcReady = true;
                    } catch (Exception failure) {
                        nfcError = failure.getClass().getSimpleName();
                        // The status word is masked to 16 bits so it prints as four hex digits: a
                        // getSw of -32768 becomes "8000".
                        if (failure instanceof ApduException apdu)
                            nfcError += " · SW " +
                                    Integer.toHexString(apdu.getSw() & 0xffff);
                        Log.w("StreetNfc", "Configuração NDEF: " + nfcError, failure);
                        nfcReady = false;
                    }
                    // The record is saved again with the NFC result, even though enrollment
                    // already saved it above.
                    saved.put("nfcReady", nfcReady);
                    StreetKeyStore.confirm(this, saved);
                    complete = true;
                    access.revoke();
                    RemoteDeviceManager.notifyLocalUi(this);
                    String statusText = nfcReady
                            ? "NFC automático preparado"
                            : "Chave salva · NFC pendente";
                    String detailText = nfcReady
                            ? "Com a tela desbloqueada, aproxime esta chave e informe o PIN FIDO2 para desativar Rua."
                            : "Conecte esta chave por USB-C e tente Preparar NFC novamente. Diagnóstico: "
                                    + nfcError;
                    update(statusText, detailText);
                    runOnUiThread(() -> {
                        if (isDestroyed())
                            return;
                        retry.setVisibility(View.VISIBLE);
                        retry.setText("Adicionar outra chave");
                    });
                } else {
                    PolicyController.PolicyResult result = StreetModeController.change(this, false, null);
                    // Completion follows the policy result, so a refused change lets NFC discovery
                    // restart for another try.
                    complete = result.success;
                    RemoteDeviceManager.notifyLocalUi(this);
                    RemoteDeviceManager.stateChanged(this);
                    update(result.success ? "Modo Casa ativo" : "Modo Rua mantido", result.message);
                }
            } catch (Exception failure) {
                // A cancelled operation keeps the text set by the cancel path instead of showing
                // an error.
                if (!cancelled) {
                    update(enroll ? "Cadastro não concluído" : "Leitura não concluída", errorMessage(failure));
                }
            } finally {
                // Cleanup always runs: the watchdog is removed, busy is cleared, and NFC restarts
                // while the screen is live and unfinished.
                closeKeyProgress();
                handler.removeCallbacks(timeout);
                busy.set(false);
                runOnUiThread(() -> {
                    if (resumed && !isDestroyed() && !complete)
                        startNfc();
                });
            }
        });
    }

    /**
     * Checks run in order: lost NFC link first, then a cancelled PIN dialog, the 60 s PIN timeout,
     * a CTAP refusal with its code, a generic text for an empty message, and otherwise the
     * exception's own message.
     */
    private String errorMessage(Exception failure) {
        String message = failure.getMessage() == null ? "" : failure.getMessage();
        if (message.contains("out of date") || message.contains("Tag was lost")
                || failure instanceof TagLostException) {
            return "A conexão NFC caiu. Afaste e aproxime a chave novamente; mantenha-a parada até concluir.";
        }
        if (failure instanceof CancellationException)
            return "Leitura cancelada. Tente novamente.";
        if (failure instanceof TimeoutException)
            return "Tempo esgotado. Reconecte ou aproxime a chave novamente.";
        if (failure instanceof CtapException ctap)
            return "Confira o PIN FIDO2 e o toque na chave. A operação foi recusada ("
                    + ctap.getCtapError() + ").";
        if (message.isEmpty())
            return "Reconecte a chave e tente novamente.";
        return message;
    }
}
