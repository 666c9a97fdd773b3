/*
 * Builds and edits the home-screen widgets on a grid of 4 columns by 5 rows of cells.
 * addGridWidgets places each stored widget of one page as a FrameLayout at cell-based margins,
 * marks the cells it covers, and attaches a selection overlay, four corner handles and a stack
 * badge. A long press runs a per-widget showEditor closure that shows the overlay, the handles and
 * the action popup; the dismissWidgetEditor field holds the matching undo, so only one widget is
 * selected at a time. Corner drags resize a stack as one unit: the limits are combined from every
 * stacked provider, and the size is copied to all of its members.
 */
package br.com.miririo.protecaopessoal;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LauncherActivity extends Activity {
    /**
     * Posts to the main looper, so widgetLongPress runs on the UI thread; setupGridWidgetResize
     * removes it when a resize drag starts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppWidgetHost widgetHost;
    private AppWidgetManager widgetManager;
    private PagedAppsScrollView publicPagesScroll;
    private boolean widgetResizeInProgress;
    /**
     * Starts at -1; the "Criar pilha"/"Adicionar à pilha" action sets it to the root id before it
     * opens the widget catalog.
     */
    private int pendingStackRoot = -1;
    private PopupWindow widgetEditorPopup;
    private View selectedWidgetFrame;
    /**
     * Undo for the current selection: it hides that frame's overlay and corners, dismisses the
     * popup and clears both selection fields. Every action calls it before doing its own work.
     */
    private Runnable dismissWidgetEditor;
    private WidgetEditTarget pressedWidget;
    private boolean widgetLongPressTriggered;
    private int restorePublicPage = -1;
    /**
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
     * Compared against widget ids during rendering; a match opens that widget's editor once and
     * then resets it to 0.
     */
    private int selectWidgetAfterRender;
    /**
     * Stored as the frame's tag, pairing a widget id and its frame with the closure that selects
     * it.
     */
    private static final class WidgetEditTarget {
        final int id; final View frame; final Runnable showEditor;
        WidgetEditTarget(int id, View frame, Runnable showEditor) { this.id = id; this.frame = frame; this.showEditor = showEditor; }
    }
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
                    3
            );

            final int row = Math.min(
                    SecurePrefs.widgetRow(this, id),
                    4
            );

            final int widthCells = Math.min(
                    SecurePrefs.widgetColumns(this, id),
                    4 - column
            );

            final int heightCells = Math.min(
                    SecurePrefs.widgetRows(this, id),
                    5 - row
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
                selectWidgetAfterRender = 0;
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
                else width = Math.max(1, Math.min(4 - startColumn, Math.round((baseBounds[2] + dx) / (float) cellWidth)));
                if (top) { row = Math.max(0, Math.min(bottom - 1, Math.round((baseBounds[1] + dy) / (float) cellHeight))); height = bottom - row; }
                else height = Math.max(1, Math.min(5 - startRow, Math.round((baseBounds[3] + dy) / (float) cellHeight)));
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
                    int max = Build.VERSION.SDK_INT >= 31 && info.maxResizeWidth > 0 ? Math.max(min, info.maxResizeWidth / cellWidth) : 4;
                    width = Math.max(min, Math.min(max, width)); if (left) column = right - width;
                }
                if ((info.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) == 0) { row = startRow; height = currentHeight; }
                else {
                    int min = Math.max(1, (int) Math.ceil(Math.max(1, info.minResizeHeight) / (double) cellHeight));
                    int max = Build.VERSION.SDK_INT >= 31 && info.maxResizeHeight > 0 ? Math.max(min, info.maxResizeHeight / cellHeight) : 5;
                    height = Math.max(min, Math.min(max, height)); if (top) row = bottom - height;
                }
                int page = SecurePrefs.widgetPage(this, id);
                // A candidate that leaves the grid or fails isWidgetAreaAvailable returns early.
                // The frame and preview keep their last accepted state.
                if (column < 0 || row < 0 || column + width > 4 || row + height > 5 || !isWidgetAreaAvailable(page, row, column, width, height, id)) return true;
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
                int maxWidth = (left ? right : 4 - startColumn) * cellWidth;
                int maxHeight = (top ? bottom : 5 - startRow) * cellHeight;
                if (Build.VERSION.SDK_INT >= 31 && info.maxResizeWidth > 0) maxWidth = Math.min(maxWidth, info.maxResizeWidth);
                if (Build.VERSION.SDK_INT >= 31 && info.maxResizeHeight > 0) maxHeight = Math.min(maxHeight, info.maxResizeHeight);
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
            if (Build.VERSION.SDK_INT >= 31) {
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

}
