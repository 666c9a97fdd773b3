/*
 * Wraps DevicePolicyManager, PackageManager and the radio services in static helpers that apply or
 * undo device-owner policies. Each helper returns a PolicyResult or RestoreResult carrying a
 * user-facing message instead of throwing. Most mutating methods follow one path: refuse when
 * StreetModeController or LostModeController guards the target, refuse when the app is not device
 * owner, apply the change, often read it back to confirm, and report success through synced.
 * Hidden apps, discreet apps, the saved original home and the managed-home flag are stored in
 * SecurePrefs, which getAppMode, findRestorableHome and restoreAll read back later.
 */
package br.com.miririo.protecaopessoal;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

/**
 * Non-instantiable holder of static helpers. Every method takes a Context and looks up its system
 * managers on each call rather than caching them.
 */
final class PolicyController {

    /**
     * Outcome of one policy change; message holds user-facing text for both success and failure.
     */
    static final class PolicyResult {
        final boolean success;
        final String message;

        PolicyResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Shared success exit: it calls RemoteDeviceManager.stateChanged before building the result,
     * so any path returning through here also triggers that notification, while the failure
     * returns never do.
     */
    private static PolicyResult synced(Context context, String message) {
        RemoteDeviceManager.stateChanged(context);
        return new PolicyResult(true, message);
    }

    /**
     * Counts from restoreAll: restored counts each undone item and failures each item that could
     * not be undone. The guard exits use zero restored and one failure to mark a refused run, and
     * the not-owner exit uses zero for both.
     */
    static final class RestoreResult {
        final int restored;
        final int failures;
        final String message;

        RestoreResult(int restored, int failures, String message) {
            this.restored = restored;
            this.failures = failures;
            this.message = message;
        }
    }

    /**
     * getAppMode checks hiding before the discreet set, so a package that is both hidden and
     * listed as discreet reads as STRONG.
     */
    enum AppMode {
        VISIBLE,
        DISCREET,
        STRONG
    }

    private PolicyController() {
    }

    /**
     * May return null when the service is unavailable; isDeviceOwner checks for that, and the
     * other methods call this only after isDeviceOwner returns true.
     */
    static DevicePolicyManager manager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Admin component passed to every DevicePolicyManager call; it must match the receiver
     * registered as device owner, or those calls throw SecurityException.
     */
    static ComponentName admin(Context context) {
        return new ComponentName(context, OwnerReceiver.class);
    }

