/*
 * Home-screen activity that switches between setup, public home, drawer, home editing, unlock,
 * private and config screens, with the current one recorded in screen and most screens built as
 * fresh content views. onCreate sends the user to MainActivity until PrivacyConsent is granted,
 * then starts loading apps and shows PIN setup if no PIN is stored, or the public home otherwise.
 * Package broadcasts, the in-app policy broadcast and each resume all funnel into
 * scheduleAppRefresh. Adding a widget runs through pick, bind and optional configure activities,
 * with the pending id kept across recreation. Leaving the private or config screen arms a relock
 * that returns to the public home on the next resume.
 */
package br.com.miririo.protecaopessoal;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class LauncherActivity extends Activity {
    private static final int HOME_COLUMNS = 4;
    private static final int HOME_ROWS = 5;
    private static final String LAUNCHER_WALLPAPER = "launcher_wallpaper.jpg";
    /**
     * Request codes only need to differ from each other so that onActivityResult can route each
     * result to its own branch.
     */
    private static final int REQUEST_PICK_WIDGET = 4101;
    private static final int REQUEST_CONFIGURE_WIDGET = 4102;
    private static final int REQUEST_VOICE_SEARCH = 4103;
    private static final int REQUEST_WALLPAPER_IMAGE = 4104;
    private static final int REQUEST_BIND_WIDGET = 4105;
    /**
     * Host id passed to AppWidgetHost; the widget ids this host allocates stay tied to it, so
     * changing it would detach widgets that are already placed.
     */
    private static final int WIDGET_HOST_ID = 7319;
    /**
     * Immutable label, package and icon triple describing one launchable app.
     */
    static final class AppEntry {
        final String label;
        final String packageName;
        final Drawable icon;
        AppEntry(String label, String packageName, Drawable icon) {
            this.label = label; this.packageName = packageName; this.icon = icon;
        }
    }
    private enum Screen { SETUP, PUBLIC, DRAWER, EDIT_HOME, UNLOCK, PRIVATE, CONFIG }
    /**
     * Bound to the main looper, so the clock ticks, the widget long-press and the app refresh all
     * run on the UI thread and can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs background work one task at a time; onDestroy shuts it down with
     * shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger appLoadGeneration = new AtomicInteger();
    private final List<AppEntry> apps = new ArrayList<>();
    private final Map<String, AppEntry> iconCache = new HashMap<>();
    private final Map<String, Long> iconVersions = new HashMap<>();
    private final Map<String, String> renderedHomeCells = new HashMap<>();
    private final Set<String> renderedBlockedHomeCells = new HashSet<>();
    private boolean appsLoading = true;
    private PopupWindow appPopup;
    private Screen screen;
    private LinearLayout publicAppsHost;
    private PagedAppsScrollView publicPagesScroll;
    private LinearLayout publicDockHost;
    private LinearLayout publicPageIndicator;
    private View publicRootView;
    private View drawerRootView;
    private LinearLayout drawerPageIndicator;
    private LinearLayout drawerAppsHost;
    private EditText publicSearchField;
    private String publicQuery = "";
    private String privateQuery = "";
    private String configQuery = "";
    private int publicPageCount;
    /**
     * -1 means no stack is pending; every path that ends or abandons a widget add resets it to -1.
     */
    private int pendingStackRoot = -1;
    /**
     * 0 means no widget is pending. It is saved in onSaveInstanceState so a bind or configure
     * result that arrives after recreation can still be matched to its id.
     */
    private int pendingWidgetId = 0;
    private int lastPublicPage;
    /**
     * -1 means no page is requested; showPublic reads it and resets it to -1 when it returns from
     * the drawer.
     */
    private int restorePublicPage = -1;
    private int widgetDragId = 0;
    private int selectWidgetAfterRender = 0;
    private int pendingWidgetPage;
    private boolean navigationCandidate, navigationConsumed;
    private float navigationDownX, navigationDownY;
    private float pinchDistance;
    private boolean stackSwipeConsumed;
    private AppWidgetManager widgetManager;
    private AppWidgetHost widgetHost;
    private boolean packageReceiverRegistered;
    private boolean relockOnResume;
    /**
     * Set by onNewIntent for a HOME intent so that the resume which follows does not schedule
     * another app refresh.
     */
    private boolean skipNextResumeRefresh;
    private long gestureWindowUntil;
    private int clockTapCount;
    private long clockTapWindowUntil;
    private CancellationSignal fingerprintCancellation;
    private AppEntry pendingProtectedApp;
    private boolean selectingApps;
    private WidgetEditTarget pressedWidget;
    private boolean widgetLongPressTriggered;
    /**
     * Runs after a delay, so it checks again that a widget is still pressed and that the public
     * screen is still showing; onPause removes it so it cannot fire on a hidden screen.
     */
    private final Runnable widgetLongPress = () -> {
        if (pressedWidget != null && screen == Screen.PUBLIC) {
            widgetLongPressTriggered = true;
            pressedWidget.showEditor.run();
            pressedWidget.frame.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    };
    /**
     * Reload with false; onCreate is the only caller shown here that passes true.
     */
    private final Runnable appRefresh = () -> loadApps(false);
    /**
     * Receives the in-app state broadcast registered in onStart, and only schedules a refresh.
     */
    private final BroadcastReceiver policyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            scheduleAppRefresh();
        }
    };
    /**
     * Receives package added, removed and replaced broadcasts, and only schedules a refresh so
     * that the lists match the installed apps.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleAppRefresh();
        }
    };
    private boolean rearrangingDrawer;
    private PopupWindow drawerDragPopup;
    private View dragSourceView;
    private boolean dragSourceDock;
    private boolean dragCreatedPage;
    private int dragOriginalPageCount;
    private AppEntry drawerDragEntry;
    private float dragRawX, dragRawY;
    private boolean dragEdgePagingArmed;
    private boolean drawerDragActive;
    private PagedAppsScrollView drawerPagesScroll;
    private View drawerHoverView;
    private long drawerHoverSince;
    private long lastDrawerPageSwitch;
    private TextView drawerHomeTarget;
    private View dragTargetOutline;
    private boolean dragTargetIsWidget;
    private int dragTargetPage, dragTargetRow = -1, dragTargetColumn = -1;
    private final List<View> dragGridOutlines = new ArrayList<>();
    private int dragGridPage = -1;
    private PopupWindow widgetDragPopup;
    private View widgetDragSource;
    private boolean widgetDragActive;
    private int widgetDragColumns, widgetDragRows;
    private int widgetDragPreviewWidth, widgetDragPreviewHeight;
    private float widgetDownX, widgetDownY;
    private boolean widgetResizeInProgress;
    private Dialog widgetCatalogDialog;
    private View selectedWidgetFrame;
    private TextView selectionCount;
    private LinearLayout privateAppsHost, configAppsHost, widgetsHost;
    private TextView dateView, clockView;
    private PopupWindow widgetEditorPopup;
    private Runnable dismissWidgetEditor;
    /**
     * The back callback is registered before the consent check, and the early return leaves
     * widgetManager and widgetHost unset when consent is missing.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBackNavigation);
        }
        if (!PrivacyConsent.granted(this)) {
            startActivity(new Intent(this, MainActivity.class)); finish(); return;
        }
        // Restores the widget-add state written by onSaveInstanceState so that onActivityResult
        // can finish or clean up a flow that began before recreation.
        if (state != null) { pendingStackRoot = state.getInt("pendingStackRoot", -1); pendingWidgetId = state.getInt("pendingWidgetId", 0); pendingWidgetPage = state.getInt("pendingWidgetPage", 0); }
        Ui.configureWindow(getWindow());
        widgetManager = AppWidgetManager.getInstance(this);
        widgetHost = new AppWidgetHost(this, WIDGET_HOST_ID);
        loadApps(true);
        // The stored main page goes into restorePublicPage before showPublic builds the home.
        if (!SecurePrefs.hasPin(this)) showSetup(); else { restorePublicPage = SecurePrefs.homeMainPage(this); showPublic(); }
    }

    @Override protected void onStart() {
        super.onStart();
        // startListening can throw a RuntimeException; the launcher keeps running without live
        // widget updates instead of crashing.
        try { widgetHost.startListening(); } catch (RuntimeException ignored) { }
        // The flag stops a second registration on repeated starts and tells onStop that there is
        // something to unregister, since unregistering a receiver that is not registered throws.
        if (!packageReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: data URI, so without this scheme the filter
            // would match none of them.
            filter.addDataScheme("package");
            // Exported so that system package broadcasts can reach the receiver; on API 33 and
            // later the export flag is given explicitly.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED); else registerReceiver(packageReceiver, filter);
            IntentFilter policyFilter = new IntentFilter("br.com.miririo.protecaopessoal.STATE_UPDATED");
            // Not exported, so it receives only broadcasts sent from within this app.
            ContextCompat.registerReceiver(this, policyReceiver, policyFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            packageReceiverRegistered = true;
        }
    }

    @Override protected void onStop() {
        if (packageReceiverRegistered) {
            unregisterReceiver(packageReceiver);
            unregisterReceiver(policyReceiver);
            packageReceiverRegistered = false;
        }
        try { widgetHost.stopListening(); } catch (RuntimeException ignored) { }
        super.onStop();
    }

    /**
     * Writes the three pending values that onCreate reads back from the state bundle.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("pendingStackRoot", pendingStackRoot);
        outState.putInt("pendingWidgetId", pendingWidgetId);
        outState.putInt("pendingWidgetPage", pendingWidgetPage);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A voice result puts the first recognized phrase into the public search field and moves
        // the cursor to its end. It is ignored when the field has not been built.
        if (requestCode == REQUEST_VOICE_SEARCH) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> spoken = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (spoken != null && !spoken.isEmpty() && publicSearchField != null) {
                    publicSearchField.setText(spoken.get(0));
                    publicSearchField.setSelection(publicSearchField.length());
                }
            }
            return;
        }
        if (requestCode == REQUEST_WALLPAPER_IMAGE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) applyWallpaperImage(data.getData());
            return;
        }
        // The widget id comes from the result extras, and falls back to pendingWidgetId when the
        // result has no intent or no id extra.
        if (requestCode == REQUEST_BIND_WIDGET) {
            int appWidgetId = data == null ? pendingWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
            // On success, it moves on to configuration or placement. On refusal, it frees the
            // allocated id group and clears both pending values so that the next add starts clean.
            if (resultCode == RESULT_OK && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) configureOrFinishWidget(appWidgetId); else if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) { deleteWidgetGroup(appWidgetId); pendingWidgetId = 0; pendingStackRoot = -1; }
            return;
        }
        // Any other request code falls through unhandled here.
        if (requestCode != REQUEST_PICK_WIDGET && requestCode != REQUEST_CONFIGURE_WIDGET) return;
        int appWidgetId = data == null ? pendingWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
        if (resultCode == RESULT_OK && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // After a pick, a provider that declares a configure activity is sent there with the
            // id kept pending. If that activity cannot be started, the widget is placed
            // unconfigured rather than lost.
            if (requestCode == REQUEST_PICK_WIDGET) {
                AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(appWidgetId);
                if (info != null && info.configure != null) {
                    pendingWidgetId = appWidgetId;
                    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    try { startActivityForResult(configure, REQUEST_CONFIGURE_WIDGET); } catch (ActivityNotFoundException e) { finishWidget(appWidgetId); }
                    return;
                }
            }
            finishWidget(appWidgetId);
            return;
        }
        // A cancelled or failed pick or configure deletes the allocated widget group so that the
        // id is not left bound to nothing. The pending state is cleared in every case.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) deleteWidgetGroup(appWidgetId);
        pendingWidgetId = 0; pendingStackRoot = -1;
    }
    /**
     * A HOME intent while the launcher is already running returns to the stored main page.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.hasCategory(Intent.CATEGORY_HOME)) {
            int page = SecurePrefs.homeMainPage(this);
            // If the public pages are showing and laid out, it animates to the page. With width
            // 1080 and page 2, for example, targetX = 2160. Otherwise it rebuilds the public
            // screen with the page requested.
            if (screen == Screen.PUBLIC && publicPagesScroll != null && publicPagesScroll.getWidth() > 0) {
                int targetX = publicPagesScroll.getWidth() * page;
                publicPagesScroll.smoothScrollTo(targetX, 0);
                updatePublicPageIndicator(page);
            } else {
                restorePublicPage = page;
                showPublic();
            }
            skipNextResumeRefresh = true;
        }
    }
    @Override protected void onResume() {
        super.onResume();
        // Each resume refreshes the app list, except the one that directly follows a HOME intent,
        // which consumes the skip flag once.
        if (skipNextResumeRefresh) skipNextResumeRefresh = false; else scheduleAppRefresh();
        // Whenever the activity left the private or config screen while paused, resuming shows the
        // public home instead.
        if (relockOnResume && (screen == Screen.PRIVATE || screen == Screen.CONFIG)) {
            relockOnResume = false;
            showPublic();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        handler.removeCallbacks(widgetLongPress);
        if (rearrangingDrawer) endDrawerRearrange();
        // Rotation and other configuration changes do not arm the relock. Only a real pause on the
        // private or config screen does.
        if (!isChangingConfigurations() && (screen == Screen.PRIVATE || screen == Screen.CONFIG)) relockOnResume = true;
    }

    /**
     * Pending clock and refresh callbacks are removed and fingerprint listening is cancelled
     * before the executor is shut down, so none of them run against a destroyed activity.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacks(clockUpdater);
        handler.removeCallbacks(appRefresh);
        cancelFingerprint();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Common root for full screens: it reapplies the window configuration and gives a column with
     * the app background and window insets.
     */
    private LinearLayout rootColumn(int spacing) {
        Ui.configureWindow(getWindow());
        LinearLayout page = Ui.column(this, spacing);
        page.setBackgroundColor(Ui.BACKGROUND);
        Ui.applyInsets(page);
        return page;
    }
    /**
     * Reschedules itself every second only while the public screen is showing and both text views
     * exist, so switching screens stops the chain at the next tick. Callers remove pending runs
     * before showing a screen so that two chains never overlap. The time uses the device locale,
     * while the date always uses the pt-BR locale.
     */
    private final Runnable clockUpdater = new Runnable() {
        @Override public void run() {
            if (screen == Screen.PUBLIC && clockView != null && dateView != null) {
                Date now = new Date();
                clockView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now));
                dateView.setText(new SimpleDateFormat("EEEE, d 'de' MMMM",
                        new Locale("pt", "BR")).format(now));
                handler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Adjust-resize lets the keyboard shrink the layout instead of covering the PIN fields.
     */
    private void showSetup() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        screen = Screen.SETUP;
        handler.removeCallbacks(clockUpdater);
        LinearLayout root = rootColumn(24);
        root.setGravity(Gravity.CENTER);
        LinearLayout card = Ui.column(this, 22);
        card.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 24, this));
        addHeading(card, "CONFIGURAÇÃO DO TESTE", "Crie seu PIN");
        TextView explanation = Ui.text(this, "Este PIN protege a área privada. Use de 4 a 8 números.", 14, Ui.MUTED, false);
        explanation.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        card.addView(explanation);
        EditText pin = pinField("Novo PIN");
        EditText confirm = pinField("Confirme o PIN");
        card.addView(pin, Ui.matchHeight(54, this));
        LinearLayout.LayoutParams confirmParams = Ui.matchHeight(54, this);
        confirmParams.setMargins(0, Ui.dp(this, 10), 0, 0);
        card.addView(confirm, confirmParams);
        Button createButton = Ui.primaryButton(this, "Criar PIN e continuar");
        LinearLayout.LayoutParams buttonParams = Ui.matchHeight(54, this);
        buttonParams.setMargins(0, Ui.dp(this, 14), 0, 0);
        card.addView(createButton, buttonParams);
        createButton.setOnClickListener(v -> {
            String newPin = pin.getText().toString();
            // matches needs the whole text to be 4 to 8 digits. So "123" and "123456789" are
            // rejected, and "12345678" is accepted.
            if (!newPin.matches("\\d{4,8}")) { pin.setError("Use de 4 a 8 números"); pin.requestFocus(); return; }
            if (!newPin.equals(confirm.getText().toString())) { confirm.setError("Os PINs não são iguais"); confirm.requestFocus(); return; }
            // The PIN is saved only after both checks pass, and setup then goes straight to the
            // private screen.
            SecurePrefs.savePin(this, newPin); showPrivate();
        });
        TextView footer = Ui.text(this, "TELA INICIAL GERENCIADA  •  DEVICE OWNER", 11, Ui.CYAN, true);
        footer.setGravity(Gravity.CENTER); footer.setPadding(0, Ui.dp(this, 14), 0, 0); card.addView(footer);
        // The card is the screen width less a 48 dp margin, capped at 410 dp. If those are 96 px
        // and 820 px, a 1080 px screen gives min(984, 820) = 820.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 48), Ui.dp(this, 410));
        root.addView(card, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * Cancels animations still running on a cached root view and restores its alpha and vertical
     * offset, so that a reused view does not come back half faded or shifted. Children get only
     * their translation reset.
     */
    private void resetNavigationAnimation(View view) {
        if (view == null) return;
        view.animate().cancel(); view.setAlpha(1f); view.setTranslationY(0f);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                child.animate().cancel(); child.setTranslationY(0f);
            }
        }
    }

    /**
     * Has two paths. Coming back from the drawer with a cached public root, it reattaches that
     * root and only scrolls to a page. Otherwise it builds the whole public screen again and
     * caches it.
     */
    private void showPublic() {
        resetNavigationAnimation(publicRootView);
        resetNavigationAnimation(drawerRootView);
        Screen previous = screen;
        cancelFingerprint();
        pendingProtectedApp = null;
        relockOnResume = false;
        screen = Screen.PUBLIC;
        clockTapCount = 0;
        gestureWindowUntil = 0;
        handler.removeCallbacks(clockUpdater);

        if (previous == Screen.DRAWER && publicRootView != null) {
            // A page requested through restorePublicPage wins over the last page scrolled to, and
            // the request is cleared once used.
            int page = restorePublicPage >= 0 ? restorePublicPage : lastPublicPage;
            restorePublicPage = -1;
            setContentView(publicRootView);
            if (publicPagesScroll != null) {
                // Clamped to the existing pages. With publicPageCount 3, page 5 becomes 2; with no
                // pages it becomes 0.
                final int safePage = Math.max(0, Math.min(page, Math.max(0, publicPageCount - 1)));
                int width = publicPagesScroll.getWidth();
                // Before layout the width is 0, so the scroll waits for a one-shot pre-draw
                // listener that removes itself and then uses the measured width.
                if (width > 0) publicPagesScroll.scrollTo(width * safePage, 0);
                else publicPagesScroll.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override public boolean onPreDraw() {
                                ViewTreeObserver observer = publicPagesScroll.getViewTreeObserver();
                                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                                publicPagesScroll.scrollTo(safePage * publicPagesScroll.getWidth(), 0);
                                return true;
                            }
                        });
                updatePublicPageIndicator(safePage);
            }
            return;
        }
        // Dropping the cached drawer forces it to be rebuilt against this new public screen.
        drawerRootView = null;
        LinearLayout root = rootColumn(14);
        if (selectingApps) addSelectionBar(root);
        applyLauncherBackground(root);
        root.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 8));
        // A long press on empty home space or on the pages opens home edit mode.
        root.setOnLongClickListener(v -> { showHomeEditMode(); return true; });

        clockView = null;
        dateView = null;

        publicPagesScroll = new PagedAppsScrollView(this);
        publicPagesScroll.setFillViewport(true);
        measurePagesBeforeDrawing(publicPagesScroll, () -> renderPublicPages(""));
        publicPagesScroll.setHorizontalScrollBarEnabled(false);
        publicPagesScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        publicPagesScroll.setOnLongClickListener(v -> {
            showHomeEditMode();
            return true;
        });
        publicAppsHost = new LinearLayout(this);
        publicAppsHost.setOrientation(LinearLayout.HORIZONTAL);
        publicAppsHost.setGravity(Gravity.TOP);
        // The pages sit side by side in a horizontal row that is as wide as its content, which
        // lets the scroll view page through them.
        publicPagesScroll.addView(publicAppsHost, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        publicPagesScroll.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> {
            // Rounding picks the nearest page. With width 1080, scrollX 1700 gives 1.57, which is
            // page 2. max(1, …) avoids dividing by zero before layout.
            int page = Math.round((float) scrollX / Math.max(1, publicPagesScroll.getWidth()));
            lastPublicPage = page; updatePublicPageIndicator(page);
        });
        // A height of 0 with weight 1 gives the pages all the height left over after the indicator
        // and the dock.
        root.addView(publicPagesScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        publicPageIndicator = new LinearLayout(this);
        publicPageIndicator.setOrientation(LinearLayout.HORIZONTAL);
        publicPageIndicator.setGravity(Gravity.CENTER);
        root.addView(publicPageIndicator, new LinearLayout.LayoutParams(-1, Ui.dp(this, 16)));

        publicDockHost = new LinearLayout(this);
        publicDockHost.setOrientation(LinearLayout.HORIZONTAL);
        publicDockHost.setGravity(Gravity.CENTER);
        publicDockHost.setPadding(Ui.dp(this, 4), Ui.dp(this, 7), Ui.dp(this, 4), Ui.dp(this, 4));
        publicDockHost.setBackgroundColor(Color.TRANSPARENT);
        root.addView(publicDockHost, new LinearLayout.LayoutParams(-1, Ui.dp(this, 82)));
        renderDock();
        renderGrid(publicAppsHost, "", false);

        // Cached so that returning from the drawer can reuse this screen instead of rebuilding it.
        publicRootView = root;
        setContentView(root);
    }
    /**
     * Pairs a widget id with its frame and the action that opens its editor. The long-press
     * runnable calls that action and uses the frame for haptic feedback.
     */
    private static final class WidgetEditTarget {
        final int id; final View frame; final Runnable showEditor;
        WidgetEditTarget(int id, View frame, Runnable showEditor) {
            this.id = id; this.frame = frame; this.showEditor = showEditor;
        }
    }
}
