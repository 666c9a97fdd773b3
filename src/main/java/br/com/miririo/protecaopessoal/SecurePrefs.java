/*
 * Keeps the app's private settings in one SharedPreferences file opened in private mode: the PIN
 * hash and lockout state, the remote link credentials, and the launcher layout (home apps and
 * positions, dock, folders, widget placement and stacks, theme). Every method is static and
 * fetches the file again through values, so no state is held in memory between calls. Set readers
 * return fresh HashSet copies, and most updates read the stored value, change the copy and write
 * the whole value back. Ordered or structured data is packed into single strings using newline,
 * '|' and ',' separators. Most writes use apply, but saving the remote link and resealing a legacy
 * secret use commit so that a failed write can be detected.
 */
package br.com.miririo.protecaopessoal;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class SecurePrefs {
    /**
     * Name of the preferences file that holds every key in this class; changing it leaves all
     * existing settings behind in the old file.
     */
    private static final String FILE = "device_owner_private_settings";
    /**
     * PBKDF2 iteration count used by derive; changing it makes every stored PIN hash stop
     * matching, because the count is not saved with the hash.
     */
    private static final int ITERATIONS = 150_000;
    private static final String PIN_SALT = "pin_salt";
    private static final String PIN_HASH = "pin_hash";
    private static final String FAILED_ATTEMPTS = "failed_attempts";
    private static final String BLOCKED_UNTIL = "blocked_until";
    private static final String HIDDEN_PACKAGES = "hidden_packages";

    private SecurePrefs() {
    }

    /**
     * The link counts only when consent is granted and both the id and the decrypted secret are
     * non-empty; because remoteDeviceSecret may rewrite a legacy value, this check can write to
     * storage too.
     */
    static boolean isRemoteLinked(Context context) {
        return PrivacyConsent.granted(context)
                && !values(context).getString(REMOTE_DEVICE_ID, "").isEmpty()
                && !remoteDeviceSecret(context).isEmpty();
    }

    /**
     * Returns "" when no link was saved or after clearRemoteLink.
     */
    static String remoteDeviceId(Context context) {
        return values(context).getString(REMOTE_DEVICE_ID, "");
    }

    // Values without the "ks1:" prefix are legacy plaintext; they are sealed and rewritten on first read.
    static synchronized String remoteDeviceSecret(Context context) {
        // Any failure while opening or sealing falls through to "", so callers see a broken secret
        // the same way as an absent one.
        String stored = values(context).getString(REMOTE_DEVICE_SECRET, "");
        if (stored.isEmpty()) return "";
        try {
            if (stored.startsWith(LocalCredentialCipher.PREFIX)) return LocalCredentialCipher.open(stored);
            String encrypted = LocalCredentialCipher.seal(stored);
            // commit is used so the plaintext is handed back only if the sealed form really
            // replaced it; if the write fails the method returns "" instead.
            return values(context).edit().putString(REMOTE_DEVICE_SECRET, encrypted).commit() ? stored : "";
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Seals the secret before storing it, and stores null or empty as "" without sealing; id and
     * secret are written in one commit so neither is saved without the other.
     */
    static void saveRemoteLink(Context context, String deviceId, String deviceSecret) {
        String stored;
        try {
            stored = deviceSecret == null || deviceSecret.isEmpty()
                    ? ""
                    : LocalCredentialCipher.seal(deviceSecret);
        } catch (Exception error) {
            // A sealing failure is rethrown unchecked, so nothing has been written yet when this
            // is raised.
            throw new IllegalStateException("Não foi possível proteger o vínculo neste aparelho.", error);
        }
        // commit returns false when the write fails, which is turned into an exception so the
        // caller knows the link was not kept.
        if (!values(context).edit()
                .putString(REMOTE_DEVICE_ID, deviceId == null ? "" : deviceId)
                .putString(REMOTE_DEVICE_SECRET, stored)
                .commit()) {
            throw new IllegalStateException("Não foi possível salvar o vínculo.");
        }
    }

    static void clearRemoteLink(Context context) {
        // Removes both keys together; apply means the removal may reach disk after this returns,
        // although reads in the same process already see it.
        values(context).edit().remove(REMOTE_DEVICE_ID).remove(REMOTE_DEVICE_SECRET).apply();
    }

    /**
     * Every accessor goes through here, so all keys in this class share one file and one in-memory
     * cache.
     */
    private static SharedPreferences values(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static boolean hasPin(Context context) {
        // Presence of the hash alone decides whether a PIN exists; the salt is assumed to have
        // been written alongside it by savePin.
        return values(context).contains(PIN_HASH);
    }

    static void savePin(Context context, String pin) {
        // Accepts only 4 to 8 ASCII digits, e.g. "1234" passes while "12a4" or "123" throw before
        // anything is stored.
        if (pin == null || !pin.matches("\\d{4,8}")) {
            throw new IllegalArgumentException("O PIN deve conter de 4 a 8 números");
        }

        // A new random 16-byte salt per save means the same PIN gives a different stored hash each
        // time it is set.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = derive(pin, salt);
        // Setting a new PIN also resets the failure counter and any lockout in the same edit.
        values(context).edit()
                .putString(PIN_SALT, Base64.getEncoder().encodeToString(salt))
                .putString(PIN_HASH, Base64.getEncoder().encodeToString(hash))
                .putInt(FAILED_ATTEMPTS, 0)
                .putLong(BLOCKED_UNTIL, 0L)
                .apply();
    }

    static boolean verifyPin(Context context, String pin) {
        // The format rules of savePin are not checked here; any non-empty input is hashed and
        // compared.
        if (pin == null || pin.isEmpty()) return false;
        String saltText = values(context).getString(PIN_SALT, null);
        String hashText = values(context).getString(PIN_HASH, null);
        // Returns false if either value is missing, e.g. when no PIN was ever saved.
        if (saltText == null || hashText == null) return false;
        try {
            byte[] expected = Base64.getDecoder().decode(hashText);
            // Recomputes the hash with the stored salt; a match needs the same PIN, salt and
            // ITERATIONS.
            byte[] actual = derive(pin, Base64.getDecoder().decode(saltText));
            // Compares the two 32-byte arrays in full instead of stopping at the first differing
            // byte.
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Runs PBKDF2 with HMAC-SHA256 over the PIN characters and salt, asking for a 256-bit key, so
     * the result is 32 bytes.
     */
    private static byte[] derive(String pin, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } catch (GeneralSecurityException e) {
            // An unavailable algorithm is turned into an unchecked exception, so savePin and
            // verifyPin throw instead of returning a result.
            throw new IllegalStateException("Falha ao proteger o PIN", e);
        } finally {
            // Runs on success and failure alike and wipes the spec's internal copy of the PIN
            // characters.
            spec.clearPassword();
        }
    }

    static long blockedRemaining(Context context) {
        // Remaining lockout in milliseconds; with no block stored (0) or one already expired, the
        // difference is negative and max turns it into 0.
        return Math.max(0, values(context).getLong(BLOCKED_UNTIL, 0) - System.currentTimeMillis());
    }

    // From the fifth failure on, the lockout doubles from 30 s up to 16 minutes.
    static void recordFailure(Context context) {
        SharedPreferences preferences = values(context);
        // The counter stops at 20, so repeated failures cannot grow it without limit; the cap does
        // not change the delay, which tops out at the tenth failure.
        int attempts = Math.min(20, preferences.getInt(FAILED_ATTEMPTS, 0) + 1);
        long blockedUntil = 0L;
        if (attempts >= 5) {
            // Trace: the 5th failure gives steps 0 and 30 s, the 6th gives 60 s, the 7th 120 s,
            // and the 10th or later gives steps 5, i.e. 30 000 × 32 = 960 000 ms.
            int steps = Math.min(5, attempts - 5);
            long delay = 30_000L * (1L << steps);
            blockedUntil = System.currentTimeMillis() + delay;
        }
        // The first four failures write blockedUntil 0, so they count toward the limit without
        // locking anything.
        preferences.edit()
                .putInt(FAILED_ATTEMPTS, attempts)
                .putLong(BLOCKED_UNTIL, blockedUntil)
                .apply();
    }

    /**
     * Resets counter and lockout together; it is up to the caller to run this after a successful
     * verifyPin.
     */
    static void clearFailures(Context context) {
        values(context).edit().putInt(FAILED_ATTEMPTS, 0).putLong(BLOCKED_UNTIL, 0L).apply();
    }

    static Set<String> hiddenPackages(Context context) {
        // The set that getStringSet returns must not be modified, so it is copied into a new
        // HashSet that callers may change freely.
        Set<String> stored = values(context).getStringSet(HIDDEN_PACKAGES, Collections.emptySet());
        return new HashSet<>(stored == null ? Collections.emptySet() : stored);
    }

    static void setHiddenPackages(Context context, Set<String> packages) {
        // Stores a copy so later changes to the caller's set do not reach the stored value.
        values(context).edit().putStringSet(HIDDEN_PACKAGES, new HashSet<>(packages)).apply();
    }

    /**
     * Read-modify-write of the whole set: adding an existing name or removing an absent one leaves
     * the stored set unchanged.
     */
    static void rememberHidden(Context context, String packageName, boolean hidden) {
        Set<String> packages = hiddenPackages(context);
        if (hidden) {
            packages.add(packageName);
        } else {
            packages.remove(packageName);
        }
        setHiddenPackages(context, packages);
    }

    private static final String HIDDEN_LABEL_PREFIX = "hidden_label_";

    /**
     * Ignores null names and blank labels; labels are stored trimmed under a per-package key.
     */
    static void rememberHiddenLabel(Context context, String packageName, String label) {
        if (packageName == null || label == null || label.trim().isEmpty()) return;
        values(context).edit().putString(HIDDEN_LABEL_PREFIX + packageName, label.trim()).apply();
    }

    static String hiddenLabel(Context context, String packageName) {
        // With no label saved, the package name itself is returned as the display text.
        return values(context).getString(HIDDEN_LABEL_PREFIX + packageName, packageName);
    }

    /**
     * Only the label is removed; membership in the hidden set is managed separately by
     * rememberHidden.
     */
    static void removeHiddenLabel(Context context, String packageName) {
        values(context).edit().remove(HIDDEN_LABEL_PREFIX + packageName).apply();
    }

    private static final String DISCREET_PACKAGES = "discreet_packages";

    static Set<String> discreetPackages(Context context) {
        Set<String> stored = values(context).getStringSet(DISCREET_PACKAGES, Collections.emptySet());
        return new HashSet<>(stored == null ? Collections.emptySet() : stored);
    }

    static void setDiscreet(Context context, String packageName, boolean enabled) {
        // The app's own package is never added or removed, and a null name is ignored.
        if (packageName == null || packageName.equals(context.getPackageName())) return;
        Set<String> packages = discreetPackages(context);
        if (enabled) packages.add(packageName);
        else packages.remove(packageName);
        // packages is already a copy made by discreetPackages, so it can be stored directly.
        values(context).edit().putStringSet(DISCREET_PACKAGES, packages).apply();
    }

    /**
     * Drops the whole set at once; the next discreetPackages call then returns an empty set.
     */
    static void clearDiscreet(Context context) {
        values(context).edit().remove(DISCREET_PACKAGES).apply();
    }

    private static final String AUTH_PACKAGES = "auth_packages";

    static Set<String> authPackages(Context context) {
        Set<String> stored = values(context).getStringSet(AUTH_PACKAGES, Collections.emptySet());
        return new HashSet<>(stored == null ? Collections.emptySet() : stored);
    }

    static void setAuthRequired(Context context, String packageName, boolean required) {
        // Same guard as setDiscreet: null names and this app's own package are skipped.
        if (packageName == null || packageName.equals(context.getPackageName())) return;
        Set<String> packages = authPackages(context);
        if (required) packages.add(packageName);
        else packages.remove(packageName);
        values(context).edit().putStringSet(AUTH_PACKAGES, packages).apply();
    }

    static void clearAuthRequired(Context context) {
        // Removes the whole set, so afterwards no package needs authentication.
        values(context).edit().remove(AUTH_PACKAGES).apply();
    }

    private static final String ORIGINAL_HOME = "original_home";
    private static final String MANAGED_HOME = "managed_home";

    static boolean managedHomeEnabled(Context context) {
        return values(context).getBoolean(MANAGED_HOME, false);
    }

    static void setManagedHomeEnabled(Context context, boolean enabled) {
        // Only the flag is stored; the saved originalHome component is kept until it is
        // overwritten.
        values(context).edit().putBoolean(MANAGED_HOME, enabled).apply();
    }

    static void setOriginalHome(Context context, ComponentName component) {
        // A null component is ignored, so an earlier saved value is not erased.
        if (component == null) return;
        // Stored as the flattened "package/class" text and restored with unflattenFromString.
        values(context).edit().putString(ORIGINAL_HOME, component.flattenToString()).apply();
    }

    static ComponentName originalHome(Context context) {
        String value = values(context).getString(ORIGINAL_HOME, null);
        // Returns null when nothing was saved, or when the stored text cannot be parsed back into
        // a component.
        return value == null ? null : ComponentName.unflattenFromString(value);
    }

  /**
   * Reads the newline-separated list written by setLauncherOrder, skipping blank lines and keeping
   * only the first copy of a duplicate, e.g. "a\nb\na" gives [a, b].
   */
  static List<String> launcherOrder(Context context) {
        String stored = values(context).getString(LAUNCHER_ORDER, "");
        List<String> packages = new ArrayList<>();
        if (stored == null || stored.isEmpty()) return packages;
        for (String packageName : stored.split("\\n")) {
            if (!packageName.trim().isEmpty() && !packages.contains(packageName)) packages.add(packageName);
        }
        return packages;
    }

    static void setLauncherOrder(Context context, List<String> packages) {
        // Null and blank names are skipped and the rest trimmed; duplicates are not removed here
        // but are dropped on the next read.
        StringBuilder value = new StringBuilder();
        for (String packageName : packages) {
            if (packageName == null || packageName.trim().isEmpty()) continue;
            if (value.length() > 0) value.append('\n');
            value.append(packageName.trim());
        }
        values(context).edit().putString(LAUNCHER_ORDER, value.toString()).apply();
    }

    private static final String HOME_PACKAGES = "home_packages";
    /**
     * Separate flag so an empty home set saved on purpose can be told apart from one that was
     * never set up.
     */
    private static final String HOME_PACKAGES_INITIALIZED = "home_packages_initialized";
    private static final String LAUNCHER_ORDER = "launcher_order";

    static Set<String> removedFromHome(Context context) {
        Set<String> stored = values(context).getStringSet(REMOVED_FROM_HOME, Collections.emptySet());
        return new HashSet<>(stored == null ? Collections.emptySet() : stored);
    }

    /**
     * Unlike setDiscreet, this does not guard against a null name or the app's own package.
     */
    static void setRemovedFromHome(Context context, String packageName, boolean removed) {
        Set<String> packages = removedFromHome(context);
        if (removed) packages.add(packageName); else packages.remove(packageName);
        values(context).edit().putStringSet(REMOVED_FROM_HOME, packages).apply();
    }

    static boolean homePackagesInitialized(Context context) {
        return values(context).getBoolean(HOME_PACKAGES_INITIALIZED, false);
    }

    static Set<String> homePackages(Context context) {
        Set<String> stored = values(context).getStringSet(HOME_PACKAGES, Collections.emptySet());
        return new HashSet<>(stored == null ? Collections.emptySet() : stored);
    }

    /**
     * Replaces the whole home set and marks it initialized in the same edit.
     */
    static void initializeHomePackages(Context context, Set<String> packages) {
        values(context).edit().putStringSet(HOME_PACKAGES, new HashSet<>(packages))
                .putBoolean(HOME_PACKAGES_INITIALIZED, true).apply();
    }

    static void setHomePackage(Context context, String packageName, boolean visible) {
        Set<String> packages = homePackages(context);
        if (visible) packages.add(packageName); else packages.remove(packageName);
        // Changing one entry also marks the set as initialized, so a single toggle is enough to
        // stop homePackagesInitialized from reporting false.
        values(context).edit().putStringSet(HOME_PACKAGES, packages)
                .putBoolean(HOME_PACKAGES_INITIALIZED, true).apply();
    }

    private static final String DOCK_PACKAGES = "dock_packages";
    /**
     * Set to true by setDockOrder; there is no method here that clears it.
     */
    private static final String DOCK_INITIALIZED = "dock_initialized_v2";
    private static final String DOCK_ORDER = "dock_order_v2";
    private static final String DOCK_LAYOUT_V3 = "dock_layout_v3";
    private static final String DOCK_SCHEMA_VERSION = "dock_schema_version";
    private static final String LAUNCHER_THEME = "launcher_theme";
    private static final String WIDGET_IDS = "widget_ids";

    static Set<String> dockPackages(Context context) {
        Set<String> stored = values(context).getStringSet(DOCK_PACKAGES, Collections.emptySet());
        return new HashSet<>(stored == null ? Collections.emptySet() : stored);
    }

    static void setDockPackage(Context context, String packageName, boolean docked) {
        Set<String> packages = dockPackages(context);
        if (docked) packages.add(packageName); else packages.remove(packageName);
        values(context).edit().putStringSet(DOCK_PACKAGES, packages).apply();
    }

    static boolean dockInitialized(Context context) {
        return values(context).getBoolean(DOCK_INITIALIZED, false);
    }

    static List<String> dockOrder(Context context) {
        // The order is stored as newline-separated text; an empty value splits into one blank
        // entry, which is skipped, so the result is an empty list.
        String stored = values(context).getString(DOCK_ORDER, "");
        List<String> order = new ArrayList<>();
        if (stored == null) return order;
        for (String packageName : stored.split("\\n")) {
            // Names are trimmed before the duplicate check, so " a" and "a" count as the same
            // entry.
            if (!packageName.trim().isEmpty() && !order.contains(packageName.trim())) order.add(packageName.trim());
        }
        return order;
    }

    static void setDockOrder(Context context, List<String> order) {
        StringBuilder value = new StringBuilder();
        Set<String> seen = new HashSet<>();
        for (String packageName : order) {
            // seen.add returns false for a name already taken, so duplicates after trimming are
            // skipped, e.g. [a, " a", b] writes "a\nb".
            if (packageName == null || packageName.trim().isEmpty() || !seen.add(packageName.trim())) continue;
            if (value.length() > 0) value.append('\n');
            value.append(packageName.trim());
            // At most three distinct names are kept; a list [a, b, c, d] is stored as "a\nb\nc".
            if (seen.size() == 3) break;
        }
        // Saving any order, even an empty one, marks the dock as initialized.
        values(context).edit().putString(DOCK_ORDER, value.toString())
                .putBoolean(DOCK_INITIALIZED, true).apply();
    }

    static boolean dockLayoutV3(Context context) {
        return values(context).getBoolean(DOCK_LAYOUT_V3, false);
    }

    static void markDockLayoutV3(Context context) {
        // One-way flag: it is set to true here and nothing in this class resets it.
        values(context).edit().putBoolean(DOCK_LAYOUT_V3, true).apply();
    }

    static int dockSchemaVersion(Context context) {
        // 0 is returned when no version has been stored.
        return values(context).getInt(DOCK_SCHEMA_VERSION, 0);
    }

    static void setDockSchemaVersion(Context context, int version) {
        values(context).edit().putInt(DOCK_SCHEMA_VERSION, version).apply();
    }

    static String launcherTheme(Context context) {
        // "wallpaper" is the fallback both when nothing is stored and when setLauncherTheme gets
        // null.
        return values(context).getString(LAUNCHER_THEME, "wallpaper");
    }

    static void setLauncherTheme(Context context, String theme) {
        values(context).edit().putString(LAUNCHER_THEME, theme == null ? "wallpaper" : theme).apply();
    }

    static Set<Integer> widgetIds(Context context) {
        // Ids are kept as decimal strings because SharedPreferences stores string sets, not
        // integer sets.
        Set<String> stored = values(context).getStringSet(WIDGET_IDS, Collections.emptySet());
        Set<Integer> ids = new HashSet<>();
        if (stored == null) return ids;
        for (String value : stored) {
            // Entries that do not parse as integers are silently skipped.
            try { ids.add(Integer.parseInt(value)); } catch (NumberFormatException ignored) { }
        }
        return ids;
    }

    /**
     * The given widget is always first, followed by every allocated widget whose parent key names
     * it, in ascending order; e.g. parent 7 with children 12 and 9 gives [7, 9, 12].
     */
    static List<Integer> widgetStack(Context context, int widgetId) {
        List<Integer> ids = new ArrayList<>();
        ids.add(widgetId);
        for (int childId : widgetIds(context)) {
            // Children of children are not collected, since only a direct parent match is checked.
            if (childId != widgetId && values(context).getInt(WIDGET_STACK_PARENT_PREFIX + childId, -1) == widgetId) ids.add(childId);
        }
        // Sorting only the sublist after index 0 keeps the parent in front.
        Collections.sort(ids.subList(1, ids.size()));
        return ids;
    }

    /**
     * A widget is hidden when its recorded parent is still allocated; if the parent id has left
     * widgetIds, the child shows again on its own.
     */
    static Set<Integer> visibleWidgetIds(Context context) {
        Set<Integer> all = widgetIds(context);
        Set<Integer> visible = new HashSet<>(all);
        for (int childId : all) {
            int parentId = values(context).getInt(WIDGET_STACK_PARENT_PREFIX + childId, -1);
            // A widget with no parent key gets -1, which is not an allocated id, so it stays
            // visible.
            if (all.contains(parentId)) visible.remove(childId);
        }
        return visible;
    }

    static void addWidgetToStack(Context context, int visibleId, int addedId) {
        // Links the new widget to its parent and makes it the one shown in that stack, in one
        // edit.
        values(context).edit()
                .putInt(WIDGET_STACK_PARENT_PREFIX + addedId, visibleId)
                .putInt(WIDGET_STACK_ACTIVE_PREFIX + visibleId, addedId)
                .apply();
    }

    static int activeStackWidget(Context context, int visibleId) {
        // Defaults to the parent itself, and falls back to it as well when the stored id is no
        // longer part of the stack, e.g. after that child was freed.
        int activeId = values(context).getInt(WIDGET_STACK_ACTIVE_PREFIX + visibleId, visibleId);
        return widgetStack(context, visibleId).contains(activeId) ? activeId : visibleId;
    }

    static void setActiveStackWidget(Context context, int visibleId, int activeId) {
        // Ids outside the stack are ignored, so the active entry always names a member of the
        // stack.
        if (widgetStack(context, visibleId).contains(activeId)) {
            values(context).edit().putInt(WIDGET_STACK_ACTIVE_PREFIX + visibleId, activeId).apply();
        }
    }

    static void setWidgetId(Context context, int widgetId, boolean allocated) {
        Set<Integer> ids = widgetIds(context);
        if (allocated) ids.add(widgetId); else ids.remove(widgetId);
        Set<String> saved = new HashSet<>();
        // Integers are converted back to strings to match the storage format read by widgetIds.
        for (int stored : ids) saved.add(String.valueOf(stored));
        SharedPreferences.Editor editor = values(context).edit().putStringSet(WIDGET_IDS, saved);
        // Freeing a widget also removes its page, size, grid position and stack keys; the parent
        // keys of any children pointing at it are left as they are.
        if (!allocated) {
            editor.remove(WIDGET_PAGE_PREFIX + widgetId).remove(WIDGET_COLUMNS_PREFIX + widgetId)
                    .remove(WIDGET_ROWS_PREFIX + widgetId).remove(WIDGET_COLUMN_PREFIX + widgetId)
                    .remove(WIDGET_ROW_PREFIX + widgetId).remove(WIDGET_STACK_PARENT_PREFIX + widgetId)
                    .remove(WIDGET_STACK_ACTIVE_PREFIX + widgetId);
        }
        editor.apply();
    }

    private static final String WIDGET_PAGE_PREFIX = "widget_page_";
    private static final String WIDGET_COLUMNS_PREFIX = "widget_columns_";
    private static final String WIDGET_ROWS_PREFIX = "widget_rows_";
    private static final String WIDGET_COLUMN_PREFIX = "widget_column_";
    private static final String WIDGET_ROW_PREFIX = "widget_row_";
    private static final String WIDGET_STACK_PARENT_PREFIX = "widget_stack_parent_";
    private static final String WIDGET_STACK_ACTIVE_PREFIX = "widget_stack_active_";

    static int widgetPage(Context context, int widgetId) {
        // Negative stored pages read as 0, and a widget with no saved page is placed on page 0.
        return Math.max(0, values(context).getInt(WIDGET_PAGE_PREFIX + widgetId, 0));
    }

    static int widgetColumns(Context context, int widgetId) {
        // Width in cells is clamped to 1..4 and defaults to 4 when nothing is saved.
        return Math.max(1, Math.min(4, values(context).getInt(WIDGET_COLUMNS_PREFIX + widgetId, 4)));
    }

    static int widgetRows(Context context, int widgetId) {
        // Height in cells is clamped to 1..5 and defaults to 2.
        return Math.max(1, Math.min(5, values(context).getInt(WIDGET_ROWS_PREFIX + widgetId, 2)));
    }

    static int widgetColumn(Context context, int widgetId) {
        // Starting column is clamped to 0..3, so with a wide widget the column plus the width can
        // still pass 4.
        return Math.max(0, Math.min(3, values(context).getInt(WIDGET_COLUMN_PREFIX + widgetId, 0)));
    }

    static int widgetRow(Context context, int widgetId) {
        // Only the lower bound is applied; there is no upper limit on the row.
        return Math.max(0, values(context).getInt(WIDGET_ROW_PREFIX + widgetId, 0));
    }

    static void setWidgetLayout(Context context, int widgetId, int page, int columns, int rows) {
        // Keeps the widget's current row and column and changes only its page and size; on a first
        // save those come out as row 0 and column 0.
        setWidgetLayout(context, widgetId, page, widgetRow(context, widgetId),
                widgetColumn(context, widgetId), columns, rows);
    }

    static void setWidgetLayout(
            Context context, int widgetId, int page, int row, int column, int columns, int rows) {
        // The same clamps used by the getters are applied on write, e.g. columns 6 is stored as 4
        // and rows 0 as 1.
        values(context).edit()
                .putInt(WIDGET_PAGE_PREFIX + widgetId, Math.max(0, page))
                .putInt(WIDGET_ROW_PREFIX + widgetId, Math.max(0, row))
                .putInt(WIDGET_COLUMN_PREFIX + widgetId, Math.max(0, Math.min(3, column)))
                .putInt(WIDGET_COLUMNS_PREFIX + widgetId, Math.max(1, Math.min(4, columns)))
                .putInt(WIDGET_ROWS_PREFIX + widgetId, Math.max(1, Math.min(5, rows))).apply();
    }

    private static final String HOME_PAGE_COUNT = "home_page_count";
    private static final String HOME_MAIN_PAGE = "home_main_page";
    private static final String HOME_POSITIONS = "home_positions_v2";
    private static final String FOLDERS = "launcher_folders";
    private static final String DRAWER_FOLDERS = "drawer_folders";
    private static final String REMOTE_DEVICE_ID = "remote_device_id";
    private static final String REMOTE_DEVICE_SECRET = "remote_device_secret";
    private static final String REMOVED_FROM_HOME = "removed_from_home";
    static int homePageCount(Context context) {
        // Never less than 1, so callers can always take pages - 1 as a valid last index.
        return Math.max(1, values(context).getInt(HOME_PAGE_COUNT, 1));
    }

    static void setHomePageCount(Context context, int count) {
        values(context).edit().putInt(HOME_PAGE_COUNT, Math.max(1, count)).apply();
    }

    static int homeMainPage(Context context) {
        int pages = homePageCount(context);
        SharedPreferences values = values(context);
        // With no saved main page, the middle page is chosen: 3 pages give 1 and 4 pages give 2.
        int page = values.contains(HOME_MAIN_PAGE)
                ? values.getInt(HOME_MAIN_PAGE, 0)
                : pages / 2;
        // The chosen default is saved so the main page stays the same when the page count changes
        // later.
        if (!values.contains(HOME_MAIN_PAGE)) values.edit().putInt(HOME_MAIN_PAGE, page).apply();
        // The clamp applies only to the returned value; a stored page beyond the current count
        // stays stored but reads as pages - 1.
        return Math.max(0, Math.min(page, pages - 1));
    }

    static void setHomeMainPage(Context context, int page) {
        int pages = homePageCount(context);
        // Clamped to the current page count at write time, e.g. page 5 with 3 pages is stored as
        // 2.
        values(context).edit().putInt(HOME_MAIN_PAGE, Math.max(0, Math.min(page, pages - 1))).apply();
    }

    /**
     * Each line has the form "package|page|row|column"; a LinkedHashMap keeps the stored line
     * order.
     */
    static Map<String, int[]> homePositions(Context context) {
        Map<String, int[]> map = new LinkedHashMap<>();
        String stored = values(context).getString(HOME_POSITIONS, "");
        if (stored == null || stored.isEmpty()) return map;
        for (String entry : stored.split("\\n")) {
            // Limit 4 keeps any extra '|' inside the last field, so that line then fails the
            // integer parse and is skipped.
            String[] fields = entry.split("\\|", 4);
            if (fields.length != 4) continue;
            try {
                map.put(fields[0], new int[]{
                        Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                        Integer.parseInt(fields[3])});
            } catch (NumberFormatException ignored) { }
        }
        return map;
    }

    static void setHomePosition(Context context, String packageName, int page, int row, int column) {
        Map<String, int[]> positions = homePositions(context);
        // Negative values are raised to 0 and the column is clamped to 0..3, the same range as
        // widget columns.
        positions.put(packageName, new int[]{Math.max(0, page), Math.max(0, row), Math.max(0, Math.min(3, column))});
        // The whole map is rewritten, so each call re-encodes every saved position.
        writeHomePositions(context, positions);
    }

    static void removeHomePosition(Context context, String packageName) {
        Map<String, int[]> positions = homePositions(context);
        positions.remove(packageName);
        writeHomePositions(context, positions);
    }

    static void writeHomePositions(Context context, Map<String, int[]> positions) {
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, int[]> entry : positions.entrySet()) {
            int[] position = entry.getValue();
            // Skips entries that cannot be encoded: arrays shorter than three values and keys
            // containing '|', which would break the separator format.
            if (position == null || position.length < 3 || entry.getKey().contains("|")) continue;
            if (value.length() > 0) value.append('\n');
            value.append(entry.getKey()).append('|').append(position[0]).append('|')
                    .append(position[1]).append('|').append(position[2]);
        }
        values(context).edit().putString(HOME_POSITIONS, value.toString()).apply();
    }

    static Map<String, Set<String>> folders(Context context) {
        return readFolders(context, FOLDERS);
    }

    static Map<String, Set<String>> drawerFolders(Context context) {
        return readFolders(context, DRAWER_FOLDERS);
    }

    /**
     * Each set entry has the form "name|pkg1,pkg2"; names are split at the first '|' only and the
     * package list at ','.
     */
    private static Map<String, Set<String>> readFolders(Context context, String key) {
        Set<String> stored = values(context).getStringSet(key, Collections.emptySet());
        Map<String, Set<String>> map = new LinkedHashMap<>();
        if (stored == null) return map;
        for (String value : stored) {
            String[] fields = value.split("\\|", 2);
            // Entries with no '|' or a blank name are skipped.
            if (fields.length != 2 || fields[0].trim().isEmpty()) continue;
            Set<String> packages = new LinkedHashSet<>();
            for (String packageName : fields[1].split(",")) {
                if (!packageName.trim().isEmpty()) packages.add(packageName.trim());
            }
            // A folder with no package names left is dropped, so an empty saved folder disappears
            // on the next read.
            if (!packages.isEmpty()) map.put(fields[0], packages);
        }
        // The source is an unordered string set, so folder order in this map need not match the
        // order they were saved in.
        return map;
    }

    static void saveFolder(Context context, String name, Set<String> packages) {
        saveFolder(context, FOLDERS, name, packages);
    }

    static void saveDrawerFolder(Context context, String name, Set<String> packages) {
        saveFolder(context, DRAWER_FOLDERS, name, packages);
    }

    private static void saveFolder(Context context, String key, String name, Set<String> packages) {
        // '|' is replaced with a space so the name cannot split the stored entry; a null or blank
        // name falls back to a fixed default.
        String safeName = name == null ? "Pasta" : name.replace("|", " ").trim();
        if (safeName.isEmpty()) safeName = "Pasta";
        Map<String, Set<String>> folders = readFolders(context, key);
        // Saving under an existing name replaces that folder's packages instead of merging them.
        folders.put(safeName, new LinkedHashSet<>(packages));
        writeFolders(context, key, folders);
    }

    static void removeFolder(Context context, String name) {
        Map<String, Set<String>> folders = folders(context);
        // The name must match the stored one exactly; saveFolder may have trimmed or altered it
        // when saving.
        folders.remove(name);
        writeFolders(context, FOLDERS, folders);
    }

    static void removeDrawerFolder(Context context, String name) {
        Map<String, Set<String>> folders = drawerFolders(context);
        folders.remove(name);
        writeFolders(context, DRAWER_FOLDERS, folders);
    }

    private static void writeFolders(Context context, String key, Map<String, Set<String>> folders) {
        Set<String> values = new HashSet<>();
        for (Map.Entry<String, Set<String>> folder : folders.entrySet()) {
            // Before any package is appended the buffer ends in '|', which is how the first
            // package is written without a leading comma.
            StringBuilder value = new StringBuilder(folder.getKey()).append('|');
            for (String packageName : folder.getValue()) {
                if (value.charAt(value.length() - 1) != '|') value.append(',');
                value.append(packageName);
            }
            values.add(value.toString());
        }
        // Replaces the whole set under the given key, so any folder missing from the map is
        // deleted.
        values(context).edit().putStringSet(key, values).apply();
    }

}
