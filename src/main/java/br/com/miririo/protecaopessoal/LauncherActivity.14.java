/*
 * Runs a home-screen launcher. It keeps folder membership and home-grid positions in SecurePrefs
 * consistent when apps leave folders, when folders are renamed or deleted, and when freed apps
 * need an open cell. A single background executor queries launchable activities and reuses cached
 * labels and icons keyed by package, activity and locale. It sorts the result and posts it to the
 * main thread, where a generation counter drops stale loads before the active screen is redrawn.
 * Apps marked in authPackages go to the unlock screen instead of launching, and a new PIN is
 * checked before it is saved.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.text.Collator;
import java.util.ArrayList;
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
  /**
   * Identifies the active view; loadApps reads it to choose which host to redraw and which cached
   * root view to discard.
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
   * Immutable snapshot of one launchable app. It does not override equals, so two entries are
   * equal only when they are the same instance, as happens when both come from iconCache.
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
   * Bound to the main looper so the delayed refresh runs on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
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
   * homeCellKey values that assignPackageToFreeCell must never fill.
   */
  private final Set<String> renderedBlockedHomeCells = new HashSet<>();
  /**
   * Starts true so the settings list shows a spinner until the first load finishes.
   */
  private boolean appsLoading = true;
  private Screen screen;
  private String privateQuery = "";
  private String configQuery = "";
  private LinearLayout publicAppsHost;
  private LinearLayout privateAppsHost;
  private LinearLayout configAppsHost;
  private View publicRootView;
  private View drawerRootView;
  private AppEntry pendingProtectedApp;
  /**
   * Kept in a field so scheduleAppRefresh can cancel a pending run with removeCallbacks.
   */
  private final Runnable appRefresh = () -> loadApps(false);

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
    List<String> apps = new ArrayList<>();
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
        apps.add(packageName);
      }
    }
    // Must be written before the loop below, because assignPackageToFreeCell reads positions back
    // from SecurePrefs.
    SecurePrefs.writeHomePositions(this, positions);
    for (String packageName : apps) {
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
      for (int row = 0; row < 5; row++) {
        for (int column = 0; column < 4; column++) {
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
      host.addView(new ProgressBar(this), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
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
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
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
}
