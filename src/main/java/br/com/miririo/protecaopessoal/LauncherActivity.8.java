/*
 * Builds the launcher's dock, page indicators, app cells and app menus, and turns touches on those
 * cells into launches, long-press menus or drags. Installed apps are held as AppEntry records in
 * apps. The dock is computed from a stored order or from fallback package groups, filtered against
 * the discreet and hidden sets from SecurePrefs. Each cell tells tap, long press and drag apart
 * with its own small state arrays and a long-press runnable posted on the main-thread handler.
 * Multi-select mode, driven by selectingApps and selectedApps, rewires every cell to toggle
 * membership, so entering and leaving it rebuilds the current screen.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LauncherActivity extends Activity {

    /**
     * rebuildSelectionScreen only tells DRAWER apart from every other value, and createAppCell
     * uses PUBLIC to pick where it reads the available width.
     */
    private enum Screen {
        SETUP,
        PUBLIC,
        DRAWER,
        EDIT_HOME,
        UNLOCK,
        PRIVATE,
        CONFIG
    }

    /**
     * findApp compares on packageName and returns the first match, so two entries with the same
     * package can never both be found.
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
     * Bound to the main looper so long-press runnables posted from touch callbacks run on the UI
     * thread and can be cancelled later by reference.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AppEntry> apps = new ArrayList<>();
    /**
     * A LinkedHashSet keeps tap order and rejects duplicates, so a folder built from the selection
     * lists its apps in the order they were picked.
     */
    private final Set<String> selectedApps = new LinkedHashSet<>();

    private Screen screen;
    private LinearLayout drawerPageIndicator;
    private LinearLayout publicDockHost;
    private LinearLayout publicPageIndicator;
    private PagedAppsScrollView publicPagesScroll;
    private int lastPublicPage;
    /**
     * Set by renderPublicPageIndicator and used by updatePublicPageIndicator to clamp the active
     * page.
     */
    private int publicPageCount;

    private PopupWindow appPopup;
    private View publicRootView;
    private View drawerRootView;
    private TextView selectionCount;
    private boolean selectingApps;
    /**
     * -1 means there is no page to restore; rebuildSelectionScreen copies lastPublicPage here
     * before calling showPublic.
     */
    private int restorePublicPage = -1;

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
            // Width 0 with weight 1 and height -1 (MATCH_PARENT) share the row equally.
            publicDockHost.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
        }
        LinearLayout all = Ui.column(this, 2); all.setGravity(Gravity.CENTER);
        all.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0, 18, this)));
        ImageView allIcon = new ImageView(this); allIcon.setImageDrawable(new LauncherGlyph("apps", Color.WHITE));
        allIcon.setBackground(Ui.gradient(Color.rgb(53, 54, 67), Color.rgb(20, 21, 29), 22, this));
        allIcon.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        all.addView(allIcon, new LinearLayout.LayoutParams(Ui.dp(this, 62), Ui.dp(this, 62)));
        all.setContentDescription("Todos os aplicativos");
        all.setOnClickListener(v -> showDrawer());
        publicDockHost.addView(all, new LinearLayout.LayoutParams(0, -1, 1));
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
        cell.addView(label, new LinearLayout.LayoutParams(-1, -2));

        // Uses the live scroll view width when on the public screen and already laid out.
        // Otherwise it uses the display width minus 24dp.
        int totalWidth = screen == Screen.PUBLIC
                && publicPagesScroll != null
                && publicPagesScroll.getWidth() > 0
                ? publicPagesScroll.getWidth()
                : getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);

        // Four columns with a 76dp floor. For example, a 1080px width gives 270px per cell, while
        // narrow widths are raised to 76dp.
        int cellWidth = Math.max(Ui.dp(this, 76), totalWidth / 4);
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
        bar.addView(selectionCount, new LinearLayout.LayoutParams(0, -2, 1));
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
}
