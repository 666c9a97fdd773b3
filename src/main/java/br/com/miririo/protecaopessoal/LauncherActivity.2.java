/*
 * Builds the launcher's app drawer and the menus and dialogs reached from it: a horizontally
 * paged, searchable app grid over a themed or blurred wallpaper background, plus sorting, page
 * cleanup, home customisation and widget listing. The field screen records which screen is
 * current, and showDrawer compares the previous value to decide between reusing the cached
 * drawerRootView (coming from PUBLIC) and rebuilding the whole view tree. publicQuery keeps the
 * search text across rebuilds, so a rebuilt drawer restores the last query. Order changes are
 * saved through SecurePrefs.setLauncherOrder and then applied by calling loadApps(false).
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LauncherActivity extends Activity {
    /**
     * The screens the activity switches between; showDrawer reads the old value before overwriting
     * it, so it can tell whether the user is coming from PUBLIC.
     */
    private enum Screen { SETUP, PUBLIC, DRAWER, EDIT_HOME, UNLOCK, PRIVATE, CONFIG }

    /**
     * One launchable app. packageName is the key that is matched against the hidden and discreet
     * sets and written into the saved order, and label is what the alphabetical sort compares.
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
     * Bound to the main looper; showDrawer removes clockUpdater from it, so clock updates don't
     * keep firing while the drawer is shown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The order of this list is the starting order for both cleanDrawerPages and the alphabetical
     * sort; each saves a new order and then calls loadApps(false).
     */
    private final List<AppEntry> apps = new ArrayList<>();

    private Screen screen;
    private AppWidgetManager widgetManager;
    /**
     * Starts empty rather than null, so the first setText and setSelection work; every keystroke
     * in the drawer field overwrites it.
     */
    private String publicQuery = "";
    /**
     * Page index of the public screen, saved from its scroll offset when leaving PUBLIC for the
     * drawer.
     */
    private int lastPublicPage;
    private View publicRootView;
    private PagedAppsScrollView publicPagesScroll;
    private EditText publicSearchField;
    /**
     * Cached drawer tree, reused as-is only when switching from PUBLIC; every other path rebuilds
     * it and replaces this reference.
     */
    private View drawerRootView;
    private PagedAppsScrollView drawerPagesScroll;
    private LinearLayout drawerAppsHost;
    private LinearLayout drawerPageIndicator;
    private TextView drawerHomeTarget;
    /**
     * Read only when the drawer is rebuilt, so a reused cached view keeps whatever selection bar
     * it was built with.
     */
    private boolean selectingApps;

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
        searchBar.addView(field, new LinearLayout.LayoutParams(0, -1, 1));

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
        root.addView(topBar, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));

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
                ViewGroup.LayoutParams.WRAP_CONTENT, -1));
        // Zero height with weight 1 gives the pager all the vertical space left between the top
        // bar and the indicator and search bar below it.
        root.addView(drawerPagesScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        drawerPageIndicator = new LinearLayout(this);
        drawerPageIndicator.setGravity(Gravity.CENTER);
        root.addView(drawerPageIndicator, new LinearLayout.LayoutParams(-1, Ui.dp(this, 22)));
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
            menu.addView(item, new LinearLayout.LayoutParams(-1, Ui.dp(this, 58)));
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
            startActivityForResult(voice, 4103);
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
                    int source2 = first[Math.max(0, Math.min(height - 1, y + dy)) * width
                            + Math.max(0, Math.min(width - 1, x + dx))];
                    red += Color.red(source2);
                    green += Color.green(source2);
                    blue += Color.blue(source2);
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
            File wallpaper = new File(getFilesDir(), "launcher_wallpaper.jpg");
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

    /**
     * Empty bodies for the two earlier callbacks, so a subclass only has to implement
     * afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
    }

}
