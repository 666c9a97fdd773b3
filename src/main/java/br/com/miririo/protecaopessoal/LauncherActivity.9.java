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
package br.com.miririo.protecaopessoal;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.List;

public final class LauncherActivity extends Activity {
    /**
     * Runs on the main looper so widgetLongPress fires on the UI thread; the callback is removed
     * on a second finger, on movement past touch slop, and on up or cancel.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * While this popup is showing, vertical navigation swipes are not started.
     */
    private PopupWindow appPopup;
    /**
     * Current screen; almost every gesture branch below is gated on it.
     */
    private Screen screen;
    private boolean selectingApps;
    /**
     * Widget found under the finger at ACTION_DOWN on PUBLIC, or null; cleared on up, cancel, a
     * second finger or a stack switch.
     */
    private WidgetEditTarget pressedWidget;
    private boolean widgetResizeInProgress;
    private boolean drawerDragActive;
    private boolean widgetDragActive;
    private AppEntry drawerDragEntry;
    /**
     * View dimmed to 22% alpha for the drag's duration; null when the drag starts from the drawer.
     */
    private View dragSourceView;

    private boolean dragSourceDock;

    /*
     * Estado de gestos, containers e animacoes da Home.
     */
    private PopupWindow drawerDragPopup;
    private View drawerHoverView;
    private boolean rearrangingDrawer;
    /**
     * Row and column of -1 mean no cell is chosen yet; every drag start resets them.
     */
    private int dragTargetPage;
    private int dragTargetRow = -1;
    private int dragTargetColumn = -1;
    private boolean dragTargetIsWidget;
    /**
     * Limits a drag to appending at most one new Home page.
     */
    private boolean dragCreatedPage;
    private int dragOriginalPageCount;
    /**
     * Allows one page step per visit to a screen edge; it is re-armed only when the finger leaves
     * the edge zone.
     */
    private boolean dragEdgePagingArmed;
    private float dragRawX;
    private float dragRawY;
    /**
     * Time of the last edge page change; drags toward Home set it to 0 so the first edge action is
     * not throttled.
     */
    private long lastDrawerPageSwitch;
    private boolean widgetLongPressTriggered;
    private float widgetDownX;
    private View selectedWidgetFrame;
    private Runnable dismissWidgetEditor;
    private float widgetDownY;
    private PagedAppsScrollView publicPagesScroll;
    private TextView drawerHomeTarget;
    private int publicPageCount;
    /**
     * Rechecks the press and the screen because the long-press timeout may elapse after the finger
     * lifted or the screen changed.
     */
    private final Runnable widgetLongPress = () -> {
        if (pressedWidget != null && screen == Screen.PUBLIC) {
            widgetLongPressTriggered = true;
            pressedWidget.showEditor.run();
            pressedWidget.frame.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    };
    private View publicRootView;
    private View drawerRootView;
    /**
     * Finger distance when the second pointer landed; 0 means no pinch is armed.
     */
    private float pinchDistance;
    private float navigationDownX;
    private float navigationDownY;
    private boolean navigationCandidate;
    private boolean navigationConsumed;
    /**
     * Set after a stack switch so that the rest of that gesture never reaches the views.
     */
    private boolean stackSwipeConsumed;
    /**
     * -1 means no page requested; it is set just before each renderPublicPages("") call in this
     * class.
     */
    private int restorePublicPage = -1;

    private static final class WidgetEditTarget {
        final int id;
        final View frame;
        final Runnable showEditor;
        WidgetEditTarget(int id, View frame, Runnable showEditor) { this.id = id; this.frame = frame; this.showEditor = showEditor; }
    }

    private enum Screen { SETUP, PUBLIC, DRAWER, EDIT_HOME, UNLOCK, PRIVATE, CONFIG }

    /**
     * Also used as a view tag, and findDrawerCell recognises app cells by that tag.
     */
    static final class AppEntry {
        final String label;
        final String packageName;
        final Drawable icon;
        AppEntry(String label, String packageName, Drawable icon) { this.label = label; this.packageName = packageName; this.icon = icon; }
    }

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
            if (Math.abs(dy) > Ui.dp(this, 65) && Math.abs(dy) > Math.abs(dx) * 1.8f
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
            int widgetAction = event.getActionMasked();
            if (widgetAction == MotionEvent.ACTION_DOWN) {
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
            } else if (widgetAction == MotionEvent.ACTION_MOVE && pressedWidget != null) {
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
            } else if (widgetAction == MotionEvent.ACTION_UP || widgetAction == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(widgetLongPress);
                if (publicPagesScroll != null) publicPagesScroll.requestDisallowInterceptTouchEvent(false);
                if (widgetLongPressTriggered && pressedWidget != null) {
                    /* O menu fica aberto para permitir ações; apenas removemos o feedback temporário de press. */
                    pressedWidget.frame.animate().scaleX(1f).scaleY(1f).setDuration(90).start();
                    if (widgetAction == MotionEvent.ACTION_CANCEL && dismissWidgetEditor != null) dismissWidgetEditor.run();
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
                int screenWidth = publicPagesScroll.getWidth();
                int edgeSlop = Ui.dp(this, 64);
                // The edge zone is 64dp at either side of the display width; direction is -1 at
                // the left edge, 1 at the right edge and 0 elsewhere.
                int edgeDirection = event.getRawX() < edgeSlop ? -1 : (event.getRawX() > getResources().getDisplayMetrics().widthPixels - edgeSlop ? 1 : 0);
                // Away from the edges the target follows the scroll position, clamped to 0 through
                // publicPageCount-1, and edge paging is re-armed.
                if (edgeDirection == 0) { dragTargetPage = Math.max(0, Math.min(Math.round(publicPagesScroll.getScrollX() / (float) screenWidth), Math.max(0, publicPageCount - 1))); dragEdgePagingArmed = true; }
                else if (edgeDirection > 0 && dragTargetPage >= publicPageCount - 1 && !dragCreatedPage && now - lastDrawerPageSwitch > 250) {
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
                    publicPagesScroll.smoothScrollTo(target * screenWidth, 0);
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

}