    /**
     * Gate used by nearly every method; false when the policy service is missing or the app is not
     * the owner.
     */
    static boolean isDeviceOwner(Context context) {
        DevicePolicyManager manager = manager(context);
        return manager != null && manager.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Does nothing until PrivacyConsent.granted returns true. allowSamsungSmartSwitch runs before
     * the owner check but repeats that check itself. An exception from any of the three policy
     * calls is swallowed, so a failure in one leaves the later ones unapplied.
     */
    static void enforceBaseProtection(Context context) {
        if (!PrivacyConsent.granted(context)) return;
        allowSamsungSmartSwitch(context);
        if (!isDeviceOwner(context)) return;
        try {
            manager(context).setUninstallBlocked(admin(context), context.getPackageName(), true);
            manager(context).setShortSupportMessage(
                    admin(context),
                    "Proteção configurada pelo proprietário com Nimbo Seguro. Abra o app para gerenciar as proteções."
            );
            manager(context).setLongSupportMessage(
                    admin(context),
                    "Proteção configurada pelo proprietário com Nimbo Seguro. Abra o app para gerenciar as proteções."
            );
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Runs only when Build.MANUFACTURER matches the string in the check, ignoring case, and only
     * as device owner. It reads the current managed configuration for the easyMover package and
     * returns early if allow_run is already true, so repeated calls do not rewrite it. Otherwise
     * it copies the existing bundle so other keys survive, sets allow_run and writes the bundle
     * back.
     */
    static void allowSamsungSmartSwitch(Context context) {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)
                || !isDeviceOwner(context)) return;
        try {
            DevicePolicyManager dpm = manager(context);
            Bundle current = dpm.getApplicationRestrictions(
                    admin(context), "com.sec.android.easyMover"
            );
            if (current != null && current.getBoolean("allow_run", false)) return;
            Bundle restrictions = current == null ? new Bundle() : new Bundle(current);
            restrictions.putBoolean("allow_run", true);
            dpm.setApplicationRestrictions(
                    admin(context), "com.sec.android.easyMover", restrictions
            );
        } catch (RuntimeException exception) {
            Log.w("SmartSwitchPolicy", "Could not apply Smart Switch managed configuration", exception);
        }
    }

    /**
     * Reads only the restrictions set through this admin. It returns false when the app is not
     * owner, when the key is absent, or on any runtime error, so callers cannot tell "not set"
     * from "could not read".
     */
    static boolean isRestrictionActive(Context context, String restriction) {
        if (!isDeviceOwner(context)) return false;
        try {
            return manager(context).getUserRestrictions(admin(context))
                    .getBoolean(restriction, false);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Order matters: the street-mode guard refuses both directions, the lost-mode guard refuses
     * only clearing, and ownership is checked after both. The state is then read back through
     * isRestrictionActive. A mismatch, for example an add that returns normally while the read
     * still gives false, yields a failure and nothing is rolled back.
     */
    static PolicyResult setRestriction(Context context, String restriction, boolean active) {
        if (StreetModeController.protects(context, restriction)) {
            return new PolicyResult(false, "Ative Casa antes de editar uma proteção do modo Rua.");
        }
        if (!active && LostModeController.protects(context, restriction)) {
            return new PolicyResult(
                    false,
                    "Desative o modo perdido com seu PIN antes de alterar esta proteção."
            );
        }
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O Device Owner não está ativo.");
        }
        try {
            if (active) {
                manager(context).addUserRestriction(admin(context), restriction);
            } else {
                manager(context).clearUserRestriction(admin(context), restriction);
            }
            if (isRestrictionActive(context, restriction) != active) {
                return new PolicyResult(false, "O Android não confirmou esta proteção.");
            }
            return synced(context, active ? "Proteção ativada." : "Proteção desativada.");
        } catch (SecurityException exception) {
            return new PolicyResult(false, "Esta proteção foi recusada pelo aparelho.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível alterar esta proteção.");
        }
    }


    static boolean isLocationProtectionActive(Context context) {
        return isRestrictionActive(context, UserManager.DISALLOW_CONFIG_LOCATION);
    }

    /**
     * Turning protection on first forces location on and confirms it through LocationManager, then
     * adds DISALLOW_CONFIG_LOCATION so the user cannot switch location off. Turning protection off
     * only clears the restriction and leaves location as it is. setRestriction already calls
     * synced on success, so a successful run reaches RemoteDeviceManager.stateChanged twice.
     */
    static PolicyResult setLocationProtection(Context context, boolean active) {
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O Device Owner não está ativo.");
        }
        try {
            if (active) {
                // The version check applies only when enabling, because
                // DevicePolicyManager.setLocationEnabled exists from API 30, while clearing the
                // restriction works on any version.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    return new PolicyResult(false, "Esta proteção exige Android 11 ou mais recente.");
                }
                manager(context).setLocationEnabled(admin(context), true);
                LocationManager locationManager =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null || !locationManager.isLocationEnabled()) {
                    return new PolicyResult(false, "O Android não confirmou que a localização foi ativada.");
                }
            }
            PolicyResult result = setRestriction(context, UserManager.DISALLOW_CONFIG_LOCATION, active);
            if (!result.success) {
                return result;
            }
            return synced(context, active
                    ? "Localização ativada e protegida contra desativação."
                    : "Alteração da localização liberada para o usuário.");
        } catch (SecurityException exception) {
            return new PolicyResult(false, "A política de localização foi recusada.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível proteger a localização.");
        }
    }

