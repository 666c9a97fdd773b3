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
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LauncherActivity extends Activity {

    /**
     * Main-thread handler, so work finished on the executor can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so preview images load one at a time in the order they were
     * requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Screen screen;
    private PagedAppsScrollView publicPagesScroll;
    private AppWidgetManager widgetManager;
    private AppWidgetHost widgetHost;
    private Dialog widgetCatalogDialog;
    private int pendingWidgetPage;
    /**
     * Owner id of the stack a new widget should join; -1 means the widget goes on a page instead.
     */
    private int pendingStackRoot = -1;
    private int pendingWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private int lastPublicPage = 0;
    /**
     * Page the next public render should scroll to; -1 means none is pending.
     */
    private int restorePublicPage = -1;
    /**
     * Widget id to show as selected after the next render, or INVALID_APPWIDGET_ID for none.
     */
    private int selectWidgetAfterRender = AppWidgetManager.INVALID_APPWIDGET_ID;

    private enum Screen { SETUP, PUBLIC, DRAWER, EDIT_HOME, UNLOCK, PRIVATE, CONFIG }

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
        search.setHintTextColor(-7829368);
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
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        dialog.setContentView(root);
        dialog.show();
        root.requestApplyInsets();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(-1, -1);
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
                    TextView name = Ui.text(this, String.valueOf(preview.loadLabel(pm)), 12, -1, true);
                    name.setGravity(Gravity.CENTER);
                    name.setMaxLines(2);
                    tile.addView(name, new LinearLayout.LayoutParams(-1, Ui.dp(this, 36)));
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
            content.addView(sheet, new LinearLayout.LayoutParams(-1, -2));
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
                row.addView(appName, new LinearLayout.LayoutParams(0, -2, 1f));
                // The count on the right is the number of widgets that app offers after any stack
                // filtering.
                row.addView(Ui.text(this, String.valueOf(widgets.size()), 14, -7829368, false));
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
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 1));
                dividerParams.leftMargin = Ui.dp(this, 55);
                sheet.addView(divider, dividerParams);
            }
            // Each matching app adds a row, cards and a divider, so the sheet is empty only when
            // no app matched.
            if (sheet.getChildCount() == 0) {
                sheet.addView(Ui.text(this, "Nenhum widget encontrado", 15, -12303292, false));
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
        TextView name = Ui.text(this, String.valueOf(info.loadLabel(getPackageManager())), 14, -12303292, true);
        name.setGravity(Gravity.CENTER);
        card.addView(name);
        // targetCellWidth and targetCellHeight exist only from API 31; on older releases both stay
        // 0 and no size line is shown.
        int cellsWide = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? info.targetCellWidth : 0;
        int cellsHigh = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? info.targetCellHeight : 0;
        if (cellsWide > 0 && cellsHigh > 0) {
            card.addView(Ui.text(this, cellsWide + " × " + cellsHigh, 12, -7829368, false));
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
            preview.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9f), -2);
        }
        // Close the catalog too once a widget is being bound
        preview.setOnDismissListener(d -> { if (pendingWidgetId != 0) catalog.dismiss(); });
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
        int width = Math.max(1, publicPagesScroll.getWidth() / 4) * SecurePrefs.widgetColumns(this, owner);
        int height = Math.max(1, publicPagesScroll.getHeight() / 5) * SecurePrefs.widgetRows(this, owner);
        // A widget that can resize in an axis needs only its minimum resize size there, otherwise
        // its minimum size; a non-resizable 600 px-wide widget fails the 540 px stack above.
        int needWidth = (info.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0 ? info.minResizeWidth : info.minWidth;
        int needHeight = (info.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0 ? info.minResizeHeight : info.minHeight;
        // From API 31 the area must also not exceed a positive maximum resize size; a maximum of 0
        // or less sets no limit.
        return width >= needWidth && height >= needHeight
                && (Build.VERSION.SDK_INT < 31 || info.maxResizeWidth <= 0 || width <= info.maxResizeWidth)
                && (Build.VERSION.SDK_INT < 31 || info.maxResizeHeight <= 0 || height <= info.maxResizeHeight);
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
        int cellWidth = Math.max(1, (getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24)) / 4);
        int cellHeight = publicPagesScroll != null && publicPagesScroll.getHeight() > 0 ? publicPagesScroll.getHeight() / 5 : Ui.dp(this, 100);
        // Columns come from targetCellWidth on API 31+, else from minWidth rounded up to whole
        // cells, clamped to 1..4. For example, minWidth 500 with 264 px cells gives ceil(1.89) = 2
        // columns.
        int columns = Math.max(1, Math.min(4, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.targetCellWidth > 0 ? info.targetCellWidth : (int) Math.ceil((double) info.minWidth / cellWidth)));
        // Rows are found the same way and clamped to 1..5.
        int rows = Math.max(1, Math.min(5, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.targetCellHeight > 0 ? info.targetCellHeight : (int) Math.ceil((double) info.minHeight / cellHeight)));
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
            int width = Math.max(Ui.dp(this, 150), columns * pageWidth / 4);
            int height = Ui.dp(this, rows * 58);
            AppWidgetHostView view = widgetHost.createView(this, id, info);
            view.setAppWidget(id, info);
            float density = getResources().getDisplayMetrics().density;
            // The size is passed in dp, so pixels are divided by density; the minimum and maximum
            // are the same size.
            view.updateAppWidgetSize(new Bundle(), Math.round(width / density), Math.round(height / density), Math.round(width / density), Math.round(height / density));
            FrameLayout holder = new FrameLayout(this);
            holder.addView(view, new FrameLayout.LayoutParams(-1, -1));
            // The edit button starts hidden; the resize grip starts hidden too and only appears
            // after a long press.
            TextView edit = Ui.text(this, "⋮", 24, -1, true); edit.setGravity(Gravity.CENTER); edit.setVisibility(View.GONE);
            edit.setBackground(Ui.rounded(Color.argb(210, 35, 36, 41), -1, 18, this));
            holder.addView(edit, new FrameLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36), Gravity.TOP | Gravity.END));
            TextView resizeGrip = Ui.text(this, "●", 22, -1, false); resizeGrip.setGravity(Gravity.CENTER); resizeGrip.setVisibility(View.GONE);
            resizeGrip.setBackground(Ui.rounded(Color.rgb(45,105,235),-1,20,this));
            holder.addView(resizeGrip, new FrameLayout.LayoutParams(Ui.dp(this,38), Ui.dp(this,38), Gravity.BOTTOM | Gravity.END));
            // A long press on the frame or on the widget shows the actions, reveals the resize
            // grip and tints the frame.
            Runnable actions = () -> { showWidgetActions(holder, id, info); resizeGrip.setVisibility(View.VISIBLE);
                holder.setBackground(Ui.rounded(Color.argb(20,255,255,255),-1,8,this));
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

    /**
     * Leaves the two unused callbacks empty, so a subclass only writes afterTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

}
