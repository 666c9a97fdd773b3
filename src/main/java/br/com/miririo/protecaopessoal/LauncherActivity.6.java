/*
 * Runs a home screen that swaps whole screens in place: a public page with widgets, an unlock
 * card, a private app area and a settings page, each built in code and installed with
 * setContentView. Every screen change goes through a show method that sets the screen field and
 * removes the clock updater callback; the unlock and private screens also cancel any running
 * fingerprint request. A hidden gesture (three clock taps, then volume-down) opens the unlock
 * card, where a PIN or fingerprint either opens the private area or launches the app held in
 * pendingProtectedApp. Widget dialogs find free cells on a page grid, save layouts through
 * SecurePrefs and redraw the public pages.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Single activity whose fields carry state between screen rebuilds, so a screen can be rebuilt
 * from scratch without losing the search text or a pending app launch.
 */
public final class LauncherActivity extends Activity {
    /**
     * Caps widget width in cells, both when dragging the resize handle and when searching for a
     * free spot on another page.
     */
    private static final int MAX_WIDGET_COLUMNS = 4;
    /**
     * Sets the number of rows in the occupancy grid used by findWidgetPlacement; resizing by drag
     * stops at 4 rows.
     */
    private static final int MAX_WIDGET_ROWS = 5;

    /**
     * The current value gates behaviour: onKeyDown acts only on PUBLIC, and startFingerprint and
     * its error callback act only on UNLOCK.
     */
    private enum Screen { SETUP, PUBLIC, DRAWER, EDIT_HOME, UNLOCK, PRIVATE, CONFIG }

