/*
 * Keeps the encrypted lost-mode state in private preferences and turns lost mode on and off.
 * Enabling snapshots the chosen apps' current modes, saves the state, then applies restrictions,
 * location permissions and app hiding before starting location and locking the screen. Disabling
 * first saves phase "restoring", so that resume can finish an interrupted restore. The public
 * methods that take the lock share one state record through read and save. The other classes query
 * that record through active, tracking, protects, protectsApp and report.
 */
package br.com.miririo.protecaopessoal;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.provider.Telephony;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LostModeController {
    /**
     * SharedPreferences file that holds the whole record under the single key "state".
     */
    private static final String FILE = "lost_mode_private";
    /**
     * The seven user restrictions that lost mode enforces. protects answers true for exactly these
     * while lost mode is active.
     */
    static final String[] RESTRICTIONS = {
            UserManager.DISALLOW_CONFIG_LOCATION, UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_FACTORY_RESET, UserManager.DISALLOW_UNINSTALL_APPS,
            UserManager.DISALLOW_APPS_CONTROL, UserManager.DISALLOW_AIRPLANE_MODE,
            UserManager.DISALLOW_CHANGE_WIFI_STATE};

    /**
     * Picks the permissions by API level: two location permissions below Q, plus background
     * location from Q, plus notifications from TIRAMISU.
     */
    private static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return new String[]{
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return new String[]{
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        return new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION};
    }

    static synchronized JSONObject read(Context context) {
        String raw = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("state", "");
        try {
            // A missing value reads as an empty record, which means no phase. A value that fails
            // to decrypt or parse throws instead.
            return raw.isEmpty() ? new JSONObject() : new JSONObject(LocalCredentialCipher.open(raw));
        } catch (Exception exception) {
            throw new IllegalStateException("Não foi possível abrir o estado protegido do modo perdido.");
        }
    }

    static synchronized void save(Context context, JSONObject state) {
        try {
            // commit writes synchronously and returns false on failure. That result is turned into
            // an exception so that callers never continue on an unsaved state.
            if (!context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                    .putString("state", LocalCredentialCipher.seal(state.toString())).commit()) {
                throw new IllegalStateException();
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Não foi possível salvar o modo perdido com segurança.");
        }
    }

    // Estado ilegível é tratado como modo perdido ativo.
    static boolean active(Context context) {
        try {
            // Phases set here are "active" and "restoring", and both count as active.
            return !read(context).optString("phase").isEmpty();
        } catch (Exception exception) {
            return true;
        }
    }

    static boolean tracking(Context context) {
        try {
            // Unlike active, a "restoring" phase or an unreadable state does not count here, and
            // the device must also be remotely linked.
            return "active".equals(read(context).optString("phase"))
                    && SecurePrefs.isRemoteLinked(context);
        } catch (Exception exception) {
            return false;
        }
    }

    static boolean protects(Context context, String restriction) {
        if (!active(context)) return false;
        // Any restriction outside RESTRICTIONS is left unprotected, even during lost mode.
        for (String item : RESTRICTIONS) if (item.equals(restriction)) return true;
        return false;
    }

    static synchronized void status(Context context, String status) {
        try {
            JSONObject state = read(context);
            // Does nothing when lost mode has no phase or the status is unchanged, which avoids a
            // redundant save and change notification. Errors are swallowed because this runs from
            // failure paths.
            if (state.optString("phase").isEmpty() || state.optString("status").equals(status)) return;
            state.put("status", status);
            save(context, state);
            RemoteDeviceManager.stateChanged(context);
        } catch (Exception ignored) {}
    }

    static boolean protectsApp(Context context, String packageName) {
        try {
            JSONObject apps = read(context).optJSONObject("apps");
            // The record is read before active is called, so an unreadable state throws, lands in
            // the catch and reports the app as protected.
            return active(context) && apps != null && apps.has(packageName);
        } catch (Exception exception) {
            return true;
        }
    }

    static boolean canHideApp(Context context, String packageName) {
        try {
            PackageManager packages = context.getPackageManager();
            // Throws for an unknown package, and the catch then returns false.
            packages.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if (packageName.equals(context.getPackageName()) || Set.of("android",
                    "com.android.systemui", "com.android.settings", "com.android.phone",
                    "com.android.server.telecom", "com.android.providers.telephony", "com.google.android.gms",
                    "com.google.android.gsf", "com.android.vending", "com.google.android.permissioncontroller",
                    "com.android.permissioncontroller", "com.google.android.packageinstaller",
                    "com.android.packageinstaller", "com.samsung.android.packageinstaller",
                    "com.android.networkstack", "com.google.android.networkstack",
                    "com.android.networkstack.tethering", "com.google.android.networkstack.tethering")
                    .contains(packageName)) {
                return false;
            }
            // Refuses the current home launcher, as resolved for ACTION_MAIN with CATEGORY_HOME.
            ResolveInfo home = packages.resolveActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            if (home != null && home.activityInfo != null && packageName.equals(home.activityInfo.packageName)) {
                return false;
            }
            // Refuses the default SMS app and any package that declares a VpnService.
            if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(context))
                    || !packages.queryIntentServices(new Intent(VpnService.SERVICE_INTERFACE).setPackage(packageName),
                    PackageManager.MATCH_ALL).isEmpty()) return false;
            // Refuses any active device admin.
            List<ComponentName> admins = PolicyController.manager(context).getActiveAdmins();
            if (admins != null) for (ComponentName admin : admins) {
                if (packageName.equals(admin.getPackageName())) return false;
            }
            String keyboard = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            // DEFAULT_INPUT_METHOD has the form "package/class". The "/" suffix stops "com.a" from
            // matching a keyboard "com.ab/...".
            return keyboard == null || !keyboard.startsWith(packageName + "/");
        } catch (Exception exception) {
            return false;
        }
    }

    private static JSONObject snapshot(Context context, String selection) throws Exception {
        // A null or empty selection means no apps.
        if (selection == null || selection.isEmpty()) selection = "[]";
        // Rejects oversized input before parsing: above 1800 characters or above 20 entries.
        if (selection.length() > 1800) throw new IllegalArgumentException("Seleção muito grande.");
        JSONArray packages = new JSONArray(selection);
        if (packages.length() > 20) throw new IllegalArgumentException("Escolha até 20 apps.");
        JSONObject apps = new JSONObject();
        for (int index = 0; index < packages.length(); index++) {
            String packageName = packages.getString(index);
            // Requires at least two dot-separated segments, so "com.app" passes and "app" fails.
            if (!packageName.matches("[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)+") || packageName.length() > 200) {
                throw new IllegalArgumentException("Aplicativo inválido.");
            }
            if (!canHideApp(context, packageName)) {
                throw new IllegalArgumentException("Preserve o app de sistema ou comunicação: "
                        + AppInventory.label(context, packageName));
            }
            // Records each app's current mode name so that applyApps can restore it. A duplicate
            // entry simply overwrites the same key.
            apps.put(packageName, PolicyController.getAppMode(context, packageName).name());
        }
        return apps;
    }

    private static void applyApps(Context context, JSONObject state, boolean restore) throws Exception {
        JSONObject apps = state.optJSONObject("apps");
        // A record with no "apps" entry is skipped.
        if (apps == null) return;
        boolean allApplied = true;
        Iterator<String> iterator = apps.keys();
        while (iterator.hasNext()) {
            String packageName = iterator.next();
            PolicyController.AppMode mode = PolicyController.AppMode.valueOf(apps.getString(packageName));
            // Na ativação oculta todos; na restauração só os apps em modo STRONG continuam ocultos.
            PolicyController.PolicyResult result = PolicyController.setLostModeHidden(context, packageName,
                    !restore || mode == PolicyController.AppMode.STRONG);
            // Example: with {"a.b":"STRONG","c.d":"DISCREET"} on restore, a.b stays hidden, c.d is
            // unhidden, and c.d's discreet flag is set true while a.b's is set false.
            if (result.success && restore) {
                SecurePrefs.setDiscreet(context, packageName, mode == PolicyController.AppMode.DISCREET);
            }
            // Keeps going after a failure so that every app is attempted, then throws once at the
            // end.
            allApplied &= result.success;
        }
        if (!allApplied) throw new IllegalStateException("Alguns apps não foram confirmados. Tente desativar novamente.");
    }

    static synchronized PolicyController.PolicyResult change(Context context, boolean enabled, String commandId) {
        // Enabling through this overload selects no apps when no phase exists yet.
        return change(context, enabled, commandId, "[]");
    }

    static synchronized PolicyController.PolicyResult change(Context context, boolean enabled,
                                                             String commandId, String apps) {
        try {
            // Only enabling needs device owner and API R. Disabling is always attempted.
            if (enabled && (!PolicyController.isDeviceOwner(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                return new PolicyController.PolicyResult(false,
                        "Modo perdido exige Device Owner e Android 11 ou superior.");
            }
            JSONObject state = read(context);
            if (!enabled) {
                // "restoring" is saved before anything is undone, so an interruption leaves a
                // phase that resume can detect and retry.
                state.put("phase", "restoring").put("commandId", commandId);
                save(context, state);
                context.stopService(new Intent(context, LostLocationService.class));
                applyApps(context, state, true);
                // The new record has no phase and no apps, so active becomes false. Only commandId
                // and status survive.
                save(context, new JSONObject().put("commandId", commandId)
                        .put("status", "Desativado. Apps restaurados; demais proteções mantidas."));
                RemoteDeviceManager.stateChanged(context);
                return new PolicyController.PolicyResult(true,
                        "Modo perdido desativado. Apps restaurados; demais proteções mantidas.");
            }
            if ("restoring".equals(state.optString("phase"))) {
                return new PolicyController.PolicyResult(false,
                        "Conclua a restauração dos apps antes de ativar novamente.");
            }
            // A fresh snapshot is taken only when no phase exists. An already active session keeps
            // its original snapshot and ignores the apps argument.
            if (state.optString("phase").isEmpty()) {
                state = new JSONObject().put("apps", snapshot(context, apps));
            }
            state.put("phase", "active").put("commandId", commandId).put("session", commandId);
            // Saved before enforcement, so a later failure still leaves an active phase for status
            // and resume.
            save(context, state);
            StreetModeController.retainRestrictions(context, RESTRICTIONS);
            enforce(context);
            applyApps(context, state, false);
            start(context);
            PolicyController.manager(context).lockNow();
            return new PolicyController.PolicyResult(true,
                    "Modo perdido ativado. Localização depende de sinal, permissões e orçamento disponível.");
        } catch (IllegalArgumentException exception) {
            return new PolicyController.PolicyResult(false, exception.getMessage());
        } catch (Exception exception) {
            // Any other failure, including an unreadable state from read, is recorded as status
            // when a phase exists, and the policies already applied stay in place.
            status(context, "Operação incompleta. Tente desativar novamente para restaurar os apps.");
            return new PolicyController.PolicyResult(false,
                    "Modo perdido requer atenção: parte das políticas não foi confirmada. "
                            + "As configurações já aplicadas foram mantidas.");
        }
    }

    /**
     * Each restriction is checked after being added. A permission counts only when the grant call
     * returns true and checkSelfPermission reports granted.
     */
    private static void enforce(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw new IllegalStateException("Modo perdido exige Android 11 ou superior.");
        }
        DevicePolicyManager manager = PolicyController.manager(context);
        // Location is switched on before the restrictions, which include DISALLOW_CONFIG_LOCATION.
        manager.setLocationEnabled(PolicyController.admin(context), true);
        for (String restriction : RESTRICTIONS) {
            // DISALLOW_CHANGE_WIFI_STATE is applied only from TIRAMISU. The other six are applied
            // on every supported level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    || !restriction.equals(UserManager.DISALLOW_CHANGE_WIFI_STATE)) {
                manager.addUserRestriction(PolicyController.admin(context), restriction);
                if (!PolicyController.isRestrictionActive(context, restriction)) throw new IllegalStateException();
            }
        }
        for (String permission : permissions()) {
            if (!manager.setPermissionGrantState(PolicyController.admin(context),
                    context.getPackageName(), permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                    || context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                throw new IllegalStateException("Permissão não confirmada");
            }
        }
    }

    private static void start(Context context) {
        try {
            // A RuntimeException here is recorded as status instead of failing the whole
            // operation, so lockNow in change still runs.
            context.startForegroundService(new Intent(context, LostLocationService.class));
        } catch (RuntimeException exception) {
            status(context, "Android não permitiu iniciar a localização. Abra o Ferramentas.");
        }
    }

    static synchronized void resume(Context context) {
        try {
            // O estado só é lido depois que o usuário desbloqueia o aparelho.
            if (!context.getSystemService(UserManager.class).isUserUnlocked()) return;
            JSONObject state = read(context);
            // An interrupted disable is finished with the stored commandId before anything else.
            if ("restoring".equals(state.optString("phase"))) {
                change(context, false, state.optString("commandId"));
                return;
            }
            // Protections are reapplied only while the phase is "active" and remote linking is in
            // place.
            if (!tracking(context)) return;
            enforce(context);
            applyApps(context, state, false);
            start(context);
        } catch (Exception exception) {
            status(context, "Não foi possível retomar todas as proteções. Verifique o aparelho.");
        }
    }

    static synchronized void report(Context context, JSONObject target) throws Exception {
        JSONObject state = read(context);
        // Unlike read, failures here propagate to the caller.
        target.put("lostModeSupported",
                PolicyController.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        // Also true during "restoring", which the caller can tell apart through lostModePhase.
        target.put("lostModeEnabled", !state.optString("phase").isEmpty());
        target.put("lostModePhase", state.optString("phase"));
        target.put("lostModeSession", state.optString("session"));
        target.put("lostModeCommandId", state.optString("commandId"));
        target.put("lostModeStatus", state.optString("status"));
    }
}
