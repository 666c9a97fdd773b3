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
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Home-screen activity whose helpers share the app list, the widget host and manager, and the open
 * popup or dialog.
 *
 * Single activity whose fields carry state between screen rebuilds, so a screen can be rebuilt
 * from scratch without losing the search text or a pending app launch.
 */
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
     * Immutable label, package and icon triple describing one launchable app.
     *
     * One launchable app. packageName is the key that is matched against the hidden and discreet
     * sets and written into the saved order, and label is what the alphabetical sort compares.
     *
     * Holds one app's label, package and icon; packageName is the key matched against the
     * removed-from-home set and used to build the launch intent.
     *
     * findApp compares on packageName and returns the first match, so two entries with the same
     * package can never both be found.
     *
     * Also used as a view tag, and findDrawerCell recognises app cells by that tag.
     *
     * Set as the tag of drawer cells so a drop can identify the app under the finger.
     *
     * One launchable app: label shown to the user, package used as the key in every SecurePrefs
     * set and order list, and its icon.
     *
     * packageName is the key kept in folder sets and checked against the hidden and discreet sets.
     * label is shown and also searched by the picker.
     *
     * Immutable snapshot of one launchable app. It does not override equals, so two entries are
     * equal only when they are the same instance, as happens when both come from iconCache.
     */
    static final class AppEntry {
        final String label;
        final String packageName;
        final Drawable icon;
        AppEntry(String label, String packageName, Drawable icon) {
            this.label = label; this.packageName = packageName; this.icon = icon;
        }
    }
    /**
     * A folder as shown in the UI: display name, member apps in order, and whether it belongs to
     * the app drawer rather than the home pages.
     *
     * The three-argument constructor with drawerFolder true is only called by the drawer grid.
     * Home folders use the two-argument form, which passes false.
     *
     * One folder ready for display. members holds the resolved entries in the stored set's
     * iteration order. drawerFolder picks which stored map is read or written and which surface is
     * re-rendered afterwards.
     */
    private static final class FolderEntry {
        final String name;
        final List<AppEntry> members;
        final boolean drawerFolder;

        /**
         * Two-argument form builds a home-page folder (drawerFolder is false).
         */
        FolderEntry(String name, List<AppEntry> members) {
            this(name, members, false);
        }

        FolderEntry(String name, List<AppEntry> members, boolean drawerFolder) {
            this.name = name;
            this.members = members;
            this.drawerFolder = drawerFolder;
        }
    }
    /**
     * The screens the activity switches between; showDrawer reads the old value before overwriting
     * it, so it can tell whether the user is coming from PUBLIC.
     *
     * The current value gates behaviour: onKeyDown acts only on PUBLIC, and startFingerprint and
     * its error callback act only on UNLOCK.
     *
     * The screen field holds the current value, and the tab buttons compare against it so that
     * tapping the active tab does not rebuild it.
     *
     * rebuildSelectionScreen only tells DRAWER apart from every other value, and createAppCell
     * uses PUBLIC to pick where it reads the available width.
     *
     * Identifies the active view; loadApps reads it to choose which host to redraw and which cached
     * root view to discard.
     */
    private enum Screen { SETUP, PUBLIC, DRAWER, EDIT_HOME, UNLOCK, PRIVATE, CONFIG }
    /**
     * Bound to the main looper, so the clock ticks, the widget long-press and the app refresh all
     * run on the UI thread and can touch views directly.
     *
     * Main-thread handler, so work finished on the executor can touch views.
     *
     * Posts to the main looper, so widgetLongPress runs on the UI thread; setupGridWidgetResize
     * removes it when a resize drag starts.
     *
     * Bound to the main looper; each screen builder removes clockUpdater from it so the clock
     * stops ticking off the public screen.
     *
     * Bound to the main looper so long-press runnables posted from touch callbacks run on the UI
     * thread and can be cancelled later by reference.
     *
     * Runs on the main looper so widgetLongPress fires on the UI thread; the callback is removed
     * on a second finger, on movement past touch slop, and on up or cancel.
     *
     * Bound to the main looper; finishWidgetDrag removes the widgetLongPress callback from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs background work one task at a time; onDestroy shuts it down with
     * shutdownNow.
     *
     * A single worker thread, so preview images load one at a time in the order they were
     * requested.
     *
     * A single worker runs app loads one after another. Within this class, iconCache and
     * iconVersions are read and written only inside that worker's task, so these plain HashMaps are
     * never touched by two loads at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Each load takes the next value, and its result is applied only if no later load has started
     * since.
     */
    private final AtomicInteger appLoadGeneration = new AtomicInteger();
    /**
     * The order of this list is the starting order for both cleanDrawerPages and the alphabetical
     * sort; each saves a new order and then calls loadApps(false).
     *
     * Reordered in place by applyStoredOrder after a drawer drop.
     *
     * Current launcher order of visible apps; currentAppOrder, indexInApps and the folder pickers
     * all read positions and candidates from it.
     *
     * Every app entry the activity holds. The add-apps picker offers only entries from this list.
     */
    private final List<AppEntry> apps = new ArrayList<>();
    /**
     * Keyed as package/activity/language tags, for example "com.x/com.x.Main/pt-BR", so a language
     * change gets a new key and fresh labels.
     */
    private final Map<String, AppEntry> iconCache = new HashMap<>();
    /**
     * Holds the package lastUpdateTime seen when each cache entry was built; a different value
     * forces the label and icon to be reloaded.
     */
    private final Map<String, Long> iconVersions = new HashMap<>();
    /**
     * Maps the key from homeCellKey(page, row, column) to the package name, or to "folder:" plus
     * the folder name, of the item drawn there. renderPublicPages clears and refills it on every
     * call.
     */
    private final Map<String, String> renderedHomeCells = new HashMap<>();
    /**
     * Holds every home cell that cannot take a drop: cells covered by widgets plus cells holding
     * an icon or folder.
     *
     * Keys of cells that cannot take a new icon; a blocked cell may still have an occupant in
     * renderedHomeCells.
     *
     * homeCellKey values that assignPackageToFreeCell must never fill.
     */
    private final Set<String> renderedBlockedHomeCells = new HashSet<>();
    /**
     * appsLoading starts true, so renders show a ProgressBar until it is cleared. The three drag
     * and resize flags stop the size listener in measurePagesBeforeDrawing from redrawing during a
     * gesture.
     *
     * Starts true so the settings list shows a spinner until the first load finishes.
     */
    private boolean appsLoading = true;
    /**
     * While this popup is showing, vertical navigation swipes are not started.
     *
     * Menu currently on screen; it is dismissed before a new one is built, so only one is ever
     * open.
     *
     * The app popup currently shown, if any; the popup action buttons and launchShortcut dismiss
     * it before acting.
     */
    private PopupWindow appPopup;
    /**
     * Tracks which screen is currently built, so later callbacks can tell which layout is on
     * display.
     *
     * Current screen; almost every gesture branch below is gated on it.
     *
     * The screen now showing; handleBackNavigation reads it to pick where back leads.
     */
    private Screen screen;
    /**
     * Container whose children are the public home pages in order; the overview reads child p to
     * draw the snapshot of page p.
     */
    private LinearLayout publicAppsHost;
    /**
     * Its width, once laid out, sets the width of folder cells on the home pages.
     */
    private PagedAppsScrollView publicPagesScroll;
    private LinearLayout publicDockHost;
    private LinearLayout publicPageIndicator;
    private View publicRootView;
    /**
     * Cached drawer tree, reused as-is only when switching from PUBLIC; every other path rebuilds
     * it and replaces this reference.
     */
    private View drawerRootView;
    private LinearLayout drawerPageIndicator;
    private LinearLayout drawerAppsHost;
    private EditText publicSearchField;
    /**
     * Starts empty rather than null, so the first setText and setSelection work; every keystroke
     * in the drawer field overwrites it.
     *
     * Filter text of the home pages, reapplied when an app is removed so the current search
     * survives the redraw.
     */
    private String publicQuery = "";
    /**
     * Stored outside the view so the private search box gets its text back when showPrivate
     * rebuilds the page.
     */
    private String privateQuery = "";
    private String configQuery = "";
    /**
     * Set by renderPublicPageIndicator and used by updatePublicPageIndicator to clamp the active
     * page.
     */
    private int publicPageCount;
    /**
     * -1 means no stack is pending; every path that ends or abandons a widget add resets it to -1.
     *
     * Owner id of the stack a new widget should join; -1 means the widget goes on a page instead.
     *
     * Starts at -1; the "Criar pilha"/"Adicionar à pilha" action sets it to the root id before it
     * opens the widget catalog.
     *
     * -1 means the next widget has no stack to join; openWidgetsForPackage resets it before
     * opening the catalog.
     */
    private int pendingStackRoot = -1;
    /**
     * 0 means no widget is pending. It is saved in onSaveInstanceState so a bind or configure
     * result that arrives after recreation can still be matched to its id.
     *
     * Widget id allocated but not yet finished; it stays set while the bind (REQUEST_BIND_WIDGET) or configure
     * (REQUEST_CONFIGURE_WIDGET) activity is running, and is INVALID_APPWIDGET_ID when nothing is pending.
     */
    private int pendingWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Page index of the public screen, saved from its scroll offset when leaving PUBLIC for the
     * drawer.
     *
     * Index of the page last seen, used to pick the highlighted dot and the starting scroll
     * position; it never points at the add tile.
     */
    private int lastPublicPage;
    /**
     * -1 means no page is requested; showPublic reads it and resets it to -1 when it returns from
     * the drawer.
     *
     * Page to show after the next redraw; -1 is the default, and moveWidgetToPage sets it to the
     * widget's new page.
     *
     * -1 means no page to restore. The pre-draw listener in renderPublicPages uses the value once
     * and then resets it to -1.
     *
     * -1 means there is no page to restore; rebuildSelectionScreen copies lastPublicPage here
     * before calling showPublic.
     *
     * -1 means no page requested; it is set just before each renderPublicPages("") call in this
     * class.
     */
    private int restorePublicPage = -1;
    private int widgetDragId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Widget id to show as selected after the next render, or INVALID_APPWIDGET_ID for none.
     *
     * Compared against widget ids during rendering; a match opens that widget's editor once and
     * then resets it to 0.
     *
     * Widget id to select after the next render; finishWidgetDrag sets it after a successful move.
     */
    private int selectWidgetAfterRender = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Page shown when the Widgets action was chosen, derived from the scroll offset.
     */
    private int pendingWidgetPage;
    private boolean navigationCandidate, navigationConsumed;
    private float navigationDownX, navigationDownY;
    /**
     * Finger distance when the second pointer landed; 0 means no pinch is armed.
     */
    private float pinchDistance;
    /**
     * Set after a stack switch so that the rest of that gesture never reaches the views.
     */
    private boolean stackSwipeConsumed;
    private AppWidgetManager widgetManager;
    private AppWidgetHost widgetHost;
    private boolean packageReceiverRegistered;
    /**
     * showPrivate and showConfig set this to false when the user reaches an unlocked screen.
     */
    private boolean relockOnResume;
    /**
     * Set by onNewIntent for a HOME intent so that the resume which follows does not schedule
     * another app refresh.
     */
    private boolean skipNextResumeRefresh;
    /**
     * Deadline until which a volume-down press opens the unlock screen; zero or past means the
     * gesture is closed.
     */
    private long gestureWindowUntil;
    /**
     * Tap counter and its deadline for the clock gesture; the count resets when a tap comes after
     * the deadline.
     */
    private int clockTapCount;
    private long clockTapWindowUntil;
    /**
     * Non-null only while a fingerprint request is running; startFingerprint refuses to start a
     * second one while it is set.
     */
    private CancellationSignal fingerprintCancellation;
    /**
     * App waiting to be opened after unlock; null means a successful unlock opens the private area
     * instead.
     */
    private AppEntry pendingProtectedApp;
    /**
     * Read only when the drawer is rebuilt, so a reused cached view keeps whatever selection bar
     * it was built with.
     */
    private boolean selectingApps;
    /**
     * Widget found under the finger at ACTION_DOWN on PUBLIC, or null; cleared on up, cancel, a
     * second finger or a stack switch.
     */
    private WidgetEditTarget pressedWidget;
    private boolean widgetLongPressTriggered;
    /**
     * Runs after a delay, so it checks again that a widget is still pressed and that the public
     * screen is still showing; onPause removes it so it cannot fire on a hidden screen.
     *
     * Acts only while a widget is pressed and the public screen is shown. It sets
     * widgetLongPressTriggered before opening the editor.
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
     *
     * Kept in a field so scheduleAppRefresh can cancel a pending run with removeCallbacks.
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
    /*
     * Estado de gestos, containers e animacoes da Home.
     */
    private PopupWindow drawerDragPopup;
    /**
     * View dimmed to 22% alpha for the drag's duration; null when the drag starts from the drawer.
     */
    private View dragSourceView;
    /**
     * True when the dragged icon came from the dock; it decides whether the dock order is edited
     * on drop, and every exit of finishDrawerDrag resets it.
     */
    private boolean dragSourceDock;
    /**
     * Limits a drag to appending at most one new Home page.
     *
     * True when the drag added pages beyond dragOriginalPageCount, which removeUnusedDragPage may
     * take back.
     */
    private boolean dragCreatedPage;
    private int dragOriginalPageCount;
    private AppEntry drawerDragEntry;
    private float dragRawX, dragRawY;
    /**
     * Allows one page step per visit to a screen edge; it is re-armed only when the finger leaves
     * the edge zone.
     */
    private boolean dragEdgePagingArmed;
    private boolean drawerDragActive;
    private PagedAppsScrollView drawerPagesScroll;
    private View drawerHoverView;
    /**
     * Time the current drawerHoverView was first hovered; dwell checks measure from it (350 ms for
     * the home target, 650 ms for a folder).
     */
    private long drawerHoverSince;
    /**
     * Time of the last edge page change; drags toward Home set it to 0 so the first edge action is
     * not throttled.
     *
     * Throttles edge paging and is shared by both drags; the widget drag restarts it with
     * System.currentTimeMillis.
     */
    private long lastDrawerPageSwitch;
    private TextView drawerHomeTarget;
    private View dragTargetOutline;
    /**
     * Set by showDragTargetOutline when the hovered cell is blocked but has no occupant; a drop on
     * such a cell is refused.
     */
    private boolean dragTargetIsWidget;
    /**
     * Row and column of -1 mean no cell is chosen yet; every drag start resets them.
     *
     * -1 means no hovered cell was recorded, so finishDrawerDrag works out row and column from the
     * raw pointer position instead.
     */
    private int dragTargetPage, dragTargetRow = -1, dragTargetColumn = -1;
    private final List<View> dragGridOutlines = new ArrayList<>();
    /**
     * Page whose faint slot grid is drawn, or -1; it lets the grid be built once per page rather
     * than on every move.
     */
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
    /**
     * A LinkedHashSet keeps tap order and rejects duplicates, so a folder built from the selection
     * lists its apps in the order they were picked.
     */
    private final Set<String> selectedApps = new LinkedHashSet<>();
    private LinearLayout privateAppsHost, configAppsHost, widgetsHost;
    private TextView dateView, clockView;
    private PopupWindow widgetEditorPopup;
    /**
     * Undo for the current selection: it hides that frame's overlay and corners, dismisses the
     * popup and clears both selection fields. Every action calls it before doing its own work.
     *
     * Cleared right after it runs, so the next back press falls through to screen navigation.
     */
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED); else registerReceiver(packageReceiver, filter);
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
            if (resultCode == RESULT_OK && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) configureOrFinishWidget(appWidgetId); else if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) { deleteWidgetGroup(appWidgetId); pendingWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID; pendingStackRoot = -1; }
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
        pendingWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID; pendingStackRoot = -1;
    }
    /**
     * A HOME intent while the launcher is already running returns to the stored main page. The
     * first-run PIN setup stays on screen until a PIN is saved.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.hasCategory(Intent.CATEGORY_HOME) && screen != Screen.SETUP) {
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
        // Posted, so the first tick fills the clock of whichever root is shown below.
        handler.post(clockUpdater);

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

        // Three taps on the clock open the window for the hidden unlock gesture.
        clockView = Ui.text(this, "", 54, Ui.TEXT, false);
        clockView.setOnClickListener(v -> registerClockTap());
        dateView = Ui.text(this, "", 14, Ui.TEXT, false);
        root.addView(clockView);
        root.addView(dateView);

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
        root.addView(publicPagesScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        publicPageIndicator = new LinearLayout(this);
        publicPageIndicator.setOrientation(LinearLayout.HORIZONTAL);
        publicPageIndicator.setGravity(Gravity.CENTER);
        root.addView(publicPageIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 16)));

        publicDockHost = new LinearLayout(this);
        publicDockHost.setOrientation(LinearLayout.HORIZONTAL);
        publicDockHost.setGravity(Gravity.CENTER);
        publicDockHost.setPadding(Ui.dp(this, 4), Ui.dp(this, 7), Ui.dp(this, 4), Ui.dp(this, 4));
        publicDockHost.setBackgroundColor(Color.TRANSPARENT);
        root.addView(publicDockHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 82)));
        renderDock();
        renderGrid(publicAppsHost, "", false);

        // Cached so that returning from the drawer can reuse this screen instead of rebuilding it.
        publicRootView = root;
        setContentView(root);
    }
    /**
     * Pairs a widget id with its frame and the action that opens its editor. The long-press
     * runnable calls that action and uses the frame for haptic feedback.
     *
     * Stored as the frame's tag, pairing a widget id and its frame with the closure that selects
     * it.
     *
     * Found as a view tag by findWidgetAt; showEditor runs when a long press fires.
     */
    private static final class WidgetEditTarget {
        final int id; final View frame; final Runnable showEditor;
        WidgetEditTarget(int id, View frame, Runnable showEditor) {
            this.id = id; this.frame = frame; this.showEditor = showEditor;
        }
    }
    /**
     * Empty adapter, so the search listener only needs to override afterTextChanged.
     *
     * afterTextChanged stays abstract, so subclasses only need to implement that one callback.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /*
     * Builds the launcher's app drawer and the menus and dialogs reached from it: a horizontally
     * paged, searchable app grid over a themed or blurred wallpaper background, plus sorting, page
     * cleanup, home customisation and widget listing. The field screen records which screen is
     * current, and showDrawer compares the previous value to decide between reusing the cached
     * drawerRootView (coming from PUBLIC) and rebuilding the whole view tree. publicQuery keeps the
     * search text across rebuilds, so a rebuilt drawer restores the last query. Order changes are
     * saved through SecurePrefs.setLauncherOrder and then applied by calling loadApps(false).
     */

    private void showDrawer() {
        resetNavigationAnimation(publicRootView);
        resetNavigationAnimation(drawerRootView);
        Screen previous = screen;
        // The page is scrollX divided by the page width, rounded: with width 1080 and scrollX
        // 2100, 1.94 rounds to page 2. The width > 0 check skips views that have not been laid out
        // yet.
        if (previous == Screen.PUBLIC && publicPagesScroll != null && publicPagesScroll.getWidth() > 0) {
            lastPublicPage = Math.round(publicPagesScroll.getScrollX()
                    / (float) Math.max(1, publicPagesScroll.getWidth()));
        }
        cancelFingerprint();
        screen = Screen.DRAWER;
        // ADJUST_NOTHING keeps the soft keyboard from resizing the layout, so the pager is not
        // re-measured when the search field opens the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        handler.removeCallbacks(clockUpdater);
        // Fast path: it returns before any rebuild, so the cached grid, field and query text
        // appear exactly as they were left.
        if (previous == Screen.PUBLIC && drawerRootView != null) {
            setContentView(drawerRootView);
            drawerRootView.setFocusableInTouchMode(true);
            drawerRootView.requestFocus();
            return;
        }

        LinearLayout root = rootColumn(12);
        if (selectingApps) addSelectionBar(root);
        // Order matters: softenDrawerWallpaper blurs whatever background is already set and does
        // nothing if there is none, so the theme or wallpaper must be applied first.
        applyLauncherBackground(root);
        softenDrawerWallpaper(root);
        root.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 10));

        LinearLayout searchBar = new LinearLayout(this);
        searchBar.setOrientation(LinearLayout.HORIZONTAL);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        searchBar.setBackground(Ui.rounded(Color.argb(240, 248, 249, 252), 0, 28, this));
        ImageView search = new ImageView(this);
        search.setImageDrawable(new LauncherGlyph("search", Color.DKGRAY));
        search.setColorFilter(Color.rgb(65, 68, 75));
        search.setContentDescription("Pesquisar");
        searchBar.addView(search, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));

        EditText field = searchField("Pesquisar");
        // From now on, publicSearchField refers to this drawer field.
        publicSearchField = field;
        field.setText(publicQuery);
        // Puts the cursor after the restored query instead of at the start.
        field.setSelection(field.length());
        field.setTextColor(Color.rgb(30, 32, 38));
        field.setHintTextColor(Color.rgb(100, 103, 112));
        field.setTextSize(16);
        field.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 6), 0);
        // Zero width with weight 1 gives the field all the space between the two icons; -1 is
        // MATCH_PARENT height.
        searchBar.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        ImageView mic = new ImageView(this);
        mic.setImageDrawable(new LauncherGlyph("mic", Color.DKGRAY));
        mic.setColorFilter(Color.rgb(65, 68, 75));
        mic.setContentDescription("Pesquisa por voz");
        mic.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        mic.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0, 18, this)));
        mic.setOnClickListener(view -> startVoiceSearch());
        searchBar.addView(mic, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));

        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        Button manageButton = Ui.secondaryButton(this, "Gerenciamento Empresa Exemplo");
        manageButton.setOnClickListener(view -> startActivity(new Intent(this, ManagementInfoActivity.class)));
        topBar.addView(manageButton);
        TextView options = Ui.text(this, "⋮", 27, Color.WHITE, false);
        options.setGravity(Gravity.CENTER);
        options.setOnClickListener(this::showDrawerOptions);
        drawerHomeTarget = Ui.text(this, "Arraste aqui para a Tela principal", 13, Color.WHITE, true);
        drawerHomeTarget.setGravity(Gravity.CENTER);
        // Hidden at first; when shown it takes the free width of the top bar through weight 1.
        drawerHomeTarget.setVisibility(View.GONE);
        topBar.addView(drawerHomeTarget, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        topBar.addView(options, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
        root.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));

        drawerPagesScroll = new PagedAppsScrollView(this);
        drawerPagesScroll.setFillViewport(true);
        // renderDrawerGrid is handed over as the render callback for this scroll view's measuring
        // step, before the view is drawn.
        measurePagesBeforeDrawing(drawerPagesScroll, this::renderDrawerGrid);
        drawerPagesScroll.setHorizontalScrollBarEnabled(false);
        drawerPagesScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        drawerAppsHost = new LinearLayout(this);
        drawerAppsHost.setOrientation(LinearLayout.HORIZONTAL);
        // WRAP_CONTENT width lets the pages sit side by side and grow wider than the screen, and
        // the scroll view pages across them.
        drawerPagesScroll.addView(drawerAppsHost, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the pager all the vertical space left between the top
        // bar and the indicator and search bar below it.
        root.addView(drawerPagesScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        drawerPageIndicator = new LinearLayout(this);
        drawerPageIndicator.setGravity(Gravity.CENTER);
        root.addView(drawerPageIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 22)));
        // Uses the same scroll-to-page rounding as the PUBLIC page calculation, so the indicator
        // changes when a page is more than half scrolled.
        drawerPagesScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) ->
                updateDrawerIndicator(Math.round(x / (float) Math.max(1, drawerPagesScroll.getWidth()))));
        LinearLayout.LayoutParams searchParams = Ui.matchHeight(54, this);
        searchParams.setMargins(Ui.dp(this, 46), Ui.dp(this, 4), Ui.dp(this, 46), Ui.dp(this, 8));
        root.addView(searchBar, searchParams);

        // Registered after setText, so restoring the saved query doesn't trigger a render. Every
        // later edit saves the query, jumps back to the first page so results aren't left on a
        // page that no longer exists, and re-renders.
        field.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable value) {
                publicQuery = value.toString();
                if (drawerPagesScroll != null) drawerPagesScroll.scrollTo(0, 0);
                renderDrawerGrid();
            }
        });
        renderDrawerGrid();
        // Cached, so a later switch from PUBLIC can reuse this tree without rebuilding it.
        drawerRootView = root;
        setContentView(root);
        // The root takes focus, so the search field is not focused when the drawer opens.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
    }

    /**
     * The item index picks the action: 0 sorts, 1 cleans the pages, and anything else opens
     * settings. The popup is dismissed before the action runs, so a dialog opened by the action
     * isn't left under it.
     */
    private void showDrawerOptions(View anchor) {
        LinearLayout menu = Ui.column(this, 0);
        menu.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        menu.setBackground(Ui.rounded(Color.argb(246, 43, 43, 47),
                Color.argb(65, 255, 255, 255), 24, this));
        // The final true makes the popup focusable; together with setOutsideTouchable, a tap
        // outside closes it.
        PopupWindow popup = new PopupWindow(menu, Ui.dp(this, 210), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        String[] labels = {"Ordenar", "Limpar páginas", "Configurações"};
        for (int index = 0; index < labels.length; index++) {
            TextView item = Ui.text(this, labels[index], 18, Color.WHITE, false);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 8), 0);
            final int selected = index;
            item.setOnClickListener(view -> {
                popup.dismiss();
                if (selected == 0) showDrawerSort();
                else if (selected == 1) cleanDrawerPages();
                else showLauncherSettings();
            });
            menu.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 58)));
        }
        popup.setOutsideTouchable(true);
        popup.setElevation(Ui.dp(this, 16));
        // Shifted left by 182dp, so the 210dp-wide menu ends 28dp to the right of the anchor's
        // left edge, inside the 46dp options button.
        popup.showAsDropDown(anchor, -Ui.dp(this, 182), -Ui.dp(this, 8));
    }

    // Visible apps first, then hidden and discreet ones, keeping their current order.
    private void cleanDrawerPages() {
        // Example: apps [A, B, C] with B hidden gives the saved order [A, C, B]. The contains
        // check in the second loop saves a package that appears twice only once, and only packages
        // in apps are written.
        Set<String> hidden = SecurePrefs.hiddenPackages(this);
        Set<String> discreet = SecurePrefs.discreetPackages(this);
        List<String> visible = new ArrayList<>();
        for (AppEntry entry : apps) if (!hidden.contains(entry.packageName)
                && !discreet.contains(entry.packageName)) {
            visible.add(entry.packageName);
        }
        for (AppEntry entry : apps) {
            if (!visible.contains(entry.packageName)) visible.add(entry.packageName);
        }
        SecurePrefs.setLauncherOrder(this, visible);
        loadApps(false);
        Toast.makeText(this, "Espaços vazios organizados.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Alphabetical rebuilds the whole order from a copy of apps and saves it; the custom option
     * only shows a hint and saves nothing.
     */
    private void showDrawerSort() {
        new AlertDialog.Builder(this)
                .setTitle("Ordenar aplicativos")
                .setItems(new String[]{"Ordem alfabética", "Ordem personalizada"}, (dialog, choice) -> {
                    if (choice == 0) {
                        List<AppEntry> sorted = new ArrayList<>(apps);
                        // A pt-BR Collator sorts accented labels next to their base letters, for
                        // example "Água" near "Agua", where plain String comparison would put them
                        // after "Z".
                        Collator collator = Collator.getInstance(new Locale("pt", "BR"));
                        sorted.sort((left, right) -> collator.compare(left.label, right.label));
                        List<String> order = new ArrayList<>();
                        for (AppEntry entry : sorted) order.add(entry.packageName);
                        SecurePrefs.setLauncherOrder(this, order);
                        loadApps(false);
                    } else Toast.makeText(this,
                            "Segure e arraste os aplicativos para personalizar.", Toast.LENGTH_SHORT).show();
                }).show();
    }

    /**
     * Asks for free-form pt-BR speech with a prompt; the result comes back through the activity
     * result under the request code below.
     */
    private void startVoiceSearch() {
        Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Pesquisar aplicativos");
        try {
            // Voice search request code.
            startActivityForResult(voice, REQUEST_VOICE_SEARCH);
        } catch (ActivityNotFoundException error) {
            // Devices with no speech recognizer throw here; the user sees a toast instead of a
            // crash.
            Toast.makeText(this, "Pesquisa por voz indisponível.", Toast.LENGTH_SHORT).show();
        }
    }

    // Renders the background into a small bitmap, box-blurs it three times and darkens it slightly.
    private void softenDrawerWallpaper(View root) {
        Drawable source = root.getBackground();
        if (source == null) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = 60;
        // The height follows the screen aspect ratio: a 1080x2400 screen gives 60*2400/1080 = 133
        // rows. Both max(1, …) guards keep the bitmap size and the divisor non-zero.
        int height = Math.max(1, width * metrics.heightPixels / Math.max(1, metrics.widthPixels));
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable's bounds are saved and restored around the small draw, so the root
        // background keeps its real size until it is replaced below.
        Rect original = new Rect(source.getBounds());
        source.setBounds(0, 0, width, height);
        source.draw(new Canvas(blurred));
        source.setBounds(original);

        int[] first = new int[width * height];
        int[] second = new int[first.length];
        blurred.getPixels(first, 0, width, 0, 0, width, height);
        int radius = 2;
        for (int pass = 0; pass < 3; pass++) {
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                int red = 0;
                int green = 0;
                int blue = 0;
                int count = 0;
                // A 5x5 window (radius 2) with coordinates clamped to the bitmap edge, so every
                // pixel averages exactly 25 samples and count is always 25.
                for (int dy = -radius; dy <= radius; dy++) for (int dx = -radius; dx <= radius; dx++) {
                    int pixel = first[Math.max(0, Math.min(height - 1, y + dy)) * width
                            + Math.max(0, Math.min(width - 1, x + dx))];
                    red += Color.red(pixel);
                    green += Color.green(pixel);
                    blue += Color.blue(pixel);
                    count++;
                }
                // Color.rgb writes fully opaque pixels, so any transparency in the source is lost
                // in the blur.
                second[y * width + x] = Color.rgb(red / count, green / count, blue / count);
            }
            // The buffers are swapped so the next pass reads this pass's output; after three
            // passes the result is in first.
            int[] exchange = first;
            first = second;
            second = exchange;
        }
        blurred.setPixels(first, 0, width, 0, 0, width, height);
        // A low-alpha (38 of 255) dark wash over the blurred pixels.
        new Canvas(blurred).drawColor(Color.argb(38, 15, 18, 26));
        BitmapDrawable output = new BitmapDrawable(getResources(), blurred);
        // Filtering plus FILL gravity stretch the 60-pixel-wide bitmap smoothly over the whole
        // view, which adds more softening when it is scaled up.
        output.setFilterBitmap(true);
        output.setGravity(Gravity.FILL);
        root.setBackground(output);
    }

    /**
     * Known theme names get fixed gradients. Any other value, including null, tries the wallpaper
     * file in app storage, and if the file is missing or fails to decode it falls back to the
     * default navy gradient.
     */
    private void applyLauncherBackground(View target) {
        String theme = SecurePrefs.launcherTheme(this);
        int top;
        int bottom;
        if ("graphite".equals(theme)) {
            top = Color.rgb(40, 40, 43);
            bottom = Color.rgb(10, 10, 12);
        } else if ("blue".equals(theme)) {
            top = Color.rgb(20, 45, 92);
            bottom = Color.rgb(5, 12, 31);
        } else if ("light".equals(theme)) {
            top = Color.rgb(105, 122, 150);
            bottom = Color.rgb(38, 47, 66);
        } else {
            File wallpaper = new File(getFilesDir(), LAUNCHER_WALLPAPER);
            Bitmap bitmap = wallpaper.isFile()
                    ? BitmapFactory.decodeFile(wallpaper.getAbsolutePath())
                    : null;
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                target.setBackground(drawable);
                getWindow().setStatusBarColor(Color.rgb(13, 15, 22));
                getWindow().setNavigationBarColor(Color.rgb(8, 9, 14));
                return;
            }
            top = Color.rgb(27, 31, 53);
            bottom = Color.rgb(9, 12, 25);
        }
        target.setBackground(Ui.gradient(top, bottom, 0, this));
        // The status and navigation bars use the gradient's end colours, so the bars match the
        // background edges.
        getWindow().setStatusBarColor(top);
        getWindow().setNavigationBarColor(bottom);
    }

    /**
     * The position in options picks the handler; index 5 and any higher value open the launcher
     * settings.
     */
    private void showHomeOptions() {
        String[] options = {"Papel de parede", "Temas", "Adicionar widget",
                "Gerenciar widgets", "Aplicativos removidos", "Configurações da tela inicial"};
        new AlertDialog.Builder(this)
                .setTitle("Personalizar Tela principal")
                .setItems(options, (dialog, index) -> {
                    if (index == 0) openWallpaperPicker();
                    else if (index == 1) showThemePicker();
                    else if (index == 2) openWidgetPicker();
                    else if (index == 3) showWidgetManager();
                    else if (index == 4) showRemovedApps();
                    else showLauncherSettings();
                })
                .setNegativeButton("Fechar", null).show();
    }

    private void showWidgetManager() {
        // Copied into a list because the click handler looks up the chosen widget by the same
        // index used to build labels.
        List<Integer> visible = new ArrayList<>(SecurePrefs.visibleWidgetIds(this));
        if (visible.isEmpty()) {
            Toast.makeText(this, "Nenhum widget na Tela principal.", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[visible.size()];
        for (int index = 0; index < visible.size(); index++) {
            int widgetId = visible.get(index);
            // Relies on widgetManager already being set. A widget whose provider info is missing
            // is listed as "Widget" rather than skipped, so indices stay aligned.
            AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
            CharSequence label = info == null ? null : info.loadLabel(getPackageManager());
            // Pages are stored from 0 and shown from 1: stored page 0 appears as "Página 1".
            labels[index] = (label == null ? "Widget" : label.toString())
                    + "  •  Página " + (SecurePrefs.widgetPage(this, widgetId) + 1);
        }
        new AlertDialog.Builder(this)
                .setTitle("Widgets da Tela principal")
                .setItems(labels, (dialog, index) -> editWidget(visible.get(index)))
                .setNegativeButton("Fechar", null).show();
    }

    /**
     * Builds a white glyph button with 9dp padding on every side that runs action when tapped.
     */
    private ImageView overviewIcon(String glyph, String description, Runnable action) {
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new LauncherGlyph(glyph, Color.WHITE));
        icon.setContentDescription(description);
        icon.setPadding(Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9));
        icon.setOnClickListener(view -> action.run());
        return icon;
    }

    /*
     * Builds the launcher's home-page overview, where each home page appears as a scaled snapshot of
     * its live view. From there the user can pick the main page, delete, add or drag-swap pages, and
     * open the wallpaper, theme, widget and settings actions. Every page edit first rewrites the
     * stored positions, widget pages and main page in SecurePrefs, then calls showHomeEditMode again,
     * so the overview is always rebuilt from stored state. Snapshots are drawn from the children of
     * publicAppsHost, so those page views must already be laid out when the overview is built.
     */

	/**
	 * Rebuilds the whole overview from scratch each time it is called, which is how every page
	 * action here refreshes the screen.
	 */
	private void showHomeEditMode() {
    cancelFingerprint(); screen = Screen.EDIT_HOME; handler.removeCallbacks(clockUpdater);
    LinearLayout root = rootColumn(0); applyLauncherBackground(root); root.setPadding(0, Ui.dp(this, 26), 0, Ui.dp(this, 10));
    // Clamped to at least one page, so the overview always has a page to show even when the stored
    // count is zero.
    int pages = Math.max(1, SecurePrefs.homePageCount(this));
    // On a 1080 px wide screen, pageWidth is round(874.8) = 875 and previewWidth is round(820.8) =
    // 821.
    int pageWidth = Math.round(getResources().getDisplayMetrics().widthPixels * 0.81f); int previewWidth = Math.round(getResources().getDisplayMetrics().widthPixels * 0.76f);
    // The extra page accounts for the trailing add-page tile, so paging can land on it.
    PagedAppsScrollView scroll = new PagedAppsScrollView(this); scroll.pageExtent = pageWidth; scroll.explicitPageCount = pages + 1; scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // Padding of (1080 - 875) / 2 = 102 px on each side centres the current page on screen.
    int edge = (getResources().getDisplayMetrics().widthPixels - pageWidth) / 2; scroll.setPadding(edge,0,edge,0); LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
    // A snapshot is drawn only when the source page has a non-zero size, scaled to the preview
    // width; a 1080 x 1800 page yields an 821 x 1368 bitmap. Long-press starts a drag whose local
    // state is the page index, and a drop on another preview swaps the two pages; drag events
    // without an Integer state are refused.
    for (int p=0;p<pages;p++) { int page=p; LinearLayout column=Ui.column(this,0); column.setGravity(Gravity.CENTER_HORIZONTAL); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); ImageView main=overviewIcon("home","Definir como página principal",()->{SecurePrefs.setHomeMainPage(this,page);lastPublicPage=page;showHomeEditMode();}); main.setAlpha(page==SecurePrefs.homeMainPage(this)?1f:.6f); top.addView(main,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42))); top.addView(new View(this),new LinearLayout.LayoutParams(0,1,1)); ImageView del=overviewIcon("trash","Apagar página",()->confirmDeleteHomePage(page)); del.setVisibility(pages>1?View.VISIBLE:View.INVISIBLE); top.addView(del,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42))); column.addView(top,new LinearLayout.LayoutParams(previewWidth-Ui.dp(this,18),Ui.dp(this,48))); FrameLayout preview=new FrameLayout(this); Drawable bg=root.getBackground(); if(bg!=null&&bg.getConstantState()!=null)preview.setBackground(bg.getConstantState().newDrawable(getResources())); preview.setClipToOutline(true); preview.setOutlineProvider(new ViewOutlineProvider(){@Override public void getOutline(View v,Outline o){o.setRoundRect(0,0,v.getWidth(),v.getHeight(),Ui.dp(LauncherActivity.this,28));}}); View tint=new View(this); tint.setBackground(Ui.rounded(Color.argb(48,255,255,255),Color.argb(65,255,255,255),28,this)); preview.addView(tint,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_XY); if(publicAppsHost!=null&&p<publicAppsHost.getChildCount()){View source=publicAppsHost.getChildAt(p); if(source.getWidth()>0&&source.getHeight()>0){Bitmap b=Bitmap.createBitmap(previewWidth,Math.max(1,source.getHeight()*previewWidth/source.getWidth()),Bitmap.Config.ARGB_8888);Canvas c=new Canvas(b);c.scale(previewWidth/(float)source.getWidth(),previewWidth/(float)source.getWidth());source.draw(c);image.setImageBitmap(b);}} preview.addView(image,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); preview.setContentDescription("Página " + (page + 1)); preview.setOnClickListener(button -> {restorePublicPage=page;showPublic();}); preview.setOnLongClickListener(button -> {button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);return button.startDragAndDrop(ClipData.newPlainText("page",String.valueOf(page)),new View.DragShadowBuilder(button),page,0);}); preview.setOnDragListener((button,event)->{if(!(event.getLocalState() instanceof Integer))return false;if(event.getAction()==DragEvent.ACTION_DRAG_ENTERED)button.animate().scaleX(.95f).scaleY(.95f).setDuration(130).start();if(event.getAction()==DragEvent.ACTION_DRAG_EXITED||event.getAction()==DragEvent.ACTION_DRAG_ENDED)button.animate().scaleX(1f).scaleY(1f).setDuration(130).start();if(event.getAction()==DragEvent.ACTION_DROP)swapHomePages((Integer)event.getLocalState(),page);return true;}); column.addView(preview,new LinearLayout.LayoutParams(previewWidth,0,1));
 row.addView(column,new LinearLayout.LayoutParams(pageWidth,ViewGroup.LayoutParams.MATCH_PARENT)); }
 // Adding a page only raises the stored count and points lastPublicPage at the new last index, so
 // the rebuilt overview scrolls straight to it.
 FrameLayout add=new FrameLayout(this); add.setBackground(Ui.rounded(Color.argb(45,255,255,255),Color.argb(60,255,255,255),28,this)); ImageView plus=overviewIcon("plus","Adicionar página",()->{SecurePrefs.setHomePageCount(this,pages+1);lastPublicPage=pages;showHomeEditMode();}); add.setContentDescription("Adicionar página"); add.setOnClickListener(button -> plus.performClick()); add.addView(plus,new FrameLayout.LayoutParams(Ui.dp(this,64),Ui.dp(this,64),Gravity.CENTER)); LinearLayout.LayoutParams addParams=new LinearLayout.LayoutParams(previewWidth,ViewGroup.LayoutParams.MATCH_PARENT); addParams.topMargin=Ui.dp(this,48);addParams.leftMargin=(pageWidth-previewWidth)/2;row.addView(add,addParams); scroll.addView(row,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT)); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
 // One dot per page plus one for the add tile; the main page shows a house symbol and the extra
 // dot a plus.
 LinearLayout dots=new LinearLayout(this); dots.setGravity(Gravity.CENTER); for(int i=0;i<=pages;i++){TextView dot=Ui.text(this,(i==pages?"+":(i==SecurePrefs.homeMainPage(this)?"⌂":"●")),14,Color.WHITE,false);dot.setGravity(Gravity.CENTER);dot.setAlpha(i==lastPublicPage?1f:.45f);int n=i;dot.setOnClickListener(v->scroll.smoothScrollTo(n*pageWidth,0));dots.addView(dot,new LinearLayout.LayoutParams(Ui.dp(this,19),Ui.dp(this,28)));}
 // The active index is x / pageWidth rounded and clamped to 0..pages; landing on the add tile
 // (index pages) lights its dot but leaves lastPublicPage unchanged.
 scroll.setOnScrollChangeListener((v,x,y,ox,oy)->{int active=Math.max(0,Math.min(pages,Math.round(x/(float)pageWidth)));for(int i=0;i<dots.getChildCount();i++)dots.getChildAt(i).setAlpha(i==active?1f:.45f);if(active<pages)lastPublicPage=active;});
 // The restore scroll is posted because the scroll view has no layout yet right after
 // setContentView, so scrolling immediately would have no effect.
 root.addView(dots,Ui.matchHeight(32,this)); LinearLayout actions=new LinearLayout(this);actions.setGravity(Gravity.CENTER); String[] keys={"wallpaper","theme","widgets","settings"};String[] labels={"Papel de parede","Temas","Widgets","Configurações"};Runnable[] runs={this::openWallpaperPicker,this::showThemePicker,this::chooseWidgetPage,this::showLauncherSettings}; for(int i=0;i<keys.length;i++){LinearLayout block=Ui.column(this,0);block.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);Runnable run=runs[i];block.addView(overviewIcon(keys[i],labels[i],run),new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42)));TextView label=Ui.text(this,labels[i],12,Color.WHITE,false);label.setGravity(Gravity.CENTER);label.setMaxLines(2);block.addView(label,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));block.setOnClickListener(v->run.run());actions.addView(block,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));} root.addView(actions,Ui.matchHeight(82,this)); setContentView(root); int restore=Math.max(0,Math.min(pages,lastPublicPage));scroll.post(()->scroll.scrollTo(restore*pageWidth,0));
}
private void confirmDeleteHomePage(int page){
// The last remaining page cannot be deleted, so no dialog is shown for it.
if(SecurePrefs.homePageCount(this)<=1)return;
new AlertDialog.Builder(this).setTitle("Apagar página?").setMessage("Os atalhos e widgets serão removidos desta página. Seus aplicativos continuarão instalados.").setNegativeButton("Cancelar",null).setPositiveButton("Apagar",(d,w)->deleteHomePage(page)).show();
}
/**
 * Counts what the home grid would show: each folder with at least one visible member counts once,
 * and each remaining home app counts once unless it is discreet, hidden, docked or already inside
 * a folder.
 */
