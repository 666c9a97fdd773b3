/*
 * Links this Android device to a remote panel and keeps the panel informed about it. Linking
 * (`link` or `enroll`) stores a device id and secret. Every later request sends that id and secret
 * in a JSON POST through `postAt`, which refuses to run without privacy consent. Push messages
 * arrive as commands in `handleRemoteMessage`, which de-duplicates them, applies them locally and
 * posts back a result plus fresh device state. Heartbeats are debounced and rate-limited through
 * shared static fields. All network work is queued on a single background thread, so requests run
 * one at a time in submission order.
 */
package br.com.miririo.protecaopessoal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteDeviceManager {
    /**
     * Receives the outcome of link, enroll and unlink. Checks that fail before any network work
     * call it on the caller's thread. Results of network work call it from the network thread or
     * from a Firebase task listener, so callers must not assume the main thread.
     */
    interface Callback { void complete(boolean success, String message); }
    static final String STATE_UPDATED = "br.com.miririo.protecaopessoal.STATE_UPDATED";
    private static final String BASE_URL =
            "https://panel-review.example";
    /**
     * Single worker thread: all reads and writes of lastState and nextPresenceAttempt happen
     * inside tasks on this executor, so they never race with each other.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler used to debounce and delay heartbeats and to deliver street-profile
     * callbacks on the UI thread.
     */
    private static final Handler STATE_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The one debounced heartbeat waiting to run; replaced on each stateChanged call.
     */
    private static Runnable pendingState;
    /**
     * Device id plus serialized device info from the last state the panel accepted; a conditional
     * heartbeat is skipped when the current state matches it.
     */
    private static String lastState = "";
    /**
     * The single pending deferred heartbeat; deferPresence cancels it before posting a new one.
     */
    private static Runnable deferredPresence;
    /**
     * Elapsed-realtime millis before which no heartbeat may be sent; set 60 s ahead just before
     * each send attempt.
     */
    private static long nextPresenceAttempt;

    private RemoteDeviceManager() {}

    /**
     * Updates the widget and sends a broadcast restricted to this package. It does not touch the
     * network, so it runs even when the device is unlinked.
     */
    static void notifyLocalUi(Context context) {
        StreetModeWidget.refresh(context);
        context.sendBroadcast(new Intent(STATE_UPDATED).setPackage(context.getPackageName()));
    }

    /**
     * Debounces bursts of local changes into one conditional heartbeat. A call at t=0 and another
     * at t=400 ms cancel the first; a single heartbeat runs at t=1400 ms. The class lock is the
     * same one deferPresence takes.
     */
    static void stateChanged(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (!SecurePrefs.isRemoteLinked(app)) return;
        synchronized (RemoteDeviceManager.class) {
            if (pendingState != null) STATE_HANDLER.removeCallbacks(pendingState);
            pendingState = () -> heartbeat(app, true);
            STATE_HANDLER.postDelayed(pendingState, 1_000);
        }
    }

    /**
     * Pairs by a short code typed by the user, then registers the device with its push token and
     * device info.
     */
    static void link(Context ctx, String pairingCodeRaw, Callback callback) {
        Context app = ctx.getApplicationContext();
        if (!PrivacyConsent.granted(app)) {
            callback.complete(false, "Autorize o uso dos dados no celular antes de vincular.");
            return;
        }
        // Keeps only digits, so "123-456" becomes "123456"; null becomes "" and fails the length
        // check.
        String pairingCode = pairingCodeRaw == null ? "" : pairingCodeRaw.replaceAll("\\D", "");
        if (pairingCode.length() != 6) {
            callback.complete(false, "Digite o código de 6 números.");
            return;
        }
        // The token is fetched first because registration must carry it. The request itself is
        // moved onto NETWORK because the Firebase success listener runs on the main thread.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> NETWORK.execute(() -> {
            try {
                JSONObject body = deviceInfo(app);
                body.put("code", pairingCode);
                body.put("fcmToken", token);
                JSONObject response = post(app, "/api/devices/register", body);
                String deviceId = response.optString("deviceId");
                String secret = response.optString("secret");
                // Both values are required; without them later requests could not authenticate, so
                // nothing is saved.
                if (deviceId.isEmpty() || secret.isEmpty()) throw new IllegalStateException("Resposta de vínculo inválida.");
                // The link must be saved before syncApps, because syncAppList reads the device id
                // and secret back from SecurePrefs.
                SecurePrefs.saveRemoteLink(app, deviceId, secret);
                RemoteHeartbeatJob.schedule(app);
                syncApps(app);
                callback.complete(true, "Aparelho vinculado ao painel.");
            } catch (Exception error) {
                callback.complete(false, friendly(error));
            }
        }))
                .addOnFailureListener(error -> callback.complete(false, "Não foi possível obter o identificador push."));
    }

    /**
     * Registration path for a device-owner install. The caller supplies both the enrollment token
     * and the secret; the server only returns the id.
     */
    static void enroll(Context context, String enrollmentToken, String secret, Callback callback) {
        Context app = context.getApplicationContext();
        if (!PrivacyConsent.granted(app)) {
            callback.complete(false, "Autorize o uso dos dados no celular antes de vincular.");
            return;
        }
        if (!PolicyController.isDeviceOwner(app)) {
            callback.complete(false, "Device Owner não confirmado.");
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> NETWORK.execute(() -> {
            try {
                JSONObject body = deviceInfo(app);
                body.put("enrollmentToken", enrollmentToken);
                body.put("deviceSecret", secret);
                body.put("deviceOwner", true);
                body.put("fcmToken", token);
                JSONObject response = post(app, "/api/devices/register", body);
                String deviceId = response.optString("deviceId");
                // Accepts only "dev_" followed by exactly 24 lowercase hex digits; anything else
                // aborts before the link is stored.
                if (!deviceId.matches("dev_[a-f0-9]{24}")) throw new IllegalStateException("Resposta inválida.");
                SecurePrefs.saveRemoteLink(app, deviceId, secret);
                // Base protection is enforced only after the link is saved and before heartbeats
                // and the app inventory are sent, so the first reports reflect it.
                PolicyController.enforceBaseProtection(app);
                RemoteHeartbeatJob.schedule(app);
                syncApps(app);
                callback.complete(true, "Aparelho vinculado ao painel. Ao abrir Ferramentas, cadastre seu PIN.");
            } catch (Exception error) {
                callback.complete(false, friendly(error));
            }
        })).addOnFailureListener(error -> callback.complete(false, "Verifique a internet e tente novamente."));
    }

    /**
     * Public entry point; sends an unconditional heartbeat, still subject to the 60 s rate limit.
     */
    static void heartbeat(Context ctx) { heartbeat(ctx, false); }

    interface StreetProfileCallback { void complete(String profile, String message); }

    /**
     * Serves a cached street profile at once on the main thread and refreshes it in the background
     * with a no-op callback. Only when no profile is cached does the caller wait for the network.
     */
    static void activationStreetProfile(Context context, StreetProfileCallback callback) {
        Context app = context.getApplicationContext();
        String cached = StreetProfileStore.read(app);
        if (!cached.isEmpty()) {
            STATE_HANDLER.post(() -> callback.complete(cached, ""));
            fetchStreetProfile(app, (profile, message) -> {});
            return;
        }
        fetchStreetProfile(app, callback);
    }

    /**
     * Reads the profile from the panel and stores it, then always reports back on the main thread.
     * On success the message is empty. On any failure the previously stored profile, possibly
     * empty, is returned with an error text.
     */
    static void fetchStreetProfile(Context context, StreetProfileCallback callback) {
        Context app = context.getApplicationContext();
        NETWORK.execute(() -> {
            String profile = "";
            String message = "";
            try {
                if (!SecurePrefs.isRemoteLinked(app))
                    throw new Exception("Vincule o aparelho ao painel primeiro.");
                // Unlike post, this request goes to a separate fixed base URL rather than
                // BASE_URL.
                JSONObject response = postAt(
                        app,
                        "https://panel.example",
                        "/api/devices/street-profile/read",
                        new JSONObject()
                                .put("deviceId", SecurePrefs.remoteDeviceId(app))
                                .put("secret", SecurePrefs.remoteDeviceSecret(app))
                );
                StreetProfileStore.save(app, response);
                // The reported value is read back from the store, not from the response, so the
                // caller sees exactly what was saved.
                profile = StreetProfileStore.read(app);
            } catch (Exception error) {
                profile = StreetProfileStore.read(app);
                message = error.getMessage() == null
                        ? "Não foi possível carregar o perfil do painel."
                        : error.getMessage();
            }
            String finalProfile = profile;
            String finalMessage = message;
            STATE_HANDLER.post(() -> callback.complete(finalProfile, finalMessage));
        });
    }

    /**
     * With force=false the state is always sent. With force=true it is sent only when the device
     * state differs from lastState. In both cases it is deferred while inside the 60 s window.
     * Exceptions are swallowed, so a failed send leaves lastState unchanged and the next call
     * retries.
     */
    private static void heartbeat(Context ctx, boolean force) {
        Context app = ctx.getApplicationContext();
        if (!SecurePrefs.isRemoteLinked(app)) return;
        RemoteHeartbeatJob.schedule(app);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token lookup is sent as an empty token instead of blocking the heartbeat.
            String currentToken = task.isSuccessful() ? task.getResult() : "";
            NETWORK.execute(() -> {
                try {
                    // Example: a send at t=0 sets the limit to 60000; a call at t=20000 gets delay
                    // 40000 and is re-posted as a conditional heartbeat at t=60000.
                    long delay = nextPresenceAttempt - android.os.SystemClock.elapsedRealtime();
                    if (delay > 0) {
                        deferPresence(app, delay);
                        return;
                    }
                    JSONObject body = deviceInfo(app);
                    // Prefixing the device id makes a state recorded under one link differ from
                    // the same data under another link.
                    String state = SecurePrefs.remoteDeviceId(app) + body.toString();
                    if (!force || !state.equals(lastState)) {
                        body.put("deviceId", SecurePrefs.remoteDeviceId(app));
                        body.put("secret", SecurePrefs.remoteDeviceSecret(app));
                        body.put("fcmToken", currentToken == null ? "" : currentToken);
                        // The window is set before the POST, so a failed or slow request also
                        // blocks further attempts for 60 s.
                        nextPresenceAttempt = android.os.SystemClock.elapsedRealtime()
                                + 60_000L;
                        JSONObject response = post(app, "/api/devices/heartbeat", body);
                        // The server may ask to wait; the wait is never below 60 s, and a missing
                        // retryAfterMs also means 60 s. lastState is not updated, so the deferred
                        // conditional heartbeat will still send.
                        if (response.optBoolean("deferred")) {
                            deferPresence(
                                    app,
                                    Math.max(
                                            60_000L,
                                            response.optLong("retryAfterMs", 60_000L)
                                    )
                            );
                            return;
                        }
                        lastState = state;
                    }
                } catch (Exception ignored) {}
            });
        });
    }

    /**
     * Runs a panel command received by push. Messages are dropped without reply when the device is
     * unlinked or when the deviceId in the data is missing or belongs to another link.
     */
    static void handleRemoteMessage(Context context, Map<String, String> data) {
        Context app = context.getApplicationContext();
        if (!SecurePrefs.isRemoteLinked(app) || !SecurePrefs.remoteDeviceId(app).equals(data.get("deviceId"))) return;
        NETWORK.execute(() -> {
            boolean ok = false;
            String message;
            JSONObject appState = null;
            List<String> changedPackageNames = new ArrayList<>();
            try {
                // Runs before the de-duplication step. An exception here skips the command but is
                // still reported back as a failed result, with the exception message.
                RemoteCommandPin.verify(app, data);
                String commandId = data.get("commandId");
                // Remember handled command ids so a repeated push runs only once.
                SharedPreferences commands = app.getSharedPreferences("remote_commands", Context.MODE_PRIVATE);
                String seen = commands.getString("seen", "");
                // A command already seen ends the task here, with no local UI refresh and no
                // result posted.
                if (seen.contains("|" + commandId + "|")) return;
                seen += "|" + commandId + "|";
                // Keeps the log bounded: past 16000 characters only the newest 12000 are kept,
                // dropping the oldest ids.
                if (seen.length() > 16_000) seen = seen.substring(seen.length() - 12_000);
                // The id is committed synchronously before acting, so a crash during the action
                // cannot make a redelivered push run it twice. If the write fails, the command is
                // refused.
                if (!commands.edit().putString("seen", seen).commit()) throw new IllegalStateException("Não foi possível confirmar o comando.");
                String action = data.get("action");
                if ("street_mode".equals(action)) {
                    // The apps object from before the change is kept, so apps that leave street
                    // mode are still re-synced when the after-state has no apps object.
                    JSONObject beforeState = StreetModeController.read(app).optJSONObject("apps");
                    PolicyController.PolicyResult result = StreetModeController.change(app, Boolean.parseBoolean(data.get("enabled")), data.get("packageName"));
                    ok = result.success;
                    message = result.message;
                    JSONObject streetApps = StreetModeController.read(app).optJSONObject("apps");
                    if (streetApps == null) streetApps = beforeState;
                    if (streetApps != null) {
                        Iterator<String> affectedApps = streetApps.keys();
                        while (affectedApps.hasNext()) changedPackageNames.add(affectedApps.next());
                    }
                } else if ("find_device".equals(action)) {
                    PolicyController.PolicyResult result = FindDeviceService.request(app, Boolean.parseBoolean(data.get("enabled")));
                    ok = result.success;
                    message = result.message;
                } else if ("lost_mode".equals(action)) {
                    // Same before/after fallback as street mode. Here the affected apps are synced
                    // immediately inside the command, rather than through changedPackageNames.
                    JSONObject beforeLost = LostModeController.read(app).optJSONObject("apps");
                    PolicyController.PolicyResult result = LostModeController.change(
                            app,
                            Boolean.parseBoolean(data.get("enabled")),
                            commandId,
                            data.get("packageName")
                    );
                    ok = result.success;
                    message = result.message;
                    JSONObject lostState = LostModeController.read(app);
                    JSONObject changedApps = lostState.optJSONObject("apps");
                    if (changedApps == null) changedApps = beforeLost;
                    if (changedApps != null && changedApps.length() > 0) {
                        JSONArray inventory = new JSONArray();
                        Iterator<String> keys = changedApps.keys();
                        while (keys.hasNext())
                            inventory.put(AppInventory.collectOne(app, keys.next()).getJSONObject(0));
                        syncAppList(app, inventory);
                    }
                } else if ("lock".equals(action)) {
                    PolicyController.PolicyResult result = PolicyController.lockNow(app);
                    ok = result.success;
                    message = result.message;
                } else if ("app_mode".equals(action)) {
                    String packageName = data.get("packageName");
                    String label = AppInventory.label(app, packageName);
                    // "hidden" maps to STRONG and "discreet" to DISCREET; any other value,
                    // including a missing mode, requests VISIBLE.
                    PolicyController.AppMode requestedMode = "hidden".equals(data.get("mode")) ? PolicyController.AppMode.STRONG :
                            "discreet".equals(data.get("mode")) ? PolicyController.AppMode.DISCREET : PolicyController.AppMode.VISIBLE;
                    PolicyController.AppMode oldMode = PolicyController.getAppMode(app, packageName);
                    PolicyController.PolicyResult result = StreetModeController.changeAuthenticatedApp(app, packageName, label, requestedMode);
                    ok = result.success;
                    message = result.message;
                    PolicyController.AppMode currentMode = PolicyController.getAppMode(app, packageName);
                    // Reports the mode actually read back. alreadyApplied is true only when the
                    // call succeeded and the old, requested and current modes are all equal.
                    appState = new JSONObject().put("packageName", packageName)
                            .put("mode", currentMode == PolicyController.AppMode.STRONG ? "hidden" :
                                    currentMode == PolicyController.AppMode.DISCREET ? "discreet" : "visible")
                            .put("alreadyApplied", ok && oldMode == requestedMode &&
                                    currentMode == requestedMode);
                    // A reported success is turned into a failure if reading the mode back does
                    // not show the requested one.
                    if (ok && currentMode != requestedMode) {
                        ok = false;
                        message = "O aparelho não confirmou o estado do aplicativo.";
                    }
                    changedPackageNames.add(packageName);
                } else if ("refresh_apps".equals(action)) {
                    syncApps(app);
                    ok = true;
                    message = "Lista de aplicativos atualizada.";
                } else if ("location_protection".equals(action)) {
                    PolicyController.PolicyResult result = PolicyController.setLocationProtection(app, Boolean.parseBoolean(data.get("enabled")));
                    ok = result.success;
                    message = result.message;
                } else if ("device_setting".equals(action)) {
                    boolean enabled = Boolean.parseBoolean(data.get("enabled"));
                    String setting = data.get("setting");
                    // The named toggles are tried first; any other setting name must map through
                    // restrictionFor, and an unknown name yields an "invalid setting" failure.
                    PolicyController.PolicyResult result = "wifi".equals(setting) ? PolicyController.setWifiEnabled(app, enabled) :
                            "bluetooth".equals(setting) ? PolicyController.setBluetoothEnabled(app, enabled) :
                            "location".equals(setting) ? PolicyController.setLocationEnabled(app, enabled) :
                            "tools_icon_hidden".equals(setting) ? PolicyController.setToolsIconHidden(app, enabled) :
                            "managed_home".equals(setting) ? PolicyController.setManagedHome(app, enabled) :
                            restrictionFor(setting) == null ? new PolicyController.PolicyResult(false, "Configuração inválida.") :
                            PolicyController.setRestriction(app, restrictionFor(setting), enabled);
                    ok = result.success;
                    message = result.message;
                } else {
                    ok = false;
                    message = "Comando inválido.";
                }
            } catch (Exception error) {
                // ok keeps its value at the moment of the exception, which is false for every
                // exception thrown before a branch assigns it.
                message = friendly(error);
            }
            notifyLocalUi(app);
            try {
                JSONObject result = new JSONObject()
                        .put("deviceId", SecurePrefs.remoteDeviceId(app))
                        .put("secret", SecurePrefs.remoteDeviceSecret(app))
                        .put("commandId", data.get("commandId"))
                        .put("success", ok)
                        .put("message", message);
                // app_mode results carry only appState, without a full device snapshot.
                JSONObject deviceState = "app_mode".equals(data.get("action")) ? null : deviceInfo(app);
                if (deviceState != null) result.put("deviceState", deviceState);
                if (appState != null) result.put("appState", appState);
                post(app, "/api/devices/commands/result", result);
                // After the panel accepts the result, the snapshot becomes lastState, so the
                // debounced conditional heartbeat queued just after it sends only if something
                // changes within the next second.
                if (deviceState != null)
                    lastState = SecurePrefs.remoteDeviceId(app) + deviceState.toString();
                stateChanged(app);
            } catch (Exception ignored) {
                // If the result could not be delivered for lost mode, a conditional heartbeat is
                // retried after 60 s.
                if ("lost_mode".equals(data.get("action")))
                    STATE_HANDLER.postDelayed(() -> heartbeat(app, true), 60_000);
            }
            if (!changedPackageNames.isEmpty()) {
                // Queued as a separate task, so the inventory upload runs on NETWORK only after
                // the result post above has finished.
                NETWORK.execute(() -> {
                    try {
                        JSONArray inventory = new JSONArray();
                        for (String packageName : changedPackageNames)
                            inventory.put(AppInventory.collectOne(app, packageName).getJSONObject(0));
                        syncAppList(app, inventory);
                    } catch (Exception ignored) {}
                });
            }
        });
    }

    /**
     * Uploads the full app inventory; all failures are ignored.
     */
    private static void syncApps(Context ctx) {
        syncApps(ctx, null);
    }

    /**
     * A null package name collects every app; otherwise only that one app is collected.
     */
    private static void syncApps(Context ctx, String changedPackageName) {
        try {
            JSONArray apps = changedPackageName == null
                    ? AppInventory.collect(ctx)
                    : AppInventory.collectOne(ctx, changedPackageName);
            syncAppList(ctx, apps);
        } catch (Exception ignored) {}
    }

    /**
     * Street-mode data is merged into the same body before upload; failures are ignored so callers
     * never fail because of inventory sync.
     */
    private static void syncAppList(Context ctx, JSONArray apps) {
        try {
            JSONObject body = new JSONObject().put("deviceId", SecurePrefs.remoteDeviceId(ctx))
                    .put("secret", SecurePrefs.remoteDeviceSecret(ctx))
                    .put("apps", apps);
            StreetModeController.report(ctx, body);
            post(ctx, "/api/devices/apps", body);
        } catch (Exception ignored) {}
    }

    /**
     * Succeeds at once when no link exists. Refuses while street mode or lost mode is active, so a
     * remote-controlled mode cannot be left without the PIN.
     */
    static void unlink(Context ctx, Callback callback) {
        Context app = ctx.getApplicationContext();
        if (!SecurePrefs.isRemoteLinked(app)) {
            callback.complete(true, "Este aparelho já está desvinculado.");
            return;
        }
        if (StreetModeController.active(app)) {
            callback.complete(false, "Ative o modo Casa com seu PIN antes de desvincular.");
            return;
        }
        if (LostModeController.active(app)) {
            callback.complete(false, "Desative o modo perdido com seu PIN antes de desvincular.");
            return;
        }
        // Credentials are read on the caller's thread before queuing, so the request uses the link
        // that was current at the time of the call.
        String deviceId = SecurePrefs.remoteDeviceId(app);
        String secret = SecurePrefs.remoteDeviceSecret(app);
        NETWORK.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("deviceId", deviceId);
                body.put("secret", secret);
                post(app, "/api/devices/unlink", body);
                // Local state is cleared only after the panel confirms; a failed request keeps the
                // device linked and heartbeats scheduled.
                SecurePrefs.clearRemoteLink(app);
                RemoteHeartbeatJob.cancel(app);
                callback.complete(true, "Vínculo removido do aparelho e do painel.");
            } catch (Exception error) {
                callback.complete(false, friendly(error));
            }
        });
    }

    /**
     * Builds the full device snapshot used by registration, heartbeats and command results. Its
     * serialized form is also the value compared with lastState, so any field change makes a
     * conditional heartbeat send.
     */
    private static JSONObject deviceInfo(Context ctx) throws Exception {
        JSONObject body = new JSONObject();
        LostModeController.report(ctx, body);
        StreetModeController.report(ctx, body);
        body.put("name", Build.MANUFACTURER + " " + Build.MODEL);
        body.put("manufacturer", Build.MANUFACTURER);
        body.put("model", Build.MODEL);
        body.put("androidVersion", Build.VERSION.RELEASE);
        body.put("sdk", Build.VERSION.SDK_INT);
        body.put("launcherVersion", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        body.put("installationId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        body.put("locationProtection", PolicyController.isLocationProtectionActive(ctx));
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Boolean bluetooth = PolicyController.bluetoothEnabled(ctx);
        // An unknown Bluetooth state is sent as JSON null instead of false.
        body.put("bluetoothEnabled", bluetooth == null ? JSONObject.NULL : bluetooth);
        body.put("toolsIconControlSupported", PolicyController.isDeviceOwner(ctx));
        body.put("findDeviceSupported", true);
        body.put("toolsIconHidden", PolicyController.isToolsIconHidden(ctx));
        body.put("bluetoothControlSupported", PolicyController.isDeviceOwner(ctx) &&
                ctx.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH));
        body.put("wifiEnabled", wifiManager != null && wifiManager.isWifiEnabled());
        // From API 28 the system-wide switch is used; earlier versions count location as on when
        // either the GPS or the network provider is enabled.
        body.put("locationEnabled", locationManager != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                locationManager.isLocationEnabled() : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
        body.put("airplaneModeEnabled", Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
        body.put("managedHomeActive", PolicyController.isManagedHomeActive(ctx));
        JSONObject restrictions = new JSONObject();
        // Each of these 12 keys has a matching branch in restrictionFor, so isRestrictionActive
        // always receives a non-null restriction here.
        for (String key : new String[]{"safe_boot", "add_user", "unknown_sources", "install_apps",
                "uninstall_apps", "apps_control", "change_wifi", "config_wifi", "mobile_networks",
                "airplane_mode", "usb_transfer", "bluetooth_sharing"})
            restrictions.put(key, PolicyController.isRestrictionActive(ctx, restrictionFor(key)));
        body.put("restrictions", restrictions);
        return body;
    }

    /**
     * Shares the class lock with stateChanged and keeps only one deferred heartbeat pending.
     * Delays under 1 s are raised to 1 s, and the heartbeat runs in conditional mode.
     */
    private static synchronized void deferPresence(Context ctx, long delay) {
        if (deferredPresence != null) STATE_HANDLER.removeCallbacks(deferredPresence);
        deferredPresence = () -> heartbeat(ctx, true);
        STATE_HANDLER.postDelayed(deferredPresence, Math.max(1_000, delay));
    }

    /**
     * Sends one lost-mode fix for the given tracking session, then records in the lost-mode state
     * when the next attempt may happen.
     */
    static void reportLocation(Context context, String session, Location location,
                               long retryMs) {
        Context app = context.getApplicationContext();
        NETWORK.execute(() -> {
            try {
                if (!LostModeController.tracking(app)) return;
                // A fix from an older session is dropped, so stale callbacks cannot report for a
                // new session.
                if (!session.equals(
                        LostModeController.read(app).optString("session"))) return;
                // Age is measured on the monotonic clock. Fixes dated in the future or older than
                // 120 s are discarded, and capturedAt converts the age back to wall-clock time.
                long ageMs = (android.os.SystemClock.elapsedRealtimeNanos()
                        - location.getElapsedRealtimeNanos()) / 1_000_000L;
                if (ageMs < 0 || ageMs > 120_000L) return;
                JSONObject response = post(app, "/api/devices/location", new JSONObject()
                        .put("deviceId", SecurePrefs.remoteDeviceId(app))
                        .put("secret", SecurePrefs.remoteDeviceSecret(app))
                        .put("session", session)
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", location.getAccuracy())
                        .put("capturedAt", System.currentTimeMillis() - ageMs));
                // The session is checked again under the lost-mode lock because it may have
                // changed during the network call; only a matching session gets its schedule
                // updated.
                synchronized (LostModeController.class) {
                    JSONObject state = LostModeController.read(app);
                    if (!session.equals(state.optString("session"))) return;
                    long serverRetryMs = response.optLong("retryAfterMs", retryMs);
                    // The caller's retryMs is the floor and one day is the cap. With
                    // retryMs=30000, a server value of 10000 gives 30000 and 200000000 gives
                    // 86400000. A missing server value gives retryMs.
                    long delay = Math.max(retryMs, Math.min(86_400_000L, serverRetryMs));
                    state.put("nextLocationAttempt",
                            System.currentTimeMillis() + delay);
                    LostModeController.save(app, state);
                }
                LostModeController.status(app, response.optBoolean("paused")
                        ? "Localização pausada pelo orçamento de consumo."
                        : "Última posição enviada ao painel.");
            } catch (Exception ignored) {
                // On any failure the next attempt is pushed 5 minutes out, again only if the
                // session still matches.
                synchronized (LostModeController.class) {
                    try {
                        JSONObject state = LostModeController.read(app);
                        if (session.equals(state.optString("session"))) {
                            state.put("nextLocationAttempt",
                                    System.currentTimeMillis() + 300_000);
                            LostModeController.save(app, state);
                        }
                    } catch (Exception ignoredStateError) {}
                }
                LostModeController.status(app,
                        "Sem confirmação do envio. Nova tentativa em 5 minutos.");
            }
        });
    }

    /**
     * Maps panel setting names to UserManager restriction constants; unknown names, including
     * null, return null.
     */
    static String restrictionFor(String key) {
        if ("safe_boot".equals(key)) return UserManager.DISALLOW_SAFE_BOOT;
        if ("add_user".equals(key)) return UserManager.DISALLOW_ADD_USER;
        if ("unknown_sources".equals(key)) return UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES;
        if ("install_apps".equals(key)) return UserManager.DISALLOW_INSTALL_APPS;
        if ("uninstall_apps".equals(key)) return UserManager.DISALLOW_UNINSTALL_APPS;
        if ("apps_control".equals(key)) return UserManager.DISALLOW_APPS_CONTROL;
        if ("change_wifi".equals(key)) return UserManager.DISALLOW_CHANGE_WIFI_STATE;
        if ("config_wifi".equals(key)) return UserManager.DISALLOW_CONFIG_WIFI;
        if ("mobile_networks".equals(key)) return UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS;
        if ("airplane_mode".equals(key)) return UserManager.DISALLOW_AIRPLANE_MODE;
        if ("usb_transfer".equals(key)) return UserManager.DISALLOW_USB_FILE_TRANSFER;
        if ("bluetooth_sharing".equals(key)) return UserManager.DISALLOW_BLUETOOTH_SHARING;
        return null;
    }

    /**
     * All requests except the street-profile read go to BASE_URL.
     */
    private static JSONObject post(Context context, String path, JSONObject body) throws Exception {
        return postAt(context, BASE_URL, path, body);
    }

    private static JSONObject postAt(
            Context context, String baseUrl, String path, JSONObject body
    ) throws Exception {
        // Consent is checked before any connection is opened, so withdrawing consent stops every
        // request, including heartbeats and command results.
        if (!PrivacyConsent.granted(context))
            throw new SecurityException("Consentimento necessário.");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(12_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
        int code = connection.getResponseCode();
        // Error responses are read from the error stream, so a JSON error body from the server can
        // still be parsed.
        InputStream input = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder response = new StringBuilder();
        if (input != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) response.append(line);
        }
        connection.disconnect();
        // An empty body is treated as an empty object. A non-empty body that is not JSON throws a
        // JSONException instead.
        JSONObject json = response.length() == 0 ? new JSONObject() : new JSONObject(response.toString());
        // A non-2xx status becomes an exception carrying the server's "error" field, or "Falha
        // HTTP 403" style text when that field is absent. friendly later shows this text to the
        // user.
        if (code < 200 || code >= 300) throw new IllegalStateException(json.optString("error", "Falha HTTP " + code));
        return json;
    }

    /**
     * Returns the exception text; a null or blank message is replaced by a generic retry hint.
     */
    private static String friendly(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? "Não foi possível vincular. Verifique a internet e tente novamente."
                : message;
    }
}