    /**
     * Holds one app's label, package and icon; packageName is the key matched against the
     * removed-from-home set and used to build the launch intent.
     */
    static final class AppEntry {
        final String label;
        final String packageName;
        final Drawable icon;
        AppEntry(String label, String packageName, Drawable icon) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }
    }

    /**
     * Bound to the main looper; each screen builder removes clockUpdater from it so the clock
     * stops ticking off the public screen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AppEntry> apps = new ArrayList<>();
    private Screen screen;
    /**
     * Stored outside the view so the private search box gets its text back when showPrivate
     * rebuilds the page.
     */
    private String privateQuery = "";
    /**
     * App waiting to be opened after unlock; null means a successful unlock opens the private area
     * instead.
     */
    private AppEntry pendingProtectedApp;
    /**
     * showPrivate and showConfig set this to false when the user reaches an unlocked screen.
     */
    private boolean relockOnResume;
    private LinearLayout privateAppsHost;
    private LinearLayout configAppsHost;
    private String configQuery = "";
    /**
     * Non-null only while a fingerprint request is running; startFingerprint refuses to start a
     * second one while it is set.
     */
    private CancellationSignal fingerprintCancellation;
    /**
     * Tap counter and its deadline for the clock gesture; the count resets when a tap comes after
     * the deadline.
     */
    private int clockTapCount;
    private long clockTapWindowUntil;
    /**
     * Deadline until which a volume-down press opens the unlock screen; zero or past means the
     * gesture is closed.
     */
    private long gestureWindowUntil;
    /**
     * Page to show after the next redraw; -1 is the default, and moveWidgetToPage sets it to the
     * widget's new page.
     */
    private int restorePublicPage = -1;

    // Dragging the handle resizes the widget frame in grid cells (a quarter of the available width by 58dp rows).
    private void setupWidgetResizeHandle(
            final FrameLayout widgetFrame,
            final AppWidgetHostView hostView,
            View handle,
            final int appWidgetId,
            final int availableWidth
    ) {
        // One-slot arrays because the lambda can only capture effectively final locals; they keep
        // the touch-down point and the starting frame size across the events of one drag.
        final float[] downRaw = new float[2];
        final int[] startSize = new int[2];
        handle.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downRaw[0] = event.getRawX();
                downRaw[1] = event.getRawY();
                startSize[0] = widgetFrame.getWidth();
                startSize[1] = widgetFrame.getHeight();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Keeping the cell width at least 1 avoids division by zero when availableWidth is
                // under 4 pixels.
                int cellWidth = Math.max(1, availableWidth / 4);
                int columnHeight = Ui.dp(this, 58);
                // Worked example: availableWidth 1000 gives 250px cells; a 500px frame dragged
                // 140px right gives 640/250 = 2.56, which rounds to 3 columns and a width of
                // 750px. Columns stay in 2..4 and rows in 1..4.
                int columns = Math.max(2, Math.min(MAX_WIDGET_COLUMNS, Math.round((startSize[0] + event.getRawX() - downRaw[0]) / cellWidth)));
                int rows = Math.max(1, Math.min(4, Math.round((startSize[1] + event.getRawY() - downRaw[1]) / columnHeight)));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) widgetFrame.getLayoutParams();
                params.width = columns * cellWidth;
                params.height = rows * columnHeight;
                widgetFrame.setLayoutParams(params);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // On release the span is recomputed from the frame's measured size, so the saved
                // span matches the last snapped size. The widget's current page is passed back in
                // unchanged.
                int columns = Math.max(2, Math.min(MAX_WIDGET_COLUMNS, Math.round(widgetFrame.getWidth() / (float) Math.max(1, availableWidth / 4))));
                int rows = Math.max(1, Math.min(4, Math.round(widgetFrame.getHeight() / (float) Ui.dp(this, 58))));
                SecurePrefs.setWidgetLayout(this, appWidgetId, SecurePrefs.widgetPage(this, appWidgetId), columns, rows);
                // The host view is told the size in dp, with the same minimum and maximum. For
                // example, 750px at density 2.5 becomes 300dp.
                float density = getResources().getDisplayMetrics().density;
                int widthDp = Math.round(widgetFrame.getWidth() / density);
                int heightDp = Math.round(widgetFrame.getHeight() / density);
                hostView.updateAppWidgetSize(new Bundle(), widthDp, heightDp, widthDp, heightDp);
                Toast.makeText(this, columns + " × " + rows, Toast.LENGTH_SHORT).show();
                return true;
            }
            // All other actions are consumed too, so the handle keeps receiving the rest of the
            // gesture.
            return true;
        });
    }

    private void editWidget(final int appWidgetId) {
        // The span is read before the dialog opens, so moving the widget keeps its current size.
        final int columns = SecurePrefs.widgetColumns(this, appWidgetId);
        final int rows = SecurePrefs.widgetRows(this, appWidgetId);
        String[] options = {"Mover para outra página", "Remover widget"};
        new AlertDialog.Builder(this)
            .setTitle("Editar widget")
            .setItems(options, (dialog, which) -> {
                if (which == 0) {
                    moveWidgetToPage(appWidgetId, columns, rows);
                } else {
                    confirmRemoveWidget(appWidgetId);
                }
            })
            .setNegativeButton("Fechar", null)
            .show();
    }

    /**
     * Lists every existing page except the widget's own. A final entry maps to index pageCount, a
     * page that does not exist yet. Example: 3 pages with the widget on page 1 gives Página 1,
     * Página 3 and Criar nova página, which map to pages 0, 2 and 3.
     */
    private void moveWidgetToPage(int appWidgetId, int columns, int rows) {
        int pageCount = Math.max(1, SecurePrefs.homePageCount(this));
        int currentPage = SecurePrefs.widgetPage(this, appWidgetId);
        List<Integer> targetPages = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int page = 0; page < pageCount; page++) {
            if (page == currentPage) continue;
            targetPages.add(page);
            labels.add(page == SecurePrefs.homeMainPage(this)
                ? "Página " + (page + 1) + "  •  Principal"
                : "Página " + (page + 1));
        }
        targetPages.add(pageCount);
        labels.add("Criar nova página");

        new AlertDialog.Builder(this)
            .setTitle("Mover widget")
            .setItems(labels.toArray(new String[0]), (dialog, choice) -> {
                int targetPage = targetPages.get(choice);
                boolean createdPage = targetPage == pageCount;
                // Placement is checked before the page count is raised, so a failed fit never
                // leaves a new empty page behind.
                int[] position = findWidgetPlacement(targetPage, columns, rows, appWidgetId);
                if (position == null) {
                    Toast.makeText(this, "Não há espaço para o widget nessa página.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (createdPage) SecurePrefs.setHomePageCount(this, pageCount + 1);
                SecurePrefs.setWidgetLayout(this, appWidgetId, targetPage, position[0], position[1], columns, rows);
                // Set before rendering so the redraw lands on the page the widget moved to.
                restorePublicPage = targetPage;
                renderPublicPages("");
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * First-fit search in row-major order. It returns {row, column} for the top-left free cell
     * where the whole span fits, or null when none does.
     */
    private int[] findWidgetPlacement(int page, int spanColumns, int spanRows, int movingWidgetId) {
        // Spans are clamped to the grid so the scan bounds below stay in range.
        spanColumns = Math.max(1, Math.min(MAX_WIDGET_COLUMNS, spanColumns));
        spanRows = Math.max(1, Math.min(MAX_WIDGET_ROWS, spanRows));
        boolean[][] occupied = new boolean[MAX_WIDGET_ROWS][MAX_WIDGET_COLUMNS];
        // Each home position is read as {page, row, column}; entries that are too short, on
        // another page or outside the grid are ignored.
        for (int[] value : SecurePrefs.homePositions(this).values()) {
            if (value != null && value.length >= 3 && value[0] == page && value[1] >= 0 && value[1] < MAX_WIDGET_ROWS && value[2] >= 0 && value[2] < MAX_WIDGET_COLUMNS) {
                occupied[value[1]][value[2]] = true;
            }
        }
        for (Integer id : SecurePrefs.visibleWidgetIds(this)) {
            // The widget being moved is skipped so its own cells do not block it.
            if (id == movingWidgetId || SecurePrefs.widgetPage(this, id) != page) continue;
            int top = SecurePrefs.widgetRow(this, id);
            int left = SecurePrefs.widgetColumn(this, id);
            int width = SecurePrefs.widgetColumns(this, id);
            int height = SecurePrefs.widgetRows(this, id);
            // Each widget's span is clipped to the grid edge before its cells are marked.
            for (int row = top; row < Math.min(MAX_WIDGET_ROWS, top + height); row++) {
                for (int column = left; column < Math.min(MAX_WIDGET_COLUMNS, left + width); column++) {
                    occupied[row][column] = true;
                }
            }
        }
        // The scan starts at the top-left. Example: with a 2×2 span and only row 0, columns 0–1
        // taken, the first fit is row 0, column 2.
        for (int row = 0; row <= MAX_WIDGET_ROWS - spanRows; row++) {
            for (int column = 0; column <= MAX_WIDGET_COLUMNS - spanColumns; column++) {
                boolean empty = true;
                for (int r = row; r < row + spanRows && empty; r++) {
                    for (int c = column; c < column + spanColumns; c++) {
                        if (occupied[r][c]) {
                            empty = false;
                            break;
                        }
                    }
                }
                if (empty) return new int[]{row, column};
            }
        }
        return null;
    }

    private void confirmRemoveWidget(final int appWidgetId) {
        // A stack with more than one widget id changes the title and message, because removal
        // clears the whole group.
        boolean grouped = SecurePrefs.widgetStack(this, appWidgetId).size() > 1;
        new AlertDialog.Builder(this)
            .setTitle(grouped ? "Remover pilha?" : "Remover widget?")
            .setMessage(grouped
                ? "Todos os widgets desta pilha serão removidos da tela. Os aplicativos serão mantidos."
                : "O aplicativo do widget não será desinstalado.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Remover", (dialog, which) -> {
                // The widget id is cleared first, then its group is deleted, and only then are the
                // pages redrawn, so the redraw no longer sees it.
                SecurePrefs.setWidgetId(this, appWidgetId, false);
                deleteWidgetGroup(appWidgetId);
                renderPublicPages("");
            })
            .show();
    }

    /**
     * Offers only packages that are both in the removed-from-home set and in the loaded app list;
     * if there are none, a toast appears and no dialog opens.
     */
    private void showRemovedApps() {
        Set<String> removed = SecurePrefs.removedFromHome(this);
        List<AppEntry> candidates = new ArrayList<>();
        for (AppEntry app : apps) {
            if (removed.contains(app.packageName)) candidates.add(app);
        }
        if (candidates.isEmpty()) {
            Toast.makeText(this, "Nenhum aplicativo removido da tela.", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[candidates.size()];
        // Filled by the multi-choice listener and read when Adicionar is pressed; every item
        // starts unchecked.
        boolean[] selected = new boolean[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) labels[i] = candidates.get(i).label;
        new AlertDialog.Builder(this)
            .setTitle("Adicionar novamente")
            .setMultiChoiceItems(labels, selected, (dialog, which, checked) -> selected[which] = checked)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Adicionar", (dialog, which) -> {
                for (int i = 0; i < candidates.size(); i++) {
                    if (!selected[i]) continue;
                    String packageName = candidates.get(i).packageName;
                    // Each chosen package is taken out of the removed set and marked as a home
                    // package again.
                    SecurePrefs.setRemovedFromHome(this, packageName, false);
                    SecurePrefs.setHomePackage(this, packageName, true);
                }
                renderPublicPages("");
            })
            .show();
    }

    // Three taps on the clock within the tap window open a short window for the volume-down unlock gesture.
    private void registerClockTap() {
        long now = System.currentTimeMillis();
        // Example: taps at 0, 1000 and 2500 ms count, because each tap pushes the deadline 1800 ms
        // past itself. The third tap opens the gesture window until 6500 ms, and a tap after the
        // deadline starts over at 1.
        if (now > clockTapWindowUntil) clockTapCount = 0;
        clockTapCount++;
        clockTapWindowUntil = now + 1800L;
        if (clockTapCount >= 3) {
            clockTapCount = 0;
            gestureWindowUntil = now + 4000L;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume-down is consumed only on the public screen inside the window. Any other key
        // press, or a late one, gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                && screen == Screen.PUBLIC
                && System.currentTimeMillis() <= gestureWindowUntil) {
            // Closing the window makes one gesture good for a single unlock screen.
            gestureWindowUntil = 0;
            showUnlock();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showUnlock() {
        // Resize mode keeps the PIN field and buttons above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Clearing any earlier request lets startFingerprint begin a new one for this card.
        cancelFingerprint();
        screen = Screen.UNLOCK;
        handler.removeCallbacks(clockUpdater);
        LinearLayout page = rootColumn(20);
        page.setGravity(Gravity.CENTER);
        LinearLayout card = Ui.column(this, 18);
        card.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 22, this));
        card.addView(Ui.text(this, pendingProtectedApp == null ? "Área privada" : "Abrir " + pendingProtectedApp.label, 21.0f, Ui.TEXT, true));
        TextView subtitle = Ui.text(this, "PIN ou digital", 12.0f, Ui.MUTED, false);
        subtitle.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 12));
        card.addView(subtitle);

        EditText pin = pinField("Digite seu PIN");
        card.addView(pin, Ui.matchHeight(50, this));

        Button confirm = Ui.primaryButton(this, "Confirmar");
        LinearLayout.LayoutParams confirmParams = Ui.matchHeight(48, this);
        confirmParams.setMargins(0, Ui.dp(this, 10), 0, 0);
        card.addView(confirm, confirmParams);
        confirm.setOnClickListener(v -> verifyPin(pin));
        // Any editor action, including the keyboard's done key, submits the PIN.
        pin.setOnEditorActionListener((v, actionId, event) -> {
            verifyPin(pin);
            return true;
        });

        if (hasFingerprint()) {
            Button fingerprint = Ui.secondaryButton(this, "Usar digital");
            LinearLayout.LayoutParams fingerprintParams = Ui.matchHeight(46, this);
            fingerprintParams.setMargins(0, Ui.dp(this, 8), 0, 0);
            card.addView(fingerprint, fingerprintParams);
            fingerprint.setOnClickListener(v -> startFingerprint(fingerprint));
            // Starts after 250 ms. startFingerprint ignores the call if the screen is no longer
            // UNLOCK or a request is already running, such as after an early tap on the button.
            page.postDelayed(() -> startFingerprint(fingerprint), 250L);
        }

        Button cancel = Ui.secondaryButton(this, "Cancelar");
        LinearLayout.LayoutParams cancelParams = Ui.matchHeight(44, this);
        cancelParams.setMargins(0, Ui.dp(this, 8), 0, 0);
        card.addView(cancel, cancelParams);
        // Clearing the pending app means the next unlock leads to the private area.
        cancel.setOnClickListener(v -> {
            pendingProtectedApp = null;
            showPublic();
        });

        // Card width is the screen width minus 52dp, capped at 360dp.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 52), Ui.dp(this, 360));
        page.addView(card, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(page);
    }

    private void verifyPin(EditText pin) {
        // The lockout is checked before the PIN is read, so no PIN is compared while a wait is
        // active. Milliseconds are rounded up to seconds: 1500 ms shows 2 seconds.
        long wait = SecurePrefs.blockedRemaining(this);
        if (wait > 0) {
            pin.setError("Aguarde " + Math.max(1L, (wait + 999L) / 1000L) + " segundos");
            return;
        }
        String value = pin.getText().toString();
        if (value.isEmpty()) {
            pin.setError("Digite o PIN");
            pin.requestFocus();
            return;
        }
        // A wrong PIN is recorded as a failure, and focus and the keyboard return to the field for
        // another try.
        if (!SecurePrefs.verifyPin(this, value)) {
            SecurePrefs.recordFailure(this);
            pin.setError("PIN incorreto");
            pin.requestFocus();
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(pin, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        // A correct PIN clears the recorded failures before the next screen opens.
        SecurePrefs.clearFailures(this);
        authenticationSucceeded();
    }

    private boolean hasFingerprint() {
        FingerprintManager manager = getSystemService(FingerprintManager.class);
        // Requires both sensor hardware and at least one enrolled fingerprint.
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    private void startFingerprint(Button button) {
        if (fingerprintCancellation != null || !hasFingerprint() || screen != Screen.UNLOCK) return;
        FingerprintManager manager = getSystemService(FingerprintManager.class);
        if (manager == null) return;
        fingerprintCancellation = new CancellationSignal();
        button.setText("Encoste o dedo no sensor");
        // The button stays disabled while the request runs, so taps cannot start another one.
        button.setEnabled(false);
        try {
            manager.authenticate(null, fingerprintCancellation, 0, new FingerprintManager.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    SecurePrefs.clearFailures(LauncherActivity.this);
                    // Cleared before moving on, so the next screen's cancelFingerprint finds
                    // nothing to cancel.
                    fingerprintCancellation = null;
                    authenticationSucceeded();
                }
                @Override public void onAuthenticationFailed() {
                    // A rejected finger leaves the request running; only the button text changes.
                    button.setText("Digital não reconhecida. Tente novamente");
                }
                @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // An error ends the request, including one caused by cancelFingerprint. The
                    // button is re-enabled only if the unlock screen is still showing.
                    fingerprintCancellation = null;
                    if (screen != Screen.UNLOCK) return;
                    button.setText("Tentar digital novamente");
                    button.setEnabled(true);
                }
            }, null);
        } catch (RuntimeException ex) {
            // Any runtime exception from authenticate clears the request and leaves the PIN as the
            // way in.
            fingerprintCancellation = null;
            button.setText("Digital indisponível. Use o PIN");
            button.setEnabled(true);
        }
    }

    private void cancelFingerprint() {
        // The field is cleared before cancelling so the error callback and a later
        // startFingerprint both see no active request.
        CancellationSignal signal = fingerprintCancellation;
        fingerprintCancellation = null;
        if (signal != null && !signal.isCanceled()) signal.cancel();
    }

    private void authenticationSucceeded() {
        AppEntry selected = pendingProtectedApp;
        // Cleared before branching, so a pending app applies to only one unlock.
        pendingProtectedApp = null;
        if (selected == null) {
            showPrivate();
            return;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(selected.packageName);
        if (intent == null) {
            Toast.makeText(this, "Não foi possível abrir este aplicativo.", Toast.LENGTH_LONG).show();
            // With no launch intent, the user goes back to the public screen instead of the
            // private area.
            showPublic();
            return;
        }
        // The public screen is built before the app starts, so returning to the launcher shows it
        // and not the unlock card.
        showPublic();
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Aplicativo indisponível.", Toast.LENGTH_LONG).show();
        }
    }

    private void showPrivate() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        cancelFingerprint();
        // Reaching the private area clears relockOnResume.
        relockOnResume = false;
        screen = Screen.PRIVATE;
        handler.removeCallbacks(clockUpdater);
        LinearLayout page = createPrivateShell("APLICATIVOS", "Área privada", true);
        LinearLayout notice = Ui.column(this, 14);
        notice.setBackground(Ui.rounded(Color.rgb(50, 39, 8), Color.rgb(146, 104, 13), 17, this));
        notice.addView(Ui.text(this, "Modo discreto", 14.0f, Ui.AMBER, true));
        TextView message = Ui.text(this,
            "Os aplicativos desta área continuam ativos e recebendo notificações. Eles não aparecem nesta tela inicial pública, mas ainda podem aparecer em Configurações, notificações, recentes ou outras buscas do sistema.",
            12.0f, Ui.MUTED, false);
        message.setPadding(0, Ui.dp(this, 4), 0, 0);
        notice.addView(message);
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(-1, -2);
        noticeParams.setMargins(0, 0, 0, Ui.dp(this, 12));
        page.addView(notice, noticeParams);

        EditText search = searchField("Pesquisar na área privada");
        // Restores the saved query with the cursor at its end.
        search.setText(privateQuery);
        search.setSelection(search.getText().length());
        page.addView(search, Ui.matchHeight(52, this));
        // The host field is replaced on every rebuild, so the watcher always renders into the list
        // that is on screen.
        privateAppsHost = Ui.column(this, 0);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, -2);
        listParams.setMargins(0, Ui.dp(this, 10), 0, 0);
        page.addView(privateAppsHost, listParams);
        // Each edit saves the query and redraws the whole private grid. The call after it fills
        // the grid once for the restored query.
        search.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                privateQuery = s.toString();
                renderGrid(privateAppsHost, privateQuery, true);
            }
        });
        renderGrid(privateAppsHost, privateQuery, true);
    }

    private void showConfig() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Reaching settings clears relockOnResume, as the private area does.
        relockOnResume = false;
        screen = Screen.CONFIG;
        handler.removeCallbacks(clockUpdater);
        LinearLayout page = createPrivateShell("CONFIGURAÇÕES", "Modo discreto", false);

        TextView discreetHint = Ui.text(this,
            "O modo Discreto mantém o aplicativo ativo e suas notificações. Use Proteção forte no painel Ferramentas somente quando aceitar interromper o aplicativo.",
            13.0f, Ui.MUTED, false);
        discreetHint.setBackground(Ui.rounded(Ui.SURFACE_ALT, Ui.BORDER, 16, this));
        discreetHint.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        page.addView(discreetHint);

        EditText search = searchField("Pesquisar aplicativos");
        search.setText(configQuery);
        search.setSelection(search.getText().length());
        LinearLayout.LayoutParams searchParams = Ui.matchHeight(52, this);
        searchParams.setMargins(0, Ui.dp(this, 12), 0, Ui.dp(this, 10));
        page.addView(search, searchParams);

        // Same pattern as the private search: each edit stores configQuery and redraws the list,
        // followed by one first render.
        configAppsHost = Ui.column(this, 0);
        page.addView(configAppsHost);
        search.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                configQuery = s.toString();
                renderConfigList(configAppsHost, configQuery);
            }
        });
        renderConfigList(configAppsHost, configQuery);

        TextView advancedTitle = Ui.text(this, "Segurança e gerenciamento", 17.0f, Ui.TEXT, true);
        advancedTitle.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 10));
        page.addView(advancedTitle);
        Button tools = Ui.secondaryButton(this, "Abrir painel Ferramentas");
        page.addView(tools, Ui.matchHeight(50, this));
        // Opens MainActivity on top of this one.
        tools.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        // The status text is chosen when the page is built and changes only when showConfig runs
        // again.
        TextView protectionHint = Ui.text(this,
            PolicyController.isManagedHomeActive(this)
                ? "Tela inicial protegida pelo Device Owner." 
                : "A proteção da tela inicial não está ativa.",
            12.0f, Ui.MUTED, false);
        protectionHint.setPadding(Ui.dp(this, 4), Ui.dp(this, 7), 0, 0);
        page.addView(protectionHint);

        Button changePin = Ui.secondaryButton(this, "Alterar PIN");
        LinearLayout.LayoutParams pinParams = Ui.matchHeight(50, this);
        pinParams.setMargins(0, Ui.dp(this, 12), 0, 0);
        page.addView(changePin, pinParams);
        changePin.setOnClickListener(v -> changePinDialog());

        Button lock = Ui.primaryButton(this, "Bloquear área privada");
        LinearLayout.LayoutParams lockParams = Ui.matchHeight(50, this);
        lockParams.setMargins(0, Ui.dp(this, 10), 0, Ui.dp(this, 16));
        page.addView(lock, lockParams);
        // Locking just shows the public screen, which leaves the private and settings pages
        // behind.
        lock.setOnClickListener(v -> showPublic());
    }

    /**
     * Empty before and during callbacks, so the search watchers only override afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }
}
