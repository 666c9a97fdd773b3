/*
 * Builds the launcher's screens: paged public home pages, a paged app drawer, a plain four-column
 * grid, and the private shell with its two tabs. Home rendering collects folders first and then
 * loose apps from the persisted package sets. It places each item at its stored cell on a 5-row by
 * 4-column page, marking widget cells as blocked before placing icons, and reassigns and saves any
 * position that is invalid. The drawer lists folders and then the remaining apps in pages of 30.
 * The apps list, the appsLoading flag and the rendered-cell maps are shared by every render, and
 * each render rebuilds its host views from scratch.
 */
package br.com.miririo.protecaopessoal;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LauncherActivity extends Activity {
    /**
     * The screen field holds the current value, and the tab buttons compare against it so that
     * tapping the active tab does not rebuild it.
     */
    private enum Screen { SETUP, PUBLIC, DRAWER, EDIT_HOME, UNLOCK, PRIVATE, CONFIG }

    static final class AppEntry {
        final String label; final String packageName; final Drawable icon;
        AppEntry(String l, String p, Drawable i) { label = l; packageName = p; icon = i; }
    }

    /**
     * The three-argument constructor with drawerFolder true is only called by the drawer grid.
     * Home folders use the two-argument form, which passes false.
     */
    private static final class FolderEntry {
        final String name; final List<AppEntry> members; final boolean drawerFolder;
        FolderEntry(String n, List<AppEntry> m) { this(n, m, false); }
        FolderEntry(String n, List<AppEntry> m, boolean d) { name = n; members = m; drawerFolder = d; }
    }

    private Screen screen;

    private final List<AppEntry> apps = new ArrayList<>();
    private LinearLayout publicAppsHost, drawerAppsHost;
    private PagedAppsScrollView publicPagesScroll, drawerPagesScroll;
    /**
     * Maps the key from homeCellKey(page, row, column) to the package name, or to "folder:" plus
     * the folder name, of the item drawn there. renderPublicPages clears and refills it on every
     * call.
     */
    private final Map<String, String> renderedHomeCells = new HashMap<>();
    /**
     * Holds every home cell that cannot take a drop: cells covered by widgets plus cells holding
     * an icon or folder.
     */
    private final Set<String> renderedBlockedHomeCells = new HashSet<>();
    /**
     * appsLoading starts true, so renders show a ProgressBar until it is cleared. The three drag
     * and resize flags stop the size listener in measurePagesBeforeDrawing from redrawing during a
     * gesture.
     */
    private boolean appsLoading = true, drawerDragActive, widgetDragActive, widgetResizeInProgress;
    private String publicQuery = "";
    /**
     * -1 means no page to restore. The pre-draw listener in renderPublicPages uses the value once
     * and then resets it to -1.
     */
    private int restorePublicPage = -1;

    /**
     * Builds a header, a scrolling body and a bottom tab bar, installs them as the whole content
     * view, and returns the empty body column for the caller to fill. priActive decides which tab
     * gets the gradient highlight.
     */
    private LinearLayout createPrivateShell(String title, String subtitle, boolean priActive) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BACKGROUND); Ui.applyInsets(root);
        LinearLayout header = Ui.column(this, 20); header.setPadding(Ui.dp(this,20),Ui.dp(this,16),Ui.dp(this,20),Ui.dp(this,8)); addHeading(header, title, subtitle); root.addView(header);
        // The scroll view gets height 0 with weight 1, so it takes all space left between the
        // header and the 76dp tab bar.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); LinearLayout body = Ui.column(this, 18); body.setPadding(Ui.dp(this,18),Ui.dp(this,8),Ui.dp(this,18),Ui.dp(this,18)); scroll.addView(body, new FrameLayout.LayoutParams(-1,-2)); root.addView(scroll, new LinearLayout.LayoutParams(-1,0,1));

        LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL); tabs.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,10));
        tabs.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 20, this));
        Button pri = Ui.secondaryButton(this, "Privados"); Button cfg=Ui.secondaryButton(this,"Configurações");
        pri.setBackground(priActive ? Ui.ripple(Ui.gradient(Ui.BLUE,Ui.CYAN,15,this)) : Ui.ripple(Ui.rounded(Ui.SURFACE_ALT,Ui.BORDER,15,this)));
        cfg.setBackground(!priActive ? Ui.ripple(Ui.gradient(Ui.BLUE,Ui.CYAN,15,this)) : Ui.ripple(Ui.rounded(Ui.SURFACE_ALT,Ui.BORDER,15,this)));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1); p.setMargins(0,0,Ui.dp(this,5),0); tabs.addView(pri,p);
        LinearLayout.LayoutParams c=new LinearLayout.LayoutParams(0,-1,1); c.setMargins(Ui.dp(this,5),0,0,0); tabs.addView(cfg,c);
        pri.setOnClickListener(x -> { if (screen != Screen.PRIVATE) showPrivate(); }); cfg.setOnClickListener(x -> { if (screen != Screen.CONFIG) showConfig(); });
        root.addView(tabs, new LinearLayout.LayoutParams(-1,Ui.dp(this,76)));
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
        if (appsLoading) { host.addView(new ProgressBar(this), new LinearLayout.LayoutParams(-1,Ui.dp(this,48))); return; }
        String search=normalize(query); Set<String> private_=SecurePrefs.discreetPackages(this), hidden = SecurePrefs.hiddenPackages(this);
        Set<String> dock = privateGrid ? new HashSet<>() : dockPackages();
        GridLayout grid=new GridLayout(this); grid.setColumnCount(4); int visible=0;
        for(AppEntry app:apps) {
            // privateGrid != contains keeps exactly the apps whose discreet membership equals
            // privateGrid. Public grids also drop dock apps, and both kinds drop hidden apps.
            if(hidden.contains(app.packageName)||(!privateGrid && dock.contains(app.packageName))||privateGrid!=private_.contains(app.packageName)||!matches(search,app)) continue;
            grid.addView(createAppCell(app)); visible++;
        }
        if(visible==0){ TextView empty=Ui.text(this,privateGrid?"Nenhum aplicativo discreto selecionado. Abra Configurações para escolher.":"Nenhum aplicativo encontrado.",14,Ui.MUTED,false); empty.setGravity(Gravity.CENTER); empty.setPadding(Ui.dp(this,12),Ui.dp(this,28),Ui.dp(this,12),Ui.dp(this,28)); host.addView(empty); }
        else host.addView(grid,new LinearLayout.LayoutParams(-1,-2));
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
            publicAppsHost.addView(loading, new LinearLayout.LayoutParams(pageWidth, -1));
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
            int cellWidth = pageWidth / 4, cellHeight = gridHeight / 5;
            boolean[][] usedCells = new boolean[5][4];
            // Widgets are placed first and mark their cells in usedCells, so icons placed
            // afterwards are treated as invalid there and moved.
            addGridWidgets(page, pageIndex, cellWidth, cellHeight, usedCells);
            for (int reservedRow = 0; reservedRow < 5; reservedRow++)
                for (int reservedColumn = 0; reservedColumn < 4; reservedColumn++)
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
                        || cell[1] < 0 || cell[1] >= 5 || cell[2] < 0 || cell[2] >= 4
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
                empty.setGravity(Gravity.CENTER); page.addView(empty, new FrameLayout.LayoutParams(pageWidth, -1));
            }
            setHomePageDropTarget(page);
            publicAppsHost.addView(page, new LinearLayout.LayoutParams(pageWidth, -1));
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
        for (int rows = 0; rows < 5; rows++) for (int columns = 0; columns < 4; columns++) {
            if (usedCells[rows][columns]) continue;
            boolean occupied = false;
            for (Map.Entry<String, int[]> stored : cellsByPackage.entrySet()) {
                int[] cell = stored.getValue();
                occupied = movablePackages.contains(stored.getKey()) && !stored.getKey().equals(ignoredPackage)
                        && cell != null && cell.length >= 3 && cell[0] == pageIndex
                        && cell[1] == rows && cell[2] == columns;
                if (occupied) break;
            }
            if (!occupied) return new int[] {pageIndex, rows, columns};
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
                private_ = SecurePrefs.discreetPackages(this), hidden = SecurePrefs.hiddenPackages(this);
        for (AppEntry app : apps) if (!removed.contains(app.packageName) && !private_.contains(app.packageName)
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
        Set<String> private_ = SecurePrefs.discreetPackages(this), hidden = SecurePrefs.hiddenPackages(this);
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
                    if (app != null && !private_.contains(packageName) && !hidden.contains(packageName)) {
                    members.add(app); folderApps.add(packageName); if (matches(search,app)) match=true;
                }
            }
            if (!members.isEmpty() && match) items.add(new FolderEntry(folder.getKey(), members, true));
        }
        for (AppEntry app : apps) if (!private_.contains(app.packageName) && !hidden.contains(app.packageName) && !folderApps.contains(app.packageName) && matches(search,app)) items.add(app);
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
            drawerAppsHost.addView(page, new LinearLayout.LayoutParams(pageWidth, -1));
        }
        // When there are no items, the single empty page is replaced by a message as wide as one
        // page.
        if (items.isEmpty()) { drawerAppsHost.removeAllViews(); TextView empty = Ui.text(this, "Nenhum aplicativo encontrado.", 14, Color.rgb(220,222,228), false); empty.setGravity(Gravity.CENTER); drawerAppsHost.addView(empty, new LinearLayout.LayoutParams(pageWidth,-1)); }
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
        TextView label=Ui.text(this,app.label,11,Color.WHITE,false); label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END); label.setShadowLayer(3,0,1,Color.argb(180,0,0,0)); cell.addView(label,new LinearLayout.LayoutParams(-1,-2));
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
        GridLayout preview=new GridLayout(this); preview.setColumnCount(3); preview.setBackground(Ui.rounded(Color.argb(145,230,232,245),0,16,this)); int previewSize=Math.min(Ui.dp(this,50),rowHeight-Ui.dp(this,32)); preview.setPadding(Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,5)); int inner=(previewSize-Ui.dp(this,16))/3; for(int i=0;i<Math.min(9,folder.members.size());i++){ ImageView mini=new ImageView(this); mini.setImageDrawable(folder.members.get(i).icon); GridLayout.LayoutParams p=new GridLayout.LayoutParams(); p.width=inner;p.height=inner;p.setMargins(Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1)); preview.addView(mini,p);} cell.addView(preview,new LinearLayout.LayoutParams(previewSize,previewSize)); TextView label=Ui.text(this,folder.name,11,Color.WHITE,false); label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END); cell.addView(label,new LinearLayout.LayoutParams(-1,-2)); GridLayout.LayoutParams params=new GridLayout.LayoutParams(); params.width=pageWidth/5; params.height=rowHeight; cell.setLayoutParams(params); cell.setOnClickListener(v->openFolder(folder)); cell.setOnLongClickListener(v->{ showFolderActions(cell,new String[]{"Abrir","Apagar pasta"},new Runnable[]{()->openFolder(folder),()->{SecurePrefs.removeDrawerFolder(this,folder.name);renderDrawerGrid();}}); return true; }); return cell;
    }
}