private int homeVisibleItemCount(){Set<String> pkgs=SecurePrefs.homePackages(this),discreet=SecurePrefs.discreetPackages(this),hidden=SecurePrefs.hiddenPackages(this),dock=dockPackages();Map<String,Set<String>> folders=SecurePrefs.folders(this);Set<String> inFolder=new HashSet<>();int count=0;for(Set<String> group:folders.values()){boolean visible=false;for(String pkg:group){inFolder.add(pkg);if(pkgs.contains(pkg)&&!discreet.contains(pkg)&&!hidden.contains(pkg))visible=true;} if(visible)count++;}for(AppEntry app:apps)if(pkgs.contains(app.packageName)&&!discreet.contains(app.packageName)&&!hidden.contains(app.packageName)&&!dock.contains(app.packageName)&&!inFolder.contains(app.packageName))count++;return count;}
/**
 * Swaps page indexes from and to in every stored icon position, widget page and the main page,
 * leaving all other pages alone. showPublic rebuilds publicAppsHost in the new order, and the
 * overview is posted so snapshots are drawn after those pages are laid out.
 */
private void swapHomePages(int from,int to){if(from<0||to<0||to>=SecurePrefs.homePageCount(this))return;for(Map.Entry<String,int[]> item:SecurePrefs.homePositions(this).entrySet()){int[] v=item.getValue();if(v==null||v.length<3)continue;int p=v[0]==from?to:(v[0]==to?from:v[0]);SecurePrefs.setHomePosition(this,item.getKey(),p,v[1],v[2]);}for(int id:SecurePrefs.visibleWidgetIds(this)){int p=SecurePrefs.widgetPage(this,id);SecurePrefs.setWidgetLayout(this,id,p==from?to:p==to?from:p,SecurePrefs.widgetColumns(this,id),SecurePrefs.widgetRows(this,id));}int main=SecurePrefs.homeMainPage(this);SecurePrefs.setHomeMainPage(this,main==from?to:main==to?from:main);restorePublicPage=to;showPublic();publicAppsHost.post(this::showHomeEditMode);}
// Without saved positions, pages are filled in order with 20 items each.
private Set<String> homePagePackages(int page){Map<String,int[]> positions=SecurePrefs.homePositions(this);if(!positions.isEmpty()){Set<String> out=new HashSet<>();for(Map.Entry<String,int[]> entry:positions.entrySet()){int[] pos=entry.getValue();if(pos==null||pos.length<3||pos[0]!=page)continue;if(entry.getKey().startsWith("folder:")){Set<String> group=SecurePrefs.folders(this).get(entry.getKey().substring("folder:".length()));if(group!=null)out.addAll(group);}else out.add(entry.getKey());}return out;}List<Set<String>> models=new ArrayList<>();Set<String> pkgs=SecurePrefs.homePackages(this),discreet=SecurePrefs.discreetPackages(this),hidden=SecurePrefs.hiddenPackages(this),dock=dockPackages();Map<String,Set<String>> folders=SecurePrefs.folders(this);Set<String> inFolder=new HashSet<>();for(Set<String> group:folders.values()){Set<String> show=new HashSet<>();for(String pkg:group){inFolder.add(pkg);if(pkgs.contains(pkg)&&!discreet.contains(pkg)&&!hidden.contains(pkg))show.add(pkg);}if(!show.isEmpty())models.add(show);}for(AppEntry app:apps)if(pkgs.contains(app.packageName)&&!discreet.contains(app.packageName)&&!hidden.contains(app.packageName)&&!dock.contains(app.packageName)&&!inFolder.contains(app.packageName))models.add(new HashSet<>(Collections.singleton(app.packageName)));Set<String> out=new HashSet<>();int start=page*20,end=Math.min(models.size(),start+20);for(;start<end;start++)out.addAll(models.get(start));return out;}
/**
 * Collects the page's packages before positions are rewritten, since homePagePackages reads the
 * old positions. Packages on the page are taken off home, and any folder sharing a package with
 * them is removed whole. Widgets on the page are deleted, later pages shift down one index, and
 * the main page and the last page seen follow. For example, with three pages and main page 2,
 * deleting page 2 leaves two pages and sets main to min(2, 1) = 1.
 */
private void deleteHomePage(int page){Set<String> victims=homePagePackages(page);for(String pkg:victims){SecurePrefs.setHomePackage(this,pkg,false);SecurePrefs.setRemovedFromHome(this,pkg,true);}for(Map.Entry<String,Set<String>> folder:SecurePrefs.folders(this).entrySet()){Set<String> overlap=new HashSet<>(folder.getValue());overlap.retainAll(victims);if(!overlap.isEmpty())SecurePrefs.removeFolder(this,folder.getKey());}for(int id:new HashSet<>(SecurePrefs.visibleWidgetIds(this))){int wp=SecurePrefs.widgetPage(this,id);if(wp==page){SecurePrefs.setWidgetId(this,id,false);deleteWidgetGroup(id);}else if(wp>page)SecurePrefs.setWidgetLayout(this,id,wp-1,SecurePrefs.widgetColumns(this,id),SecurePrefs.widgetRows(this,id));}Map<String,int[]> p=SecurePrefs.homePositions(this),next=new HashMap<>();for(Map.Entry<String,int[]> e:p.entrySet()){int[] v=e.getValue();if(v==null||v.length<3||v[0]==page)continue;next.put(e.getKey(),new int[]{v[0]>page?v[0]-1:v[0],v[1],v[2]});}SecurePrefs.writeHomePositions(this,next);int main=SecurePrefs.homeMainPage(this),pages=Math.max(1,SecurePrefs.homePageCount(this)-1);SecurePrefs.setHomePageCount(this,pages);SecurePrefs.setHomeMainPage(this,main>page?main-1:main==page?Math.min(page,pages-1):main);lastPublicPage=lastPublicPage>page?lastPublicPage-1:Math.min(lastPublicPage,pages-1);showHomeEditMode();}
/**
 * Builds a rounded tile with a large symbol above a label of up to two lines; tapping anywhere on
 * the tile runs the action.
 */
private View homeEditAction(String symbol,String label,Runnable runnable){LinearLayout block=Ui.column(this,2);block.setGravity(Gravity.CENTER);block.setBackground(Ui.ripple(Ui.rounded(Color.argb(85,24,25,31),Color.argb(65,255,255,255),18,this)));TextView icon=Ui.text(this,symbol,25,Color.WHITE,false);icon.setGravity(Gravity.CENTER);block.addView(icon,Ui.matchHeight(37,this));TextView text=Ui.text(this,label,10,Color.WHITE,false);text.setGravity(Gravity.CENTER);text.setMaxLines(2);block.addView(text);block.setOnClickListener(v->runnable.run());return block;}
/**
 * Zero width with weight 1 makes the tiles share a row equally, with 3 dp gaps on each side.
 */
private LinearLayout.LayoutParams homeEditActionParams(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);p.setMargins(Ui.dp(this,3),0,Ui.dp(this,3),0);return p;}
/**
 * Offers only JPEG, PNG and WebP through the document picker; the result is tagged with request
 * code REQUEST_WALLPAPER_IMAGE, and a device with no picker gets a toast instead of a crash.
 */
private void openWallpaperPicker(){Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp"});try{startActivityForResult(intent,REQUEST_WALLPAPER_IMAGE);}catch(ActivityNotFoundException e){Toast.makeText(this,"Galeria de imagens indisponível.",Toast.LENGTH_LONG).show();}}
/**
 * GIFs are refused by MIME type before decoding. On API 28 and above, ImageDecoder is asked for a
 * software-backed bitmap so its pixels can be read for compressing and for setBitmap. The image is
 * saved as a JPEG at quality 94 in the app's files directory. A failure to set the system
 * wallpaper is ignored, so the launcher theme still switches; any other IO or runtime error only
 * shows a toast and leaves the theme unchanged.
 */
private void applyWallpaperImage(Uri uri){String type=getContentResolver().getType(uri);if(type!=null&&type.equalsIgnoreCase("image/gif")){Toast.makeText(this,"Escolha uma imagem JPG, PNG ou WebP.",Toast.LENGTH_LONG).show();return;}try{Bitmap bitmap;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){ImageDecoder.Source source=ImageDecoder.createSource(getContentResolver(),uri);bitmap=ImageDecoder.decodeBitmap(source,(decoder,info,src)->decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE));}else{try(InputStream input=getContentResolver().openInputStream(uri)){bitmap=BitmapFactory.decodeStream(input);}}if(bitmap==null)throw new IOException("Imagem inválida");try(FileOutputStream out=new FileOutputStream(new File(getFilesDir(),LAUNCHER_WALLPAPER))){if(!bitmap.compress(Bitmap.CompressFormat.JPEG,94,out))throw new IOException("Falha ao salvar imagem");}try{WallpaperManager.getInstance(this).setBitmap(bitmap);}catch(IOException|RuntimeException ignored){}bitmap.recycle();SecurePrefs.setLauncherTheme(this,"wallpaper");showPublic();}catch(IOException|RuntimeException e){Toast.makeText(this,"Não foi possível usar esta imagem.",Toast.LENGTH_LONG).show();}}
/**
 * If the stored theme matches none of the ids, the first entry ("wallpaper") is preselected;
 * choosing an entry saves it and rebuilds the public screen.
 */
private void showThemePicker(){String[] names={"Papel de parede","Grafite","Azul","Claro"};String[] ids={"wallpaper","graphite","blue","light"};String current=SecurePrefs.launcherTheme(this);int checked=0;for(int i=0;i<ids.length;i++)if(ids[i].equals(current))checked=i;new AlertDialog.Builder(this).setTitle("Temas").setSingleChoiceItems(names,checked,(d,i)->{SecurePrefs.setLauncherTheme(this,ids[i]);d.dismiss();showPublic();}).setNegativeButton("Cancelar",null).show();}
/**
 * The grid entry only shows a toast. The other two both clear the custom app order, and the last
 * one also clears every removed-from-home flag, so those apps can return; the app list is then
 * reloaded.
 */
