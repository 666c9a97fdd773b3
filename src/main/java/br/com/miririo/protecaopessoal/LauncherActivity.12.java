/*
 * Runs the launcher's per-app actions and widget binding. It keeps an in-memory list of installed
 * apps. Long-press menus, popup buttons and folder dialogs read that list, write the user's
 * choices through SecurePrefs, and then redraw the home pages, dock or drawer. Widget binding is a
 * two-step flow that spans activity results: an id is allocated and held in pendingWidgetId while
 * the bind and configure activities run. Popup actions always dismiss the current app popup before
 * running their own action.
 */
package br.com.miririo.protecaopessoal;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Home-screen activity whose helpers share the app list, the widget host and manager, and the open
 * popup or dialog.
 */
public final class LauncherActivity extends Activity {
    /**
     * Current launcher order of visible apps; currentAppOrder, indexInApps and the folder pickers
     * all read positions and candidates from it.
     */
    private final List<AppEntry> apps = new ArrayList<>();
    private AppWidgetHost widgetHost;
    private AppWidgetManager widgetManager;
    /**
     * Filter text of the home pages, reapplied when an app is removed so the current search
     * survives the redraw.
     */
    private String publicQuery = "";
    /**
     * -1 means the next widget has no stack to join; openWidgetsForPackage resets it before
     * opening the catalog.
     */
    private int pendingStackRoot = -1;
    /**
     * Widget id allocated but not yet finished; it stays set while the bind (4105) or configure
     * (4102) activity is running, and is INVALID_APPWIDGET_ID when nothing is pending.
     */
    private int pendingWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Dialog widgetCatalogDialog;
    /**
     * The app popup currently shown, if any; the popup action buttons and launchShortcut dismiss
     * it before acting.
     */
    private PopupWindow appPopup;
    /**
     * Its width, once laid out, sets the width of folder cells on the home pages.
     */
    private PagedAppsScrollView publicPagesScroll;

    /**
     * Leaves the two earlier callbacks empty, so listeners only need to implement
     * afterTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * A folder as shown in the UI: display name, member apps in order, and whether it belongs to
     * the app drawer rather than the home pages.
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
     * One launchable app: label shown to the user, package used as the key in every SecurePrefs
     * set and order list, and its icon.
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
     * Builds a tappable tile with a 34dp glyph over a 26dp single-line caption. On tap it closes
     * the popup first, so an action that opens a dialog or activity does not leave the popup
     * behind.
     */
    private View popupIconAction(String icon, String label, Runnable action) {
        LinearLayout button = Ui.column(this, Gravity.CENTER_HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        TextView glyph = Ui.text(this, icon, 22, -1, false);
        glyph.setGravity(Gravity.CENTER);
        button.addView(glyph, new LinearLayout.LayoutParams(-1, Ui.dp(this, 34)));
        TextView text = Ui.text(this, label, 10, -1, false);
        text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        text.setSingleLine(true);
        button.addView(text, new LinearLayout.LayoutParams(-1, Ui.dp(this, 26)));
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
     * request code 4105.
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
            startActivityForResult(bind, 4105);
        } catch (ActivityNotFoundException e) {
            widgetHost.deleteAppWidgetId(pendingWidgetId);
            pendingWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
    }

    /**
     * When the provider declares a configure activity, that activity is launched and the id is
     * kept pending until request 4102 returns. Otherwise the widget is finished at once.
     */
    private void configureOrFinishWidget(int appWidgetId) {
        AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(appWidgetId);
        if (info != null && info.configure != null) {
            pendingWidgetId = appWidgetId;
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            try {
                startActivityForResult(configure, 4102);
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
        TextView button = Ui.text(this, label, 12, -1, false);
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
     * giving A,B,C... no: giving A,C,B,D. Moving C right gives target 3, clamped to size 3, giving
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
        TextView back = Ui.text(this, "‹", 36, -1, false);
        back.setGravity(Gravity.CENTER);
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 50)));
        header.addView(Ui.text(this, "Criar pasta", 20, -1, true), new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1f));
        TextView create = Ui.text(this, "Criar", 14, Color.rgb(115, 205, 255), true);
        create.setGravity(Gravity.CENTER);
        header.addView(create, new LinearLayout.LayoutParams(Ui.dp(this, 66), Ui.dp(this, 50)));
        root.addView(header);

        EditText search = new EditText(this);
        search.setHint("Pesquisar aplicativos");
        search.setTextColor(-1);
        search.setHintTextColor(Color.rgb(155, 156, 164));
        search.setSingleLine(true);
        search.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        search.setBackground(Ui.rounded(Color.rgb(42, 43, 50), 0, 23, this));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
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
            TextView label = Ui.text(this, candidate.label, 15, -1, false);
            label.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1f);
            labelParams.setMargins(Ui.dp(this, 14), 0, 0, 0);
            row.addView(label, labelParams);
            if (index != 0) row.setOnClickListener(v -> box.setChecked(!box.isChecked()));
            list.addView(row, new LinearLayout.LayoutParams(-1, Ui.dp(this, 60)));
            boxes.add(box);
            rows.add(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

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
            dialog.getWindow().setLayout(-1, -1);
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
                    // The folder is saved under the typed name. Every member is then restored to
                    // the home screen, so apps removed earlier reappear inside it.
                    SecurePrefs.saveFolder(this, name.getText().toString(), packages);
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
        button.addView(label, new LinearLayout.LayoutParams(-1, -2));

        // Before the scroll view is measured its width is 0, so the display width minus 24dp is
        // used instead.
        int pageWidth = publicPagesScroll != null && publicPagesScroll.getWidth() > 0
                ? publicPagesScroll.getWidth()
                : getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24);
        // Four cells per page row, never narrower than 76dp. Example: a 1080px display at density
        // 3 gives 1008px before layout, 1008/4 = 252, which beats 228px (76dp).
        int cellWidth = Math.max(Ui.dp(this, 76), pageWidth / 4);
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
}