    /**
     * The alias name is the package name plus the suffix .ToolsLauncherAlias. Only an explicit
     * DISABLED state counts as hidden, so the manifest's default state reads as shown.
     */
    static boolean isToolsIconHidden(Context context) {
        ComponentName alias = new ComponentName(
                context.getPackageName(),
                context.getPackageName() + ".ToolsLauncherAlias"
        );
        return context.getPackageManager().getComponentEnabledSetting(alias)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Requires consent and a remote link before the owner check. DONT_KILL_APP keeps the running
     * process alive while the alias is toggled. The read-back through isToolsIconHidden confirms
     * the new state before success is reported.
     */
    static PolicyResult setToolsIconHidden(Context context, boolean hidden) {
        if (!PrivacyConsent.granted(context) || !SecurePrefs.isRemoteLinked(context)) {
            return new PolicyResult(false, "Conclua o consentimento e o vínculo antes de alterar o ícone.");
        }
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O Device Owner não está ativo.");
        }
        try {
            ComponentName alias = new ComponentName(
                    context.getPackageName(),
                    context.getPackageName() + ".ToolsLauncherAlias"
            );
            context.getPackageManager().setComponentEnabledSetting(
                    alias,
                    hidden ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );
            if (isToolsIconHidden(context) != hidden) {
                return new PolicyResult(false, "O Android não confirmou a alteração do ícone.");
            }
            return synced(context, hidden
                    ? "Ícone oculto. Serviços e gerenciamento continuam ativos."
                    : "Ícone Nimbo Seguro exibido novamente.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível alterar o ícone Nimbo Seguro.");
        }
    }

