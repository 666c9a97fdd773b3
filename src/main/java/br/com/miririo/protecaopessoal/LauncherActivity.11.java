/*
 * Handles the home screen's icon drag and drop and the app long-press menu. A drag ends in
 * finishDrawerDrag, which takes the last pointer position and the cell picked by
 * showDragTargetOutline, then saves the result through SecurePrefs as a dock order, a
 * page/row/column position or a folder. Pages are 4 columns by 5 rows. Cells are keyed
 * "page:row:column" in renderedHomeCells and renderedBlockedHomeCells, which this code only reads.
 * Drag state is kept in fields that finishDrawerDrag clears before it applies a drop, and a page
 * added for the drag is removed again by removeUnusedDragPage if nothing lands on it.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LauncherActivity extends Activity {
    /**
     * Menu currently on screen; it is dismissed before a new one is built, so only one is ever
     * open.
     */
    private PopupWindow appPopup;
    /**
     * True when the drag added pages beyond dragOriginalPageCount, which removeUnusedDragPage may
     * take back.
     */
    private boolean dragCreatedPage;
    private boolean dragEdgePagingArmed;
    private int dragOriginalPageCount;
    private float dragRawX;
    private float dragRawY;
    /**
     * True when the dragged icon came from the dock; it decides whether the dock order is edited
     * on drop, and every exit of finishDrawerDrag resets it.
     */
    private boolean dragSourceDock;
    private View dragSourceView;
    /**
     * Set by showDragTargetOutline when the hovered cell is blocked but has no occupant; a drop on
     * such a cell is refused.
     */
    private boolean dragTargetIsWidget;
    private View dragTargetOutline;
    private int dragTargetPage;
    private boolean drawerDragActive;
    private AppEntry drawerDragEntry;
    private PopupWindow drawerDragPopup;
    /**
     * Page shown when the Widgets action was chosen, derived from the scroll offset.
     */
    private int pendingWidgetPage;
    private LinearLayout publicAppsHost;
    private LinearLayout publicDockHost;
    private int publicPageCount;
    private PagedAppsScrollView publicPagesScroll;

    /**
     * Cell key to occupant key, where the occupant is a package name or "folder:<name>".
     */
    private final Map<String, String> renderedHomeCells = new HashMap<>();
    /**
     * Keys of cells that cannot take a new icon; a blocked cell may still have an occupant in
     * renderedHomeCells.
     */
    private final Set<String> renderedBlockedHomeCells = new HashSet<>();
    /**
     * -1 means no hovered cell was recorded, so finishDrawerDrag works out row and column from the
     * raw pointer position instead.
     */
    private int dragTargetRow = -1;
    private int dragTargetColumn = -1;
    private final List<View> dragGridOutlines = new ArrayList<>();
    /**
     * Page whose faint slot grid is drawn, or -1; it lets the grid be built once per page rather
     * than on every move.
     */
    private int dragGridPage = -1;
    /**
     * Page to scroll back to after the next render; -1 means none requested.
     */
    private int restorePublicPage = -1;

    /**
     * Immutable label, package and icon for one launchable app.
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
                int pageWidth = Math.max(1, publicPagesScroll.getWidth() / 4);
                int pageHeight = Math.max(1, publicPagesScroll.getHeight() / 5);
                int col = dragTargetColumn >= 0 ? dragTargetColumn : Math.max(0, Math.min(3, (int) ((dragRawX - loc[0]) / pageWidth)));
                int row = dragTargetRow >= 0 ? dragTargetRow : Math.max(0, Math.min(4, (int) ((dragRawY - loc[1]) / pageHeight)));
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
        int itemWidth = Math.max(1, publicPagesScroll.getWidth() / 4);
        int itemHeight = Math.max(1, publicPagesScroll.getHeight() / 5);
        // Slot size is min(cell width − 8dp, 76dp) but never below 58dp: a 90dp cell gives 76dp, a
        // 60dp cell gives 58dp, since the outer max runs last.
        int size = Math.max(Ui.dp(this, 58), Math.min(itemWidth - Ui.dp(this, 8), Ui.dp(this, 76)));
        int col = Math.max(0, Math.min(3, (int) ((rawX - loc[0]) / itemWidth)));
        int row = Math.max(0, Math.min(4, (int) ((rawY - loc[1]) / itemHeight)));
        // Remembered so finishDrawerDrag drops into exactly the highlighted cell.
        dragTargetRow = row;
        dragTargetColumn = col;
        String key = homeCellKey(page, row, col);
        String target = renderedHomeCells.get(key);
        dragTargetIsWidget = renderedBlockedHomeCells.contains(key) && target == null;
        FrameLayout frame = (FrameLayout) pageView;
        // The slot grid is rebuilt only on a page change; clearDragTargetOutline also resets
        // dragGridPage so a later hover builds it again.
        if (dragGridPage != page) {
            clearDragTargetOutline();
            dragGridPage = page;
            String draggedKey = drawerDragEntry == null ? null : drawerDragEntry.packageName;
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 4; c++) {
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
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 4; column++) {
                String key = homeCellKey(page, row, column);
                String target = renderedHomeCells.get(key);
                if (!renderedBlockedHomeCells.contains(key) || (movingPackage != null && movingPackage.equals(target))) return true;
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
            // Flips home membership; this action does not re-render by itself.
            actions.addView(popupIconAction(onPublicHome ? "−" : "+", onPublicHome ? "Remover" : "Adicionar", () -> { SecurePrefs.setHomePackage(this, app.packageName, !onPublicHome); SecurePrefs.setRemovedFromHome(this, app.packageName, onPublicHome); }), popupActionParams());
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
        menu.addView(actions, new LinearLayout.LayoutParams(-1, Ui.dp(this, 68)));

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
}