private void showLauncherSettings(){String[] items={"Grade 4 × 4","Reorganizar aplicativos alfabeticamente","Limpar organização personalizada"};new AlertDialog.Builder(this).setTitle("Configurações da tela inicial").setItems(items,(d,i)->{if(i==0){Toast.makeText(this,"A grade atual é 4 × 4.",Toast.LENGTH_SHORT).show();return;}SecurePrefs.setLauncherOrder(this,new ArrayList<>());if(i==2)for(String pkg:SecurePrefs.removedFromHome(this))SecurePrefs.setRemovedFromHome(this,pkg,false);loadApps(false);}).setNegativeButton("Fechar",null).show();}

    /*
     * Builds a full-screen catalog of installed widget providers, grouped by app and searchable, and
     * places a chosen widget on the home pages or inside an existing widget stack. The catalog records
     * its target in pendingWidgetPage and pendingStackRoot, then hands the chosen provider to
     * bindSelectedWidget. finishWidget later reads those fields to either add the bound id to a stack
     * or size it in grid cells and find it a page slot, storing the result through SecurePrefs. It
     * then sets restorePublicPage and selectWidgetAfterRender for the next public render.
     * createPageWidgets rebuilds each page's host views from the stored ids, and preview images load
     * on one background thread and are posted back to the main thread.
     */

    private void openWidgetPicker() {
        // Clears any stack target so the catalog lists every provider, not only those that fit a
        // stack.
        pendingStackRoot = -1;
        showWidgetCatalog(null);
    }

    private void chooseWidgetPage() {
        // New widgets go to the page last shown, never below page 0.
        pendingWidgetPage = Math.max(0, lastPublicPage);
        openWidgetPicker();
    }

    private void showWidgetCatalog(String packageFilter) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
        widgetCatalogDialog = dialog;
        // Backing out of the catalog drops the stack target, so a later add doesn't land in a
        // stale stack.
        dialog.setOnCancelListener(d -> pendingStackRoot = -1);
        LinearLayout root = Ui.column(this, 0);
        applyLauncherBackground(root);
        softenDrawerWallpaper(root);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int left, top, right, bottom;
            // From API 30, typed insets also cover the display cutout; older releases only have
            // the system-window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = bars.left; top = bars.top; right = bars.right; bottom = bars.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft(); top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight(); bottom = insets.getSystemWindowInsetBottom();
            }
            // Pads the root by the bars, plus a small gap under the top bar.
            v.setPadding(left, top + Ui.dp(this, 4), right, bottom);
            return insets;
        });
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        header.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 12), 0);
        EditText search = searchField("Pesquisar widgets");
        search.setTextSize(16);
        search.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 12), 0);
        search.setSingleLine(true);
        search.setTextColor(Color.rgb(30, 32, 38));
        search.setHintTextColor(Color.GRAY);
        search.setBackground(Ui.rounded(Color.argb(235, 255, 255, 255), 0, 24, this));
        // The search field stays hidden until the search icon is tapped, which shows it, focuses
        // it and asks for the keyboard.
        search.setVisibility(View.GONE);
        header.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1f));
        ImageView searchButton = overviewIcon("search", "Pesquisar widgets", () -> {
            search.setVisibility(View.VISIBLE);
            search.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        });
        searchButton.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        header.addView(searchButton, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        root.addView(header, Ui.matchHeight(54, this));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = Ui.column(this, 0);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(root);
        dialog.show();
        root.requestApplyInsets();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
            dialog.getWindow().setNavigationBarColor(Color.rgb(18, 18, 22));
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        PackageManager pm = getPackageManager();
        // Copied into a new list so the removeIf below never changes the list the manager
        // returned.
        List<AppWidgetProviderInfo> providers = new ArrayList<>(packageFilter == null ? widgetManager.getInstalledProviders()
                : widgetManager.getInstalledProvidersForPackage(packageFilter, android.os.Process.myUserHandle()));
        // Only in stack mode are providers dropped if fitsStack says they can't fit the stack's
        // area.
        if (pendingStackRoot != -1) {
            providers.removeIf(info -> !fitsStack(info, pendingStackRoot));
        }
        Map<String, List<AppWidgetProviderInfo>> byPackage = new HashMap<>();
        Map<String, String> labels = new HashMap<>();
        for (AppWidgetProviderInfo info : providers) {
            String pkg = info.provider.getPackageName();
            // Groups the providers by package; labels gets an entry for every package here, so the
            // lookups in the sort and render never miss.
            byPackage.computeIfAbsent(pkg, k -> new ArrayList<>()).add(info);
            if (!labels.containsKey(pkg)) {
                String label;
                try {
                    // The app label is read once per package; an unknown package falls back to the
                    // package name itself.
                    label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    label = pkg;
                }
                labels.put(pkg, label);
            }
        }
        List<String> packages = new ArrayList<>(byPackage.keySet());
        // Apps are listed in case-insensitive order of their labels.
        packages.sort((a, b) -> labels.get(a).compareToIgnoreCase(labels.get(b)));
        // Rebuilds the whole list from scratch; it runs once now and again after every edit of the
        // search text.
        Runnable render = () -> {
            content.removeAllViews();
            String query = normalize(search.getText().toString());
            // Featured tiles appear only with no search text and no package filter.
            if (query.isEmpty() && packageFilter == null) {
                // Up to four featured widgets: the first one with a preview image from each app
                GridLayout featured = new GridLayout(this);
                featured.setColumnCount(2);
                featured.setPadding(Ui.dp(this, 22), Ui.dp(this, 12), Ui.dp(this, 22), Ui.dp(this, 24));
                int shown = 0;
                for (String pkg : packages) {
                    AppWidgetProviderInfo preview = null;
                    // Takes the first widget of the app that has a preview image; apps with none
                    // get no tile.
                    for (AppWidgetProviderInfo candidate : byPackage.get(pkg)) {
                        if (candidate.previewImage != 0) { preview = candidate; break; }
                    }
                    if (preview == null) continue;
                    LinearLayout tile = Ui.column(this, 5);
                    tile.setGravity(Gravity.CENTER_HORIZONTAL);
                    ImageView image = new ImageView(this);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    tile.addView(image, Ui.matchHeight(122, this));
                    loadWidgetPreview(preview, image, dialog);
                    TextView name = Ui.text(this, String.valueOf(preview.loadLabel(pm)), 12, Color.WHITE, true);
                    name.setGravity(Gravity.CENTER);
                    name.setMaxLines(2);
                    tile.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 36)));
                    AppWidgetProviderInfo chosen = preview;
                    tile.setOnClickListener(v -> showSingleWidgetPreview(chosen, dialog));
                    GridLayout.LayoutParams cell = new GridLayout.LayoutParams();
                    // Two columns share the screen width minus the 22-unit left and right padding
                    // of the grid.
                    cell.width = (getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 44)) / 2;
                    cell.height = Ui.dp(this, 168);
                    featured.addView(tile, cell);
                    // Stops after four tiles, so at most two rows of two are shown.
                    if (++shown == 4) break;
                }
                if (shown > 0) content.addView(featured);
            }
            LinearLayout sheet = Ui.column(this, 0);
            sheet.setPadding(Ui.dp(this, 22), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 24));
            sheet.setBackground(Ui.rounded(Color.rgb(251, 251, 253), 0, 28, this));
            content.addView(sheet, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (String pkg : packages) {
                List<AppWidgetProviderInfo> widgets = byPackage.get(pkg);
                // An app matches if its label or any widget label contains the query; an empty
                // query matches every app, since every string contains "".
                boolean matches = normalize(labels.get(pkg)).contains(query);
                for (AppWidgetProviderInfo info : widgets) {
                    matches |= normalize(String.valueOf(info.loadLabel(pm))).contains(query);
                }
                if (!matches) continue;
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView icon = new ImageView(this);
                try {
                    icon.setImageDrawable(pm.getApplicationIcon(pkg));
                } catch (PackageManager.NameNotFoundException e) {
                    // leave the icon empty
                }
                row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
                TextView appName = Ui.text(this, labels.get(pkg), 18, Color.rgb(25, 25, 28), false);
                appName.setPadding(Ui.dp(this, 17), 0, Ui.dp(this, 8), 0);
                row.addView(appName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // The count on the right is the number of widgets that app offers after any stack
                // filtering.
                row.addView(Ui.text(this, String.valueOf(widgets.size()), 14, Color.GRAY, false));
                sheet.addView(row, Ui.matchHeight(76, this));
                LinearLayout cards = Ui.column(this, 8);
                cards.setVisibility(View.GONE);
                sheet.addView(cards);
                // Cards are built the first time the app row is expanded
                boolean[] filled = {false};
                row.setOnClickListener(v -> {
                    // Each tap toggles the cards open or closed.
                    boolean open = cards.getVisibility() != View.VISIBLE;
                    cards.setVisibility(open ? View.VISIBLE : View.GONE);
                    if (open && !filled[0]) {
                        filled[0] = true;
                        for (AppWidgetProviderInfo widget : widgets) cards.addView(widgetPreviewCard(widget, dialog));
                    }
                });
                View divider = new View(this);
                divider.setBackgroundColor(Color.rgb(228, 229, 232));
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 1));
                dividerParams.leftMargin = Ui.dp(this, 55);
                sheet.addView(divider, dividerParams);
            }
            // Each matching app adds a row, cards and a divider, so the sheet is empty only when
            // no app matched.
            if (sheet.getChildCount() == 0) {
                sheet.addView(Ui.text(this, "Nenhum widget encontrado", 15, Color.DKGRAY, false));
            }
        };
        search.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) { render.run(); }
        });
        render.run();
    }

    private void loadWidgetPreview(AppWidgetProviderInfo info, ImageView target, Dialog dialog) {
        // The preview is read off the main thread; if no preview image loads, the provider icon is
        // used, and a RuntimeException leaves the image empty.
        executor.execute(() -> {
            Drawable preview = null;
            try {
                preview = info.loadPreviewImage(this, getResources().getDisplayMetrics().densityDpi);
                if (preview == null) preview = info.loadIcon(this, getResources().getDisplayMetrics().densityDpi);
            } catch (RuntimeException e) {
                // leave the preview empty
            }
            Drawable result = preview;
            // Nothing is set once the dialog has closed, so late results never reach views that
            // are no longer shown.
            handler.post(() -> { if (dialog.isShowing()) target.setImageDrawable(result); });
        });
    }

    private View widgetPreviewCard(AppWidgetProviderInfo info, Dialog dialog) {
        // One card per widget: preview image, name, size in cells when known, and an add button.
        LinearLayout card = Ui.column(this, 8);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.rounded(Color.rgb(238, 239, 243), 0, 20, this));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(image, Ui.matchHeight(158, this));
        loadWidgetPreview(info, image, dialog);
        TextView name = Ui.text(this, String.valueOf(info.loadLabel(getPackageManager())), 14, Color.DKGRAY, true);
        name.setGravity(Gravity.CENTER);
        card.addView(name);
        // targetCellWidth and targetCellHeight exist only from API 31; on older releases both stay
        // 0 and no size line is shown.
        int cellsWide = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? info.targetCellWidth : 0;
        int cellsHigh = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? info.targetCellHeight : 0;
        if (cellsWide > 0 && cellsHigh > 0) {
            card.addView(Ui.text(this, cellsWide + " × " + cellsHigh, 12, Color.GRAY, false));
        }
        TextView add = Ui.text(this, "Adicionar", 15, Color.rgb(25, 90, 195), true);
        add.setGravity(Gravity.CENTER);
        add.setOnClickListener(v -> {
            // Targets the last shown page and closes the dialog that holds this card before
            // binding; pendingStackRoot is left as it is, so a stack add stays a stack add.
            pendingWidgetPage = Math.max(0, lastPublicPage);
            dialog.dismiss();
            bindSelectedWidget(info);
        });
        card.addView(add, Ui.matchHeight(44, this));
        return card;
    }

    private void showSingleWidgetPreview(AppWidgetProviderInfo info, Dialog catalog) {
        // A small dialog holding one card, 90% of the screen wide and sized to its content in
        // height.
        Dialog preview = new Dialog(this);
        preview.setContentView(widgetPreviewCard(info, preview));
        preview.show();
        if (preview.getWindow() != null) {
            preview.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            preview.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Close the catalog too once a widget is being bound
        preview.setOnDismissListener(d -> { if (pendingWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) catalog.dismiss(); });
    }

    private void deleteWidgetGroup(int owner) {
        // An invalid owner id has no stored group, so nothing is deleted.
        if (owner == AppWidgetManager.INVALID_APPWIDGET_ID) return;
        // Every id stored in the owner's stack is cleared in SecurePrefs and freed in the widget
        // host.
        for (int id : SecurePrefs.widgetStack(this, owner)) {
            SecurePrefs.setWidgetId(this, id, false);
            widgetHost.deleteAppWidgetId(id);
        }
    }

    private boolean fitsStack(AppWidgetProviderInfo info, int owner) {
        // A stack's area is its stored columns times a quarter of the pages' width and its rows
        // times a fifth of their height; the max(1, …) keeps a cell at least 1 px before layout.
        // For example, a 1080 px width gives 270 per column, so two columns give 540.
        int width = Math.max(1, publicPagesScroll.getWidth() / HOME_COLUMNS) * SecurePrefs.widgetColumns(this, owner);
        int height = Math.max(1, publicPagesScroll.getHeight() / HOME_ROWS) * SecurePrefs.widgetRows(this, owner);
        // A widget that can resize in an axis needs only its minimum resize size there, otherwise
        // its minimum size; a non-resizable 600 px-wide widget fails the 540 px stack above.
        int needWidth = (info.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0 ? info.minResizeWidth : info.minWidth;
        int needHeight = (info.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0 ? info.minResizeHeight : info.minHeight;
        // From API 31 the area must also not exceed a positive maximum resize size; a maximum of 0
        // or less sets no limit.
        return width >= needWidth && height >= needHeight
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || info.maxResizeWidth <= 0 || width <= info.maxResizeWidth)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || info.maxResizeHeight <= 0 || height <= info.maxResizeHeight);
    }

    private void finishWidget(int widgetId) {
        pendingWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        // No provider info for the id means the bind didn't complete, so its stored group is
        // deleted and nothing is placed.
        AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
        if (info == null) { deleteWidgetGroup(widgetId); return; }
        if (pendingStackRoot != -1) {
            // The stack target is read and cleared at once, so it applies to this widget only.
            int owner = pendingStackRoot; pendingStackRoot = -1;
            // The stack must still be among the visible widgets and the widget must fit it;
            // otherwise the new id is freed and a message is shown.
            if (!SecurePrefs.visibleWidgetIds(this).contains(owner) || !fitsStack(info, owner)) {
                deleteWidgetGroup(widgetId);
                Toast.makeText(this, "Este widget não cabe na pilha.", Toast.LENGTH_LONG).show(); return;
            }
            SecurePrefs.setWidgetId(this, widgetId, true); SecurePrefs.addWidgetToStack(this, owner, widgetId);
            // After a stack add, the view returns to the page that holds the stack.
            restorePublicPage = SecurePrefs.widgetPage(this, owner); showPublic(); return;
        }
        // Grid cells are a quarter of the screen width less 24 units; their height is a fifth of
        // the pages' height, or 100 units before the pages have a height.
        int cellWidth = Math.max(1, (getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24)) / HOME_COLUMNS);
        int cellHeight = publicPagesScroll != null && publicPagesScroll.getHeight() > 0 ? publicPagesScroll.getHeight() / HOME_ROWS : Ui.dp(this, 100);
        // Columns come from targetCellWidth on API 31+, else from minWidth rounded up to whole
        // cells, clamped to 1..4. For example, minWidth 500 with 264 px cells gives ceil(1.89) = 2
        // columns.
        int columns = Math.max(1, Math.min(MAX_WIDGET_COLUMNS, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.targetCellWidth > 0 ? info.targetCellWidth : (int) Math.ceil((double) info.minWidth / cellWidth)));
        // Rows are found the same way and clamped to 1..5.
        int rows = Math.max(1, Math.min(MAX_WIDGET_ROWS, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.targetCellHeight > 0 ? info.targetCellHeight : (int) Math.ceil((double) info.minHeight / cellHeight)));
        // The target page is clamped to the last existing page.
        int page = Math.min(pendingWidgetPage, Math.max(0, SecurePrefs.homePageCount(this) - 1));
        int[] slot = findWidgetPlacement(page, columns, rows, widgetId);
        // With no free slot, a new page is added after the last one and the widget goes in its
        // top-left cell.
        if (slot == null) { page = SecurePrefs.homePageCount(this); SecurePrefs.setHomePageCount(this, page + 1); slot = new int[] { 0, 0 }; }
        SecurePrefs.setWidgetId(this, widgetId, true); SecurePrefs.setWidgetLayout(this, widgetId, page, slot[0], slot[1], columns, rows);
        // The next render scrolls to the widget's page and selects the new widget.
        restorePublicPage = page; selectWidgetAfterRender = widgetId; showPublic();
    }

    /**
     * Pages are rebuilt only while the public screen is showing.
     */
    private void renderWidgets() { if (screen == Screen.PUBLIC) renderPublicPages(""); }

    private LinearLayout createPageWidgets(int page, int pageWidth) {
        LinearLayout layer = Ui.column(this, 4);
        layer.setGravity(Gravity.START);
        // Iterates a copy, since the loop body may clear ids through SecurePrefs.
        for (int id : new HashSet<>(SecurePrefs.visibleWidgetIds(this))) {
            // Only widgets stored on this page are drawn here.
            if (SecurePrefs.widgetPage(this, id) != page) continue;
            AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
            // An id whose provider is gone is cleared and its group deleted instead of drawn.
            if (info == null) { SecurePrefs.setWidgetId(this, id, false); deleteWidgetGroup(id); continue; }
            int columns = SecurePrefs.widgetColumns(this, id);
            int rows = SecurePrefs.widgetRows(this, id);
            // Width is the widget's share of four columns, but never under 150 units; 2 columns on
            // a 1000 px page give 500 px. Height is 58 units per row.
            int width = Math.max(Ui.dp(this, 150), columns * pageWidth / HOME_COLUMNS);
            int height = Ui.dp(this, rows * 58);
            AppWidgetHostView view = widgetHost.createView(this, id, info);
            view.setAppWidget(id, info);
            float density = getResources().getDisplayMetrics().density;
            // The size is passed in dp, so pixels are divided by density; the minimum and maximum
            // are the same size.
            view.updateAppWidgetSize(new Bundle(), Math.round(width / density), Math.round(height / density), Math.round(width / density), Math.round(height / density));
            FrameLayout holder = new FrameLayout(this);
            holder.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The edit button starts hidden; the resize grip starts hidden too and only appears
            // after a long press.
            TextView edit = Ui.text(this, "⋮", 24, Color.WHITE, true); edit.setGravity(Gravity.CENTER); edit.setVisibility(View.GONE);
            edit.setBackground(Ui.rounded(Color.argb(210, 35, 36, 41), Color.WHITE, 18, this));
            holder.addView(edit, new FrameLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36), Gravity.TOP | Gravity.END));
            TextView resizeGrip = Ui.text(this, "●", 22, Color.WHITE, false); resizeGrip.setGravity(Gravity.CENTER); resizeGrip.setVisibility(View.GONE);
            resizeGrip.setBackground(Ui.rounded(Color.rgb(45,105,235),Color.WHITE,20,this));
            holder.addView(resizeGrip, new FrameLayout.LayoutParams(Ui.dp(this,38), Ui.dp(this,38), Gravity.BOTTOM | Gravity.END));
            // A long press on the frame or on the widget shows the actions, reveals the resize
            // grip and tints the frame.
            Runnable actions = () -> { showWidgetActions(holder, id, info); resizeGrip.setVisibility(View.VISIBLE);
                holder.setBackground(Ui.rounded(Color.argb(20,255,255,255),Color.WHITE,8,this));
                Toast.makeText(this,"Arraste o ponto azul para redimensionar.",Toast.LENGTH_SHORT).show(); };
            holder.setOnLongClickListener(v -> { actions.run(); return true; });
            view.setOnLongClickListener(v -> { actions.run(); return true; });
            edit.setOnClickListener(v -> editWidget(id));
            setupWidgetResizeHandle(holder, view, resizeGrip, id, pageWidth);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            lp.setMargins(0, Ui.dp(this, 3), 0, Ui.dp(this, 4));
            layer.addView(holder, lp);
        }
        return layer;
    }

    /*
     * Builds and edits the home-screen widgets on a grid of 4 columns by 5 rows of cells.
     * addGridWidgets places each stored widget of one page as a FrameLayout at cell-based margins,
     * marks the cells it covers, and attaches a selection overlay, four corner handles and a stack
     * badge. A long press runs a per-widget showEditor closure that shows the overlay, the handles and
     * the action popup; the dismissWidgetEditor field holds the matching undo, so only one widget is
     * selected at a time. Corner drags resize a stack as one unit: the limits are combined from every
     * stacked provider, and the size is copied to all of its members.
     */

    /**
     * occupied is indexed [row][column] and must be at least 5 by 4, because rows are clamped to 4
     * and columns to 3. cellWidth and cellHeight are in pixels and convert cells to margins and
     * sizes.
     */
    private void addGridWidgets(
            final FrameLayout host,
            final int pageIndex,
            final int cellWidth,
            final int cellHeight,
            final boolean[][] occupied
    ) {
        // Iterates its own copy of the ids, so removals made through SecurePrefs.setWidgetId
        // inside the loop cannot disturb the iteration. HashSet order is unspecified, so the add
        // order of the frames can vary.
        final Set<Integer> ids = new HashSet<>(
                SecurePrefs.visibleWidgetIds(this)
        );

        for (final int id : ids) {
            if (SecurePrefs.widgetPage(this, id) != pageIndex) continue;

            final AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
            // No provider info means the widget no longer exists. Its visible flag and its group
            // are dropped, and it takes no cells.
            if (info == null) {
                SecurePrefs.setWidgetId(this, id, false);
                deleteWidgetGroup(id);
                continue;
            }

            // Column and row are clamped onto the grid, and the span is cut to fit. For example, a
            // stored column 3 with 3 columns gives widthCells = min(3, 4 - 3) = 1.
            final int column = Math.min(
                    SecurePrefs.widgetColumn(this, id),
                    HOME_COLUMNS - 1
            );

            final int row = Math.min(
                    SecurePrefs.widgetRow(this, id),
                    HOME_ROWS - 1
            );

            final int widthCells = Math.min(
                    SecurePrefs.widgetColumns(this, id),
                    HOME_COLUMNS - column
            );

            final int heightCells = Math.min(
                    SecurePrefs.widgetRows(this, id),
                    HOME_ROWS - row
            );

            // Cells are marked from the clamped rectangle. A stored span of 0 gives a span of 0,
            // and no cell is marked.
            for (int r = row; r < row + heightCells; r++) {
                for (int c = column; c < column + widthCells; c++) {
                    occupied[r][c] = true;
                }
            }

            // Falls back to the stack root when the active widget is gone.
            int displayedId = SecurePrefs.activeStackWidget(this, id);
            AppWidgetProviderInfo displayedInfo = widgetManager.getAppWidgetInfo(displayedId);
            if (displayedInfo == null) {
                displayedId = id;
                displayedInfo = info;
            }

            // The view shows the active stack member, but the frame, the editor and the resize
            // handlers all use the root id.
            final AppWidgetHostView view = widgetHost.createView(
                    this,
                    displayedId,
                    displayedInfo
            );
            view.setAppWidget(displayedId, displayedInfo);

            final FrameLayout frame = new FrameLayout(this);
            frame.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // Hidden until the editor opens. It sits above the widget view in the frame, so it
            // draws over the widget with a faint fill and a white border.
            final View selectionOverlay = new View(this);
            selectionOverlay.setVisibility(View.GONE);
            selectionOverlay.setBackground(
                    Ui.rounded(Color.argb(12, 255, 255, 255), Color.WHITE, 8, this)
            );
            frame.addView(selectionOverlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // The corner views and cornerGravities must keep the same order, because index i of
            // one places index i of the other.
            final View[] corners = new View[]{
                    widgetCorner("⌜", Gravity.TOP | Gravity.START),
                    widgetCorner("⌝", Gravity.TOP | Gravity.END),
                    widgetCorner("⌞", Gravity.BOTTOM | Gravity.START),
                    widgetCorner("⌟", Gravity.BOTTOM | Gravity.END)
            };

            final int[] cornerGravities = new int[]{
                    Gravity.TOP | Gravity.START,
                    Gravity.TOP | Gravity.END,
                    Gravity.BOTTOM | Gravity.START,
                    Gravity.BOTTOM | Gravity.END
            };

            for (int index = 0; index < corners.length; index++) {
                frame.addView(
                        corners[index],
                        new FrameLayout.LayoutParams(
                                Ui.dp(this, 54),
                                Ui.dp(this, 54),
                                cornerGravities[index]
                        )
                );
            }

            // Closes any other selection first, then installs an undo that closes over this
            // frame's overlay and corners. Handles appear only when the root provider's resizeMode
            // is not RESIZE_NONE.
            final Runnable showEditor = () -> {
                if (dismissWidgetEditor != null) {
                    dismissWidgetEditor.run();
                }

                selectedWidgetFrame = frame;

                dismissWidgetEditor = () -> {
                    selectionOverlay.setVisibility(View.GONE);

                    for (final View corner : corners) {
                        corner.setVisibility(View.GONE);
                    }

                    if (widgetEditorPopup != null) {
                        widgetEditorPopup.dismiss();
                    }

                    widgetEditorPopup = null;
                    selectedWidgetFrame = null;
                };

                selectionOverlay.setVisibility(View.VISIBLE);

                final boolean canResize = info.resizeMode != AppWidgetProviderInfo.RESIZE_NONE;

                for (final View corner : corners) {
                    corner.setVisibility(canResize ? View.VISIBLE : View.GONE);
                }

                showWidgetActions(frame, id, info);
            };

            frame.setTag(new WidgetEditTarget(id, frame, showEditor));

            // Posted rather than run at once, so the frame has been laid out before
            // showWidgetActions reads anchor.getWidth() to centre the popup.
            if (selectWidgetAfterRender == id) {
                selectWidgetAfterRender = AppWidgetManager.INVALID_APPWIDGET_ID;
                frame.post(showEditor);
            }

            // Both the frame and the host view get the listener, so a long press on the widget
            // content also opens the editor.
            frame.setOnLongClickListener(v -> {
                showEditor.run();
                return true;
            });

            view.setOnLongClickListener(v -> {
                showEditor.run();
                return true;
            });

            // The two booleans say whether the handle moves the left edge and/or the top edge. The
            // other edges stay fixed: top-left (true, true), top-right (false, true), bottom-left
            // (true, false), bottom-right (false, false).
            setupGridWidgetResize(
                    frame,
                    view,
                    corners[0],
                    id,
                    cellWidth,
                    cellHeight,
                    true,
                    true
            );

            setupGridWidgetResize(
                    frame,
                    view,
                    corners[1],
                    id,
                    cellWidth,
                    cellHeight,
                    false,
                    true
            );

            setupGridWidgetResize(
                    frame,
                    view,
                    corners[2],
                    id,
                    cellWidth,
                    cellHeight,
                    true,
                    false
            );

            setupGridWidgetResize(
                    frame,
                    view,
                    corners[3],
                    id,
                    cellWidth,
                    cellHeight,
                    false,
                    false
            );

            // Margins place the frame in pixels. With cellWidth 250 and column 2, leftMargin =
            // 500; with 2 columns, width = 500.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    widthCells * cellWidth,
                    heightCells * cellHeight
            );

            params.leftMargin = column * cellWidth;
            params.topMargin = row * cellHeight;

            host.addView(frame, params);
            // Sends the pixel size to the provider only after the frame has been added with its
            // params.
            updateWidgetSize(view, params.width, params.height);

            final List<Integer> stack = SecurePrefs.widgetStack(this, id);

            // A badge appears only for stacks of two or more widgets.
            if (stack.size() > 1) {
                final TextView badge = Ui.text(
                        this,
                        "●" + "  ○".repeat(stack.size() - 1),
                        9,
                        Color.WHITE,
                        false
                );

                // The dots follow stack order, and a filled dot marks the displayed member. For
                // stack [10, 11, 12] with 11 displayed, this gives "○  ●  ○"; trim() removes the
                // last separator. This text replaces the placeholder set just above.
                final StringBuilder dots = new StringBuilder();

                for (final int stackedId : stack) {
                    dots.append(stackedId == displayedId ? "●  " : "○  ");
                }

                badge.setText(dots.toString().trim());
                badge.setGravity(Gravity.CENTER);
                badge.setContentDescription(
                        "Pilha de " + stack.size() + " widgets. Deslize para alternar."
                );

                frame.addView(badge, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Ui.dp(this, 18),
                        Gravity.BOTTOM
                ));
            }
        }
    }

    /**
     * The popup is not focusable and not outside-touchable, so it stays open until
     * dismissWidgetEditor or a resize drag dismisses it.
     */
    private void showWidgetActions(FrameLayout anchor, int id, AppWidgetProviderInfo info) {
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        actions.setBackground(Ui.rounded(Color.WHITE, Color.TRANSPARENT, 22, this));
        actions.addView(Ui.text(this, info.loadLabel(getPackageManager()), 15, Color.BLACK, true));

        LinearLayout row = new LinearLayout(this); row.setPadding(0, Ui.dp(this, 8), 0, 0); actions.addView(row);
        // The label depends on whether the stack already has more than one member.
        TextView stack = Ui.text(this, SecurePrefs.widgetStack(this, id).size() > 1 ? "Adicionar à pilha" : "Criar pilha", 14, Color.BLACK, false);
        TextView move = Ui.text(this, "Mover", 14, Color.BLACK, false);
        TextView remove = Ui.text(this, "Remover", 14, Color.BLACK, false);
        for (TextView b : new TextView[] { stack, move, remove }) { b.setGravity(Gravity.CENTER); row.addView(b, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1f)); }
        // Each action first dismisses the editor, which also sets widgetEditorPopup to null, and
        // then acts on the root id.
        stack.setOnClickListener(v -> { if (dismissWidgetEditor != null) dismissWidgetEditor.run(); pendingStackRoot = id; showWidgetCatalog(null); });
        move.setOnClickListener(v -> { if (dismissWidgetEditor != null) dismissWidgetEditor.run(); moveWidgetToPage(id, SecurePrefs.widgetColumns(this, id), SecurePrefs.widgetRows(this, id)); });
        remove.setOnClickListener(v -> { if (dismissWidgetEditor != null) dismissWidgetEditor.run(); confirmRemoveWidget(id); });

        // Width is capped at 264dp and at the screen width minus 32dp, so narrow screens keep a
        // 16dp margin on each side.
        int popupWidth = Math.min(Ui.dp(this, 264), getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 32));
        widgetEditorPopup = new PopupWindow(actions, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        widgetEditorPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        widgetEditorPopup.setElevation(Ui.dp(this, 8));
        widgetEditorPopup.setOutsideTouchable(false);

        // Centres the popup under the anchor. With an anchor of 800px and a popup of 726px, x =
        // 37; a wider popup gives a negative x.
        int x = (anchor.getWidth() - popupWidth) / 2;
        int y = Ui.dp(this, 10); // abaixo do widget
        widgetEditorPopup.showAsDropDown(anchor, x, y);
    }

    /**
     * Returns a hidden handle; showEditor makes it visible.
     */
    private View widgetCorner(String mark, int gravity) {
        View corner = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // The mask removes the relative-direction flag, so Gravity.START compares equal to
                // LEFT and END does not. The drawing is therefore mirrored by absolute side.
                boolean start = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
                boolean top = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;

                float offset = Ui.dp(LauncherActivity.this, 2);
                float length = Ui.dp(LauncherActivity.this, 15);
                float radius = Ui.dp(LauncherActivity.this, 7);

                canvas.save();

                // Mirrors the top-left bracket into the requested corner.
                canvas.translate(start ? 0 : getWidth(), top ? 0 : getHeight());
                canvas.scale(start ? 1 : -1, top ? 1 : -1);

                // L shape inset by offset: the vertical stroke runs down to y = offset + radius,
                // the rounded elbow ends at x = offset + radius, and the horizontal stroke runs to
                // x = length. With 2, 15 and 7 dp, each arm is about 13dp long.
                Path path = new Path();
                path.moveTo(offset, length);
                path.lineTo(offset, offset + radius);
                path.quadTo(offset, offset, offset + radius, offset);
                path.lineTo(length, offset);

                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Ui.dp(LauncherActivity.this, 3));
                paint.setStrokeCap(Paint.Cap.ROUND);

                canvas.drawPath(path, paint);
                canvas.restore();
            }
        };

        corner.setVisibility(View.GONE);
        corner.setContentDescription("Redimensionar widget");
        return corner;
    }
    /**
     * Per-gesture state lives in the arrays the lambda captures. start holds the raw touch origin;
     * baseBounds holds left, top, width and height in pixels at touch-down; preview holds the last
     * accepted snapped bounds, applied on release.
     */
    private void setupGridWidgetResize(final FrameLayout frame, final AppWidgetHostView hostView, View corner, final int id, final int cellWidth, final int cellHeight, final boolean left, final boolean top) {
        final float[] start = new float[2]; final int[] baseBounds = new int[4]; final int[] preview = new int[4];
        corner.setOnTouchListener((view, event) -> {
            // Starting a drag closes the popup, cancels any pending long press, and stops the page
            // scroller from intercepting, so horizontal drags are not read as page swipes.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                widgetResizeInProgress = true;
                if (widgetEditorPopup != null) widgetEditorPopup.dismiss(); widgetEditorPopup = null;
                handler.removeCallbacks(widgetLongPress); widgetLongPressTriggered = false; pressedWidget = null;
                if (publicPagesScroll != null) publicPagesScroll.requestDisallowInterceptTouchEvent(true);
                start[0] = event.getRawX(); start[1] = event.getRawY();
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) frame.getLayoutParams();
                baseBounds[0] = p.leftMargin; baseBounds[1] = p.topMargin; baseBounds[2] = frame.getWidth(); baseBounds[3] = frame.getHeight();
                System.arraycopy(baseBounds, 0, preview, 0, 4); frame.animate().cancel(); return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) frame.getLayoutParams();
                float dx = event.getRawX() - start[0], dy = event.getRawY() - start[1];
                // The cell rectangle is recovered from pixels. left 200, width 400 and cellWidth
                // 200 give startColumn 1 and right 3.
                int startColumn = Math.round(baseBounds[0] / (float) cellWidth), startRow = Math.round(baseBounds[1] / (float) cellHeight);
                int right = startColumn + Math.round(baseBounds[2] / (float) cellWidth), bottom = startRow + Math.round(baseBounds[3] / (float) cellHeight);
                int column = startColumn, row = startRow, width = right - startColumn, height = bottom - startRow;
                // A left or top drag moves that edge and keeps the opposite edge fixed, and at
                // least one cell remains. From that example, dx = -210 gives round(-10/200) = 0,
                // so column 0 and width 3. A right drag of dx = +190 gives round(590/200) = 3,
                // capped at 4 - 1 = 3.
                if (left) { column = Math.max(0, Math.min(right - 1, Math.round((baseBounds[0] + dx) / (float) cellWidth))); width = right - column; }
                else width = Math.max(1, Math.min(HOME_COLUMNS - startColumn, Math.round((baseBounds[2] + dx) / (float) cellWidth)));
                if (top) { row = Math.max(0, Math.min(bottom - 1, Math.round((baseBounds[1] + dy) / (float) cellHeight))); height = bottom - row; }
                else height = Math.max(1, Math.min(HOME_ROWS - startRow, Math.round((baseBounds[3] + dy) / (float) cellHeight)));
                // Limits come from the combined stack info. If the root widget is gone, the move
                // is ignored.
                AppWidgetProviderInfo info = stackResizeInfo(id); if (info == null) return true;
                int currentWidth = right - startColumn, currentHeight = bottom - startRow;
                // If the axis is not resizable, the original column and width come back. Otherwise
                // the cell count is held between ceil(minResizeWidth / cellWidth) and, on API 31
                // and later, floor(maxResizeWidth / cellWidth). With minResizeWidth 300 and
                // cellWidth 200, min = 2.
                if ((info.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) == 0) { column = startColumn; width = currentWidth; }
                else {
                    int min = Math.max(1, (int) Math.ceil(Math.max(1, info.minResizeWidth) / (double) cellWidth));
                    int max = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.maxResizeWidth > 0 ? Math.max(min, info.maxResizeWidth / cellWidth) : MAX_WIDGET_COLUMNS;
                    width = Math.max(min, Math.min(max, width)); if (left) column = right - width;
                }
                if ((info.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) == 0) { row = startRow; height = currentHeight; }
                else {
                    int min = Math.max(1, (int) Math.ceil(Math.max(1, info.minResizeHeight) / (double) cellHeight));
                    int max = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.maxResizeHeight > 0 ? Math.max(min, info.maxResizeHeight / cellHeight) : MAX_WIDGET_ROWS;
                    height = Math.max(min, Math.min(max, height)); if (top) row = bottom - height;
                }
                int page = SecurePrefs.widgetPage(this, id);
                // A candidate that leaves the grid or fails isWidgetAreaAvailable returns early.
                // The frame and preview keep their last accepted state.
                if (column < 0 || row < 0 || column + width > HOME_COLUMNS || row + height > HOME_ROWS || !isWidgetAreaAvailable(page, row, column, width, height, id)) return true;
                // Compares sizes only, so the provider update and the tick fire only when the
                // snapped size changes.
                boolean changed = preview[2] != width * cellWidth || preview[3] != height * cellHeight;
                preview[0] = column * cellWidth; preview[1] = row * cellHeight; preview[2] = width * cellWidth; preview[3] = height * cellHeight;
                // While dragging, the frame follows the finger in pixels rather than in cells. The
                // size is clamped to the pixel limits, and a left or top drag keeps the opposite
                // edge anchored through the margin.
                int targetWidth = (info.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) == 0 ? baseBounds[2] : Math.round(baseBounds[2] + (left ? -dx : dx));
                int targetHeight = (info.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) == 0 ? baseBounds[3] : Math.round(baseBounds[3] + (top ? -dy : dy));
                int minWidth = Math.max(cellWidth, info.minResizeWidth), minHeight = Math.max(cellHeight, info.minResizeHeight);
                int maxWidth = (left ? right : HOME_COLUMNS - startColumn) * cellWidth;
                int maxHeight = (top ? bottom : HOME_ROWS - startRow) * cellHeight;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.maxResizeWidth > 0) maxWidth = Math.min(maxWidth, info.maxResizeWidth);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.maxResizeHeight > 0) maxHeight = Math.min(maxHeight, info.maxResizeHeight);
                // Clamps the target into [min, max]. If the minimum is above the maximum, the
                // maximum wins.
                p.width = Math.max(Math.min(minWidth, maxWidth), Math.min(maxWidth, targetWidth));
                p.height = Math.max(Math.min(minHeight, maxHeight), Math.min(maxHeight, targetHeight));
                p.leftMargin = left ? baseBounds[0] + baseBounds[2] - p.width : baseBounds[0];
                p.topMargin = top ? baseBounds[1] + baseBounds[3] - p.height : baseBounds[1];
                frame.setLayoutParams(p);
                // view is the touched corner handle, not the widget.
                if (changed) { updateStackWidgetSize(id, hostView, preview[2], preview[3]); view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                widgetResizeInProgress = false; if (publicPagesScroll != null) publicPagesScroll.requestDisallowInterceptTouchEvent(false);
                // Cancel restores the bounds from touch-down and does not save the layout.
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) frame.getLayoutParams();
                    p.leftMargin = baseBounds[0]; p.topMargin = baseBounds[1]; p.width = baseBounds[2]; p.height = baseBounds[3]; frame.setLayoutParams(p);
                    updateStackWidgetSize(id, hostView, baseBounds[2], baseBounds[3]);
                    return true;
                }
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) frame.getLayoutParams();
                // Release snaps the frame to the last accepted cell preview and stores its cell
                // position and size from the pixel values. restorePublicPage records the widget's
                // page.
                p.leftMargin = preview[0]; p.topMargin = preview[1]; p.width = preview[2]; p.height = preview[3]; frame.setLayoutParams(p);
                updateStackWidgetSize(id, hostView, p.width, p.height);
                int page = SecurePrefs.widgetPage(this, id);
                SecurePrefs.setWidgetLayout(this, id, page, Math.round(p.topMargin / (float) cellHeight), Math.round(p.leftMargin / (float) cellWidth), Math.round(p.width / (float) cellWidth), Math.round(p.height / (float) cellHeight));
                restorePublicPage = SecurePrefs.widgetPage(this, id);
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); return true;
            }
            return true;
        });
    }

    /**
     * Works on a clone, so the provider's own info object is never changed. Resize modes are
     * intersected, the largest minimums win, and on API 31 and later the smallest positive maximum
     * wins, so every stacked member can show at the chosen size.
     */
    private AppWidgetProviderInfo stackResizeInfo(int id) {
        AppWidgetProviderInfo source = widgetManager.getAppWidgetInfo(id); if (source == null) return null;
        AppWidgetProviderInfo info = source.clone();
        for (int stacked : SecurePrefs.widgetStack(this, id)) {
            AppWidgetProviderInfo next = widgetManager.getAppWidgetInfo(stacked); if (next == null) continue;
            info.resizeMode &= next.resizeMode;
            info.minResizeWidth = Math.max(info.minResizeWidth, next.minResizeWidth);
            info.minResizeHeight = Math.max(info.minResizeHeight, next.minResizeHeight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (next.maxResizeWidth > 0) info.maxResizeWidth = info.maxResizeWidth > 0 ? Math.min(info.maxResizeWidth, next.maxResizeWidth) : next.maxResizeWidth;
                if (next.maxResizeHeight > 0) info.maxResizeHeight = info.maxResizeHeight > 0 ? Math.min(info.maxResizeHeight, next.maxResizeHeight) : next.maxResizeHeight;
            }
        }
        return info;
    }

    /**
     * Sizes the visible member, then copies its options bundle to every other member of the stack.
     * A member swapped in later already has the new size.
     */
    private void updateStackWidgetSize(int root, AppWidgetHostView displayed, int width, int height) {
        updateWidgetSize(displayed, width, height);
        Bundle options = widgetManager.getAppWidgetOptions(displayed.getAppWidgetId());
        for (int stacked : SecurePrefs.widgetStack(this, root)) if (stacked != displayed.getAppWidgetId()) widgetManager.updateAppWidgetOptions(stacked, options);
    }

    /**
     * Pixels become dp, and the same value is passed as both minimum and maximum. At density 2.75,
     * 550px becomes 200dp.
     */
    private void updateWidgetSize(AppWidgetHostView hostView, int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        int widthDp = Math.round(width / density), heightDp = Math.round(height / density);
        hostView.updateAppWidgetSize(new Bundle(), widthDp, heightDp, widthDp, heightDp);
    }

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
                int rowHeight = Ui.dp(this, 58);
                // Worked example: availableWidth 1000 gives 250px cells; a 500px frame dragged
                // 140px right gives 640/250 = 2.56, which rounds to 3 columns and a width of
                // 750px. Columns stay in 2..4 and rows in 1..4.
                int columns = Math.max(2, Math.min(MAX_WIDGET_COLUMNS, Math.round((startSize[0] + event.getRawX() - downRaw[0]) / cellWidth)));
                int rows = Math.max(1, Math.min(4, Math.round((startSize[1] + event.getRawY() - downRaw[1]) / rowHeight)));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) widgetFrame.getLayoutParams();
                params.width = columns * cellWidth;
                params.height = rows * rowHeight;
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
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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

    /*
     * Builds the launcher's screens: paged public home pages, a paged app drawer, a plain four-column
     * grid, and the private shell with its two tabs. Home rendering collects folders first and then
     * loose apps from the persisted package sets. It places each item at its stored cell on a 5-row by
     * 4-column page, marking widget cells as blocked before placing icons, and reassigns and saves any
     * position that is invalid. The drawer lists folders and then the remaining apps in pages of 30.
     * The apps list, the appsLoading flag and the rendered-cell maps are shared by every render, and
     * each render rebuilds its host views from scratch.
     */

    /**
     * Builds a header, a scrolling body and a bottom tab bar, installs them as the whole content
     * view, and returns the empty body column for the caller to fill. privateTabActive decides which tab
     * gets the gradient highlight.
     */
    private LinearLayout createPrivateShell(String title, String subtitle, boolean privateTabActive) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); Ui.applyInsets(root);
        LinearLayout header = Ui.column(this, 20); header.setPadding(Ui.dp(this,20),Ui.dp(this,16),Ui.dp(this,20),Ui.dp(this,8)); addHeading(header, title, subtitle); root.addView(header);
        // The scroll view gets height 0 with weight 1, so it takes all space left between the
        // header and the 76dp tab bar.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); LinearLayout body = Ui.column(this, 18); body.setPadding(Ui.dp(this,18),Ui.dp(this,8),Ui.dp(this,18),Ui.dp(this,18)); scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL); tabs.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,10));
        tabs.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 20, this));
        Button privateTab = Ui.secondaryButton(this, "Privados"); Button configTab=Ui.secondaryButton(this,"Configurações");
        privateTab.setBackground(privateTabActive ? Ui.ripple(Ui.gradient(Ui.BLUE,Ui.CYAN,15,this)) : Ui.ripple(Ui.rounded(Ui.SURFACE_ALT,Ui.BORDER,15,this)));
        configTab.setBackground(!privateTabActive ? Ui.ripple(Ui.gradient(Ui.BLUE,Ui.CYAN,15,this)) : Ui.ripple(Ui.rounded(Ui.SURFACE_ALT,Ui.BORDER,15,this)));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); p.setMargins(0,0,Ui.dp(this,5),0); tabs.addView(privateTab,p);
        LinearLayout.LayoutParams c=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); c.setMargins(Ui.dp(this,5),0,0,0); tabs.addView(configTab,c);
        privateTab.setOnClickListener(x -> { if (screen != Screen.PRIVATE) showPrivate(); }); configTab.setOnClickListener(x -> { if (screen != Screen.CONFIG) showConfig(); });
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,76)));
        // Replaces the entire activity content, so the views of the previous screen are dropped.
        setContentView(root);
        return body;
    }
    /**
     * seen holds the last width and height that were drawn. An array is used because the lambda
     * cannot reassign a local variable.
     */
    private void measurePagesBeforeDrawing(PagedAppsScrollView view, Runnable draw) {
        int[] seen = {0,0};
        view.getViewTreeObserver().addOnPreDrawListener(() -> {
            int width = view.getWidth(), height = view.getHeight();
            // While the view has no size, apps are loading, or a drag or resize is under way,
            // returning true lets the frame draw unchanged. The listener is never removed, so
            // later size changes are still caught.
            if (width <= 0 || height <= 0 || appsLoading || drawerDragActive || widgetDragActive || widgetResizeInProgress)
                return true;
            // A new size triggers draw and cancels this frame by returning false, so the rebuilt
            // pages are laid out before they appear. For example, going from 1080x1900 to
            // 1900x1000 redraws once, and the next pass sees an equal size and returns true.
            if (width != seen[0] || height != seen[1]) { seen[0] = width; seen[1] = height; draw.run(); return false; }
            return true;
        });
    }

    /**
     * For the public host this hands off to the paged home renderer. Otherwise it builds a flat
     * four-column grid filtered by the search text.
     */
    private void renderGrid(LinearLayout host, String query, boolean privateGrid) {
        if (host == null) return;
        host.removeAllViews();
        if (host == publicAppsHost && !privateGrid) { renderPublicPages(query); return; }
        if (appsLoading) { host.addView(new ProgressBar(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,48))); return; }
        String search=normalize(query); Set<String> discreet=SecurePrefs.discreetPackages(this), hidden = SecurePrefs.hiddenPackages(this);
        Set<String> dock = privateGrid ? new HashSet<>() : dockPackages();
        GridLayout grid=new GridLayout(this); grid.setColumnCount(4); int visible=0;
        for(AppEntry app:apps) {
            // privateGrid != contains keeps exactly the apps whose discreet membership equals
            // privateGrid. Public grids also drop dock apps, and both kinds drop hidden apps.
            if(hidden.contains(app.packageName)||(!privateGrid && dock.contains(app.packageName))||privateGrid!=discreet.contains(app.packageName)||!matches(search,app)) continue;
            grid.addView(createAppCell(app)); visible++;
        }
        if(visible==0){ TextView empty=Ui.text(this,privateGrid?"Nenhum aplicativo discreto selecionado. Abra Configurações para escolher.":"Nenhum aplicativo encontrado.",14,Ui.MUTED,false); empty.setGravity(Gravity.CENTER); empty.setPadding(Ui.dp(this,12),Ui.dp(this,28),Ui.dp(this,12),Ui.dp(this,28)); host.addView(empty); }
        else host.addView(grid,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void renderPublicPages(String query) {
        LinearLayout pages = publicAppsHost;
        if (pages == null) return;
        // Both rendered-cell collections are cleared together so that they describe only the pages
        // built by this call.
        pages.removeAllViews(); renderedHomeCells.clear(); renderedBlockedHomeCells.clear();
        if (appsLoading) {
            ProgressBar loading = new ProgressBar(this);
            // Math.max(1, …) keeps the spinner page at least one pixel wide before the scroll view
            // has been measured.
            int pageWidth = Math.max(1, publicPagesScroll.getWidth());
            publicAppsHost.addView(loading, new LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            renderPublicPageIndicator(0); return;
        }
        ensureHomePackagesInitialized();
        String search = normalize(query);
        Set<String> privateApps = SecurePrefs.discreetPackages(this);
        Set<String> hiddenApps = SecurePrefs.hiddenPackages(this);
        Set<String> dockApps = dockPackages();
        Set<String> removedApps = SecurePrefs.removedFromHome(this);
        Set<String> homeApps = SecurePrefs.homePackages(this);
        Map<String, Set<String>> folders = SecurePrefs.folders(this);
        Set<String> folderApps = new HashSet<>();
        // Every stored folder member is collected here, even members later filtered out of their
        // folder, so an app that is in a folder is never shown loose on home.
        for (Set<String> folderPackages : folders.values()) folderApps.addAll(folderPackages);
        List<Object> homeItems = new ArrayList<>();
        // Folders are added before loose apps, so they come first in homeItems. A folder left with
        // no eligible member is not shown. Folder members are not filtered by search, dock or
        // removal.
        for (Map.Entry<String, Set<String>> folderEntry : folders.entrySet()) {
            List<AppEntry> folderItems = new ArrayList<>();
            for (String packageName : folderEntry.getValue()) {
                AppEntry app = findApp(packageName);
                if (app != null && homeApps.contains(packageName) && !privateApps.contains(packageName)
                        && !hiddenApps.contains(packageName)) folderItems.add(app);
            }
            if (!folderItems.isEmpty()) homeItems.add(new FolderEntry(folderEntry.getKey(), folderItems));
        }
        for (AppEntry app : apps) {
            if (homeApps.contains(app.packageName) && !privateApps.contains(app.packageName)
                    && !hiddenApps.contains(app.packageName)
                    && !dockApps.contains(app.packageName) && !removedApps.contains(app.packageName)
                    && !folderApps.contains(app.packageName) && matches(search, app)) homeItems.add(app);
        }
        Set<String> movablePackages = new HashSet<>();
        // Folder keys get the "folder:" prefix so that they cannot collide with a package name in
        // the shared position map.
        for (Object item : homeItems) movablePackages.add(item instanceof AppEntry
                ? ((AppEntry) item).packageName : "folder:" + ((FolderEntry) item).name);
        int pageWidth = publicPagesScroll.getWidth();
        // Before layout, the page width falls back to the display width minus 24dp.
        if (pageWidth <= 0) pageWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24));
        Map<String, int[]> cellsByPackage = SecurePrefs.homePositions(this);
        int storedPages = 1;
        // A stored cell is {page, row, column}, so the page count must reach the highest stored
        // page. For example, a cell at {2,1,3} needs 3 pages.
        for (int[] cell : cellsByPackage.values()) if (cell != null && cell.length >= 3)
            storedPages = Math.max(storedPages, cell[0] + 1);
        // Rounds up at 20 cells per page, so 21 items give (21+19)/20 = 2. It never goes below the
        // saved page count, so pages left empty by the user are kept.
        int iconPages = Math.max((homeItems.size() + 19) / 20, SecurePrefs.homePageCount(this));
        int pageCount = Math.max(storedPages, iconPages);
        // The count is written back only when it changes, which avoids a write on every render.
        if (pageCount != SecurePrefs.homePageCount(this)) SecurePrefs.setHomePageCount(this, pageCount);
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            FrameLayout page = new FrameLayout(this);
            page.setClipChildren(true);
            page.setOnLongClickListener(v -> { showHomeEditMode(); return true; });
            // Before layout, the height falls back to the decor view height, or the display
            // height, minus 111dp.
            int viewportHeight = publicPagesScroll.getHeight();
            if (viewportHeight <= 0) {
                int decorHeight = getWindow().getDecorView().getHeight();
                if (decorHeight <= 0) decorHeight = getResources().getDisplayMetrics().heightPixels;
                viewportHeight = decorHeight - Ui.dp(this, 111);
            }
            // The floor of 5 keeps cellHeight at least 1 pixel.
            int gridHeight = Math.max(5, viewportHeight);
            // Home pages are a grid of 5 rows by 4 columns
            int cellWidth = pageWidth / HOME_COLUMNS, cellHeight = gridHeight / HOME_ROWS;
            boolean[][] usedCells = new boolean[HOME_ROWS][HOME_COLUMNS];
            // Widgets are placed first and mark their cells in usedCells, so icons placed
            // afterwards are treated as invalid there and moved.
            addGridWidgets(page, pageIndex, cellWidth, cellHeight, usedCells);
            for (int reservedRow = 0; reservedRow < HOME_ROWS; reservedRow++)
                for (int reservedColumn = 0; reservedColumn < HOME_COLUMNS; reservedColumn++)
                    if (usedCells[reservedRow][reservedColumn])
                        renderedBlockedHomeCells.add(homeCellKey(pageIndex, reservedRow, reservedColumn));
            for (Object item : homeItems) {
                String packageName = item instanceof AppEntry
                        ? ((AppEntry) item).packageName : "folder:" + ((FolderEntry) item).name;
                int[] cell = cellsByPackage.get(packageName);
                // A cell is invalid if it is missing or malformed, lies past the last page or
                // outside the grid, or is on this page but already taken by a widget or an earlier
                // item.
                boolean invalidCell = cell == null || cell.length < 3 || cell[0] >= pageCount
                        || cell[1] < 0 || cell[1] >= HOME_ROWS || cell[2] < 0 || cell[2] >= HOME_COLUMNS
                        || (cell[0] == pageIndex && usedCells[cell[1]][cell[2]]);
                if (invalidCell) {
                    // The search runs on the page being built. Because page 0 is built first, an
                    // item with no valid cell lands on the earliest page that has space. The new
                    // cell is saved at once.
                    cell = findFreeCell(cellsByPackage, usedCells, pageIndex, packageName, movablePackages);
                    if (cell != null) { cellsByPackage.put(packageName, cell);
                        SecurePrefs.setHomePosition(this, packageName, cell[0], cell[1], cell[2]); }
                }
                // Items stored for another page wait for that page's pass. When findFreeCell found
                // nothing and nothing was stored, the item is retried on the next page.
                if (cell == null || cell[0] != pageIndex) continue;
                // Marking the cell makes a later item stored at the same cell fail the check
                // above, so it is moved instead of overlapping.
                usedCells[cell[1]][cell[2]] = true;
                String cellKey = homeCellKey(pageIndex, cell[1], cell[2]);
                renderedHomeCells.put(cellKey, packageName);
                renderedBlockedHomeCells.add(cellKey);
                View view = item instanceof AppEntry ? createAppCell((AppEntry) item)
                        : createFolderCell((FolderEntry) item);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellWidth, cellHeight);
                // Items are positioned absolutely inside the FrameLayout by margins. For example,
                // row 2, column 3 sits at (3*cellWidth, 2*cellHeight).
                params.leftMargin = cell[2] * cellWidth; params.topMargin = cell[1] * cellHeight;
                page.addView(view, params);
            }
            // With nothing to show, every page gets the centered empty message.
            if (homeItems.isEmpty()) {
                TextView empty = Ui.text(this, "Nenhum aplicativo encontrado.", 14, Ui.MUTED, false);
                empty.setGravity(Gravity.CENTER); page.addView(empty, new FrameLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            setHomePageDropTarget(page);
            publicAppsHost.addView(page, new LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The page is derived by rounding the scroll offset. With a width of 1000, a scrollX of
        // 1400 gives page 1.
        int currentPage = publicPagesScroll.getWidth() <= 0 ? 0
                : Math.round((float) publicPagesScroll.getScrollX() / publicPagesScroll.getWidth());
        int targetPage = restorePublicPage >= 0 ? restorePublicPage : currentPage;
        // Clamping keeps the target inside the range when the page count has shrunk since the last
        // render.
        int clampedPage = Math.min(targetPage, pageCount - 1), targetX = clampedPage * pageWidth;
        // Scrolling waits for the next pre-draw, when the newly added pages have been laid out.
        // The listener removes itself, so it runs once.
        publicPagesScroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (publicPagesScroll == null) return true;
                ViewTreeObserver observer = publicPagesScroll.getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                publicPagesScroll.scrollTo(targetX, 0);
                restorePublicPage = -1; return true;
            }
        });
        renderPublicPageIndicator(pageCount); updatePublicPageIndicator(clampedPage);
    }

    // Returns the first cell on the page that is neither blocked nor stored for another shown item
    private int[] findFreeCell(Map<String, int[]> cellsByPackage, boolean[][] usedCells, int pageIndex,
                               String ignoredPackage, Set<String> movablePackages) {
        // The scan goes row by row and returns the top-left-most candidate. Only stored positions
        // of items shown on this render block a cell, so stale entries do not. The item's own
        // entry is skipped via ignoredPackage.
        for (int row = 0; row < HOME_ROWS; row++) for (int column = 0; column < HOME_COLUMNS; column++) {
            if (usedCells[row][column]) continue;
            boolean occupied = false;
            for (Map.Entry<String, int[]> stored : cellsByPackage.entrySet()) {
                int[] cell = stored.getValue();
                occupied = movablePackages.contains(stored.getKey()) && !stored.getKey().equals(ignoredPackage)
                        && cell != null && cell.length >= 3 && cell[0] == pageIndex
                        && cell[1] == row && cell[2] == column;
                if (occupied) break;
            }
            if (!occupied) return new int[] {pageIndex, row, column};
        }
        return null;
    }

    /**
     * Runs once: when the initialized flag is already set it returns at once. Otherwise it seeds
     * the home set with every loaded app that is not removed, discreet or hidden.
     */
    private void ensureHomePackagesInitialized() {
        if (SecurePrefs.homePackagesInitialized(this)) return;
        Set<String> defaults = new HashSet<>(), removed = SecurePrefs.removedFromHome(this),
                discreet = SecurePrefs.discreetPackages(this), hidden = SecurePrefs.hiddenPackages(this);
        for (AppEntry app : apps) if (!removed.contains(app.packageName) && !discreet.contains(app.packageName)
                && !hidden.contains(app.packageName)) defaults.add(app.packageName);
        SecurePrefs.initializeHomePackages(this, defaults);
    }

    private void renderDrawerGrid() {
        if (drawerAppsHost == null || drawerPagesScroll == null) return;
        // The current page is read before the views are removed. Math.max avoids dividing by zero
        // when the width is unknown.
        int restorePage = Math.round((float) drawerPagesScroll.getScrollX() / Math.max(1, drawerPagesScroll.getWidth()));
        drawerAppsHost.removeAllViews();
        if (appsLoading) { drawerAppsHost.addView(new ProgressBar(this), Ui.matchHeight(48, this)); return; }
        String search = normalize(publicQuery);
        Set<String> discreet = SecurePrefs.discreetPackages(this), hidden = SecurePrefs.hiddenPackages(this);
        Map<String, Set<String>> folders = SecurePrefs.drawerFolders(this);
        Set<String> folderApps = new HashSet<>(); List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Set<String>> folder : folders.entrySet()) {
            // A folder matches when the search is empty, when its name contains the search text,
            // or when any eligible member matches.
            List<AppEntry> members = new ArrayList<>(); boolean match = search.isEmpty() || normalize(folder.getKey()).contains(search);
            for (String packageName : folder.getValue()) {
                // An app listed in more than one drawer folder is shown only in the first folder
                // that reaches it.
                if (folderApps.contains(packageName)) continue;
                AppEntry app = findApp(packageName);
                    if (app != null && !discreet.contains(packageName) && !hidden.contains(packageName)) {
                    members.add(app); folderApps.add(packageName); if (matches(search,app)) match=true;
                }
            }
            if (!members.isEmpty() && match) items.add(new FolderEntry(folder.getKey(), members, true));
        }
        for (AppEntry app : apps) if (!discreet.contains(app.packageName) && !hidden.contains(app.packageName) && !folderApps.contains(app.packageName) && matches(search,app)) items.add(app);
        int pageWidth = drawerPagesScroll.getWidth(); if (pageWidth <= 0) pageWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels - Ui.dp(this,24));
        // Rounds up at 30 items per page (5 columns by 6 rows), with a minimum of one page. For
        // example, 61 items give 3 pages.
        int pageCount = Math.max(1, (items.size() + 29) / 30);
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            GridLayout page = new GridLayout(this); page.setColumnCount(5); page.setRowCount(6); page.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
            int startIndex = pageIndex * 30; int endIndex = Math.min(items.size(), startIndex + 30);
            // The row height is a sixth of the viewport, or 78dp before layout.
            int rowHeight = drawerPagesScroll.getHeight() > 0 ? Math.max(1, drawerPagesScroll.getHeight() / 6) : Ui.dp(this, 78);
            for (int itemIndex = startIndex; itemIndex < endIndex; itemIndex++) {
                Object item = items.get(itemIndex);
                page.addView(item instanceof AppEntry ? createDrawerAppCell((AppEntry) item, pageWidth, rowHeight)
                        : createDrawerFolderCell((FolderEntry) item, pageWidth, rowHeight));
            }
            drawerAppsHost.addView(page, new LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // When there are no items, the single empty page is replaced by a message as wide as one
        // page.
        if (items.isEmpty()) { drawerAppsHost.removeAllViews(); TextView empty = Ui.text(this, "Nenhum aplicativo encontrado.", 14, Color.rgb(220,222,228), false); empty.setGravity(Gravity.CENTER); drawerAppsHost.addView(empty, new LinearLayout.LayoutParams(pageWidth,ViewGroup.LayoutParams.MATCH_PARENT)); }
        // Unlike on home, the scroll is applied right away, clamped to the new last page.
        renderDrawerIndicator(pageCount); int finalPage = Math.min(restorePage, pageCount-1); drawerPagesScroll.scrollTo(pageWidth * finalPage,0); updateDrawerIndicator(finalPage);
    }

    /**
     * The icon size is rowHeight minus 34dp, clamped between 42dp and 50dp. A 100dp row gives
     * 66dp, capped to 50dp, and a 70dp row gives 36dp, raised to 42dp. The cell's tag holds its
     * AppEntry.
     */
    private View createDrawerAppCell(AppEntry app, int pageWidth, int rowHeight) {
        LinearLayout cell = Ui.column(this,3); cell.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); cell.setPadding(0,Ui.dp(this,2),0,0);
        ImageView icon = new ImageView(this); icon.setImageDrawable(app.icon); int iconSize=Math.min(Ui.dp(this,50),Math.max(Ui.dp(this,42),rowHeight-Ui.dp(this,34))); cell.addView(icon,new LinearLayout.LayoutParams(iconSize,iconSize));
        TextView label=Ui.text(this,app.label,11,Color.WHITE,false); label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END); label.setShadowLayer(3,0,1,Color.argb(180,0,0,0)); cell.addView(label,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        GridLayout.LayoutParams params=new GridLayout.LayoutParams(); params.width=pageWidth/5; params.height=rowHeight; cell.setLayoutParams(params); cell.setTag(app); setSamsungAppGestures(cell,app,true); return cell;
    }
    /**
     * The preview shows up to nine member icons in three columns. Each icon is (previewSize −
     * 16dp)/3, which allows for 10dp of padding and 6dp of margins across a row, so a 50dp preview
     * gives icons of about 11dp. A long press offers Open or Delete, and Delete removes the folder
     * and then rebuilds the drawer.
     */
    private View createDrawerFolderCell(FolderEntry folder, int pageWidth, int rowHeight) {
        LinearLayout cell=Ui.column(this,3); cell.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        GridLayout preview=new GridLayout(this); preview.setColumnCount(3); preview.setBackground(Ui.rounded(Color.argb(145,230,232,245),0,16,this)); int previewSize=Math.min(Ui.dp(this,50),rowHeight-Ui.dp(this,32)); preview.setPadding(Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,5)); int inner=(previewSize-Ui.dp(this,16))/3; for(int i=0;i<Math.min(9,folder.members.size());i++){ ImageView mini=new ImageView(this); mini.setImageDrawable(folder.members.get(i).icon); GridLayout.LayoutParams p=new GridLayout.LayoutParams(); p.width=inner;p.height=inner;p.setMargins(Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1)); preview.addView(mini,p);} cell.addView(preview,new LinearLayout.LayoutParams(previewSize,previewSize)); TextView label=Ui.text(this,folder.name,11,Color.WHITE,false); label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END); cell.addView(label,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); GridLayout.LayoutParams params=new GridLayout.LayoutParams(); params.width=pageWidth/5; params.height=rowHeight; cell.setLayoutParams(params); cell.setOnClickListener(v->openFolder(folder)); cell.setOnLongClickListener(v->{ showFolderActions(cell,new String[]{"Abrir","Apagar pasta"},new Runnable[]{()->openFolder(folder),()->{SecurePrefs.removeDrawerFolder(this,folder.name);renderDrawerGrid();}}); return true; }); return cell;
    }

    /*
     * Builds the launcher's dock, page indicators, app cells and app menus, and turns touches on those
     * cells into launches, long-press menus or drags. Installed apps are held as AppEntry records in
     * apps. The dock is computed from a stored order or from fallback package groups, filtered against
     * the discreet and hidden sets from SecurePrefs. Each cell tells tap, long press and drag apart
     * with its own small state arrays and a long-press runnable posted on the main-thread handler.
     * Multi-select mode, driven by selectingApps and selectedApps, rewires every cell to toggle
     * membership, so entering and leaving it rebuilds the current screen.
     */

    /**
     * Clears old dots first so a second call with a new count does not stack them, then adds one
     * 7dp dot per page with 6dp side margins and highlights page 0.
     */
    private void renderDrawerIndicator(int pages) {
        if (drawerPageIndicator == null) return;
        drawerPageIndicator.removeAllViews();
        for (int page = 0; page < pages; page++) {
            View dot = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(this, 7), Ui.dp(this, 7));
            params.setMargins(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
            drawerPageIndicator.addView(dot, params);
        }
        updateDrawerIndicator(0);
    }

    private void updateDrawerIndicator(int activePage) {
        if (drawerPageIndicator == null) return;
        for (int page = 0; page < drawerPageIndicator.getChildCount(); page++) {
            // The active dot is opaque white and the others are white at alpha 120.
            int color = page == activePage ? Color.WHITE : Color.argb(120, 255, 255, 255);
            drawerPageIndicator.getChildAt(page).setBackground(Ui.rounded(color, 0, 8, this));
        }
    }

    private void showDrawerAppMenu(AppEntry entry) {
        // Read once when the menu opens, so choice 0 flips the state seen at that moment: an app
        // on home is removed and its removed flag set, otherwise it is added and the flag cleared.
        boolean addedToHome = SecurePrefs.homePackages(this).contains(entry.packageName);

        String[] options = {
                addedToHome ? "Remover da Tela principal" : "Adicionar à Tela principal",
                "Informações",
                "Desinstalar"
        };

        new AlertDialog.Builder(this)
                .setTitle(entry.label)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        SecurePrefs.setHomePackage(this, entry.packageName, !addedToHome);
                        SecurePrefs.setRemovedFromHome(this, entry.packageName, addedToHome);
                        Toast.makeText(
                                this,
                                addedToHome ? "Removido da Tela principal." : "Adicionado à Tela principal.",
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }

                    if (which == 1) {
                        openAppInfo(entry.packageName);
                        return;
                    }

                    // Any other index, which can only be 2 here, uninstalls.
                    uninstallApp(entry.packageName);
                })
                .setNegativeButton("Fechar", null)
                .show();
    }

    private void renderPublicPageIndicator(int pages) {
        // The count is recorded even when no indicator view exists.
        publicPageCount = pages;
        if (publicPageIndicator == null) return;
        publicPageIndicator.removeAllViews();
        // INVISIBLE keeps the bar's space in the layout, so it does not collapse when only one
        // page remains.
        publicPageIndicator.setVisibility(pages > 1 ? View.VISIBLE : View.INVISIBLE);
        for (int page = 0; page < pages; page++) {
            // The page SecurePrefs reports as the main page gets a 12dp home icon. Every other
            // page gets a plain 6dp dot.
            boolean main = page == SecurePrefs.homeMainPage(this);
            View dot;
            if (main) {
                ImageView icon = new ImageView(this);
                icon.setImageResource(R.drawable.ic_home_page);
                icon.setPadding(Ui.dp(this, 1), Ui.dp(this, 1), Ui.dp(this, 1), Ui.dp(this, 1));
                dot = icon;
            } else {
                dot = new View(this);
            }
            int markerSize = main ? 12 : 6;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(this, markerSize), Ui.dp(this, markerSize));
            params.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            publicPageIndicator.addView(dot, params);
        }
        updatePublicPageIndicator(0);
    }

    private void updatePublicPageIndicator(int activePage) {
        if (publicPageIndicator == null || publicPageCount < 1) return;
        // Clamps into the valid range, for example with 3 pages an activePage of 5 becomes 2 and
        // -1 becomes 0.
        int safePage = Math.max(0, Math.min(activePage, publicPageCount - 1));
        for (int page = 0; page < publicPageIndicator.getChildCount(); page++) {
            View marker = publicPageIndicator.getChildAt(page);
            int color = page == safePage ? Color.rgb(244, 246, 250) : Color.argb(130, 244, 246, 250);
            // The icon marker is tinted with a color filter because its shape comes from the
            // drawable. Plain dots get their color from a rounded background instead.
            if (marker instanceof ImageView) {
                ((ImageView) marker).setColorFilter(color);
                marker.setBackgroundColor(Color.TRANSPARENT);
            } else {
                marker.setBackground(Ui.rounded(color, 0, 6, this));
            }
        }
    }

    private Set<String> dockPackages() {
        Set<String> selected = new LinkedHashSet<>();
        Set<String> discreet = SecurePrefs.discreetPackages(this);
        Set<String> hidden = SecurePrefs.hiddenPackages(this);
        // Returning before the migration below means it waits until apps is loaded. With an empty
        // list, findApp would match nothing and an empty order would be stored.
        if (apps.isEmpty()) return selected;
        // Runs only while the stored schema version is below 55 and then sets it to 55. It
        // rewrites the dock order to one installed package from each of three groups.
        if (SecurePrefs.dockSchemaVersion(this) < 55) {
            String[][] previousDefaults = {
                    {"com.samsung.android.dialer", "com.google.android.dialer"},
                    {"com.samsung.android.messaging", "com.google.android.apps.messaging"},
                    {"com.sec.android.app.camera"}
            };
            List<String> adjusted = new ArrayList<>();
            // The break leaves only the inner loop, so each group adds its first installed
            // package. If only the second dialer and the camera are installed, the result is
            // [second dialer, camera].
            for (String[] group : previousDefaults) for (String pkg : group) if (findApp(pkg) != null) { adjusted.add(pkg); break; }
            SecurePrefs.setDockOrder(this, adjusted);
            SecurePrefs.markDockLayoutV3(this);
            SecurePrefs.setDockSchemaVersion(this, 55);
        }
        // Once initialized, the stored order decides the dock. Uninstalled, discreet and hidden
        // packages are dropped, so the dock can show fewer apps than are stored.
        if (SecurePrefs.dockInitialized(this)) {
            for (String pkg : SecurePrefs.dockOrder(this)) {
                if (findApp(pkg) != null && !discreet.contains(pkg) && !hidden.contains(pkg)) selected.add(pkg);
            }
            return selected;
        }

        Set<String> stored = SecurePrefs.dockPackages(this);
        // The older stored set is read in apps order, not in stored order, keeping only eligible
        // packages.
        for (AppEntry entry : apps) if (stored.contains(entry.packageName) && !discreet.contains(entry.packageName) && !hidden.contains(entry.packageName)) selected.add(entry.packageName);

        String[][] defaults = {
                {"com.samsung.android.dialer", "com.google.android.dialer"},
                {"com.samsung.android.messaging", "com.google.android.apps.messaging"},
                {"com.sec.android.app.camera"},
                {"com.sec.android.app.sbrowser", "com.android.chrome"}
        };
        for (String[] group : defaults) {
            // The cap of three is checked before each group. If the stored set already gave two
            // apps, only one default group can add more.
            if (selected.size() >= 3) break;
            for (String pkg : group) {
                if (findApp(pkg) != null && !discreet.contains(pkg) && !hidden.contains(pkg)) { selected.add(pkg); break; }
            }
        }
        // Any remaining slots are filled from apps in list order with the first eligible packages.
        for (AppEntry entry : apps) {
            if (selected.size() >= 3) break;
            if (!discreet.contains(entry.packageName) && !hidden.contains(entry.packageName)) selected.add(entry.packageName);
        }
        SecurePrefs.setDockOrder(this, new ArrayList<>(selected));
        return selected;
    }

    /**
     * A linear scan that returns null when the package is not in apps. Callers use it as an "is
     * installed" check.
     */
    private AppEntry findApp(String packageName) {
        for (AppEntry entry : apps) if (entry.packageName.equals(packageName)) return entry;
        return null;
    }

    private void renderDock() {
        if (publicDockHost == null) return;
        publicDockHost.removeAllViews();
        // Packages whose entry has disappeared are skipped. Each dock cell gets equal weight
        // beside the trailing all-apps cell, so three apps plus that cell take a quarter of the
        // width each.
        for (String pkg : dockPackages()) {
            AppEntry entry = findApp(pkg);
            if (entry == null) continue;
            LinearLayout cell = Ui.column(this, 2); cell.setGravity(Gravity.CENTER);
            cell.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0, 18, this)));
            ImageView icon = new ImageView(this); icon.setImageDrawable(entry.icon);
            cell.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 62), Ui.dp(this, 62)));
            setDockGestures(cell, entry);
            // Width 0 with weight 1 and height MATCH_PARENT share the row equally.
            publicDockHost.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        LinearLayout all = Ui.column(this, 2); all.setGravity(Gravity.CENTER);
        all.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0, 18, this)));
        ImageView allIcon = new ImageView(this); allIcon.setImageDrawable(new LauncherGlyph("apps", Color.WHITE));
        allIcon.setBackground(Ui.gradient(Color.rgb(53, 54, 67), Color.rgb(20, 21, 29), 22, this));
        allIcon.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        all.addView(allIcon, new LinearLayout.LayoutParams(Ui.dp(this, 62), Ui.dp(this, 62)));
        all.setContentDescription("Todos os aplicativos");
        all.setOnClickListener(v -> showDrawer());
        publicDockHost.addView(all, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private void setDockGestures(View cell, AppEntry entry) {
        // Single-element arrays let the lambdas below share and change per-cell state, since
        // captured locals must be effectively final.
        float[] down = new float[2]; boolean[] menu = new boolean[1]; boolean[] dragging = new boolean[1]; boolean[] consumed = new boolean[1];
        int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        // A long press here only lifts the cell (scale 1.1, 16dp elevation) and sets consumed so
        // the following click does not launch the app.
        Runnable open = () -> { menu[0] = true; consumed[0] = true; cell.animate().scaleX(1.1f).scaleY(1.1f).translationZ(Ui.dp(this, 16)).setDuration(100).start(); };
        // The click that follows a long press is swallowed once and the flag is reset.
        cell.setOnClickListener(v -> { if (consumed[0]) consumed[0] = false; else openApp(entry, cell); });
        cell.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getRawX(); down[1] = event.getRawY(); menu[0] = false; dragging[0] = false; consumed[0] = false;
                handler.postDelayed(open, ViewConfiguration.getLongPressTimeout());
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Movement is measured as the sum of the x and y offsets from the down point. For
                // example, dx 5 and dy 4 give 9, which is compared with the touch slop.
                float moved = Math.abs(event.getRawX() - down[0]) + Math.abs(event.getRawY() - down[1]);
                // Moving past the slop before the timeout cancels the long press, so a swipe never
                // lifts the cell.
                if (!menu[0] && moved > slop) handler.removeCallbacks(open);
                // After the lift, the first move past the slop starts the drag exactly once and
                // returns true to claim the gesture.
                if (menu[0] && !dragging[0] && moved > slop) {
                    dragging[0] = true; cell.animate().scaleX(1f).scaleY(1f).translationZ(0).setDuration(80).start();
                    beginDockDrag(entry, cell, event.getRawX(), event.getRawY()); return true;
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(open);
                // When a drag did start, the cell's scale was already reset at drag start.
                if (!dragging[0]) cell.animate().scaleX(1f).scaleY(1f).translationZ(0).setDuration(100).start();
            } return false;
        });
    }

    private void showDockMenu(AppEntry entry) {
        // index is -1 when the package is not in the stored order, and then both move options do
        // nothing. It is captured when the dialog is built.
        List<String> order = SecurePrefs.dockOrder(this); int index = order.indexOf(entry.packageName);
        String[] labels = { "Mover para a esquerda", "Mover para a direita", "Substituir aplicativo", "Informações" };
        new AlertDialog.Builder(this).setTitle(entry.label).setItems(labels, (d, choice) -> {
            // Swaps with the neighbour, persists the new order, then re-renders the dock.
            if (choice == 0 && index > 0) { Collections.swap(order, index, index - 1); SecurePrefs.setDockOrder(this, order); renderDock(); }
            else if (choice == 1 && index >= 0 && index < order.size() - 1) { Collections.swap(order, index, index + 1); SecurePrefs.setDockOrder(this, order); renderDock(); }
            else if (choice == 2) showDockReplacement(entry.packageName);
            else if (choice == 3) openAppInfo(entry.packageName);
        }).setNegativeButton("Fechar", null).show();
    }

    private void showDockReplacement(String currentPackage) {
        // Candidates exclude apps already in the dock as well as hidden and discreet ones.
        Set<String> current = dockPackages(); Set<String> hidden = SecurePrefs.hiddenPackages(this); Set<String> discreet = SecurePrefs.discreetPackages(this);
        List<AppEntry> candidates = new ArrayList<>();
        for (AppEntry entry : apps) if (!current.contains(entry.packageName) && !hidden.contains(entry.packageName) && !discreet.contains(entry.packageName)) candidates.add(entry);
        String[] labels = new String[candidates.size()]; for (int i=0;i<labels.length;i++) labels[i] = candidates.get(i).label;
        new AlertDialog.Builder(this).setTitle("Substituir por").setItems(labels, (d, choice) -> {
            // The current package is looked up again in a fresh order when a choice is made. It is
            // replaced in place, keeping its position; if it is gone, the order is saved
            // unchanged.
            List<String> order = SecurePrefs.dockOrder(this); int index = order.indexOf(currentPackage); if (index >= 0) order.set(index, candidates.get(choice).packageName);
            SecurePrefs.setDockOrder(this, order); renderDock(); renderPublicPages("");
        }).setNegativeButton("Cancelar", null).show();
    }

    private View createAppCell(AppEntry entry) {
        LinearLayout cell = Ui.column(this, 6);
        cell.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cell.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0, 14, this)));

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(entry.icon);
        cell.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 60), Ui.dp(this, 60)));

        TextView label = Ui.text(this, entry.label, 12, Ui.TEXT, false);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setShadowLayer(4f, 0, 2f, Color.argb(190, 0, 0, 0));
        label.setPadding(Ui.dp(this, 2), Ui.dp(this, 5), Ui.dp(this, 2), 0);
        cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Uses the live scroll view width when on the public screen and already laid out.
        // Otherwise it uses the display width minus 24dp.
        int totalWidth = screen == Screen.PUBLIC
                && publicPagesScroll != null
                && publicPagesScroll.getWidth() > 0
                ? publicPagesScroll.getWidth()
                : getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);

        // Four columns with a 76dp floor. For example, a 1080px width gives 270px per cell, while
        // narrow widths are raised to 76dp.
        int cellWidth = Math.max(Ui.dp(this, 76), totalWidth / HOME_COLUMNS);
        int cellHeight = Ui.dp(this, 114);

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = cellWidth;
        params.height = cellHeight;
        params.setMargins(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));

        cell.setLayoutParams(params);
        setSamsungAppGestures(cell, entry, false);
        return cell;
    }

    /**
     * Selection starts with the pressed app already chosen. The rebuild gives every cell its
     * selection wiring.
     */
    private void beginAppSelection(AppEntry entry) {
        selectingApps = true;
        selectedApps.clear();
        selectedApps.add(entry.packageName);
        rebuildSelectionScreen();
    }

    /**
     * Both root views are nulled before redisplay. In the drawer, the drawer is shown again;
     * otherwise the public screen returns to the last viewed page through restorePublicPage.
     */
    private void rebuildSelectionScreen() {
        publicRootView = null;
        drawerRootView = null;
        if (screen == Screen.DRAWER) {
            showDrawer();
            return;
        }
        restorePublicPage = lastPublicPage;
        showPublic();
    }

    private void endAppSelection() {
        selectingApps = false;
        selectedApps.clear();
        rebuildSelectionScreen();
    }

    private void addSelectionBar(LinearLayout outer) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The label is kept in a field so toggles in the cell gesture setup can update the count
        // without a rebuild.
        selectionCount = Ui.text(this, selectedApps.size() + " selecionados", 12, Color.WHITE, true);
        bar.addView(selectionCount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        for (String label : new String[] {"Criar pasta", "Concluir"}) {
            // Captured per loop iteration, so each action's listener knows which button it belongs
            // to.
            boolean folder = label.equals("Criar pasta");
            TextView action = Ui.text(this, label, 12, Color.WHITE, true);
            action.setGravity(Gravity.CENTER);
            action.setOnClickListener(view -> {
                if (!folder) { endAppSelection(); return; }
                // With fewer than two apps, a toast is shown and selection mode stays on.
                if (selectedApps.size() < 2) {
                    Toast.makeText(this, "Selecione pelo menos dois aplicativos", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean drawerFolder = screen == Screen.DRAWER;
                Map<String, Set<String>> folders = drawerFolder
                        ? SecurePrefs.drawerFolders(this)
                        : SecurePrefs.folders(this);
                Set<String> selected = new LinkedHashSet<>(selectedApps);
                // Removes the selected apps from every existing folder so each app ends up in only
                // one folder. removeAll returns false when nothing changed, so untouched folders
                // are not saved again.
                for (Map.Entry<String, Set<String>> existing : folders.entrySet()) {
                    Set<String> updated = new LinkedHashSet<>(existing.getValue());
                    if (!updated.removeAll(selected)) continue;
                    if (drawerFolder) SecurePrefs.saveDrawerFolder(this, existing.getKey(), updated);
                    else SecurePrefs.saveFolder(this, existing.getKey(), updated);
                }
                // The name is chosen against the folder map read before the new folder is saved.
                String name = uniqueFolderName(folders);
                if (drawerFolder) SecurePrefs.saveDrawerFolder(this, name, selected);
                else {
                    SecurePrefs.saveFolder(this, name, selected);
                    // Only home folders do this: their apps lose their home grid positions.
                    for (String pkg : selected) SecurePrefs.removeHomePosition(this, pkg);
                }
                endAppSelection();
            });
            bar.addView(action, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 44)));
        }
        outer.addView(bar, Ui.matchHeight(44, this));
    }

    private void setSamsungAppGestures(View cell, AppEntry entry, boolean drawer) {
        // In selection mode, the foreground mark shows membership and a click toggles it. No long
        // press or drag is wired, because the method returns early.
        if (selectingApps) {
            cell.setForeground(new SelectionMark(selectedApps.contains(entry.packageName), getResources().getDisplayMetrics().density));
            cell.setOnClickListener(v -> {
                // add returns false when the package is already selected, which turns the click
                // into a removal.
                if (!selectedApps.add(entry.packageName)) selectedApps.remove(entry.packageName);
                v.setForeground(new SelectionMark(selectedApps.contains(entry.packageName), getResources().getDisplayMetrics().density));
                if (selectionCount != null) selectionCount.setText(selectedApps.size() + " selecionados");
            });
            return;
        }
        float[] down = new float[2];
        boolean[] menu = new boolean[1];
        boolean[] consumed = new boolean[1];
        boolean[] dragging = new boolean[1];
        int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        // A long press gives haptic feedback, opens the app menu and marks the next click as
        // consumed.
        Runnable open = () -> {
            menu[0] = true;
            consumed[0] = true;
            cell.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            showSamsungAppMenu(cell, entry, drawer);
        };

        cell.setOnClickListener(v -> {
            if (consumed[0]) {
                consumed[0] = false;
            } else {
                openApp(entry, v);
            }
        });

        cell.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getRawX();
                down[1] = event.getRawY();
                menu[0] = false;
                consumed[0] = false;
                dragging[0] = false;
                handler.postDelayed(open, ViewConfiguration.getLongPressTimeout());
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float moved = Math.abs(event.getRawX() - down[0]) + Math.abs(event.getRawY() - down[1]);
                if (!menu[0] && moved > slop) handler.removeCallbacks(open);
                // Dragging after the menu appeared dismisses the popup, then starts a drawer drag
                // or a home drag depending on where the cell lives.
                if (menu[0] && !dragging[0] && moved > slop) {
                    dragging[0] = true;
                    if (appPopup != null) appPopup.dismiss();
                    if (drawer) beginDrawerDrag(entry, event.getRawX(), event.getRawY());
                    else beginHomeDrag(entry, cell, event.getRawX(), event.getRawY());
                    return true;
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(open);
            }
            return false;
        });

        // Only home cells accept drops. A drag is accepted only when its local state is a String,
        // which is the dragged package name.
        if (!drawer) {
            cell.setOnDragListener((view, event) -> {
                if (event.getAction() == android.view.DragEvent.ACTION_DRAG_STARTED) {
                    return event.getLocalState() instanceof String;
                }
                if (event.getAction() == android.view.DragEvent.ACTION_DRAG_ENTERED) {
                    // The cell shrinks to 0.88 while hovered and returns to full size on exit or
                    // when the drag ends.
                    view.animate().scaleX(0.88f).scaleY(0.88f).setDuration(90).start();
                    return true;
                }
                if (event.getAction() == android.view.DragEvent.ACTION_DRAG_EXITED
                        || event.getAction() == android.view.DragEvent.ACTION_DRAG_ENDED) {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(90).start();
                    return true;
                }
                if (event.getAction() == android.view.DragEvent.ACTION_DROP) {
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    // Moves the dropped package so it sits before this cell's package.
                    movePackageBefore((String) event.getLocalState(), entry.packageName);
                    return true;
                }
                return true;
            });
        }
    }

    /*
     * Turns raw touch input into launcher gestures for the public Home, the app drawer and Home
     * widgets, and starts drags that move app icons around. dispatchTouchEvent sees every event before
     * any view does and checks it in a fixed order. First it swallows the rest of a widget stack
     * swipe, then checks for a pinch into edit mode, a dismiss tap and a vertical swipe between Home
     * and drawer. After that it handles widget long-press, stack switching and drag, and finally
     * routes any active drag. The begin*Drag methods seed shared drag fields and show a floating ghost
     * PopupWindow, which dispatchTouchEvent then moves and resolves. Persistent order, pages and
     * widget stacks are read and written through SecurePrefs.
     */

    /**
     * Also marks the source as on Home and not removed before reordering. Example: order [a,b,c]
     * with c moved before a gives [a,b] after the removal, a is at index 0, result [c,a,b]. A
     * target not in the order appends the source at the end, while a null source or one equal to
     * the target changes nothing.
     */
    private void movePackageBefore(String sourcePackage, String targetPackage) { if (sourcePackage == null || sourcePackage.equals(targetPackage)) return; SecurePrefs.setHomePackage(this, sourcePackage, true); SecurePrefs.setRemovedFromHome(this, sourcePackage, false); List<String> order = currentAppOrder(); order.remove(sourcePackage); int targetIndex = order.indexOf(targetPackage); if (targetIndex < 0) order.add(sourcePackage); else order.add(targetIndex, sourcePackage); SecurePrefs.setLauncherOrder(this, order); loadApps(false); }

    /**
     * Setting rearrangingDrawer makes dispatchTouchEvent hand every later event to
     * dispatchDrawerRearrange. The 64dp ghost is centred on the finger, so a touch at 300,500 with
     * a 128px size places it at 236,436.
     */
    private void beginDrawerDrag(AppEntry entry, float rawX, float rawY) { rearrangingDrawer = true; drawerDragActive = true; drawerDragEntry = entry; drawerHoverView = null; lastDrawerPageSwitch = SystemClock.uptimeMillis(); drawerHomeTarget.setVisibility(View.VISIBLE); ImageView ghost = new ImageView(this); ghost.setImageDrawable(entry.icon); int size = Ui.dp(this, 64); drawerDragPopup = new PopupWindow(ghost, size, size, false); drawerDragPopup.setClippingEnabled(false); drawerDragPopup.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.START, Math.round(rawX) - size / 2, Math.round(rawY) - size / 2); }

    /**
     * Switches to the public screen first and aims at the stored main page; because
     * rearrangingDrawer stays unset, later events take the floating-icon branch of
     * dispatchTouchEvent.
     */
    private void beginDrawerToHomeDrag(AppEntry entry, float rawX, float rawY) {
        pruneInvisibleHomePositions();
        dragSourceDock = false;
        dragSourceView = null;
        drawerDragEntry = entry;
        drawerDragActive = true;
        lastDrawerPageSwitch = 0;
        dragRawX = rawX;
        dragRawY = rawY;

        showPublic();
        dragTargetPage = SecurePrefs.homeMainPage(this);
        dragTargetRow = -1;
        dragTargetColumn = -1;
        dragTargetIsWidget = false;
        dragCreatedPage = false;
        // A stored count of 0 is treated as one page.
        dragOriginalPageCount = Math.max(1, SecurePrefs.homePageCount(this));
        dragEdgePagingArmed = true;

        ImageView ghost = new ImageView(this);
        ghost.setImageDrawable(entry.icon);
        ghost.setAlpha(.88f);
        ghost.setBackground(Ui.rounded(Color.argb(80, 255, 255, 255), 0, 18, this));
        int size = Ui.dp(this, 70);
        drawerDragPopup = new PopupWindow(ghost, size, size, false);
        drawerDragPopup.setClippingEnabled(false);
        drawerDragPopup.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.START,
                Math.round(rawX) - size / 2, Math.round(rawY) - size / 2);
    }

    /**
     * Dims the Home cell so it reads as lifted while its ghost follows the finger.
     */
    private void beginHomeDrag(AppEntry entry, View source, float rawX, float rawY) {
        dragSourceDock = false;
        dragSourceView = source;
        source.setAlpha(.22f);
        beginFloatingDrag(entry, rawX, rawY);
    }

    /**
     * Same as beginHomeDrag, except that dragSourceDock records the dock as the origin.
     */
    private void beginDockDrag(AppEntry entry, View source, float rawX, float rawY) {
        dragSourceDock = true;
        dragSourceView = source;
        source.setAlpha(.22f);
        beginFloatingDrag(entry, rawX, rawY);
    }

    /**
     * Starts on the page nearest the current scroll; scrollX 1700 over width 1080 rounds 1.57 up
     * to page 2. When the scroller is absent or not yet measured, the page is 0.
     */
    private void beginFloatingDrag(AppEntry entry, float rawX, float rawY) {
        pruneInvisibleHomePositions();
        drawerDragEntry = entry;
        drawerDragActive = true;
        lastDrawerPageSwitch = 0;
        dragRawX = rawX;
        dragRawY = rawY;
        dragTargetPage = publicPagesScroll != null && publicPagesScroll.getWidth() > 0
                ? Math.round(publicPagesScroll.getScrollX() / (float) publicPagesScroll.getWidth()) : 0;
        dragTargetRow = -1;
        dragTargetColumn = -1;
        dragTargetIsWidget = false;
        dragCreatedPage = false;
        dragOriginalPageCount = Math.max(1, SecurePrefs.homePageCount(this));
        dragEdgePagingArmed = true;

        ImageView ghost = new ImageView(this);
        ghost.setImageDrawable(entry.icon);
        ghost.setAlpha(.88f);
        int size = Ui.dp(this, 70);
        drawerDragPopup = new PopupWindow(ghost, size, size, false);
        drawerDragPopup.setClippingEnabled(false);
        drawerDragPopup.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.START,
                Math.round(rawX) - size / 2, Math.round(rawY) - size / 2);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        /* Depois de alternar uma pilha de widgets, descarta o resto do gesto. */
        if (stackSwipeConsumed) {
            // Until up or cancel, the remainder of a stack-swipe gesture is swallowed; a fresh
            // DOWN clears the flag and falls through to normal handling.
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                stackSwipeConsumed = false;
            } else if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return true;
            } else {
                stackSwipeConsumed = false;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        }
        /*
         * Pinça dentro da Home entra diretamente no modo de edição quando os
         * dedos se aproximam além do limite.
         */
        final int actionMasked = event.getActionMasked();
        if (screen == Screen.PUBLIC && !drawerDragActive && !widgetDragActive && !widgetResizeInProgress && !selectingApps) {
            // A second finger arms the pinch and drops any pending widget long-press, so the pinch
            // cannot also open a widget editor.
            if (actionMasked == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
                pinchDistance = (float) Math.hypot(
                        event.getX(0) - event.getX(1),
                        event.getY(0) - event.getY(1));
                handler.removeCallbacks(widgetLongPress);
                pressedWidget = null;
            } else if (actionMasked == MotionEvent.ACTION_MOVE
                    && event.getPointerCount() == 2
                    && pinchDistance > 0) {
                float currentDistance = (float) Math.hypot(
                        event.getX(0) - event.getX(1),
                        event.getY(0) - event.getY(1));
                // Example: fingers landing 400px apart with 40dp equal to 80px enter edit mode
                // once their distance drops below 320px.
                if (pinchDistance - currentDistance > Ui.dp(this, 40)) {
                    // The synthetic cancel makes child views abandon the gesture before the screen
                    // changes, and navigationConsumed swallows the rest of it.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    pinchDistance = 0;
                    navigationConsumed = true;
                    showHomeEditMode();
                    return true;
                }
            }
        }
        /* Toque fora do widget selecionado fecha o editor. */
        if (actionMasked == MotionEvent.ACTION_DOWN && selectedWidgetFrame != null
                && !isPointInside(selectedWidgetFrame, event.getRawX(), event.getRawY())) {
            if (dismissWidgetEditor != null) { dismissWidgetEditor.run(); dismissWidgetEditor = null; }
        }

        /* Deslize público para cima abre a gaveta; na gaveta, para baixo volta. */
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            navigationConsumed = false;
            navigationDownX = event.getRawX();
            navigationDownY = event.getRawY();
            navigationCandidate = (screen == Screen.PUBLIC || screen == Screen.DRAWER)
                    && !drawerDragActive && !widgetDragActive && !widgetResizeInProgress
                    && !(getCurrentFocus() instanceof EditText)
                    && findWidgetAt(getWindow().getDecorView(), event.getRawX(), event.getRawY()) == null;
        }
        // After a navigation swipe or pinch, everything up to the next DOWN is swallowed.
        if (navigationConsumed) return true;
        if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) navigationCandidate = false;
        if (navigationCandidate && actionMasked == MotionEvent.ACTION_MOVE && !drawerDragActive && !widgetDragActive
                && (appPopup == null || !appPopup.isShowing())) {
            float dx = event.getRawX() - navigationDownX;
            float dy = event.getRawY() - navigationDownY;
            /* Deslocamento horizontal acima do limite cancela o swipe vertical. */
            if (Math.abs(dx) > Ui.dp(this, 28)) {
                navigationCandidate = false;
            }
            // Example: on PUBLIC, dx 20dp and dy -70dp passes both the 65dp minimum and the 1.8
            // ratio, so the drawer opens; the same movement downward on PUBLIC does nothing.
            if (navigationCandidate && Math.abs(dy) > Ui.dp(this, 65) && Math.abs(dy) > Math.abs(dx) * 1.8f
                    && ((screen == Screen.PUBLIC && dy < 0) || (screen == Screen.DRAWER && dy > 0))) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                navigationConsumed = true;
                if (screen == Screen.PUBLIC) showDrawer(); else showPublic();
                // screen is read after the switch call, so the root chosen follows whatever screen
                // that call left set.
                View animatedRoot = screen == Screen.DRAWER ? drawerRootView : publicRootView;
                // Children start 24dp offset, below for the drawer and above for Home, and slide
                // to rest over 180ms; this is skipped when the system has animators disabled.
                if (animatedRoot instanceof ViewGroup && ValueAnimator.areAnimatorsEnabled()) {
                    ViewGroup group = (ViewGroup) animatedRoot;
                    for (int index = 0; index < group.getChildCount(); index++) {
                        View child = group.getChildAt(index);
                        child.setTranslationY(Ui.dp(this, screen == Screen.DRAWER ? 24 : -24));
                        child.animate().translationY(0f).setDuration(180)
                                .setInterpolator(new DecelerateInterpolator()).start();
                    }
                }
                return true;
            }
        }

        if (screen == Screen.PUBLIC && !drawerDragActive && !widgetDragActive) {
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                // The long-press is posted only when the touch lands on a widget, and the pager is
                // told not to intercept so horizontal paging cannot steal the press.
                pressedWidget = findWidgetAt(getWindow().getDecorView(), event.getRawX(), event.getRawY());
                widgetDownX = event.getRawX();
                widgetDownY = event.getRawY();
                widgetLongPressTriggered = false;
                if (pressedWidget != null) {
                    if (publicPagesScroll != null) publicPagesScroll.requestDisallowInterceptTouchEvent(true);
                    handler.postDelayed(widgetLongPress, ViewConfiguration.getLongPressTimeout());
                }
            } else if (actionMasked == MotionEvent.ACTION_MOVE && pressedWidget != null) {
                int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                // Uses the sum of the x and y travel, not the straight-line distance, when
                // comparing against touch slop.
                float moved = Math.abs(event.getRawX() - widgetDownX) + Math.abs(event.getRawY() - widgetDownY);
                /* Movimento além do touch slop cancela o long-press pendente. */
                if (!widgetLongPressTriggered && moved > touchSlop) handler.removeCallbacks(widgetLongPress);
                /* Um swipe horizontal intencional alterna o widget ativo da pilha. */
                if (!widgetLongPressTriggered && !widgetResizeInProgress
                        && Math.abs(event.getRawX() - widgetDownX) > Ui.dp(this, 48)
                        && Math.abs(event.getRawX() - widgetDownX) > Math.abs(event.getRawY() - widgetDownY) * 1.5f) {
                    // Leftward swipes step forward and rightward swipes step back, wrapping with
                    // floorMod. Example: stack [7,9,12] with 7 active, swiped right, gives
                    // floorMod(-1,3)=2 and activates 12. Stacks of one widget ignore the swipe.
                    List<Integer> stack = SecurePrefs.widgetStack(this, pressedWidget.id);
                    if (stack.size() > 1) {
                        int id = pressedWidget.id;
                        int active = SecurePrefs.activeStackWidget(this, id);
                        int direction = event.getRawX() < widgetDownX ? 1 : -1;
                        int position = Math.floorMod(stack.indexOf(active) + direction, stack.size());
                        SecurePrefs.setActiveStackWidget(this, id, stack.get(position));
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        pressedWidget = null;
                        stackSwipeConsumed = true;
                        // Re-rendering restores the widget's own page so the Home does not jump
                        // away.
                        restorePublicPage = SecurePrefs.widgetPage(this, id);
                        renderPublicPages("");
                        return true;
                    }
                }
                /* Evita tomar controles internos do widget antes de completar o long-press. */
                int dragThreshold = Math.max(touchSlop * 3, Ui.dp(this, 18));
                if (widgetLongPressTriggered && moved > dragThreshold && !widgetResizeInProgress) {
                    beginWidgetDrag(pressedWidget, event.getRawX(), event.getRawY());
                    return true;
                }
            } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(widgetLongPress);
                if (publicPagesScroll != null) publicPagesScroll.requestDisallowInterceptTouchEvent(false);
                if (widgetLongPressTriggered && pressedWidget != null) {
                    /* O menu fica aberto para permitir ações; apenas removemos o feedback temporário de press. */
                    pressedWidget.frame.animate().scaleX(1f).scaleY(1f).setDuration(90).start();
                    if (actionMasked == MotionEvent.ACTION_CANCEL && dismissWidgetEditor != null) dismissWidgetEditor.run();
                }
                pressedWidget = null;
                // The up that ends a long-press is swallowed so the widget underneath does not
                // also register a click.
                if (widgetLongPressTriggered) { widgetLongPressTriggered = false; return true; }
            }
            /* Enquanto estiver editando, impede ações acidentais na Home. */
            if (widgetLongPressTriggered) return true;
        }

        if (rearrangingDrawer) return dispatchDrawerRearrange(event);
        if (drawerDragActive || widgetDragActive) {
        if (widgetDragActive) return dispatchWidgetDrag(event);
        // Centres the ghost with the same 70dp size used by the floating drags, with -1 keeping
        // its width and height. It also stores the last finger position for outlines drawn from
        // posted callbacks.
        int size = Ui.dp(this, 70); dragRawX = event.getRawX(); dragRawY = event.getRawY(); if (drawerDragPopup != null) drawerDragPopup.update(Math.round(event.getRawX()) - size / 2, Math.round(event.getRawY()) - size / 2, -1, -1);
            /* Detecta a borda durante o movimento para trocar ou criar página. */
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && publicPagesScroll != null && publicPagesScroll.getWidth() > 0) {
                long now = System.currentTimeMillis();
                int pageWidth = publicPagesScroll.getWidth();
                int edgeSlop = Ui.dp(this, 64);
                // The edge zone is 64dp at either side of the display width; direction is -1 at
                // the left edge, 1 at the right edge and 0 elsewhere.
                int edgeDirection = event.getRawX() < edgeSlop ? -1 : (event.getRawX() > getResources().getDisplayMetrics().widthPixels - edgeSlop ? 1 : 0);
                // Away from the edges the target follows the scroll position, clamped to 0 through
                // publicPageCount-1, and edge paging is re-armed.
                if (edgeDirection == 0) { dragTargetPage = Math.max(0, Math.min(Math.round(publicPagesScroll.getScrollX() / (float) pageWidth), Math.max(0, publicPageCount - 1))); dragEdgePagingArmed = true; }
                else if (edgeDirection > 0 && dragTargetPage >= publicPageCount - 1 && dragEdgePagingArmed && !dragCreatedPage && now - lastDrawerPageSwitch > 250) {
                    clearDragTargetOutline();
                    dragCreatedPage = true;
                    dragEdgePagingArmed = false;
                    lastDrawerPageSwitch = now;
                    int createdPage = publicPageCount;
                    SecurePrefs.setHomePageCount(this, createdPage + 1);
                    restorePublicPage = createdPage;
                    renderPublicPages("");
                    dragTargetPage = createdPage;
                    publicPagesScroll.post(() -> {
                        publicPagesScroll.scrollTo(publicPagesScroll.getWidth() * createdPage, 0);
                        updatePublicPageIndicator(createdPage);
                        showDragTargetOutline(createdPage, dragRawX, dragRawY);
                    });
                    return true;
                }
                else if (dragEdgePagingArmed && now - lastDrawerPageSwitch > 450) {
                    int target = Math.max(0, Math.min(dragTargetPage + edgeDirection, Math.max(0, publicPageCount - 1)));
                    dragEdgePagingArmed = false;
                    if (target == dragTargetPage) return true;
                    lastDrawerPageSwitch = now;
                    dragTargetPage = target;
                    publicPagesScroll.smoothScrollTo(target * pageWidth, 0);
                    updatePublicPageIndicator(target);
                }
                showDragTargetOutline(dragTargetPage, event.getRawX(), event.getRawY());
                }
            // Up commits the drop and cancel abandons it; every event during a drag is consumed
            // either way.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) finishDrawerDrag(true);
            else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) finishDrawerDrag(false);
            return true;
            }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Searches depth first from the last child to the first, so the topmost drawn cell wins.
     * Subtrees that are not visible or that do not contain the point are skipped, and the first
     * view tagged with an AppEntry is returned, or null.
     */
    private View findDrawerCell(View root, float rawX, float rawY) {
        if (!isPointInside(root, rawX, rawY) || root.getVisibility() != View.VISIBLE) return null;
        if (root.getTag() instanceof AppEntry) return root;
        if (root instanceof ViewGroup) { ViewGroup group = (ViewGroup) root; for (int i = group.getChildCount() - 1; i >= 0; i--) { View found = findDrawerCell(group.getChildAt(i), rawX, rawY); if (found != null) return found; } }
        return null;
    }

    /*
     * Runs two drag gestures inside a launcher: rearranging the app drawer and moving home-screen
     * widgets across paged 5-row by 4-column grids, with every result persisted through SecurePrefs. A
     * begin method fills the drag fields and shows a floating PopupWindow preview. The matching
     * dispatch method then receives each MotionEvent of the gesture, moves the preview under the
     * finger, highlights the target and pages at the screen edges. On release or cancel,
     * endDrawerRearrange or finishWidgetDrag resets that shared state before any re-render.
     */

    /**
     * Consumes every event (always returns true). The 64 dp preview is kept centred on the raw
     * touch point.
     */
    private boolean dispatchDrawerRearrange(MotionEvent ev) {
        float rawX=ev.getRawX(), rawY=ev.getRawY(); int size=Ui.dp(this,64);
        if(drawerDragPopup!=null)drawerDragPopup.update(Math.round(rawX)-size/2,Math.round(rawY)-size/2,-1,-1);
        long now=SystemClock.uptimeMillis();
        View over=null;
        if(ev.getActionMasked()==MotionEvent.ACTION_MOVE){
            over=isPointInside(drawerHomeTarget,rawX,rawY)?drawerHomeTarget:findDrawerCell(drawerAppsHost,rawX,rawY);
            // When the hovered view changes, the old one is restored to full alpha, the dwell
            // timer restarts and the new one is dimmed to 0.55.
            if(over!=drawerHoverView){if(drawerHoverView!=null)drawerHoverView.setAlpha(1f);drawerHoverView=over;drawerHoverSince=now;if(over!=null)over.setAlpha(.55f);}
            // Holding over the home target for more than 350 ms ends the drawer drag (popup
            // dismissed, target hidden) and continues as a drag onto the home screen.
            if(over==drawerHomeTarget && now-drawerHoverSince>350){
                AppEntry entry=drawerDragEntry;endDrawerRearrange();beginDrawerToHomeDrag(entry,rawX,rawY);return true;
            }
            // Edge zones are 26 dp wide. Example: 1080 px screen at density 2, edge = 52 px; rawX
            // 1040 > 1028 gives direction 1.
            int edge=Ui.dp(this,26),direction=rawX<edge?-1:rawX>getResources().getDisplayMetrics().widthPixels-edge?1:0;
            // At most one page step per 600 ms. Example: width 1080, scrollX 1080 gives index 1;
            // direction 1 scrolls to page 2, clamped to the last page.
            if(direction!=0&&now-lastDrawerPageSwitch>600){int width=Math.max(1,drawerPagesScroll.getWidth()),index=Math.round((float)drawerPagesScroll.getScrollX()/width),pages=Math.max(1,drawerAppsHost.getChildCount());drawerPagesScroll.smoothScrollTo(Math.max(0,Math.min(pages-1,index+direction))*width,0);lastDrawerPageSwitch=now;}
        }
        if(ev.getActionMasked()==MotionEvent.ACTION_UP){
            // The folder test must run before endDrawerRearrange, which clears drawerHoverView.
            // drawerHoverView only changes on MOVE, so a folder needs the release cell to have
            // been hovered for at least 650 ms.
            AppEntry entry=drawerDragEntry;View target=findDrawerCell(drawerAppsHost,rawX,rawY);boolean home=isPointInside(drawerHomeTarget,rawX,rawY);boolean folder=target!=null&&target==drawerHoverView&&now-drawerHoverSince>=650;endDrawerRearrange();
            // Dropping on the home target pins the package to home and clears its
            // removed-from-home flag.
            if(home){SecurePrefs.setHomePackage(this,entry.packageName,true);SecurePrefs.setRemovedFromHome(this,entry.packageName,false);publicRootView=null;showPublic();}
            else if(target!=null&&target.getTag() instanceof AppEntry){
                AppEntry targetEntry=(AppEntry)target.getTag();
                // Dropping an app on its own cell changes nothing.
                if(!entry.packageName.equals(targetEntry.packageName)){
                    // LinkedHashSet keeps the target app first and the dragged app second in the
                    // new folder.
                    if(folder){Map<String,Set<String>> folders=SecurePrefs.drawerFolders(this);Set<String> children=new LinkedHashSet<>();children.add(targetEntry.packageName);children.add(entry.packageName);SecurePrefs.saveDrawerFolder(this,uniqueFolderName(folders),children);renderDrawerGrid();}
                    else{List<String>order=currentAppOrder();order.remove(entry.packageName);int targetIndex=order.indexOf(targetEntry.packageName);order.add(Math.max(0,targetIndex),entry.packageName);SecurePrefs.setLauncherOrder(this,order);applyStoredOrder(apps);renderDrawerGrid();}
                }
            }
        } else if(ev.getActionMasked()==MotionEvent.ACTION_CANCEL)endDrawerRearrange();
        return true;
    }

    /**
     * Each step is null-checked, so calling it twice or before a drag started is harmless.
     */
    private void endDrawerRearrange(){rearrangingDrawer=false;drawerDragActive=false;if(drawerHoverView!=null)drawerHoverView.setAlpha(1f);drawerHoverView=null;if(drawerHomeTarget!=null)drawerHomeTarget.setVisibility(View.GONE);if(drawerDragPopup!=null)drawerDragPopup.dismiss();drawerDragPopup=null;}

    /**
     * Depth-first hit test on screen coordinates with half-open bounds. Children are searched
     * last-to-first, so the topmost drawn view wins. Invisible views hide their whole subtree. The
     * deepest view tagged with a WidgetEditTarget is returned.
     */
    private WidgetEditTarget findWidgetAt(View v, float rawX, float rawY){
        if (v.getVisibility()!=View.VISIBLE) return null;
        int[] loc=new int[2]; v.getLocationOnScreen(loc);
        if(rawX<loc[0]||rawY<loc[1]||rawX>=loc[0]+v.getWidth()||rawY>=loc[1]+v.getHeight()) return null;
        if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=g.getChildCount()-1;i>=0;i--){WidgetEditTarget r=findWidgetAt(g.getChildAt(i),rawX,rawY);if(r!=null)return r;}}
        Object tag=v.getTag();return tag instanceof WidgetEditTarget?(WidgetEditTarget)tag:null;
    }

    /**
     * Ignored while a drag is already running. The starting page comes from the pager's rounded
     * scroll position, or the stored page if the pager is not laid out yet. The preview is a
     * bitmap snapshot of the frame, shrunk to fit the screen width minus 24 dp, but never below
     * 100×60 dp. Example: 1200 px frame on a 1080 px screen with 48 px margin gives scale 0.86 and
     * a 1032 px preview. Clipping is off so the popup can follow the finger to the edges.
     */
    private void beginWidgetDrag(WidgetEditTarget target,float rawX,float rawY){if(target==null||target.frame==null||widgetDragActive)return;pruneInvisibleHomePositions();widgetDragActive=true;widgetLongPressTriggered=true;widgetDragId=target.id;widgetDragColumns=SecurePrefs.widgetColumns(this,target.id);widgetDragRows=SecurePrefs.widgetRows(this,target.id);widgetDragSource=target.frame;widgetDragSource.animate().cancel();widgetDragSource.setScaleX(1f);widgetDragSource.setScaleY(1f);widgetDragSource.setAlpha(.18f);dragTargetPage=publicPagesScroll!=null&&publicPagesScroll.getWidth()>0?Math.round((float)publicPagesScroll.getScrollX()/publicPagesScroll.getWidth()):SecurePrefs.widgetPage(this,target.id);dragTargetRow=SecurePrefs.widgetRow(this,target.id);dragTargetColumn=SecurePrefs.widgetColumn(this,target.id);dragTargetIsWidget=false;dragOriginalPageCount=Math.max(1,SecurePrefs.homePageCount(this));dragCreatedPage=false;dragEdgePagingArmed=true;lastDrawerPageSwitch=System.currentTimeMillis();dragRawX=rawX;dragRawY=rawY;int width=Math.max(1,target.frame.getWidth()),height=Math.max(1,target.frame.getHeight());Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);target.frame.draw(new Canvas(bitmap));float scale=Math.min(1f,(getResources().getDisplayMetrics().widthPixels-Ui.dp(this,24))/(float)width);widgetDragPreviewWidth=Math.max(Ui.dp(this,100),Math.round(width*scale));widgetDragPreviewHeight=Math.max(Ui.dp(this,60),Math.round(height*scale));ImageView image=new ImageView(this);image.setImageBitmap(bitmap);image.setScaleType(ImageView.ScaleType.FIT_XY);image.setAlpha(.92f);image.setBackground(Ui.rounded(Color.argb(25,255,255,255),Color.argb(210,255,255,255),16,this));widgetDragPopup=new PopupWindow(image,widgetDragPreviewWidth,widgetDragPreviewHeight,false);widgetDragPopup.setClippingEnabled(false);widgetDragPopup.showAtLocation(getWindow().getDecorView(),Gravity.TOP|Gravity.START,Math.round(rawX)-widgetDragPreviewWidth/2,Math.round(rawY)-widgetDragPreviewHeight/2);showWidgetDragTarget(dragTargetPage,rawX,rawY);}

    /**
     * Away from an edge, the target page follows the scroll position, edge paging is re-armed and
     * the timer resets, so each edge action needs 850 ms of dwell. Dwelling at the right edge of
     * the last page appends one page per drag, re-renders, and after layout scrolls there and
     * redraws the outline. Other edge dwells move one page and stay disarmed until the finger
     * leaves the edge. UP drops the widget; CANCEL aborts.
     */
    private boolean dispatchWidgetDrag(MotionEvent event){dragRawX=event.getRawX();dragRawY=event.getRawY();if(widgetDragPopup!=null)widgetDragPopup.update(Math.round(dragRawX)-widgetDragPreviewWidth/2,Math.round(dragRawY)-widgetDragPreviewHeight/2,-1,-1);if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&publicPagesScroll!=null&&publicPagesScroll.getWidth()>0){long now=System.currentTimeMillis();int pageWidth=publicPagesScroll.getWidth(),edge=Ui.dp(this,30),direction=dragRawX<edge?-1:dragRawX>getResources().getDisplayMetrics().widthPixels-edge?1:0;if(direction==0){dragTargetPage=Math.max(0,Math.min(Math.round((float)publicPagesScroll.getScrollX()/pageWidth),Math.max(0,publicPageCount-1)));dragEdgePagingArmed=true;lastDrawerPageSwitch=now;}else if(direction>0&&dragTargetPage>=publicPageCount-1&&dragEdgePagingArmed&&!dragCreatedPage&&now-lastDrawerPageSwitch>850){clearDragTargetOutline();dragCreatedPage=true;dragEdgePagingArmed=false;lastDrawerPageSwitch=now;int index=publicPageCount;SecurePrefs.setHomePageCount(this,publicPageCount+1);restorePublicPage=index;renderPublicPages("");dragTargetPage=index;publicPagesScroll.post(()->{publicPagesScroll.scrollTo(publicPagesScroll.getWidth()*index,0);updatePublicPageIndicator(index);showWidgetDragTarget(index,dragRawX,dragRawY);});return true;}else if(dragEdgePagingArmed&&now-lastDrawerPageSwitch>850){int index=Math.max(0,Math.min(dragTargetPage+direction,Math.max(0,publicPageCount-1)));dragEdgePagingArmed=false;if(index!=dragTargetPage){lastDrawerPageSwitch=now;dragTargetPage=index;publicPagesScroll.smoothScrollTo(index*pageWidth,0);updatePublicPageIndicator(index);}}showWidgetDragTarget(dragTargetPage,dragRawX,dragRawY);}if(event.getActionMasked()==MotionEvent.ACTION_UP)finishWidgetDrag(true);else if(event.getActionMasked()==MotionEvent.ACTION_CANCEL)finishWidgetDrag(false);return true;}

    /**
     * The cell size comes from the pager split into 4×5. The span is centred on the finger.
     * Example: cellWidth 270, x 600, width 2: 600/270 - 0.5 = 1.72 rounds to 2, clamped to at most
     * 4 - 2 = 2. The outline is white when the area is free and red when it is blocked.
     */
    private void showWidgetDragTarget(int page,float rawX,float rawY){if(publicAppsHost==null||publicPagesScroll==null||page<0||page>=publicAppsHost.getChildCount())return;View child=publicAppsHost.getChildAt(page);if(!(child instanceof FrameLayout))return;int columns=HOME_COLUMNS,rows=HOME_ROWS,cellWidth=Math.max(1,publicPagesScroll.getWidth()/columns),cellHeight=Math.max(1,publicPagesScroll.getHeight()/rows);int[] pagerLocation=new int[2];publicPagesScroll.getLocationOnScreen(pagerLocation);int column=Math.round((rawX-pagerLocation[0])/cellWidth-(widgetDragColumns-1)/2f),row=Math.round((rawY-pagerLocation[1])/cellHeight-(widgetDragRows-1)/2f);column=Math.max(0,Math.min(columns-widgetDragColumns,column));row=Math.max(0,Math.min(rows-widgetDragRows,row));dragTargetColumn=column;dragTargetRow=row;boolean free=isWidgetAreaAvailable(page,row,column,widgetDragColumns,widgetDragRows,widgetDragId);dragTargetIsWidget=!free;clearActiveDragTarget();View outline=new View(this);outline.setBackground(Ui.rounded(free?Color.argb(18,255,255,255):Color.argb(25,225,65,65),free?Color.WHITE:Color.rgb(235,85,85),16,this));FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(widgetDragColumns*cellWidth,widgetDragRows*cellHeight);params.leftMargin=column*cellWidth;params.topMargin=row*cellHeight;((FrameLayout)child).addView(outline,params);dragTargetOutline=outline;}

    // Home page grid is 5 rows by 4 columns; cells taken by app icons or other widgets block the area.
    private boolean isWidgetAreaAvailable(int page,int row,int column,int columns,int rows,int ignoreId){if(row<0||column<0||row+rows>HOME_ROWS||column+columns>HOME_COLUMNS)return false;boolean[][] occupied=new boolean[HOME_ROWS][HOME_COLUMNS];for(int[]pos:SecurePrefs.homePositions(this).values())if(pos!=null&&pos.length>=3&&pos[0]==page&&pos[1]>=0&&pos[1]<HOME_ROWS&&pos[2]>=0&&pos[2]<HOME_COLUMNS)occupied[pos[1]][pos[2]]=true;for(int id:SecurePrefs.visibleWidgetIds(this))if(id!=ignoreId&&SecurePrefs.widgetPage(this,id)==page){int startRow=SecurePrefs.widgetRow(this,id),startColumn=SecurePrefs.widgetColumn(this,id),spanRows=SecurePrefs.widgetRows(this,id),spanColumns=SecurePrefs.widgetColumns(this,id);for(int cellRow=startRow;cellRow<Math.min(HOME_ROWS,startRow+spanRows);cellRow++)for(int cellColumn=startColumn;cellColumn<Math.min(HOME_COLUMNS,startColumn+spanColumns);cellColumn++)occupied[cellRow][cellColumn]=true;}for(int cellRow=row;cellRow<row+rows;cellRow++)for(int cellColumn=column;cellColumn<column+columns;cellColumn++)if(occupied[cellRow][cellColumn])return false;return true;}

    /**
     * The area is checked again at drop time and the dragged widget is excluded from its own
     * check. The toast appears only on a real drop, not on cancel. A failed or cancelled drag
     * calls removeUnusedDragPage. A successful one saves the new layout, selects the widget and
     * re-renders on the target page.
     */
    private void finishWidgetDrag(boolean drop){int id=widgetDragId,targetPage=Math.max(0,Math.min(dragTargetPage,Math.max(0,publicPageCount-1)));boolean moved=drop&&id!=AppWidgetManager.INVALID_APPWIDGET_ID&&isWidgetAreaAvailable(targetPage,dragTargetRow,dragTargetColumn,widgetDragColumns,widgetDragRows,id);widgetDragActive=false;widgetLongPressTriggered=false;widgetResizeInProgress=false;if(publicPagesScroll!=null)publicPagesScroll.requestDisallowInterceptTouchEvent(false);pressedWidget=null;handler.removeCallbacks(widgetLongPress);if(widgetDragSource!=null)widgetDragSource.setAlpha(1f);widgetDragSource=null;if(widgetDragPopup!=null)widgetDragPopup.dismiss();widgetDragPopup=null;clearDragTargetOutline();widgetDragId=AppWidgetManager.INVALID_APPWIDGET_ID;if(!moved){if(drop)Toast.makeText(this,"Não há espaço para o widget aqui.",Toast.LENGTH_SHORT).show();removeUnusedDragPage();return;}SecurePrefs.setWidgetLayout(this,id,targetPage,dragTargetRow,dragTargetColumn,widgetDragColumns,widgetDragRows);selectWidgetAfterRender=id;restorePublicPage=targetPage;renderPublicPages("");}

    /*
     * Handles the home screen's icon drag and drop and the app long-press menu. A drag ends in
     * finishDrawerDrag, which takes the last pointer position and the cell picked by
     * showDragTargetOutline, then saves the result through SecurePrefs as a dock order, a
     * page/row/column position or a folder. Pages are 4 columns by 5 rows. Cells are keyed
     * "page:row:column" in renderedHomeCells and renderedBlockedHomeCells, which this code only reads.
     * Drag state is kept in fields that finishDrawerDrag clears before it applies a drop, and a page
     * added for the drag is removed again by removeUnusedDragPage if nothing lands on it.
     */

    /**
     * Ends a drag: drop is false for a cancelled drag. A drop over the dock goes to the dock;
     * otherwise it goes into a folder on an occupied cell, a move to a free cell, or a refusal
     * toast.
     */
    private void finishDrawerDrag(boolean drop) {
        AppEntry entry = drawerDragEntry;
        // Clamps the page into the existing range, e.g. dragTargetPage 5 with 3 pages gives 2, and
        // with 0 pages it gives 0.
        int target = Math.max(0, Math.min(dragTargetPage, Math.max(0, publicPageCount - 1)));
        // Drag state is cleared before any branch, so every return leaves no drag active, the
        // source icon fully opaque and the outlines removed.
        drawerDragActive = false;
        drawerDragEntry = null;
        dragEdgePagingArmed = false;
        if (dragSourceView != null) dragSourceView.setAlpha(1f);
        dragSourceView = null;
        clearDragTargetOutline();
        if (drawerDragPopup != null) drawerDragPopup.dismiss();
        drawerDragPopup = null;
        if (drop && entry != null) {
            // The dock is tested first, so a drop over the dock wins even if the page grid lies
            // behind it.
            if (isPointInside(publicDockHost, dragRawX, dragRawY)) {
                placeAppInDock(entry.packageName, dragRawX);
                dragSourceDock = false;
                renderDock();
                if (dragCreatedPage) removeUnusedDragPage();
                else renderPublicPages("");
                return;
            } else {
                int[] loc = new int[2];
                publicPagesScroll.getLocationOnScreen(loc);
                // Fallback cell from pointer position: a 1080 px wide, 1500 px tall grid gives
                // 270×300 px cells, so a pointer 600 px right and 1400 px down lands on column 2,
                // row 4, clamped to 0–3 and 0–4.
                int cellWidth = Math.max(1, publicPagesScroll.getWidth() / HOME_COLUMNS);
                int cellHeight = Math.max(1, publicPagesScroll.getHeight() / HOME_ROWS);
                int col = dragTargetColumn >= 0 ? dragTargetColumn : Math.max(0, Math.min(HOME_COLUMNS - 1, (int) ((dragRawX - loc[0]) / cellWidth)));
                int row = dragTargetRow >= 0 ? dragTargetRow : Math.max(0, Math.min(HOME_ROWS - 1, (int) ((dragRawY - loc[1]) / cellHeight)));
                String key = homeCellKey(target, row, col);
                String occupant = renderedHomeCells.get(key);
                // Dropping on its own cell keeps sameApp true so the blocked-cell check below lets
                // it through, and occupant becomes null so no folder is made with itself.
                boolean sameApp = entry.packageName.equals(occupant);
                if (entry.packageName.equals(occupant)) occupant = null;

                // Another app or a folder holds the cell, so the drop turns into a folder; a dock
                // source leaves the dock first.
                if (occupant != null) {
                    if (dragSourceDock) removePackageFromDock(entry.packageName);
                    createOrExtendFolderAt(entry.packageName, occupant, target, row, col);
                    dragSourceDock = false;
                    restorePublicPage = target;
                    renderDock();
                    if (dragCreatedPage) removeUnusedDragPage();
                    else renderPublicPages("");
                    return;
                }

                // Widget cells are always refused; other cells are taken if free or already the
                // dragged app's own.
                if (!dragTargetIsWidget && (!renderedBlockedHomeCells.contains(key) || sameApp)) {
                    if (dragSourceDock) {
                        List<String> order = SecurePrefs.dockOrder(this);
                        order.remove(entry.packageName);
                        SecurePrefs.setDockOrder(this, order);
                    }
                    placeAppAt(entry.packageName, target, row, col);
                    dragSourceDock = false;
                    restorePublicPage = target;
                    renderDock();
                    if (dragCreatedPage) removeUnusedDragPage();
                    else renderPublicPages("");
                    return;
                }
                // The toast says "occupied" when the page has some free cell and "full" otherwise,
                // then falls through to the common re-render below.
                Toast.makeText(this, pageHasFreeCell(target, entry.packageName) ? "Este espaço está ocupado." : "A página está cheia.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Cancelled drag: only a page the drag added is reconsidered; if no page was added
            // nothing is re-rendered.
            removeUnusedDragPage();
            dragSourceDock = false;
            return;
        }
        // Reached only after a refused drop, so the saved layout is unchanged and is simply drawn
        // again.
        dragSourceDock = false;
        renderDock();
        if (dragCreatedPage) removeUnusedDragPage();
        else renderPublicPages("");
    }

    /**
     * Keeps added pages when anything saved lives on them: with dragOriginalPageCount 3, a
     * position [3,0,1] or a widget on page 3 counts as used. Otherwise the page count goes back
     * and the view returns to the last original page.
     */
    private void removeUnusedDragPage() {
        if (!dragCreatedPage) return;
        boolean used = false;
        for (int[] position : SecurePrefs.homePositions(this).values()) {
            if (position != null && position.length >= 3 && position[0] >= dragOriginalPageCount) used = true;
        }
        for (Integer id : SecurePrefs.visibleWidgetIds(this)) {
            if (SecurePrefs.widgetPage(this, id) >= dragOriginalPageCount) used = true;
        }
        if (!used) {
            SecurePrefs.setHomePageCount(this, dragOriginalPageCount);
            restorePublicPage = Math.max(0, dragOriginalPageCount - 1);
        }
        renderPublicPages("");
    }

    /**
     * Draws the hover feedback: a faint slot for every cell that is free or occupied, skipping
     * widget cells, plus one brighter outline on the cell under the pointer, red for a widget
     * cell.
     */
    private void showDragTargetOutline(int page, float rawX, float rawY) {
        if (publicAppsHost == null || publicPagesScroll == null || page < 0 || page >= publicAppsHost.getChildCount()) return;
        View pageView = publicAppsHost.getChildAt(page);
        if (!(pageView instanceof FrameLayout)) return;
        int[] loc = new int[2];
        publicPagesScroll.getLocationOnScreen(loc);
        int itemWidth = Math.max(1, publicPagesScroll.getWidth() / HOME_COLUMNS);
        int itemHeight = Math.max(1, publicPagesScroll.getHeight() / HOME_ROWS);
        // Slot size is min(cell width − 8dp, 76dp) but never below 58dp: a 90dp cell gives 76dp, a
        // 60dp cell gives 58dp, since the outer max runs last.
        int size = Math.max(Ui.dp(this, 58), Math.min(itemWidth - Ui.dp(this, 8), Ui.dp(this, 76)));
        int col = Math.max(0, Math.min(HOME_COLUMNS - 1, (int) ((rawX - loc[0]) / itemWidth)));
        int row = Math.max(0, Math.min(HOME_ROWS - 1, (int) ((rawY - loc[1]) / itemHeight)));
        // Remembered so finishDrawerDrag drops into exactly the highlighted cell.
        dragTargetRow = row;
        dragTargetColumn = col;
        String key = homeCellKey(page, row, col);
        String occupant = renderedHomeCells.get(key);
        dragTargetIsWidget = renderedBlockedHomeCells.contains(key) && occupant == null;
        FrameLayout frame = (FrameLayout) pageView;
        // The slot grid is rebuilt only on a page change; clearDragTargetOutline also resets
        // dragGridPage so a later hover builds it again.
        if (dragGridPage != page) {
            clearDragTargetOutline();
            dragGridPage = page;
            for (int r = 0; r < HOME_ROWS; r++) {
                for (int c = 0; c < HOME_COLUMNS; c++) {
                    String occ = renderedHomeCells.get(homeCellKey(page, r, c));
                    if (!renderedBlockedHomeCells.contains(homeCellKey(page, r, c)) || occ != null) {
                        View slot = new View(this);
                        slot.setBackground(Ui.rounded(Color.argb(10, 255, 255, 255), Color.argb(86, 255, 255, 255), 17, this));
                        slot.setClickable(false);
                        FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams(size, size);
                        // Centers the slot in its cell: column 2 with 270 px cells and a 200 px
                        // slot starts at 540 + 35 = 575 px.
                        slotParams.leftMargin = c * itemWidth + (itemWidth - size) / 2;
                        slotParams.topMargin = r * itemHeight + (itemHeight - size) / 2;
                        frame.addView(slot, slotParams);
                        dragGridOutlines.add(slot);
                    }
                }
            }
        }
        // Only the previous highlight is removed, so the grid slots stay while the pointer moves
        // within one page.
        clearActiveDragTarget();
        dragTargetOutline = new View(this);
        dragTargetOutline.setBackground(Ui.rounded(dragTargetIsWidget ? Color.argb(24, 230, 70, 70) : Color.argb(34, 255, 255, 255), dragTargetIsWidget ? Color.argb(220, 230, 70, 70) : Color.argb(215, 255, 255, 255), 17, this));
        dragTargetOutline.setClickable(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.leftMargin = col * itemWidth + (itemWidth - size) / 2;
        params.topMargin = row * itemHeight + (itemHeight - size) / 2;
        frame.addView(dragTargetOutline, params);
    }

    /**
     * True if any cell on the page is unblocked or is the moving app's own cell; used only to pick
     * the refusal message.
     */
    private boolean pageHasFreeCell(int page, String movingPackage) {
        for (int row = 0; row < HOME_ROWS; row++) {
            for (int column = 0; column < HOME_COLUMNS; column++) {
                String key = homeCellKey(page, row, column);
                String occupant = renderedHomeCells.get(key);
                if (!renderedBlockedHomeCells.contains(key) || (movingPackage != null && movingPackage.equals(occupant))) return true;
            }
        }
        return false;
    }

    /**
     * Removes just the single highlight view, leaving the grid slots.
     */
    private void clearActiveDragTarget() {
        if (dragTargetOutline != null && dragTargetOutline.getParent() instanceof ViewGroup) {
            ((ViewGroup) dragTargetOutline.getParent()).removeView(dragTargetOutline);
        }
        dragTargetOutline = null;
    }

    /**
     * Removes the highlight and all grid slots, and marks that no page has a grid drawn.
     */
    private void clearDragTargetOutline() {
        clearActiveDragTarget();
        for (View outline : dragGridOutlines) {
            if (outline.getParent() instanceof ViewGroup) ((ViewGroup) outline.getParent()).removeView(outline);
        }
        dragGridOutlines.clear();
        dragGridPage = -1;
    }

    /**
     * Screen coordinates with half-open bounds; a view not yet laid out (zero size) never contains
     * the point.
     */
    private boolean isPointInside(View view, float x, float y) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return x >= loc[0] && x < loc[0] + view.getWidth() && y >= loc[1] && y < loc[1] + view.getHeight();
    }

    /**
     * The dock holds 3 apps, yet the slot index uses a quarter of the dock width and is clamped to
     * 0–2: a 1000 px dock and a pointer 900 px in gives 3, clamped to 2.
     */
    private void placeAppInDock(String packageName, float rawX) {
        List<String> order = SecurePrefs.dockOrder(this);
        // Removed first so a move within the dock leaves no duplicate, and indexes refer to the
        // list without it.
        order.remove(packageName);
        int[] loc = new int[2];
        publicDockHost.getLocationOnScreen(loc);
        int slotWidth = Math.max(1, publicDockHost.getWidth() / 4);
        int target = Math.max(0, Math.min(2, (int) ((rawX - loc[0]) / slotWidth)));
        // A move within the dock only reorders; home flags are left alone.
        if (dragSourceDock) {
            order.add(Math.min(target, order.size()), packageName);
            SecurePrefs.setDockOrder(this, order);
            return;
        }
        if (order.size() < 3) {
            order.add(Math.min(target, order.size()), packageName);
            SecurePrefs.setDockOrder(this, order);
            SecurePrefs.setHomePackage(this, packageName, false);
            SecurePrefs.removeHomePosition(this, packageName);
            return;
        }
        // Full dock: the app at the target slot goes back to the home set, e.g. [A,B,C] with
        // target 1 becomes [A,X,C] and B returns to home.
        if (target < order.size()) {
            String replaced = order.remove(target);
            SecurePrefs.setHomePackage(this, replaced, true);
            SecurePrefs.setRemovedFromHome(this, replaced, false);
        }
        order.add(Math.min(target, order.size()), packageName);
        while (order.size() > 3) order.remove(order.size() - 1);
        SecurePrefs.setDockOrder(this, order);
        SecurePrefs.setHomePackage(this, packageName, false);
        SecurePrefs.removeHomePosition(this, packageName);
    }

    /**
     * Marks the app as on home, then saves its cell unless another key already holds it. The flags
     * are written before that check, so they stay even when the position is not saved.
     */
    private void placeAppAt(String packageName, int page, int row, int column) {
        SecurePrefs.setHomePackage(this, packageName, true);
        SecurePrefs.setRemovedFromHome(this, packageName, false);
        Map<String, int[]> positions = SecurePrefs.homePositions(this);
        for (Map.Entry<String, int[]> entry : positions.entrySet()) {
            int[] position = entry.getValue();
            if (!entry.getKey().equals(packageName) && position != null && position.length >= 3 && position[0] == page && position[1] == row && position[2] == column) return;
        }
        positions.put(packageName, new int[]{page, row, column});
        SecurePrefs.writeHomePositions(this, positions);
        // Page count only grows, so placing on page 4 of 3 pages makes 5 pages.
        SecurePrefs.setHomePageCount(this, Math.max(SecurePrefs.homePageCount(this), page + 1));
    }

    private void removePackageFromDock(String packageName) {
        List<String> order = SecurePrefs.dockOrder(this);
        order.remove(packageName);
        SecurePrefs.setDockOrder(this, order);
    }

    /**
     * A target "folder:<name>" gains the dragged app; a missing folder changes nothing. A plain
     * app target becomes a new folder with the target first and the dragged app second, and the
     * folder key takes over the cell.
     */
    private void createOrExtendFolderAt(String draggedPackage, String targetKey, int page, int row, int column) {
        if (draggedPackage == null || targetKey == null || draggedPackage.equals(targetKey)) return;
        Map<String, int[]> positions = SecurePrefs.homePositions(this);
        Map<String, Set<String>> folders = SecurePrefs.folders(this);
        if (targetKey.startsWith("folder:")) {
            String name = targetKey.substring("folder:".length());
            Set<String> members = folders.get(name);
            if (members == null) return;
            // The LinkedHashSet keeps member order, and adding an existing member does not
            // duplicate it.
            Set<String> next = new LinkedHashSet<>(members);
            next.add(draggedPackage);
            SecurePrefs.saveFolder(this, name, next);
            positions.remove(draggedPackage);
            positions.put(targetKey, new int[]{page, row, column});
        } else {
            String name = uniqueFolderName(folders);
            Set<String> members = new LinkedHashSet<>();
            members.add(targetKey);
            members.add(draggedPackage);
            SecurePrefs.saveFolder(this, name, members);
            // Both loose positions go, since the apps now live inside the folder.
            positions.remove(draggedPackage);
            positions.remove(targetKey);
            positions.put("folder:" + name, new int[]{page, row, column});
        }
        SecurePrefs.setHomePackage(this, draggedPackage, true);
        SecurePrefs.setRemovedFromHome(this, draggedPackage, false);
        SecurePrefs.writeHomePositions(this, positions);
    }

    /**
     * First free name in the sequence "Pasta", "Pasta 2", "Pasta 3"…; with the first two taken it
     * returns "Pasta 3".
     */
    private String uniqueFolderName(Map<String, Set<String>> folders) {
        if (!folders.containsKey("Pasta")) return "Pasta";
        int i = 2;
        while (folders.containsKey("Pasta " + i)) i++;
        return "Pasta " + i;
    }

    /**
     * e.g. page 1, row 2, column 3 gives "1:2:3"; this is the only format the cell maps use.
     */
    private String homeCellKey(int page, int row, int column) {
        return page + ":" + row + ":" + column;
    }

    /**
     * Drops saved positions whose key occupies no rendered cell. Nothing is done when no cell
     * rendered at all, so an empty render never wipes the layout.
     */
    private void pruneInvisibleHomePositions() {
        if (renderedHomeCells.isEmpty()) return;
        Set<String> visible = new HashSet<>(renderedHomeCells.values());
        Map<String, int[]> positions = SecurePrefs.homePositions(this);
        boolean changed = false;
        // Iterates over a copy because entries are removed from positions inside the loop.
        for (String key : new ArrayList<>(positions.keySet())) {
            if (visible.contains(key)) continue;
            positions.remove(key);
            changed = true;
            if (!key.startsWith("folder:") && isActiveHomePositionKey(key)) {
                // Saved entries that did not render are dropped; active apps
                // among them are taken off the home screen.
                SecurePrefs.setHomePackage(this, key, false);
                SecurePrefs.setRemovedFromHome(this, key, true);
            }
        }
        if (changed) SecurePrefs.writeHomePositions(this, positions);
    }

    /**
     * A folder counts as active if any member is on home and not removed, discreet or hidden. An
     * app counts only if it is on home, none of those, not in the dock, in no folder, and findApp
     * finds it.
     */
    private boolean isActiveHomePositionKey(String key) {
        if (key == null) return false;
        Set<String> discreet = SecurePrefs.discreetPackages(this);
        Set<String> hidden = SecurePrefs.hiddenPackages(this);
        Set<String> removed = SecurePrefs.removedFromHome(this);
        Set<String> home = SecurePrefs.homePackages(this);
        Set<String> dock = dockPackages();
        Map<String, Set<String>> folders = SecurePrefs.folders(this);
        if (key.startsWith("folder:")) {
            Set<String> members = folders.get(key.substring("folder:".length()));
            if (members == null) return false;
            for (String member : members) {
                if (home.contains(member) && !removed.contains(member) && !discreet.contains(member) && !hidden.contains(member)) return true;
            }
            return false;
        }
        if (!home.contains(key) || removed.contains(key) || discreet.contains(key) || hidden.contains(key) || dock.contains(key)) return false;
        for (Set<String> members : folders.values()) if (members.contains(key)) return false;
        return findApp(key) != null;
    }

    /**
     * Accepts only drags whose local state is a String package name; a drop adds that app to home
     * without a position, and every other event returns true.
     */
    private void setHomePageDropTarget(View grid) {
        grid.setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) return event.getLocalState() instanceof String;
            if (event.getAction() == DragEvent.ACTION_DROP) {
                String packageName = (String) event.getLocalState();
                SecurePrefs.setHomePackage(this, packageName, true);
                SecurePrefs.setRemovedFromHome(this, packageName, false);
                renderPublicPages("");
            }
            return true;
        });
    }

    /**
     * Builds the app's long-press menu: title with info button, up to two shortcuts, then actions
     * that depend on whether it was opened from a home icon.
     */
    private void showSamsungAppMenu(View anchor, AppEntry app, boolean homeIcon) {
        if (appPopup != null) appPopup.dismiss();
        // Read once when the menu opens, so the add/remove action reflects the state at that
        // moment.
        boolean onPublicHome = SecurePrefs.homePackages(this).contains(app.packageName);
        boolean hasWidgets = hasWidgets(app.packageName);
        List<ShortcutInfo> shortcuts = appShortcuts(app.packageName);
        LinearLayout menu = Ui.column(this, 4);
        menu.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 7));
        menu.setBackground(Ui.rounded(Color.argb(242, 42, 42, 45), Color.argb(100, 255, 255, 255), 24, this));

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(this, app.label, 18, Color.WHITE, true); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1));
        TextView info = Ui.text(this, "ⓘ", 25, Color.WHITE, false); info.setGravity(Gravity.CENTER);
        // The menu closes before app info opens.
        info.setOnClickListener(v -> { appPopup.dismiss(); openAppInfo(app.packageName); });
        header.addView(info, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 36))); menu.addView(header);

        for (int i = 0; i < Math.min(2, shortcuts.size()); i++) {
            ShortcutInfo shortcut = shortcuts.get(i);
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
            // The first shortcut row gets a different glyph from the second.
            TextView icon = Ui.text(this, i == 0 ? "☷" : "+", 20, Color.WHITE, false); icon.setGravity(Gravity.CENTER); icon.setBackground(Ui.rounded(Color.argb(75, 255, 255, 255), 0, 15, this));
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
            TextView shortcutText = Ui.text(this, String.valueOf(shortcut.getShortLabel()), 15, Color.WHITE, false); shortcutText.setGravity(Gravity.CENTER_VERTICAL); shortcutText.setSingleLine(true); shortcutText.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams shortParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1); shortParams.setMargins(Ui.dp(this, 12), 0, 0, 0); row.addView(shortcutText, shortParams);
            row.setOnClickListener(v -> launchShortcut(shortcut)); menu.addView(row);
        }

        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER);
        if (homeIcon) {
            // Flips home membership and redraws the pages and dock behind the drawer.
            actions.addView(popupIconAction(onPublicHome ? "−" : "+", onPublicHome ? "Remover" : "Adicionar", () -> { SecurePrefs.setHomePackage(this, app.packageName, !onPublicHome); SecurePrefs.setRemovedFromHome(this, app.packageName, onPublicHome); renderPublicPages(""); renderDock(); }), popupActionParams());
            actions.addView(popupIconAction("✓", "Selecionar", () -> beginAppSelection(app)), popupActionParams());
        } else {
            actions.addView(popupIconAction("✓", "Selecionar", () -> beginAppSelection(app)), popupActionParams());
            // Removes the app from home, deletes its saved cell and redraws both pages and dock.
            actions.addView(popupIconAction("▱", "Remover", () -> { SecurePrefs.setHomePackage(this, app.packageName, false); SecurePrefs.setRemovedFromHome(this, app.packageName, true); SecurePrefs.removeHomePosition(this, app.packageName); renderPublicPages(""); renderDock(); }), popupActionParams());
        }
        actions.addView(popupIconAction("−", "Desinstalar", () -> uninstallApp(app.packageName)), popupActionParams());
        // Rounds the scroll offset to a page index: scrollX 1620 with width 1080 gives 1.5, which
        // rounds to page 2.
        if (hasWidgets) actions.addView(popupIconAction("▦", "Widgets", () -> { pendingWidgetPage = publicPagesScroll != null && publicPagesScroll.getWidth() > 0 ? Math.round((float) publicPagesScroll.getScrollX() / publicPagesScroll.getWidth()) : 0; openWidgetsForPackage(app.packageName); }), popupActionParams());
        menu.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 68)));

        // Screen width minus 28dp, capped at 350dp when widgets or shortcuts add content and 310dp
        // otherwise.
        int menuWidth = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 28), Ui.dp(this, hasWidgets || shortcuts.size() > 0 ? 350 : 310));
        appPopup = new PopupWindow(menu, menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        appPopup.setOutsideTouchable(true); appPopup.setElevation(Ui.dp(this, 14));
        // Lifts and enlarges the anchor while the menu is open; the dismiss listener puts it back.
        anchor.animate().scaleX(1.10f).scaleY(1.10f).translationZ(Ui.dp(this, 18)).setDuration(120).start();
        appPopup.setOnDismissListener(() -> anchor.animate().scaleX(1f).scaleY(1f).translationZ(0).setDuration(130).start());
        // Centers the menu horizontally over the anchor; the vertical offset raises it above the
        // anchor by a fixed amount that is larger when shortcut rows are shown.
        int xOffset = (anchor.getWidth() - menuWidth) / 2;
        appPopup.showAsDropDown(anchor, xOffset, -anchor.getHeight() - Ui.dp(this, shortcuts.size() > 0 ? 248 : 142));
    }

    /*
     * Runs the launcher's per-app actions and widget binding. It keeps an in-memory list of installed
     * apps. Long-press menus, popup buttons and folder dialogs read that list, write the user's
     * choices through SecurePrefs, and then redraw the home pages, dock or drawer. Widget binding is a
     * two-step flow that spans activity results: an id is allocated and held in pendingWidgetId while
     * the bind and configure activities run. Popup actions always dismiss the current app popup before
     * running their own action.
     */

    /**
     * Builds a tappable tile with a 34dp glyph over a 26dp single-line caption. On tap it closes
     * the popup first, so an action that opens a dialog or activity does not leave the popup
     * behind.
     */
    private View popupIconAction(String icon, String label, Runnable action) {
        LinearLayout button = Ui.column(this, 1);
        button.setGravity(Gravity.CENTER);
        TextView glyph = Ui.text(this, icon, 22, Color.WHITE, false);
        glyph.setGravity(Gravity.CENTER);
        button.addView(glyph, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 34)));
        TextView text = Ui.text(this, label, 10, Color.WHITE, false);
        text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        text.setSingleLine(true);
        button.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 26)));
        button.setBackground(Ui.ripple(Ui.rounded(0, 0, 16, this)));
        button.setOnClickListener(v -> {
            if (appPopup != null) appPopup.dismiss();
            action.run();
        });
        return button;
    }

    /**
     * Any runtime failure of the provider query counts as "no widgets", so callers can hide the
     * widget option instead of crashing.
     */
    private boolean hasWidgets(String packageName) {
        try {
            return !widgetManager.getInstalledProvidersForPackage(packageName, Process.myUserHandle())
                    .isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void openWidgetsForPackage(String packageName) {
        // Clears any stack target, so widgets picked this way are not added to a stack.
        pendingStackRoot = -1;
        showWidgetCatalog(packageName);
    }

    private String findAppLabel(String packageName) {
        AppEntry entry = findApp(packageName);
        // Falls back to a generic word when the package is no longer in the loaded list.
        return entry == null ? "aplicativo" : entry.label;
    }

    /**
     * Dismisses the catalog and allocates a widget id. It first tries a silent bind; if that is
     * refused it asks the user through the system bind screen, and the result comes back with
     * request code REQUEST_BIND_WIDGET.
     */
    private void bindSelectedWidget(AppWidgetProviderInfo provider) {
        if (widgetCatalogDialog != null && widgetCatalogDialog.isShowing()) {
            widgetCatalogDialog.dismiss();
        }
        widgetCatalogDialog = null;
        pendingWidgetId = widgetHost.allocateAppWidgetId();
        boolean allowed = false;
        try {
            allowed = widgetManager.bindAppWidgetIdIfAllowed(
                    pendingWidgetId, provider.getProfile(), provider.provider, null);
        } catch (RuntimeException ignored) {}
        if (allowed) {
            configureOrFinishWidget(pendingWidgetId);
            return;
        }
        Intent bind = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, provider.getProfile());
        try {
            startActivityForResult(bind, REQUEST_BIND_WIDGET);
        } catch (ActivityNotFoundException e) {
            widgetHost.deleteAppWidgetId(pendingWidgetId);
            pendingWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
    }

    /**
     * When the provider declares a configure activity, that activity is launched and the id is
     * kept pending until REQUEST_CONFIGURE_WIDGET returns. Otherwise the widget is finished at once.
     */
    private void configureOrFinishWidget(int appWidgetId) {
        AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(appWidgetId);
        if (info != null && info.configure != null) {
            pendingWidgetId = appWidgetId;
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            try {
                startActivityForResult(configure, REQUEST_CONFIGURE_WIDGET);
            } catch (ActivityNotFoundException e) {
                finishWidget(appWidgetId);
            }
            return;
        }
        finishWidget(appWidgetId);
    }

    /**
     * Returns the package's enabled dynamic, manifest and pinned shortcuts. The list is empty when
     * this app lacks shortcut host permission, which the platform grants only to the default
     * launcher. A runtime failure partway returns whatever was collected so far.
     */
    private List<ShortcutInfo> appShortcuts(String packageName) {
        List<ShortcutInfo> result = new ArrayList<>();
        try {
            LauncherApps launcher = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
            if (launcher == null || !launcher.hasShortcutHostPermission()) return result;
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery()
                    .setPackage(packageName)
                    .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
            List<ShortcutInfo> shortcuts = launcher.getShortcuts(query, Process.myUserHandle());
            if (shortcuts != null) {
                for (ShortcutInfo shortcut : shortcuts) {
                    if (shortcut.isEnabled()) result.add(shortcut);
                }
            }
        } catch (RuntimeException ignored) {}
        return result;
    }

    /**
     * The popup is dismissed only after the service is found; a runtime failure while starting the
     * shortcut shows a toast instead of crashing.
     */
    private void launchShortcut(ShortcutInfo shortcut) {
        try {
            LauncherApps launcher = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
            if (launcher == null) return;
            if (appPopup != null) appPopup.dismiss();
            launcher.startShortcut(shortcut, null, null);
        } catch (RuntimeException e) {
            Toast.makeText(this, "Atalho indisponível.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Text-only variant of popupIconAction on a translucent white rounded background, with the
     * same dismiss-then-run order.
     */
    private View popupAction(String label, Runnable action) {
        TextView button = Ui.text(this, label, 12, Color.WHITE, false);
        button.setGravity(Gravity.CENTER);
        button.setBackground(Ui.ripple(Ui.rounded(Color.argb(65, 255, 255, 255), 0, 16, this)));
        button.setOnClickListener(v -> {
            if (appPopup != null) appPopup.dismiss();
            action.run();
        });
        return button;
    }

    /**
     * Zero width with weight 1 makes every action in a row share the width equally, with 3dp side
     * gaps and a 6dp top gap.
     */
    private LinearLayout.LayoutParams popupActionParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1f);
        params.setMargins(Ui.dp(this, 3), Ui.dp(this, 6), Ui.dp(this, 3), 0);
        return params;
    }

    /**
     * Item indices map to the actions array: 0 move, 1 folder, 2 dock toggle, 3 remove, 4 info,
     * anything else uninstall. inDock is read when the menu opens, so the toggle direction matches
     * the label shown.
     */
    private void showAppMenu(AppEntry entry) {
        boolean inDock = SecurePrefs.dockPackages(this).contains(entry.packageName);
        String dockLabel = inDock ? "Remover do dock" : "Adicionar ao dock";
        String[] actions = new String[]{"Mover", "Selecionar e criar pasta", dockLabel, "Remover da tela", "Informações", "Desinstalar"};
        new AlertDialog.Builder(this)
                .setTitle(entry.label)
                .setItems(actions, (dialog, which) -> {
                    if (which == 0) showMoveMenu(entry);
                    else if (which == 1) createFolderWith(entry);
                    else if (which == 2) toggleDock(entry, !inDock);
                    else if (which == 3) {
                        // Removal takes three writes: the removed flag is set, the home flag is
                        // cleared and the saved grid position is dropped. The page and dock are
                        // then redrawn with the current query.
                        SecurePrefs.setRemovedFromHome(this, entry.packageName, true);
                        SecurePrefs.setHomePackage(this, entry.packageName, false);
                        SecurePrefs.removeHomePosition(this, entry.packageName);
                        renderPublicPages(publicQuery);
                        renderDock();
                    }
                    else if (which == 4) openAppInfo(entry.packageName);
                    else uninstallApp(entry.packageName);
                })
                .setNegativeButton("Fechar", null)
                .show();
    }

    /**
     * Reorders by taking the package out of the current order and reinserting it. Example with
     * apps A,B,C,D and moving C left: currentIndex is 2, the order becomes A,B,D, the target is 1,
     * giving A,C,B,D. Moving C right gives target 3, clamped to size 3, giving
     * A,B,D,C.
     */
    private void showMoveMenu(AppEntry entry) {
        String[] actions = new String[]{"Mover para o início", "Mover uma posição à esquerda", "Mover uma posição à direita", "Mover para o final"};
        new AlertDialog.Builder(this)
                .setTitle("Mover " + entry.label)
                .setItems(actions, (dialog, which) -> {
                    List<String> order = currentAppOrder();
                    order.remove(entry.packageName);
                    if (which == 0) order.add(0, entry.packageName);
                    else if (which == 3) order.add(entry.packageName);
                    else {
                        // The index comes from apps, which is not modified by the removal above,
                        // so it is the app's position before the move.
                        int currentIndex = Math.max(0, indexInApps(entry.packageName));
                        int targetIndex = which == 1 ? Math.max(0, currentIndex - 1) : Math.min(order.size(), currentIndex + 1);
                        order.add(Math.min(targetIndex, order.size()), entry.packageName);
                    }
                    // The new order is saved first, and loadApps then rebuilds apps from it, so
                    // the list and the stored order agree.
                    SecurePrefs.setLauncherOrder(this, order);
                    loadApps(false);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Returns a new list, so callers can edit it without touching apps.
     */
    private List<String> currentAppOrder() {
        List<String> order = new ArrayList<>();
        for (AppEntry app : apps) order.add(app.packageName);
        return order;
    }

    /**
     * An unknown package reports index 0, which makes a move act as if the app were first.
     */
    private int indexInApps(String packageName) {
        for (int index = 0; index < apps.size(); index++) {
            if (apps.get(index).packageName.equals(packageName)) return index;
        }
        return 0;
    }

    /**
     * The dock holds at most three apps; only adding checks the limit. Adding and removing both
     * mark the app as shown on home, and the redraw uses an empty query, which clears any active
     * filter.
     */
    private void toggleDock(AppEntry entry, boolean selected) {
        Set<String> dock = SecurePrefs.dockPackages(this);
        if (selected && dock.size() >= 3) {
            Toast.makeText(this, "O dock aceita até três aplicativos e o botão Apps.", Toast.LENGTH_LONG).show();
            return;
        }
        SecurePrefs.setDockPackage(this, entry.packageName, selected);
        SecurePrefs.setRemovedFromHome(this, entry.packageName, false);
        SecurePrefs.setHomePackage(this, entry.packageName, true);
        renderPublicPages("");
        renderDock();
    }

    /**
     * Opens the system details screen through a package: URI; a toast covers devices with no
     * handler.
     */
    private void openAppInfo(String packageName) {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Informações indisponíveis.", Toast.LENGTH_LONG).show();
        }
    }

    private void uninstallApp(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Desinstalação indisponível.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers every other app that is neither hidden nor discreet. The checked array is shared with
     * the listener and is read when Continue is pressed. The LinkedHashSet keeps the pressed app
     * first, then the others in list order. At least two apps are required before naming.
     */
    private void createFolderWith(AppEntry first) {
        List<AppEntry> candidates = new ArrayList<>();
        for (AppEntry app : apps) {
            if (!app.packageName.equals(first.packageName)
                    && !SecurePrefs.hiddenPackages(this).contains(app.packageName)
                    && !SecurePrefs.discreetPackages(this).contains(app.packageName)) {
                candidates.add(app);
            }
        }
        if (candidates.isEmpty()) {
            Toast.makeText(this, "Não há outro aplicativo disponível.", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[candidates.size()];
        boolean[] checked = new boolean[candidates.size()];
        for (int index = 0; index < candidates.size(); index++) labels[index] = candidates.get(index).label;

        new AlertDialog.Builder(this)
                .setTitle("Selecionar aplicativos")
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar", (dialog, which) -> {
                    Set<String> selected = new LinkedHashSet<>();
                    selected.add(first.packageName);
                    for (int index = 0; index < candidates.size(); index++) if (checked[index]) selected.add(candidates.get(index).packageName);
                    if (selected.size() < 2) {
                        Toast.makeText(this, "Selecione pelo menos mais um aplicativo.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    nameFolder(selected);
                })
                .show();
    }

    /**
     * Candidates exclude apps already in any drawer folder and hidden or discreet apps. The
     * pressed app is added at index 0 without the occupied check, so it may come from another
     * folder. The folder map is read once, when the dialog opens.
     */
    private void createDrawerFolderWith(AppEntry first) {
        Map<String, Set<String>> folders = SecurePrefs.drawerFolders(this);
        Set<String> occupied = new HashSet<>();
        for (Set<String> members : folders.values()) occupied.addAll(members);

        List<AppEntry> candidates = new ArrayList<>();
        Set<String> hidden = SecurePrefs.hiddenPackages(this);
        Set<String> discreet = SecurePrefs.discreetPackages(this);
        candidates.add(first);
        for (AppEntry app : apps) {
            if (!app.packageName.equals(first.packageName)
                    && !occupied.contains(app.packageName)
                    && !hidden.contains(app.packageName)
                    && !discreet.contains(app.packageName)) {
                candidates.add(app);
            }
        }
        if (candidates.size() < 2) {
            Toast.makeText(this, "Não há outro aplicativo disponível.", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialog = new Dialog(this);
        LinearLayout root = Ui.column(this, 0);
        root.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 12));
        root.setBackgroundColor(Color.rgb(20, 21, 26));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 36, Color.WHITE, false);
        back.setGravity(Gravity.CENTER);
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 50)));
        header.addView(Ui.text(this, "Criar pasta", 20, Color.WHITE, true), new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1f));
        TextView create = Ui.text(this, "Criar", 14, Color.rgb(115, 205, 255), true);
        create.setGravity(Gravity.CENTER);
        header.addView(create, new LinearLayout.LayoutParams(Ui.dp(this, 66), Ui.dp(this, 50)));
        root.addView(header);

        EditText search = new EditText(this);
        search.setHint("Pesquisar aplicativos");
        search.setTextColor(Color.WHITE);
        search.setHintTextColor(Color.rgb(155, 156, 164));
        search.setSingleLine(true);
        search.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        search.setBackground(Ui.rounded(Color.rgb(42, 43, 50), 0, 23, this));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        searchParams.setMargins(0, Ui.dp(this, 8), 0, Ui.dp(this, 12));
        root.addView(search, searchParams);

        LinearLayout list = Ui.column(this, 0);
        List<CheckBox> boxes = new ArrayList<>();
        List<LinearLayout> rows = new ArrayList<>();
        for (int index = 0; index < candidates.size(); index++) {
            AppEntry candidate = candidates.get(index);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox box = new CheckBox(this);
            // Row 0 is the pressed app: always checked and disabled, and it gets no row click
            // handler, so it cannot be deselected.
            box.setChecked(index == 0);
            box.setEnabled(index != 0);
            box.setButtonTintList(ColorStateList.valueOf(Color.rgb(90, 190, 245)));
            row.addView(box, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 58)));
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(candidate.icon);
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
            TextView label = Ui.text(this, candidate.label, 15, Color.WHITE, false);
            label.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1f);
            labelParams.setMargins(Ui.dp(this, 14), 0, 0, 0);
            row.addView(label, labelParams);
            if (index != 0) row.setOnClickListener(v -> box.setChecked(!box.isChecked()));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 60)));
            boxes.add(box);
            rows.add(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Filtering only hides rows with GONE. Check states persist, so apps selected before a
        // search are still created.
        search.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                String query = normalize(s.toString());
                for (int index = 0; index < candidates.size(); index++) {
                    rows.get(index).setVisibility(matches(query, candidates.get(index)) ? View.VISIBLE : View.GONE);
                }
            }
        });
        back.setOnClickListener(v -> dialog.dismiss());
        create.setOnClickListener(v -> {
            Set<String> selected = new LinkedHashSet<>();
            for (int index = 0; index < candidates.size(); index++) {
                if (boxes.get(index).isChecked()) selected.add(candidates.get(index).packageName);
            }
            // Needs the pressed app plus at least one other.
            if (selected.size() < 2) {
                Toast.makeText(this, "Escolha pelo menos mais um aplicativo.", Toast.LENGTH_SHORT).show();
                return;
            }
            String folderName = uniqueDrawerFolderName(folders);
            // Each selected package is passed to removePackageFromOtherDrawerFolders with the new
            // name before saving, so an app ends up in only this folder.
            for (String packageName : selected) removePackageFromOtherDrawerFolders(packageName, folderName);
            SecurePrefs.saveDrawerFolder(this, folderName, selected);
            dialog.dismiss();
            renderDrawerGrid();
            // The new folder opens immediately after the grid is redrawn.
            openFolderByName(folderName, true);
        });
        dialog.setContentView(root);
        dialog.show();
        // The window is configured after show(): transparent background, full screen, and
        // adjust-resize so the keyboard shrinks the scroll list instead of covering it.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Picks the first free name in the sequence "Pasta", "Pasta 2", "Pasta 3", and so on. With
     * keys Pasta and Pasta 2 it returns Pasta 3; with Pasta and Pasta 3 it returns Pasta 2.
     */
    private String uniqueDrawerFolderName(Map<String, Set<String>> folders) {
        String base = "Pasta";
        if (!folders.containsKey(base)) return base;
        int index = 2;
        while (folders.containsKey(base + " " + index)) index++;
        return base + " " + index;
    }

    private void nameFolder(Set<String> packages) {
        EditText name = new EditText(this);
        name.setHint("Nome da pasta");
        name.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle("Criar pasta")
                .setView(name)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Criar", (dialog, which) -> {
                    // The folder is saved under the typed name, or under the next free "Pasta" name
                    // when that is blank or taken, so no folder is overwritten. Every member is then
                    // restored to the home screen, so apps removed earlier reappear inside it.
                    String folderName = name.getText().toString().trim();
                    Map<String, Set<String>> folders = SecurePrefs.folders(this);
                    if (folderName.isEmpty() || folders.containsKey(folderName)) folderName = uniqueDrawerFolderName(folders);
                    SecurePrefs.saveFolder(this, folderName, packages);
                    for (String pkg : packages) {
                        SecurePrefs.setRemovedFromHome(this, pkg, false);
                        SecurePrefs.setHomePackage(this, pkg, true);
                    }
                    renderPublicPages("");
                })
                .show();
    }

    /**
     * Builds a home-page folder cell: a 66dp tile previewing the first four member icons in a 2x2
     * grid, with a one-line ellipsized name below. Tap opens the folder; long press offers open or
     * delete.
     */
    private View createFolderCell(FolderEntry folder) {
        LinearLayout button = Ui.column(this, 5);
        button.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        GridLayout preview = new GridLayout(this);
        preview.setColumnCount(2);
        preview.setBackground(Ui.rounded(Color.argb(185, 24, 26, 34), Color.argb(100, 255, 255, 255), 18, this));
        int miniSize = Ui.dp(this, 27);
        for (int index = 0; index < Math.min(4, folder.members.size()); index++) {
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(folder.members.get(index).icon);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = miniSize;
            params.height = miniSize;
            params.setMargins(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
            preview.addView(icon, params);
        }
        button.addView(preview, new LinearLayout.LayoutParams(Ui.dp(this, 66), Ui.dp(this, 66)));

        TextView label = Ui.text(this, folder.name, 12, Ui.TEXT, false);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        button.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Before the scroll view is measured its width is 0, so the display width minus 24dp is
        // used instead.
        int pageWidth = publicPagesScroll != null && publicPagesScroll.getWidth() > 0
                ? publicPagesScroll.getWidth()
                : getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);
        // Four cells per page row, never narrower than 76dp. Example: a 1080px display at density
        // 3 gives 1008px before layout, 1008/4 = 252, which beats 228px (76dp).
        int cellWidth = Math.max(Ui.dp(this, 76), pageWidth / HOME_COLUMNS);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = cellWidth;
        params.height = Ui.dp(this, 114);
        button.setLayoutParams(params);
        button.setOnClickListener(v -> openFolder(folder));
        // Returning true consumes the long press, so the tap listener does not also fire.
        button.setOnLongClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle(folder.name)
                    .setItems(new String[]{"Abrir", "Apagar pasta"}, (dialog, which) -> {
                        if (which == 0) openFolder(folder);
                        else confirmDeleteFolder(folder.name);
                    })
                    .show();
            return true;
        });
        return button;
    }

    /*
     * Builds the folder screens of the launcher as full-screen dialogs: a paged 3x3 folder view, a
     * rename sheet, a popup action menu and a checkbox picker for adding apps. Every folder flow
     * starts from a FolderEntry that openFolderByName builds from the package set stored under the
     * folder name. The drawerFolder flag picks either the drawer folder map or the home folder map,
     * and every call passes it on. A dialog that hands off to another closes itself first. After
     * saving, a flow re-renders the drawer grid or the public pages, then reopens the folder by name
     * so it shows the stored state. Folder names are the keys every step uses, so after a rename the
     * returned name is the one later steps must use.
     *
     * Each folder open builds new views from the stored sets. Nothing here updates an open folder in
     * place; changes are shown by closing and reopening.
     */

    /**
     * opensChild is a one-element array so the lambdas can set it. It tells the dismiss listener
     * that another dialog is taking over, so the listener skips its own name commit and re-render.
     */
    private void openFolder(FolderEntry folder) {
        Dialog dialog = new Dialog(this);
        boolean[] opensChild = new boolean[] {false};
        FrameLayout window = new FrameLayout(this);
        applyLauncherBackground(window);
        softenDrawerWallpaper(window);
        // Positions below are fractions of the screen size. Example: a 2400 px tall screen puts
        // the name at 288 px, the add button at 660 px and the card at 768 px from the top, and
        // the card is 1200 px high.
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px wide screen gives a folder width of Math.round(820.8) = 821 px.
        int compactFolderWidth = Math.round(displayWidth * 0.76f);
        // Lets the root layer take focus, so the requestFocus call at the end keeps focus away
        // from the name field.
        window.setFocusableInTouchMode(true);

        // Pages scroll horizontally within the folder itself. Folder names stay fixed while pages swipe left and right.
        LinearLayout card = Ui.column(this, 0);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 26), Ui.dp(this, 12), Ui.dp(this, 18));
        card.setBackground(Ui.rounded(Color.argb(65, 255, 255, 255), 0, 34, this));

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        // Here the name field is a click target, not an editor. It is made non-focusable below, so
        // a tap reaches its click listener, which opens the separate rename sheet.
        EditText folderName = new EditText(this);
        folderName.setText(folder.name);
        folderName.setTextColor(Color.WHITE);
        folderName.setHintTextColor(Ui.MUTED);
        folderName.setTextSize(29f);
        folderName.setGravity(Gravity.CENTER);
        folderName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        folderName.setBackgroundColor(Color.TRANSPARENT);
        folderName.setPadding(0, 0, Ui.dp(this, 8), 0);
        folderName.setSingleLine(true);
        folderName.setSelectAllOnFocus(false);
        folderName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Keep the keyboard closed unless the user explicitly taps the name.
        folderName.setFocusable(false);
        folderName.setCursorVisible(false);
        topBar.addView(folderName, new LinearLayout.LayoutParams(0, Ui.dp(this, 54), 1f));

        // Both header actions share one rounded style. The add button's background is cleared once
        // it moves onto the full-screen layer.
        TextView addInside = folderHeaderAction("+");
        TextView options = folderHeaderAction("\u22ee");
        topBar.addView(addInside, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
        topBar.addView(options, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 46)));
        // The name and the add button are placed directly on the full-screen layer instead of the top bar.
        topBar.removeView(folderName);
        topBar.removeView(addInside);
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(compactFolderWidth, Ui.dp(this, 64), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        nameParams.topMargin = Math.round(displayHeight * 0.12f);
        window.addView(folderName, nameParams);

        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44), Gravity.TOP | Gravity.RIGHT);
        actionParams.topMargin = Math.round(displayHeight * 0.275f);
        // The margin is the side gap plus 14dp, which places the button just inside the card's
        // right edge. With 1080 and 821 px the gap is (1080 - 821) / 2 = 129 px, using integer
        // division.
        actionParams.rightMargin = ((displayWidth - compactFolderWidth) / 2) + Ui.dp(this, 14);
        addInside.setBackgroundColor(Color.TRANSPARENT);
        window.addView(addInside, actionParams);

        int iconSize = Ui.dp(this, 50);
        int pageDotsHeight = Ui.dp(this, 20);
        // The card's 12dp side padding leaves exactly gridWidth for the pager, so each page is as
        // wide as the pager. The page math in the scroll listener depends on this.
        int gridWidth = compactFolderWidth - Ui.dp(this, 24);
        int cellWidth = gridWidth / 3;
        // Ceiling of members / 9, with at least one page. 0 members gives 1 empty page, 9 gives 1,
        // and 10 gives (10 + 8) / 9 = 2.
        int pageCount = Math.max(1, (folder.members.size() + 8) / 9);

        PagedAppsScrollView pager = new PagedAppsScrollView(this);
        pager.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each page is a 3x3 grid holding up to nine members. The pages sit side by side in one
        // horizontal row inside the pager.
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            GridLayout grid = new GridLayout(this);
            grid.setColumnCount(3);
            grid.setRowCount(3);
            grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
            // Clamps the last page. With 10 members, page 1 covers only index 9, since min(10, 18)
            // = 10.
            int pageEnd = Math.min(folder.members.size(), (pageIndex * 9) + 9);
            for (int index = pageIndex * 9; index < pageEnd; index++) {
                // This final copy is what the click lambdas capture, so each one acts on its own
                // member.
                final AppEntry member = folder.members.get(index);
                LinearLayout cell = Ui.column(this, 4);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView img = new ImageView(this);
                img.setImageDrawable(member.icon);
                cell.addView(img, new LinearLayout.LayoutParams(iconSize, iconSize));
                TextView label = Ui.text(this, member.label, 11, Color.WHITE, false);
                label.setGravity(Gravity.CENTER);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                p.width = cellWidth;
                p.height = Ui.dp(this, 98);
                grid.addView(cell, p);
                cell.setOnClickListener(v -> openApp(member));
                // A long press offers removal. The action sets opensChild and dismisses first, so
                // the dismiss listener skips its commit before removeAppFromFolder runs. Returning
                // true consumes the press, so no click follows.
                cell.setOnLongClickListener(v -> {
                    showFolderActions(cell, new String[] {"Remover da pasta"}, new Runnable[] {
                            () -> {
                                opensChild[0] = true;
                                dialog.dismiss();
                                removeAppFromFolder(folder.name, member.packageName, folder.drawerFolder);
                            }
                    });
                    return true;
                });
            }
            // Every page is 294dp high. The pager and its slot in the card use the same height.
            row.addView(grid, new LinearLayout.LayoutParams(gridWidth, Ui.dp(this, 294)));
        }
        pager.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 294)));
        card.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 294)));

        LinearLayout pageIndicator = new LinearLayout(this);
        pageIndicator.setGravity(Gravity.CENTER);
        // One dot per page. The first dot starts highlighted because the pager starts at scroll
        // offset 0.
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            View dot = new View(this);
            dot.setBackground(Ui.rounded(pageIndex == 0 ? Color.WHITE : Color.argb(105, 255, 255, 255), 0, 6, this));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 6), Ui.dp(this, 6));
            p.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            pageIndicator.addView(dot, p);
        }
        pager.setOnScrollChangeListener((v, sx, sy, oldSx, oldSy) -> {
            // Rounds the scroll offset to the nearest page and clamps it. With a 790 px pager, sx
            // = 1300 gives round(1.65) = 2, which is cut to 1 when there are two pages.
            // Math.max(1, width) avoids dividing by zero before layout.
            int currentPage = Math.max(0, Math.min(pageCount - 1, Math.round(sx / (float) Math.max(1, pager.getWidth()))));
            for (int pageIndex = 0; pageIndex < pageIndicator.getChildCount(); pageIndex++) {
                pageIndicator.getChildAt(pageIndex).setBackground(Ui.rounded(pageIndex == currentPage ? Color.WHITE : Color.argb(105, 255, 255, 255), 0, 6, this));
            }
        });
        // With a single page the dots are INVISIBLE rather than GONE, so they keep their space and
        // the card's layout does not change with the page count.
        pageIndicator.setVisibility(pageCount > 1 ? View.VISIBLE : View.INVISIBLE);
        card.addView(pageIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageDotsHeight));

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(compactFolderWidth, Math.round(displayHeight * 0.5f));
        cardParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        cardParams.topMargin = Math.round(displayHeight * 0.32f);
        // A clickable card consumes its own taps. Only taps on the surrounding layer reach the
        // dismissing listener set next.
        card.setClickable(true);
        window.setOnClickListener(view -> dialog.dismiss());
        window.addView(card, cardParams);

        dialog.setContentView(window);
        dialog.setCanceledOnTouchOutside(true);
        // Hands off to the rename sheet without committing here. The sheet commits later, using
        // the original name as the old name.
        folderName.setOnClickListener(v -> {
            opensChild[0] = true;
            dialog.dismiss();
            showFolderRenameEditor(folder.name, folder.drawerFolder);
        });
        // Commits any name change first and passes on the returned name, because the picker looks
        // the folder up by that name.
        addInside.setOnClickListener(v -> {
            opensChild[0] = true;
            String currentName = commitFolderRename(folder.name, folderName.getText().toString(), folder.drawerFolder);
            dialog.dismiss();
            showAddAppsToFolder(currentName, folder.drawerFolder);
        });
        // The one menu action commits the current name, then hands the returned name to
        // confirmDeleteFolder.
        options.setOnClickListener(v -> showFolderActions(options, new String[] {"Apagar pasta"}, new Runnable[] {
                () -> {
                    opensChild[0] = true;
                    String currentName = commitFolderRename(folder.name, folderName.getText().toString(), folder.drawerFolder);
                    dialog.dismiss();
                    confirmDeleteFolder(currentName, folder.drawerFolder);
                }
        }));
        // Runs on every close, including outside taps and back. When no child dialog takes over,
        // it commits the name and re-renders the surface that matches the folder kind.
        dialog.setOnDismissListener(d -> {
            if (!opensChild[0]) {
                commitFolderRename(folder.name, folderName.getText().toString(), folder.drawerFolder);
                if (folder.drawerFolder) renderDrawerGrid(); else renderPublicPages("");
            }
        });
        dialog.show();
        // Window settings are applied after show(), and getWindow can return null, so they are
        // guarded. A full-size layout with a transparent background lets the root layer cover the
        // screen while the dim shows through.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setDimAmount(0.38f);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // ADJUST_NOTHING stops the fixed-fraction positions from shifting when a keyboard
            // opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        window.requestFocus();
        // With animations disabled the card stays at full scale and alpha, so it still appears.
        if (ValueAnimator.areAnimatorsEnabled()) {
            card.setScaleX(0.86f);
            card.setScaleY(0.86f);
            card.setAlpha(0f);
            card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /**
     * Touching outside does not close this sheet. Both Cancel and Save reopen the folder, so the
     * user always ends up back in the folder view.
     */
    private void showFolderRenameEditor(String oldName, boolean drawerFolder) {
        Dialog dialog = new Dialog(this);
        FrameLayout window = new FrameLayout(this);
        window.setPadding(Ui.dp(this, 22), Ui.dp(this, 58), Ui.dp(this, 22), Ui.dp(this, 22));
        LinearLayout sheet = Ui.column(this, 12);
        sheet.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 16));
        sheet.setBackground(Ui.rounded(Color.argb(255, 35, 36, 42), Color.argb(90, 255, 255, 255), 24, this));
        sheet.addView(Ui.text(this, "Nome da pasta", 16, Color.WHITE, true), Ui.matchHeight(30, this));
        EditText input = new EditText(this);
        input.setText(oldName);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Ui.MUTED);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        input.setTextSize(20f);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setBackground(Ui.rounded(Color.argb(125, 12, 13, 17), Color.argb(120, 255, 255, 255), 16, this));
        input.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        sheet.addView(input, Ui.matchHeight(54, this));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        TextView cancel = Ui.text(this, "Cancelar", 14, Color.rgb(205, 208, 216), true);
        cancel.setGravity(Gravity.CENTER);
        TextView save = Ui.text(this, "Salvar", 14, Color.WHITE, true);
        save.setGravity(Gravity.CENTER);
        save.setBackground(Ui.ripple(Ui.rounded(Color.argb(105, 255, 255, 255), 0, 17, this)));
        actions.addView(cancel, new LinearLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 42)));
        actions.addView(save, new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 42)));
        sheet.addView(actions);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        window.addView(sheet, p);
        dialog.setContentView(window);
        dialog.setCanceledOnTouchOutside(false);
        // Shared by Save and the keyboard's Done key. It commits, closes, re-renders, then reopens
        // under the name that commitFolderRename returns.
        Runnable apply = () -> {
            String newName = commitFolderRename(oldName, input.getText().toString(), drawerFolder);
            dialog.dismiss();
            if (drawerFolder) renderDrawerGrid(); else renderPublicPages("");
            openFolderByName(newName, drawerFolder);
        };
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            // Cancel reopens the folder under the old name without committing anything.
            openFolderByName(oldName, drawerFolder);
        });
        save.setOnClickListener(v -> apply.run());
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Returns false for any other editor action, which leaves it to the default handling.
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            apply.run();
            return true;
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setDimAmount(0.45f);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // ALWAYS_VISIBLE asks for the keyboard when the sheet opens. ADJUST_RESIZE shrinks the
            // window so the sheet stays above the keyboard.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        input.requestFocus();
        // Posting the call delays showSoftInput until the input is attached and focused. Called
        // directly after show(), it may find no focused view.
        input.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Common look for the folder header buttons. setClickable stops taps from falling through to
     * the dismissing background.
     */
    private TextView folderHeaderAction(String text) {
        TextView action = Ui.text(this, text, 25, Color.WHITE, false);
        action.setGravity(Gravity.CENTER);
        action.setBackground(Ui.rounded(Color.argb(80, 255, 255, 255), 0, 23, this));
        action.setClickable(true);
        return action;
    }

    /**
     * labels[i] runs actions[i], so actions must be at least as long as labels. The popup is
     * created focusable, so back and outside taps close it.
     */
    private void showFolderActions(View anchor, String[] labels, Runnable[] actions) {
        LinearLayout box = Ui.column(this, 0);
        box.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        box.setBackground(Ui.rounded(Color.argb(252, 48, 49, 56), Color.argb(65, 255, 255, 255), 18, this));
        PopupWindow popup = new PopupWindow(box, Ui.dp(this, 210), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (int itemIndex = 0; itemIndex < labels.length; itemIndex++) {
            final int actionIndex = itemIndex;
            TextView item = Ui.text(this, labels[itemIndex], 15, Color.WHITE, false);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(Ui.dp(this, 15), 0, Ui.dp(this, 15), 0);
            item.setOnClickListener(v -> {
                // The popup closes before the action runs, so the action can open a new dialog
                // without the menu still on screen.
                popup.dismiss();
                actions[actionIndex].run();
            });
            box.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        }
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(Ui.dp(this, 10));
        // Shift the menu to the left of the anchor.
        popup.showAsDropDown(anchor, -Ui.dp(this, 165), -Ui.dp(this, 8));
    }

    /**
     * Shorthand for a home folder.
     */
    private void openFolderByName(String folderName) {
        openFolderByName(folderName, false);
    }

    /**
     * Shows nothing if no folder is stored under this name. Packages that findApp cannot resolve
     * are left out, so the folder lists only resolved apps, in the stored set's iteration order.
     */
    private void openFolderByName(String folderName, boolean drawerFolder) {
        Set<String> packages = drawerFolder ? SecurePrefs.drawerFolders(this).get(folderName) : SecurePrefs.folders(this).get(folderName);
        if (packages == null) return;
        List<AppEntry> members = new ArrayList<>();
        for (String packageName : packages) {
            AppEntry app = findApp(packageName);
            if (app != null) members.add(app);
        }
        openFolder(new FolderEntry(folderName, members, drawerFolder));
    }

    private void showAddAppsToFolder(String folderName) {
        showAddAppsToFolder(folderName, false);
    }

    /**
     * Returns silently when no folder is stored under this name.
     */
    private void showAddAppsToFolder(String folderName, boolean drawerFolder) {
        Set<String> members = drawerFolder ? SecurePrefs.drawerFolders(this).get(folderName) : SecurePrefs.folders(this).get(folderName);
        if (members == null) return;
        List<AppEntry> options = new ArrayList<>();
        Set<String> hidden = SecurePrefs.hiddenPackages(this);
        Set<String> discreet = SecurePrefs.discreetPackages(this);
        // Offers only apps that are not already in this folder and not in the hidden or discreet
        // sets. Apps that belong to other folders are still offered.
        for (AppEntry app : apps) {
            if (!members.contains(app.packageName) && !hidden.contains(app.packageName) && !discreet.contains(app.packageName)) options.add(app);
        }
        Dialog dialog = new Dialog(this);
        LinearLayout box = Ui.column(this, 0);
        box.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 12));
        box.setBackgroundColor(Color.rgb(20, 21, 26));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "\u2039", 36, Color.WHITE, false);
        back.setGravity(Gravity.CENTER);
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 50)));
        top.addView(Ui.text(this, "Selecionar aplicativos", 20, Color.WHITE, true), new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1f));
        TextView save = Ui.text(this, "Adicionar", 14, Color.rgb(115, 205, 255), true);
        save.setGravity(Gravity.CENTER);
        top.addView(save, new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 50)));
        box.addView(top);

        EditText searchInput = new EditText(this);
        searchInput.setHint("Pesquisar aplicativos");
        searchInput.setTextColor(Color.WHITE);
        searchInput.setHintTextColor(Color.rgb(155, 156, 164));
        searchInput.setSingleLine(true);
        searchInput.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        searchInput.setBackground(Ui.rounded(Color.rgb(42, 43, 50), 0, 23, this));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        searchParams.setMargins(0, Ui.dp(this, 8), 0, Ui.dp(this, 12));
        box.addView(searchInput, searchParams);

        LinearLayout list = Ui.column(this, 0);
        // boxes, optionViews and options share indexes: entry i in each belongs to the same row.
        // Both the search filter and the save loop depend on this.
        List<CheckBox> boxes = new ArrayList<>();
        List<View> optionViews = new ArrayList<>();
        for (AppEntry option : options) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox checkbox = new CheckBox(this);
            checkbox.setButtonTintList(ColorStateList.valueOf(Color.rgb(90, 190, 245)));
            row.addView(checkbox, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 56)));
            ImageView img = new ImageView(this);
            img.setImageDrawable(option.icon);
            row.addView(img, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
            TextView label = Ui.text(this, option.label, 15, Color.WHITE, false);
            label.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1f);
            labelParams.setMargins(Ui.dp(this, 14), 0, 0, 0);
            row.addView(label, labelParams);
            // Tapping anywhere on the row toggles its checkbox.
            row.setOnClickListener(v -> checkbox.setChecked(!checkbox.isChecked()));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 58)));
            boxes.add(checkbox);
            optionViews.add(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        box.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Search only hides rows with GONE and keeps their checked state. A checked row
                // hidden by the query is still added on save.
                String query = normalize(s.toString());
                for (int optionIndex = 0; optionIndex < options.size(); optionIndex++) {
                    optionViews.get(optionIndex).setVisibility(matches(query, options.get(optionIndex)) ? View.VISIBLE : View.GONE);
                }
            }
        });
        // Back closes the picker without saving and without reopening the folder.
        back.setOnClickListener(v -> dialog.dismiss());
        save.setOnClickListener(v -> {
            // Copies the stored set so the existing order is kept. New packages are appended in
            // picker order, and a set cannot hold duplicates.
            Set<String> updated = new LinkedHashSet<>(members);
            for (int optionIndex = 0; optionIndex < boxes.size(); optionIndex++) {
                if (boxes.get(optionIndex).isChecked()) {
                    String packageName = options.get(optionIndex).packageName;
                    // Before a package is added, it goes to the removal helper for the other
                    // folders of the same kind, drawer or home.
                    if (drawerFolder) removePackageFromOtherDrawerFolders(packageName, folderName);
                    else removePackageFromOtherFolders(packageName, folderName);
                    updated.add(packageName);
                    // For home folders only, the package's home flags and its stored home position
                    // are also updated through SecurePrefs.
                    if (!drawerFolder) {
                        SecurePrefs.setHomePackage(this, packageName, true);
                        SecurePrefs.setRemovedFromHome(this, packageName, false);
                        SecurePrefs.removeHomePosition(this, packageName);
                    }
                }
            }
            // One save covers all checked apps. With nothing checked, the unchanged set is written
            // back.
            if (drawerFolder) SecurePrefs.saveDrawerFolder(this, folderName, updated); else SecurePrefs.saveFolder(this, folderName, updated);
            dialog.dismiss();
            // Re-renders first, then reopens, so the folder view is built from the saved set.
            if (drawerFolder) renderDrawerGrid(); else renderPublicPages("");
            openFolderByName(folderName, drawerFolder);
        });
        dialog.setContentView(box);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /*
     * Runs a home-screen launcher. It keeps folder membership and home-grid positions in SecurePrefs
     * consistent when apps leave folders, when folders are renamed or deleted, and when freed apps
     * need an open cell. A single background executor queries launchable activities and reuses cached
     * labels and icons keyed by package, activity and locale. It sorts the result and posts it to the
     * main thread, where a generation counter drops stale loads before the active screen is redrawn.
     * Apps marked in authPackages go to the unlock screen instead of launching, and a new PIN is
     * checked before it is saved.
     */

  /**
   * Ensures a package stays in no home folder except targetFolder. A folder left with fewer than
   * two apps is dissolved. For example, taking a out of {a, b} leaves {b}, so the folder is
   * removed and b takes over the folder's grid cell.
   */
  private void removePackageFromOtherFolders(String packageName, String targetFolder) {
    Map<String, Set<String>> folders = SecurePrefs.folders(this);
    for (Map.Entry<String, Set<String>> entry : folders.entrySet()) {
      if (entry.getKey().equals(targetFolder)) continue;

      if (entry.getValue().contains(packageName)) {
        // Works on an ordered copy so the map being iterated is left unchanged and the remaining
        // apps keep their order.
        Set<String> updated = new LinkedHashSet<>(entry.getValue());
        updated.remove(packageName);

        if (updated.size() < 2) {
          dissolveFolder(entry.getKey(), updated);
        } else {
          SecurePrefs.saveFolder(this, entry.getKey(), updated);
        }
      }
    }
  }

  /**
   * Drawer version of the same cleanup. Drawer folders have no home cell, so a folder that drops
   * below two apps is simply removed.
   */
  private void removePackageFromOtherDrawerFolders(String packageName, String targetFolder) {
    Map<String, Set<String>> folders = SecurePrefs.drawerFolders(this);
    for (Map.Entry<String, Set<String>> entry : folders.entrySet()) {
      if (entry.getKey().equals(targetFolder)) continue;

      if (entry.getValue().contains(packageName)) {
        Set<String> updated = new LinkedHashSet<>(entry.getValue());
        updated.remove(packageName);

        if (updated.size() < 2) {
          SecurePrefs.removeDrawerFolder(this, entry.getKey());
        } else {
          SecurePrefs.saveDrawerFolder(this, entry.getKey(), updated);
        }
      }
    }
  }

  private void removeAppFromFolder(String folderName, String packageName) {
    removeAppFromFolder(folderName, packageName, false);
  }

  /**
   * For drawer folders, only membership changes before the drawer redraws. For home folders, the
   * app also goes back onto the home grid, is cleared from the removed list and is given a free
   * cell.
   */
  private void removeAppFromFolder(String folderName, String packageName, boolean fromDrawer) {
    if (fromDrawer) {
      Set<String> current = SecurePrefs.drawerFolders(this).get(folderName);
      if (current == null || !current.contains(packageName)) return;
      Set<String> updated = new LinkedHashSet<>(current);
      updated.remove(packageName);
      if (updated.size() < 2) {
        SecurePrefs.removeDrawerFolder(this, folderName);
      } else {
        SecurePrefs.saveDrawerFolder(this, folderName, updated);
      }
      renderDrawerGrid();
      return;
    }
    Set<String> current = SecurePrefs.folders(this).get(folderName);
    if (current == null || !current.contains(packageName)) return;
    Set<String> updated = new LinkedHashSet<>(current);
    updated.remove(packageName);
    if (updated.size() < 2) {
      dissolveFolder(folderName, updated);
    } else {
      SecurePrefs.saveFolder(this, folderName, updated);
    }
    // Runs after dissolveFolder has written its positions, so the free-cell search sees the
    // dissolved folder's cell already taken by its remaining app.
    SecurePrefs.setHomePackage(this, packageName, true);
    SecurePrefs.setRemovedFromHome(this, packageName, false);
    assignPackageToFreeCell(packageName);
    renderPublicPages("");
  }

  private void renameFolder(String oldName, String newName) {
    commitFolderRename(oldName, newName);
    renderPublicPages("");
  }

  private String commitFolderRename(String oldName, String newName) {
    return commitFolderRename(oldName, newName, false);
  }

  /**
   * Returns the name actually stored, which can be the old name when the new one is unusable or
   * the folder is unknown.
   */
  private String commitFolderRename(String oldName, String newName, boolean fromDrawer) {
    // Pipe characters become spaces and the result is trimmed. For example, "Jogos|" becomes
    // "Jogos". An empty or unchanged name leaves the folder as it was.
    String cleaned = newName == null ? "" : newName.replace("|", " ").trim();
    if (cleaned.isEmpty() || cleaned.equals(oldName)) return oldName;
    Map<String, Set<String>> folders =
        fromDrawer ? SecurePrefs.drawerFolders(this) : SecurePrefs.folders(this);
    Set<String> current = folders.get(oldName);
    if (current == null) return oldName;
    String safeName = cleaned;
    int suffix = 2;
    // Adds a number to avoid clashing with another folder: if "Jogos" exists it tries "Jogos 2",
    // then "Jogos 3", and so on.
    while (folders.containsKey(safeName) && !safeName.equals(oldName)) {
      safeName = cleaned + " " + suffix++;
    }
    // Reaching the old name ("Jogos 2" renamed to a taken "Jogos") leaves the folder as it was.
    if (safeName.equals(oldName)) return oldName;
    if (fromDrawer) {
      // The contents are saved under the new name before the old entry is removed.
      SecurePrefs.saveDrawerFolder(this, safeName, current);
      SecurePrefs.removeDrawerFolder(this, oldName);
    } else {
      // The home grid stores a folder's cell under "folder:" plus its name, so the cell is moved
      // to the new key to keep the folder in place.
      Map<String, int[]> positions = SecurePrefs.homePositions(this);
      int[] position = positions.remove("folder:" + oldName);
      SecurePrefs.saveFolder(this, safeName, current);
      SecurePrefs.removeFolder(this, oldName);
      if (position != null) positions.put("folder:" + safeName, position);
      SecurePrefs.writeHomePositions(this, positions);
    }
    return safeName;
  }

  private void confirmDeleteFolder(String folderName) {
    confirmDeleteFolder(folderName, false);
  }

  /**
   * The dialog text depends on the source. Drawer deletion only drops the folder entry, while home
   * deletion goes through deleteFolder to put its apps back on the grid.
   */
  private void confirmDeleteFolder(String folderName, boolean fromDrawer) {
    new AlertDialog.Builder(this)
        .setTitle("Apagar pasta?")
        .setMessage(
            fromDrawer
                ? "Os aplicativos continuarão disponíveis em Todos os aplicativos."
                : "Os aplicativos continuarão instalados e voltarão para a Tela principal.")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton(
            "Apagar",
            (dialog, which) -> {
              if (fromDrawer) {
                SecurePrefs.removeDrawerFolder(this, folderName);
                renderDrawerGrid();
                return;
              }
              deleteFolder(folderName);
            })
        .show();
  }

  /**
   * Breaks a home folder apart. The first app in set order takes the folder's cell, and the rest
   * go to free cells. For example, a folder at {0,2,1} holding [a, b, c] puts a at {0,2,1} and
   * sends b and c to the first open cells.
   */
  private void deleteFolder(String folderName) {
    Set<String> packages = SecurePrefs.folders(this).get(folderName);
    if (packages == null) return;
    Map<String, int[]> positions = SecurePrefs.homePositions(this);
    int[] folderPosition = positions.remove("folder:" + folderName);
    SecurePrefs.removeFolder(this, folderName);
    List<String> displaced = new ArrayList<>();
    boolean first = true;
    for (String packageName : packages) {
      SecurePrefs.setHomePackage(this, packageName, true);
      SecurePrefs.setRemovedFromHome(this, packageName, false);
      if (first && folderPosition != null) {
        positions.put(packageName, folderPosition);
        first = false;
      } else {
        // Clears any old position so these apps do not hold cells while the others are being
        // placed.
        positions.remove(packageName);
        displaced.add(packageName);
      }
    }
    // Must be written before the loop below, because assignPackageToFreeCell reads positions back
    // from SecurePrefs.
    SecurePrefs.writeHomePositions(this, positions);
    for (String packageName : displaced) {
      assignPackageToFreeCell(packageName);
    }
    renderPublicPages("");
  }

  /**
   * Removes a folder that has dropped under two apps. Its only remaining app, if any, inherits the
   * folder's cell. With an empty set the cell is just freed. Callers handle any redraw.
   */
  private void dissolveFolder(String folderName, Set<String> remainingApps) {
    Map<String, int[]> positions = SecurePrefs.homePositions(this);
    int[] folderPosition = positions.remove("folder:" + folderName);
    SecurePrefs.removeFolder(this, folderName);
    if (!remainingApps.isEmpty()) {
      String firstApp = remainingApps.iterator().next();
      SecurePrefs.setHomePackage(this, firstApp, true);
      SecurePrefs.setRemovedFromHome(this, firstApp, false);
      if (folderPosition != null) positions.put(firstApp, folderPosition);
    }
    SecurePrefs.writeHomePositions(this, positions);
  }

  /**
   * Scans pages, then five rows, then four columns, and takes the first cell that is neither
   * blocked nor held by another key. If every page is full, the app opens a new page. For example,
   * with two full pages it goes to {2,0,0} and the page count becomes 3.
   */
  private void assignPackageToFreeCell(String packageName) {
    Map<String, int[]> positions = SecurePrefs.homePositions(this);
    positions.remove(packageName);
    // Treats a stored count of zero as one page so at least one page is scanned.
    int pageCount = Math.max(1, SecurePrefs.homePageCount(this));
    for (int page = 0; page < pageCount; page++) {
      for (int row = 0; row < HOME_ROWS; row++) {
        for (int column = 0; column < HOME_COLUMNS; column++) {
          if (!renderedBlockedHomeCells.contains(homeCellKey(page, row, column))
              && !positionIsReserved(positions, packageName, page, row, column)) {
            positions.put(packageName, new int[] {page, row, column});
            SecurePrefs.writeHomePositions(this, positions);
            return;
          }
        }
      }
    }
    positions.put(packageName, new int[] {pageCount, 0, 0});
    SecurePrefs.writeHomePositions(this, positions);
    SecurePrefs.setHomePageCount(this, pageCount + 1);
  }

  /**
   * A cell counts as taken when any key other than packageName maps to the same page, row and
   * column. Arrays shorter than three values are ignored. Every cell check walks all entries.
   */
  private boolean positionIsReserved(
      Map<String, int[]> positions, String packageName, int page, int row, int column) {
    for (Map.Entry<String, int[]> entry : positions.entrySet()) {
      int[] position = entry.getValue();
      if (!entry.getKey().equals(packageName)
          && position != null
          && position.length >= 3
          && position[0] == page
          && position[1] == row
          && position[2] == column) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds the settings list from scratch. It shows a spinner while apps are loading, otherwise
   * one row per matching app, and an empty-state message when nothing matches.
   */
  private void renderConfigList(LinearLayout host, String query) {
    if (host == null) return;
    host.removeAllViews();
    if (appsLoading) {
      host.addView(new ProgressBar(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
      return;
    }
    String normalizedQuery = normalize(query);
    Set<String> discreet = SecurePrefs.discreetPackages(this);
    int shown = 0;
    for (AppEntry entry : apps) {
      if (!matches(normalizedQuery, entry)) continue;

      host.addView(createConfigRow(entry, discreet.contains(entry.packageName)));
      shown++;
    }
    if (shown == 0) {
      TextView empty = Ui.text(this, "Nenhum aplicativo encontrado.", 14, Ui.MUTED, false);
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 24));
      host.addView(empty);
    }
  }

  /**
   * Builds one settings row with icon, label, status line and a switch that changes discreet mode
   * for the app.
   */
  private View createConfigRow(AppEntry entry, boolean discreet) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
    row.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 16, this));

    ImageView icon = new ImageView(this);
    icon.setImageDrawable(entry.icon);
    row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));

    LinearLayout text = Ui.column(this, 0);
    TextView name = Ui.text(this, entry.label, 14, Ui.TEXT, true);
    name.setSingleLine(true);
    text.addView(name);
    TextView state =
        Ui.text(
            this,
            discreet
                ? "Discreto • notificações permanecem ativas"
                : "Visível na tela inicial",
            11,
            discreet ? Ui.CYAN : Ui.MUTED,
            false);
    state.setPadding(0, Ui.dp(this, 3), 0, 0);
    text.addView(state);
    LinearLayout.LayoutParams textParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    textParams.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 8), 0);
    row.addView(text, textParams);

    Switch toggle = new Switch(this);
    toggle.setChecked(discreet);
    row.addView(toggle);

    // A one-element array so the lambda can change the flag. It marks a switch change made by code
    // so the listener ignores it.
    boolean[] updating = new boolean[] {false};
    toggle.setOnCheckedChangeListener(
        (button, checked) -> {
          if (updating[0]) return;

          if (checked) {
            // Keep the switch off until the user explicitly confirms in the dialog.
            updating[0] = true;
            // Resetting the switch calls this listener again with false. Without the flag, that
            // call would reach setDiscreet(false) and redraw the list before the dialog opens.
            toggle.setChecked(false);
            updating[0] = false;
            new AlertDialog.Builder(this)
                .setTitle("Adicionar ao modo discreto?")
                .setMessage(
                    "O aplicativo continuará ativo e recebendo notificações. Ele ficará fora apenas desta tela inicial e ainda poderá aparecer em Configurações, notificações e outras buscas do sistema.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(
                    "Adicionar",
                    (dialog, which) -> {
                      SecurePrefs.setDiscreet(this, entry.packageName, true);
                      // Redrawing rebuilds the row so the switch and status text match the saved
                      // state.
                      renderConfigList(configAppsHost, configQuery);
                    })
                .show();
            return;
          }
          // Turning the switch off applies at once with no confirmation.
          SecurePrefs.setDiscreet(this, entry.packageName, false);
          renderConfigList(configAppsHost, configQuery);
        });
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowParams.setMargins(0, 0, 0, Ui.dp(this, 8));
    row.setLayoutParams(rowParams);
    return row;
  }

  private void openApp(AppEntry entry) {
    openApp(entry, null);
  }

  /**
   * Protected apps are never launched here; the unlock screen is shown instead. Otherwise the
   * package's launch intent starts, with a scale-up animation when a source view is given.
   */
  private void openApp(AppEntry entry, View sourceView) {
    if (SecurePrefs.authPackages(this).contains(entry.packageName)) {
      // Remembers which app was requested so it can be handled after the unlock screen.
      pendingProtectedApp = entry;
      showUnlock();
      return;
    }
    Intent intent = getPackageManager().getLaunchIntentForPackage(entry.packageName);
    if (intent == null) {
      Toast.makeText(this, "Não foi possível abrir este aplicativo.", Toast.LENGTH_LONG).show();
      return;
    }
    try {
      if (sourceView != null) {
        // Grows the new window from the centre of the tapped view, starting at 1x1 pixels.
        ActivityOptions options =
            ActivityOptions.makeScaleUpAnimation(
                sourceView,
                sourceView.getWidth() / 2,
                sourceView.getHeight() / 2,
                1,
                1);
        startActivity(intent, options.toBundle());
        return;
      }
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      Toast.makeText(this, "Aplicativo indisponível.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Debounces refreshes: several calls within 350 ms collapse into a single loadApps(false).
   */
  private void scheduleAppRefresh() {
    handler.removeCallbacks(appRefresh);
    handler.postDelayed(appRefresh, 350L);
  }

  private void loadApps(boolean allowEmptyState) {
    loadApps(allowEmptyState, false);
  }

  /**
   * Queries launcher activities on the worker thread, then applies the list on the UI thread.
   * onlyIfChanged skips redrawing when the new list holds the same instances in the same order.
   */
  private void loadApps(boolean allowEmptyState, boolean onlyIfChanged) {
    // The spinner is shown only when the caller allows it and no list exists yet; otherwise the
    // old list stays visible during a refresh.
    if (allowEmptyState && apps.isEmpty()) {
      appsLoading = true;
    }
    int generation = appLoadGeneration.incrementAndGet();
    executor.execute(
        () -> {
          PackageManager packageManager = getPackageManager();
          Intent launcherIntent =
              new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
          List<ResolveInfo> resolved =
              packageManager.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL);
          Map<String, AppEntry> byPackage = new HashMap<>();
          for (ResolveInfo info : resolved) {
            if (info.activityInfo == null) continue;

            String packageName = info.activityInfo.packageName;
            // Leaves this launcher out of its own list.
            if (packageName.equals(getPackageName())) continue;

            long version;
            try {
              // If the package disappears between the query and this lookup, it is skipped.
              PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
              version = packageInfo.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException ignored) {
              continue;
            }
            String cacheKey =
                packageName
                    + "/"
                    + info.activityInfo.name
                    + "/"
                    + getResources()
                        .getConfiguration()
                        .getLocales()
                        .toLanguageTags();
            AppEntry cached = iconCache.get(cacheKey);
            if (cached == null || !Long.valueOf(version).equals(iconVersions.get(cacheKey))) {
              CharSequence label = info.loadLabel(packageManager);
              Drawable icon;
              try {
                icon = info.loadIcon(packageManager);
              } catch (RuntimeException iconLoadFailure) {
                // An icon that fails to load falls back to a bundled drawable so the entry is
                // still shown.
                icon = getDrawable(R.drawable.ic_device_protection);
              }
              cached =
                  new AppEntry(label == null ? packageName : label.toString(), packageName, icon);
              iconCache.put(cacheKey, cached);
              iconVersions.put(cacheKey, version);
            }
            // For a package with several launcher activities, only the first resolved one is kept.
            byPackage.putIfAbsent(packageName, cached);
          }
          // Prunes cache keys whose package, the text before the first '/', is no longer
          // installed. For example, "com.x/com.x.Main/pt-BR" checks "com.x".
          iconCache.keySet().removeIf(key -> !byPackage.containsKey(key.substring(0, key.indexOf('/'))));
          iconVersions.keySet().retainAll(iconCache.keySet());
          List<AppEntry> loaded = new ArrayList<>(byPackage.values());
          // Sorts by label with Brazilian Portuguese collation. applyStoredOrder then re-sorts, so
          // a saved order takes priority.
          Collator collator = Collator.getInstance(new Locale("pt", "BR"));
          loaded.sort((left, right) -> collator.compare(left.label, right.label));
          applyStoredOrder(loaded);
          runOnUiThread(
              () -> {
                // Drops the result if a newer load has started or the activity is going away.
                if (generation != appLoadGeneration.get()
                    || isFinishing()
                    || isDestroyed()) {
                  return;
                }

                // Compares by reference, so this is true only when every entry was reused from
                // iconCache in the same order. appsLoading is cleared even when the redraw is
                // skipped.
                boolean sameApps = apps.equals(loaded);
                appsLoading = false;
                if (sameApps && onlyIfChanged) return;

                // Clears the cached root view of the screen not shown so it is rebuilt with the
                // new list next time.
                if (screen == Screen.DRAWER) {
                  publicRootView = null;
                } else {
                  drawerRootView = null;
                }
                apps.clear();
                apps.addAll(loaded);
                appsLoading = false;
                // Only the active screen is redrawn; the others pick up the list when they are
                // next shown.
                if (screen == Screen.PUBLIC) {
                  renderGrid(publicAppsHost, "", false);
                  renderDock();
                } else if (screen == Screen.DRAWER) {
                  renderDrawerGrid();
                } else if (screen == Screen.PRIVATE) {
                  renderGrid(privateAppsHost, privateQuery, true);
                } else if (screen == Screen.CONFIG) {
                  renderConfigList(configAppsHost, configQuery);
                }
              });
        });
  }

  /**
   * Turns null into an empty string, which matches every app.
   */
  private String normalize(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Packages in the saved order come first, in that order. The rest follow, sorted by label
   * ignoring case. For example, order [b, a] with loaded a, b, c gives b, a, c. This runs on the
   * worker thread.
   */
  private void applyStoredOrder(List<AppEntry> loaded) {
    List<String> order = SecurePrefs.launcherOrder(this);
    if (order.isEmpty()) return;

    final Map<String, Integer> positions = new HashMap<>();
    for (int index = 0; index < order.size(); index++) {
      positions.put(order.get(index), index);
    }
    loaded.sort(
        (left, right) -> {
          Integer leftPosition = positions.get(left.packageName);
          Integer rightPosition = positions.get(right.packageName);
          if (leftPosition == null && rightPosition == null) {
            return left.label.compareToIgnoreCase(right.label);
          }
          if (leftPosition == null) return 1;
          if (rightPosition == null) return -1;
          return Integer.compare(leftPosition, rightPosition);
        });
  }

  /**
   * Expects an already normalized query and matches a substring of either the label or the package
   * name.
   */
  private boolean matches(String normalizedQuery, AppEntry entry) {
    return normalizedQuery.isEmpty()
        || entry.label.toLowerCase(Locale.ROOT).contains(normalizedQuery)
        || entry.packageName.toLowerCase(Locale.ROOT).contains(normalizedQuery);
  }

  /**
   * Falls back to the main settings screen when the device has no home-app settings screen.
   */
  private void openHomeSettings() {
    try {
      startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
    } catch (ActivityNotFoundException ignored) {
      startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
  }

  /**
   * Resolves the default home activity. It returns a fixed text when none resolves and the package
   * name when there is no label.
   */
  private String currentHomeLabel() {
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    ResolveInfo resolved =
        getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
    if (resolved == null || resolved.activityInfo == null) return "não identificada";
    CharSequence label = resolved.loadLabel(getPackageManager());
    return label == null ? resolved.activityInfo.packageName : label.toString();
  }

  /**
   * The save button's listener is set in onShow so the dialog stays open when validation fails,
   * because AlertDialog buttons normally dismiss it.
   */
  private void changePinDialog() {
    LinearLayout content = Ui.column(this, 12);
    EditText first = pinField("Novo PIN");
    EditText second = pinField("Confirme o novo PIN");
    content.addView(first, Ui.matchHeight(52, this));
    LinearLayout.LayoutParams secondParams = Ui.matchHeight(52, this);
    secondParams.setMargins(0, Ui.dp(this, 8), 0, 0);
    content.addView(second, secondParams);
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle("Alterar PIN")
            .setMessage("Use de 4 a 8 números.")
            .setView(content)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Salvar", null)
            .create();
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    button -> {
                      String pin = first.getText().toString();
                      // Needs four to eight digits exactly: "123" and "123456789" are rejected.
                      if (!pin.matches("\\d{4,8}")) {
                        first.setError("Use de 4 a 8 números");
                        return;
                      }

                      if (!pin.equals(second.getText().toString())) {
                        second.setError("Os PINs não são iguais");
                        return;
                      }
                      SecurePrefs.savePin(this, pin);
                      Toast.makeText(this, "PIN alterado.", Toast.LENGTH_SHORT).show();
                      dialog.dismiss();
                    }));
    dialog.show();
  }

  /**
   * Numeric password input masks the digits while they are typed.
   */
  private EditText pinField(String hint) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setTextColor(Ui.TEXT);
    field.setHintTextColor(Ui.MUTED);
    field.setTextSize(16);
    field.setSingleLine(true);
    field.setInputType(
        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    field.setBackground(Ui.rounded(Ui.SURFACE_ALT, Ui.BORDER, 15, this));
    field.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
    return field;
  }

  /**
   * Single-line plain-text field with the same look as the PIN fields, slightly smaller text and a
   * SURFACE background.
   */
  private EditText searchField(String hint) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setTextColor(Ui.TEXT);
    field.setHintTextColor(Ui.MUTED);
    field.setTextSize(15);
    field.setSingleLine(true);
    field.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 16, this));
    field.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
    return field;
  }

    /*
     * Hosts a launcher-style activity whose screens are built in code, with the visible screen held in
     * a field that steers back navigation. Back presses first close any open mode (app selection,
     * drawer rearranging, widget editor) and only then move between screens. It also holds a reusable
     * heading builder, plain data holders for apps, folders and widget edit targets, and a horizontal
     * scroller that snaps to whole pages.
     */

    /**
     * Builds a row with a 52dp gradient badge holding the shield icon, followed by a column with
     * the small eyebrow line over the larger title, then appends the row to page.
     */
    private void addHeading(LinearLayout page, String eyebrow, String title) {
        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout badge = new LinearLayout(this);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.gradient(Ui.BLUE, Ui.CYAN, 16, this));
        ImageView shield = new ImageView(this);
        shield.setImageResource(R.drawable.ic_device_protection);
        badge.addView(shield, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        heading.addView(badge, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout copy = Ui.column(this, 0);
        TextView label = Ui.text(this, eyebrow, 11f, Ui.CYAN, true);
        label.setLetterSpacing(0.08f);
        copy.addView(label);
        TextView heroTitle = Ui.text(this, title, 21f, Ui.TEXT, true);
        heroTitle.setPadding(0, Ui.dp(this, 3), 0, 0);
        copy.addView(heroTitle);
        // Zero width with weight 1 makes the text column fill whatever the badge leaves; the 13dp
        // left margin spaces it from the badge.
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        copyParams.setMargins(Ui.dp(this, 13), 0, 0, 0);
        heading.addView(copy, copyParams);
        page.addView(heading);
    }

    @Override
    public void onBackPressed() { handleBackNavigation(); }

    /**
     * Checks run in a fixed order: app selection, then drawer rearranging, then the widget editor,
     * and only then the screen. CONFIG goes back to PRIVATE; PRIVATE, UNLOCK, DRAWER and EDIT_HOME
     * go to PUBLIC; PUBLIC ignores back; SETUP or a null screen finishes the activity.
     */
    private void handleBackNavigation() {
        if (selectingApps) { endAppSelection(); return; }
        if (rearrangingDrawer) { endDrawerRearrange(); return; }
        if (selectedWidgetFrame != null && dismissWidgetEditor != null) { dismissWidgetEditor.run(); dismissWidgetEditor = null; return; }
        if (screen == Screen.CONFIG) showPrivate();
        else if (screen == Screen.PRIVATE || screen == Screen.UNLOCK) showPublic();
        else if (screen == Screen.DRAWER) showPublic();
        else if (screen == Screen.EDIT_HOME) showPublic();
        else if (screen != Screen.PUBLIC) finish();
    }

    // Horizontal scroller that snaps to whole pages; a fast fling moves at most one page.
    private static final class PagedAppsScrollView extends HorizontalScrollView {
        /**
         * Width of one page in pixels; at zero or below, the view's own width is used, and the
         * divisor is never below 1.
         */
        private int pageExtent;
        private int explicitPageCount;
        private int touchStartPage;
        private boolean flung;

        PagedAppsScrollView(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                flung = false;
                // Records the page where the touch began, e.g. scrollX 1500 with extent 1000
                // rounds to page 2. This also runs in onTouchEvent because ACTION_DOWN may reach
                // either method.
                touchStartPage = Math.round(getScrollX() / (float) Math.max(1, pageExtent > 0 ? pageExtent : getWidth()));
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public void fling(int velocityX) {
            int extent = Math.max(1, pageExtent > 0 ? pageExtent : getWidth());
            // Without an explicit count, pages = child width / extent, e.g. 3000 / 1000 = 3; with
            // no child it is 1.
            int count = explicitPageCount > 0 ? explicitPageCount : (getChildCount() == 0 ? 1 : Math.max(1, getChildAt(0).getWidth() / extent));
            // Stops the ACTION_UP handler from snapping over the fling target.
            flung = true;
            // Only flings faster than 450 px/s change the page, by exactly one; slower flings
            // return to the starting page. For example, start page 2 of 3 with velocity 800 gives
            // min(3, 2) = page 2.
            int direction = Math.abs(velocityX) > 450 ? (velocityX > 0 ? 1 : -1) : 0;
            int target = Math.max(0, Math.min(touchStartPage + direction, count - 1));
            smoothScrollTo(target * extent, 0);
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event) {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                flung = false;
                touchStartPage = Math.round(getScrollX() / (float) Math.max(1, pageExtent > 0 ? pageExtent : getWidth()));
            }
            boolean consumed = super.onTouchEvent(event);
            // Snaps when the finger lifts without a fling, or on any cancel.
            if ((event.getActionMasked() == android.view.MotionEvent.ACTION_UP && !flung)
                    || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) snapToNearestPage();
            return consumed;
        }

        private void snapToNearestPage() {
            int extent = Math.max(1, pageExtent > 0 ? pageExtent : getWidth());
            int count = explicitPageCount > 0
                    ? explicitPageCount
                    : (getChildCount() == 0 ? 1 : Math.max(1, getChildAt(0).getWidth() / extent));
            // Rounds to the nearest page and clamps it, e.g. scrollX 2600 with extent 1000 gives
            // 3, clamped to page 2 when there are 3 pages.
            int page = Math.max(0, Math.min(Math.round(getScrollX() / (float) extent), count - 1));
            smoothScrollTo(page * extent, 0);
        }
    }
}