    /**
     * Null when the Bluetooth service is absent; getAdapter can also return null on hardware
     * without Bluetooth.
     */
    static BluetoothAdapter bluetoothAdapter(Context context) {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Tri-state result: null means unknown, either because there is no adapter or because a
     * SecurityException was thrown, so callers must not unbox it directly.
     */
    static Boolean bluetoothEnabled(Context context) {
        try {
            BluetoothAdapter adapter = bluetoothAdapter(context);
            return adapter == null ? null : adapter.isEnabled();
        } catch (SecurityException exception) {
            return null;
        }
    }

    /**
     * Only disabling is blocked while lost mode is active; enabling passes that guard.
     */
    static PolicyResult setBluetoothEnabled(Context context, boolean enabled) {
        if (!enabled && LostModeController.active(context)) {
            return new PolicyResult(
                    false,
                    "Desative o modo perdido com seu PIN antes de alterar esta proteção."
            );
        }
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O Device Owner não está ativo.");
        }
        try {
            // From API 31 the adapter calls need BLUETOOTH_CONNECT. When the permission is
            // missing, the device owner grants it to its own package, and the branch fails only if
            // both the check and the grant fail. Below API 31 the first clause short-circuits and
            // no grant is attempted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                    && !manager(context).setPermissionGrantState(
                    admin(context), context.getPackageName(),
                    Manifest.permission.BLUETOOTH_CONNECT,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                return new PolicyResult(false, "Permissão de Bluetooth não concedida.");
            }
            BluetoothAdapter adapter = bluetoothAdapter(context);
            if (adapter == null) {
                return new PolicyResult(false, "Bluetooth indisponível neste aparelho.");
            }
            // Already being in the requested state counts as success without calling enable or
            // disable.
            if (adapter.isEnabled() == enabled) {
                return synced(context, enabled ? "Bluetooth ativado." : "Bluetooth desativado.");
            }
            // enable and disable only start an asynchronous transition, so true means the request
            // was accepted, not that it completed.
            boolean requested = enabled ? adapter.enable() : adapter.disable();
            if (!requested) {
                return new PolicyResult(false, "O Android recusou alterar o Bluetooth.");
            }
            // Poll until the adapter reports the requested state.
            for (int index = 0; index < 30; index++) {
                // Up to 30 checks 300 ms apart wait about 9 seconds. This blocks the calling
                // thread for that long, which would freeze the UI if called on the main thread.
                Thread.sleep(300L);
                if (adapter.isEnabled() == enabled) {
                    return synced(context, enabled ? "Bluetooth ativado." : "Bluetooth desativado.");
                }
            }
            return new PolicyResult(false, "Bluetooth ainda em transição. Aguarde a próxima atualização.");
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that throwing InterruptedException cleared, so code
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            return new PolicyResult(false, "Verificação de Bluetooth interrompida.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível alterar o Bluetooth neste aparelho.");
        }
    }

    /**
     * Only disabling is blocked by lost mode. Nothing is read back here: success means
     * setWifiEnabled returned true. The service is looked up from the application context rather
     * than the caller's context.
     */
    static PolicyResult setWifiEnabled(Context context, boolean enabled) {
        if (!enabled && LostModeController.active(context)) {
            return new PolicyResult(
                    false,
                    "Desative o modo perdido com seu PIN antes de alterar esta proteção."
            );
        }
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O Device Owner não está ativo.");
        }
        try {
            WifiManager manager =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null || !manager.setWifiEnabled(enabled)) {
                return new PolicyResult(false, "O fabricante não permitiu alterar o Wi-Fi.");
            }
            return synced(context, enabled ? "Wi-Fi ativado." : "Wi-Fi desativado.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível alterar o Wi-Fi neste aparelho.");
        }
    }

    /**
     * Unlike setLocationProtection, this toggles location directly. It leaves
     * DISALLOW_CONFIG_LOCATION untouched and does not confirm the state through LocationManager.
     */
    static PolicyResult setLocationEnabled(Context context, boolean enabled) {
        if (!enabled && LostModeController.active(context)) {
            return new PolicyResult(
                    false,
                    "Desative o modo perdido com seu PIN antes de alterar esta proteção."
            );
        }
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O Device Owner não está ativo.");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new PolicyResult(false, "Este controle exige Android 11 ou mais recente.");
        }
        try {
            manager(context).setLocationEnabled(admin(context), enabled);
            return synced(context, enabled ? "Localização ativada." : "Localização desativada.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível alterar a localização.");
        }
    }

    /**
     * Null or blank input clears the message: the text is trimmed and an empty result is passed as
     * null, so "  " becomes "" and then null, removing the owner lock-screen info.
     */
    static PolicyResult setLockScreenMessage(Context context, String message) {
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O Device Owner não está ativo.");
        }
        try {
            String clean = message == null ? "" : message.trim();
            manager(context).setDeviceOwnerLockScreenInfo(
                    admin(context), clean.isEmpty() ? null : clean
            );
            return synced(context, clean.isEmpty()
                    ? "Mensagem removida."
                    : "Mensagem salva na tela de bloqueio.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível salvar a mensagem.");
        }
    }

    /**
     * An empty string stands for no message, not owner and read failure alike.
     */
    static String getLockScreenMessage(Context context) {
        if (!isDeviceOwner(context)) return "";
        try {
            CharSequence info = manager(context).getDeviceOwnerLockScreenInfo();
            return info == null ? "" : info.toString();
        } catch (RuntimeException exception) {
            return "";
        }
    }

    /**
     * Success only means lockNow returned without throwing; nothing is read back.
     */
    static PolicyResult lockNow(Context context) {
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O Device Owner não está ativo.");
        }
        try {
            manager(context).lockNow();
            return synced(context, "Aparelho bloqueado.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível bloquear o aparelho.");
        }
    }

    /**
     * Returns false when the app is not owner or on error, so a hidden package reads as visible
     * once ownership is lost.
     */
    static boolean isHidden(Context context, String packageName) {
        if (!isDeviceOwner(context)) return false;
        try {
            return manager(context).isApplicationHidden(admin(context), packageName);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * A null label means no label is stored when the package is hidden.
     */
    static PolicyResult setHidden(Context context, String packageName, boolean hidden) {
        return setHidden(context, packageName, null, hidden);
    }

    /**
     * Entry point for user-driven hiding. Street mode refuses any change to a package it protects.
     * Lost mode refuses changes to a package it protects, and refuses any new hiding while it is
     * active. The public setLostModeHidden overload skips all these guards.
     */
    static PolicyResult setHidden(
            Context context, String packageName, String label, boolean hidden
    ) {
        if (StreetModeController.protectsApp(context, packageName)) {
            return new PolicyResult(false, "Este app será restaurado pelo modo Casa.");
        }
        if (LostModeController.protectsApp(context, packageName)
                || (hidden && LostModeController.active(context))) {
            return new PolicyResult(
                    false,
                    "Desative o modo perdido com seu PIN antes de alterar esta proteção."
            );
        }
        return setLostModeHidden(context, packageName, label, hidden);
    }

    /**
     * Guard-free entry that fetches the label through AppInventory.label before applying the
     * change.
     */
    static PolicyResult setLostModeHidden(Context context, String packageName, boolean hidden) {
        return setLostModeHidden(
                context, packageName, AppInventory.label(context, packageName), hidden
        );
    }

    /**
     * Shared core: it refuses null and the app's own package, applies the hidden flag, reads it
     * back, and only then records the result in SecurePrefs, so a refused change leaves the stored
     * lists untouched. A label is saved only when hiding with a non-null label, and it is removed
     * on every unhide.
     */
    private static PolicyResult setLostModeHidden(
            Context context, String packageName, String label, boolean hidden
    ) {
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O aplicativo ainda não é o administrador principal.");
        }
        if (packageName == null || packageName.equals(context.getPackageName())) {
            return new PolicyResult(false, "Este aplicativo não pode ocultar a si próprio.");
        }
        try {
            manager(context).setApplicationHidden(admin(context), packageName, hidden);
            if (manager(context).isApplicationHidden(admin(context), packageName) != hidden) {
                return new PolicyResult(false, "O Android não confirmou a alteração.");
            }
            SecurePrefs.rememberHidden(context, packageName, hidden);
            if (hidden && label != null) {
                SecurePrefs.rememberHiddenLabel(context, packageName, label);
            }
            if (!hidden) SecurePrefs.removeHiddenLabel(context, packageName);
            return synced(context, hidden
                    ? "Aplicativo ocultado com sucesso."
                    : "Aplicativo exibido novamente.");
        } catch (SecurityException exception) {
            return new PolicyResult(false, "A política foi recusada pelo Android.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível alterar este aplicativo.");
        }
    }

    static AppMode getAppMode(Context context, String packageName) {
        if (isHidden(context, packageName)) return AppMode.STRONG;
        if (SecurePrefs.discreetPackages(context).contains(packageName)) {
            return AppMode.DISCREET;
        }
        return AppMode.VISIBLE;
    }

    /**
     * Street mode is checked before the null-mode test and lost mode after it. STRONG clears the
     * discreet flag and then hides, so that flag is already cleared even if the hide fails.
     * VISIBLE and DISCREET first unhide a hidden package, stopping if that fails, then set the
     * discreet flag. For example, switching from STRONG to DISCREET unhides the package, then
     * marks it discreet.
     */
    static PolicyResult setAppMode(
            Context context, String packageName, String label, AppMode mode
    ) {
        if (StreetModeController.protectsApp(context, packageName)) {
            return new PolicyResult(false, "Este app será restaurado pelo modo Casa.");
        }
        if (mode == null) {
            return new PolicyResult(false, "Modo inválido.");
        }
        if (LostModeController.protectsApp(context, packageName)) {
            return new PolicyResult(
                    false,
                    "Este app será restaurado ao desativar o modo perdido."
            );
        }
        if (mode == AppMode.STRONG) {
            SecurePrefs.setDiscreet(context, packageName, false);
            return setHidden(context, packageName, label, true);
        }
        if (isHidden(context, packageName)) {
            PolicyResult result = setHidden(context, packageName, label, false);
            if (!result.success) return result;
        }
        SecurePrefs.setDiscreet(context, packageName, mode == AppMode.DISCREET);
        if (mode == AppMode.DISCREET) {
            return synced(context, "Modo discreto ativado. Notificações permanecem ativas.");
        }
        return synced(context, "Aplicativo visível novamente.");
    }

    /**
     * Requires both ownership and the stored flag, since the flag alone can stay true after
     * ownership is lost.
     */
    static boolean isManagedHomeActive(Context context) {
        return isDeviceOwner(context) && SecurePrefs.managedHomeEnabled(context);
    }

    /**
     * Finds the home to restore before changing anything, and saves it when activating so a later
     * deactivation can recover it through SecurePrefs.originalHome. It clears persistent preferred
     * activities for this package and for that home, plus this package's ordinary preferences. It
     * then pins either LauncherActivity or the original home for the HOME filter and launches
     * HOME. When deactivating with no home found, it opens the home settings screen and reports
     * failure, although the managed flag has already been stored as false.
     */
    static PolicyResult setManagedHome(Context context, boolean active) {
        if (!isDeviceOwner(context)) {
            return new PolicyResult(false, "O Device Owner não está ativo.");
        }
        DevicePolicyManager manager = manager(context);
        ComponentName admin = admin(context);
        try {
            ComponentName originalHome = findRestorableHome(context);
            if (active && originalHome != null) {
                SecurePrefs.setOriginalHome(context, originalHome);
            }
            manager.clearPackagePersistentPreferredActivities(admin, context.getPackageName());
            if (originalHome != null) {
                manager.clearPackagePersistentPreferredActivities(
                        admin, originalHome.getPackageName()
                );
            }
            // Errors from clearing the ordinary preference are ignored, so the persistent policy
            // below is still applied.
            try {
                context.getPackageManager()
                        .clearPackagePreferredActivities(context.getPackageName());
            } catch (RuntimeException ignored) {
            }
            IntentFilter filter = homeIntentFilter();
            if (active) {
                manager.addPersistentPreferredActivity(
                        admin, filter, new ComponentName(context, LauncherActivity.class)
                );
            } else if (originalHome != null) {
                manager.addPersistentPreferredActivity(admin, filter, originalHome);
            }
            SecurePrefs.setManagedHomeEnabled(context, active);
            if (active || originalHome != null) {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // When activating, the implicit HOME intent resolves to the pinned
                // LauncherActivity. When deactivating, setting originalHome as the component opens
                // that activity directly.
                if (!active) homeIntent.setComponent(originalHome);
                context.startActivity(homeIntent);
            }
            if (!active && originalHome == null) {
                context.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return new PolicyResult(false,
                        "Não encontrei a One UI Home. Escolha a tela Samsung manualmente.");
            }
            return synced(context, active
                    ? "Tela inicial privada ativada pelo Device Owner."
                    : "One UI Home restaurada e aberta.");
        } catch (SecurityException exception) {
            return new PolicyResult(false, "O Android recusou a política da tela inicial.");
        } catch (RuntimeException exception) {
            return new PolicyResult(false, "Não foi possível alterar a tela inicial.");
        }
    }

    /**
     * CATEGORY_DEFAULT is added because implicit activity starts always carry that category, and
     * the persistent preference must match them.
     */
    private static IntentFilter homeIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Search order: the current default HOME resolution, then the home saved in SecurePrefs if it
     * is still installed, then a scan of all HOME activities. Each step skips this app and the
     * "android" package, which resolves as the chooser when no default is set. In the scan, the
     * launcher package named in the check wins at once; otherwise the first other match is kept.
     * Null means nothing qualified.
     */
    private static ComponentName findRestorableHome(Context context) {
        PackageManager manager = context.getPackageManager();
        ComponentName privateHome =
                new ComponentName(context, LauncherActivity.class);
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo chosen = manager.resolveActivity(query, PackageManager.MATCH_DEFAULT_ONLY);
        if (chosen != null && chosen.activityInfo != null) {
            ComponentName component =
                    new ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name);
            if (!component.equals(privateHome)
                    && !component.getPackageName().equals(context.getPackageName())
                    && !component.getPackageName().equals("android")) {
                return component;
            }
        }
        ComponentName transitional = SecurePrefs.originalHome(context);
        if (isInstalledHome(manager, transitional)) return transitional;
        // Prefer the Samsung launcher, otherwise the first other home found.
        ComponentName fallback = null;
        for (ResolveInfo info : manager.queryIntentActivities(
                query, PackageManager.MATCH_ALL
        )) {
            if (info.activityInfo == null) continue;
            ComponentName component =
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            if (component.equals(privateHome)
                    || component.getPackageName().equals(context.getPackageName())
                    || component.getPackageName().equals("android")) continue;
            if (component.getPackageName().equals("com.sec.android.app.launcher")) {
                return component;
            }
            if (fallback == null) fallback = component;
        }
        return fallback;
    }

    /**
     * Null or a component missing from PackageManager counts as not installed.
     * GET_DISABLED_COMPONENTS lets a disabled activity still count.
     */
    private static boolean isInstalledHome(
            PackageManager manager, ComponentName component
    ) {
        if (component == null) return false;
        try {
            manager.getActivityInfo(component, PackageManager.GET_DISABLED_COMPONENTS);
            return true;
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    /**
     * Refuses while street or lost mode is active. It then undoes, in order, each stored hidden
     * package, each listed restriction that is currently set, the lock-screen message, the managed
     * home, the discreet and auth flags, and the uninstall block. Inactive restrictions are
     * skipped and counted nowhere. For example, two hidden apps and three active restrictions, all
     * undone, plus the home and the uninstall block give restored = 7.
     */
    static RestoreResult restoreAll(Context context) {
        if (StreetModeController.active(context)) {
            return new RestoreResult(
                    0,
                    1,
                    "Ative o modo Casa antes de restaurar o aplicativo."
            );
        }
        if (LostModeController.active(context)) {
            return new RestoreResult(
                    0,
                    1,
                    "Desative o modo perdido com seu PIN antes de restaurar o aplicativo."
            );
        }
        if (!isDeviceOwner(context)) {
            return new RestoreResult(0, 0, "O Device Owner não está ativo.");
        }
        Set<String> hidden = SecurePrefs.hiddenPackages(context);
        int restored = 0;
        int failures = 0;
        // The set is copied before iterating because setHidden writes to SecurePrefs during the
        // loop.
        for (String packageName : new ArrayList<>(hidden)) {
            if (setHidden(context, packageName, false).success) restored++;
            else failures++;
        }
        String[] restrictions = {
                UserManager.DISALLOW_ADD_USER,
                UserManager.DISALLOW_FACTORY_RESET,
                UserManager.DISALLOW_SAFE_BOOT,
                UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                UserManager.DISALLOW_INSTALL_APPS,
                UserManager.DISALLOW_UNINSTALL_APPS,
                UserManager.DISALLOW_APPS_CONTROL,
                UserManager.DISALLOW_CHANGE_WIFI_STATE,
                UserManager.DISALLOW_CONFIG_WIFI,
                UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS,
                UserManager.DISALLOW_AIRPLANE_MODE,
                UserManager.DISALLOW_USB_FILE_TRANSFER,
                UserManager.DISALLOW_BLUETOOTH_SHARING,
                UserManager.DISALLOW_CONFIG_LOCATION
        };
        for (String restriction : restrictions) {
            if (!isRestrictionActive(context, restriction)) continue;
            if (setRestriction(context, restriction, false).success) restored++;
            else failures++;
        }
        // The result of clearing the lock-screen message is not counted in either total.
        setLockScreenMessage(context, "");
        if (setManagedHome(context, false).success) restored++;
        else failures++;
        SecurePrefs.clearDiscreet(context);
        SecurePrefs.clearAuthRequired(context);
        try {
            // Unblocking uninstall comes last, after every other protection has been undone.
            manager(context).setUninstallBlocked(admin(context), context.getPackageName(), false);
            restored++;
        } catch (RuntimeException exception) {
            failures++;
        }
        return new RestoreResult(
                restored,
                failures,
                failures == 0
                        ? "Todos os aplicativos foram restaurados."
                        : "Alguns aplicativos não puderam ser restaurados."
        );
    }
}
