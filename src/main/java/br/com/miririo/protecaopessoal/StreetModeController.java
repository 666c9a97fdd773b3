/*
 * Keeps the street-mode state as one JSON object, sealed through LocalCredentialCipher in a
 * private SharedPreferences file, and drives the switch between street and home modes. change
 * checks preconditions and snapshots each listed app's visibility and each protection's current
 * value. It then writes the phase, hands the snapshot to StreetModePolicies.apply with a Device
 * that works through PolicyController, and saves the outcome. An empty phase means home, while
 * "applying", "active" and "restoring" mark the street cycle. active, protects and protectsApp
 * answer true when the state cannot be read, and every successful save calls
 * StreetNfcDispatch.sync.
 */
package br.com.miririo.protecaopessoal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class StreetModeController {
	private static final String FILE = "street_mode_private";
	/**
	 * Protection ids a remote profile may list; snapshot rejects any other id with an error naming
	 * it.
	 */
	private static final Set<String> ALLOWED = Set.of(
		"change_wifi", "mobile_networks", "airplane_mode", "usb_transfer",
		"bluetooth_sharing", "safe_boot", "add_user", "unknown_sources",
		"uninstall_apps", "apps_control", "tools_icon_hidden", "managed_home"
	);
	/**
	 * An absent value yields an empty object, which reads as home mode. Any failure to open or
	 * parse the stored text becomes an IllegalStateException, so callers never mistake unreadable
	 * state for home.
	 */
	static synchronized JSONObject read(Context context) {
		String value = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("state", "");
		try { return value.isEmpty() ? new JSONObject() : new JSONObject(LocalCredentialCipher.open(value)); }
		catch (Exception ignored) { throw new IllegalStateException("É necessário recuperar o estado do modo Rua."); }
	}
	private static void save(Context context, JSONObject state) throws Exception {
		// commit is synchronous, and its false result becomes an exception, so change never goes
		// on believing an unwritten phase was stored.
		if (!context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
			.putString("state", LocalCredentialCipher.seal(state.toString())).commit()) {
			throw new IllegalStateException("Falha ao salvar o estado. Tente novamente.");
		}
		StreetNfcDispatch.sync(context);
	}
	static boolean active(Context context) {
		// A read failure reports street mode as on, so callers keep their street-mode behavior.
		try { return !read(context).optString("phase").isEmpty(); } catch (Exception ignored) { return true; }
	}
	static boolean protectsApp(Context context, String packageName) {
		try { return active(context) && read(context).optJSONObject("apps") != null
			&& read(context).getJSONObject("apps").has(packageName); }
		catch (Exception ignored) { return true; }
	}
	/**
	 * Lets an app's mode change outside a street cycle or once the cycle is "active". During
	 * "applying" or "restoring" the request is refused. Inside street mode, STRONG hides the app,
	 * and the discreet flag is written only after the hide call succeeded.
	 */
	static synchronized PolicyController.PolicyResult changeAuthenticatedApp(
		Context context, String packageName, String label, PolicyController.AppMode mode
	) {
		try {
			String phase = read(context).optString("phase");
			// With no phase, the normal per-app policy path applies.
			if (phase.isEmpty()) return PolicyController.setAppMode(context, packageName, label, mode);
			if (!"active".equals(phase)) return new PolicyController.PolicyResult(false,
				"Aguarde a mudança de modo terminar.");
			if (LostModeController.active(context)) return new PolicyController.PolicyResult(false,
				"Desative o modo perdido antes de alterar aplicativos.");
			if (mode == null || !LostModeController.canHideApp(context, packageName)) {
				return new PolicyController.PolicyResult(false, "Este aplicativo não permite alteração.");
			}
			PolicyController.PolicyResult result = PolicyController.setLostModeHidden(context, packageName,
				mode == PolicyController.AppMode.STRONG);
			if (result.success) SecurePrefs.setDiscreet(context, packageName, mode == PolicyController.AppMode.DISCREET);
			return result;
		} catch (Exception ignored) {
			return new PolicyController.PolicyResult(false, "Não foi possível alterar o aplicativo com segurança.");
		}
	}
	static boolean protects(Context context, String restrictionId) {
		try { return active(context) && read(context).optJSONObject("restrictions") != null
			&& read(context).getJSONObject("restrictions").has(restrictionId); }
		catch (Exception ignored) { return true; }
	}
	/**
	 * Makes snapshot entries stay on after returning home. The stored value becomes true, and
	 * apply restores with enabled || value, so a restriction recorded as false before street mode
	 * stays added. Ids absent from the snapshot are ignored, and outside street mode nothing is
	 * written.
	 */
	static synchronized void retainRestrictions(Context context, String[] restrictionIds) throws Exception {
		if (!active(context)) return;
		JSONObject state = read(context), restrictions = state.getJSONObject("restrictions");
		for (String restrictionId : restrictionIds) if (restrictions.has(restrictionId)) restrictions.put(restrictionId, true);
		save(context, state);
	}
	/**
	 * Validates a remote profile and records the device's current value for each listed app and
	 * protection, so home mode can restore it later. The profile may have at most 1800 characters,
	 * 20 apps and 12 protections, and "lock" must be a JSON boolean. One invalid entry aborts the
	 * whole snapshot.
	 */
	private static JSONObject snapshot(Context context, String profileJson) throws Exception {
		if (profileJson == null || profileJson.length() > 1800) throw new IllegalArgumentException("Perfil inválido.");
		JSONObject remote = new JSONObject(profileJson);
		JSONArray remoteApps = remote.getJSONArray("apps"), remoteProtections = remote.getJSONArray("protections");
		if (remoteApps.length() > 20 || remoteProtections.length() > 12 || !(remote.get("lock") instanceof Boolean)) {
			throw new IllegalArgumentException("Perfil inválido.");
		}
		JSONObject apps = new JSONObject(), restrictions = new JSONObject();
		for (int i = 0; i < remoteApps.length(); i++) {
			String packageName = remoteApps.getString(i);
			// The pattern needs at least two dot-separated segments: "com.example" passes,
			// "example" fails.
			if (packageName.length() > 200 || !packageName.matches("[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)+")
				|| !LostModeController.canHideApp(context, packageName)) {
				throw new IllegalArgumentException("O aparelho não permite ocultar: " + packageName);
			}
			// A hidden app is recorded as STRONG, otherwise as DISCREET if its discreet flag is
			// set, otherwise as VISIBLE.
			apps.put(packageName, PolicyController.manager(context).isApplicationHidden(PolicyController.admin(context), packageName)
				? "STRONG" : SecurePrefs.discreetPackages(context).contains(packageName) ? "DISCREET" : "VISIBLE");
		}
		for (int i = 0; i < remoteProtections.length(); i++) {
			String id = remoteProtections.getString(i);
			if (!ALLOWED.contains(id) || (id.equals("change_wifi") && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)) {
				throw new IllegalArgumentException("Proteção não suportada: " + id);
			}
			// These two ids are stored under their own names; other ids are stored under the user
			// restriction name restrictionFor returns, which is the split Device.restriction in
			// change relies on.
			if (id.equals("tools_icon_hidden")) restrictions.put(id, PolicyController.isToolsIconHidden(context));
			else if (id.equals("managed_home")) restrictions.put(id, PolicyController.isManagedHomeActive(context));
			else {
				String restriction = RemoteDeviceManager.restrictionFor(id);
				restrictions.put(restriction, PolicyController.manager(context).getUserRestrictions(PolicyController.admin(context)).getBoolean(restriction, false));
			}
		}
		return new JSONObject().put("apps", apps).put("restrictions", restrictions).put("lock", remote.getBoolean("lock"));
	}
	/**
	 * Enabling while the phase is a leftover "applying" reuses the saved snapshot instead of
	 * taking a new one, so a retried activation still restores the original values.
	 */
	static synchronized PolicyController.PolicyResult change(
		Context context, boolean enabled, String remoteProfileJson
	) {
		try {
			if (!PrivacyConsent.granted(context) || !SecurePrefs.isRemoteLinked(context) || !PolicyController.isDeviceOwner(context)) {
				return new PolicyController.PolicyResult(false, "Requer consentimento, vínculo e Device Owner ativo.");
			}
			if (LostModeController.active(context)) {
				return new PolicyController.PolicyResult(false, "Desative o modo perdido antes de alterar Rua/Casa.");
			}
			JSONObject state = read(context);
			if (enabled && "active".equals(state.optString("phase"))) {
				return new PolicyController.PolicyResult(true, "Modo Rua já está ativo; perfil anterior mantido.");
			}
			if (enabled && "restoring".equals(state.optString("phase"))) {
				return new PolicyController.PolicyResult(false, "Conclua o modo Casa antes de ativar Rua novamente.");
			}
			if (!enabled && state.optString("phase").isEmpty()) return new PolicyController.PolicyResult(true, "Modo Casa já está ativo.");
			if (enabled && state.optString("phase").isEmpty()) state = snapshot(context, remoteProfileJson);
			// The phase is saved before any device change, so an interrupted run leaves a marker
			// that active and later calls see.
			state.put("phase", enabled ? "applying" : "restoring"); save(context, state);
			JSONObject apps = state.getJSONObject("apps"), protections = state.getJSONObject("restrictions");
			// LinkedHashMap keeps the JSON key order when handing entries to apply.
			Map<String, String> appModes = new LinkedHashMap<>();
			Map<String, Boolean> restrictions = new LinkedHashMap<>();
			Iterator<String> packageIds = apps.keys();
			while (packageIds.hasNext()) {
				String packageName = packageIds.next();
				appModes.put(packageName, apps.getString(packageName));
			}
			Iterator<String> restrictionIds = protections.keys();
			while (restrictionIds.hasNext()) {
				String id = restrictionIds.next();
				restrictions.put(id, protections.getBoolean(id));
			}
			boolean complete = StreetModePolicies.apply(appModes, restrictions, enabled,
				state.optBoolean("lock"), new StreetModePolicies.Device() {
				@Override
				public boolean app(String packageName, boolean hidden, boolean discreet) {
					if (!enabled) {
						// A package that is no longer installed has nothing left to restore.
						try {
							// MATCH_UNINSTALLED_PACKAGES also finds packages uninstalled with
							// their data kept, so only packages absent entirely are skipped.
							context.getPackageManager().getApplicationInfo(packageName,
								PackageManager.MATCH_UNINSTALLED_PACKAGES);
						} catch (PackageManager.NameNotFoundException ignored) { return true; }
					}
					PolicyController.PolicyResult result = PolicyController.setLostModeHidden(context,
						packageName, hidden);
					if (result.success) SecurePrefs.setDiscreet(context, packageName, discreet);
					return result.success;
				}
				@Override
				public boolean restriction(String id, boolean value) {
					try {
						// For these two settings the current value is compared first, and the
						// setter runs only when it differs.
						if (id.equals("tools_icon_hidden")) return PolicyController.isToolsIconHidden(context) == value
							|| PolicyController.setToolsIconHidden(context, value).success;
						if (id.equals("managed_home")) return PolicyController.isManagedHomeActive(context) == value
							|| PolicyController.setManagedHome(context, value).success;
						// Other ids are user restrictions; reading them back confirms the change,
						// so a call that did not take effect counts as a failure.
						if (value) PolicyController.manager(context).addUserRestriction(PolicyController.admin(context), id);
						else PolicyController.manager(context).clearUserRestriction(PolicyController.admin(context), id);
						return PolicyController.manager(context).getUserRestrictions(PolicyController.admin(context))
							.getBoolean(id, false) == value;
					} catch (RuntimeException ignored) { return false; }
				}
				@Override
				public boolean lock() { return PolicyController.lockNow(context).success; }
			});
			String status = complete ? (enabled ? "Modo Rua confirmado pelo aparelho."
				: "Modo Casa confirmado. Apps e proteções do perfil restaurados.")
				: "Alteração parcial. Tente novamente; o estado anterior continua salvo.";
			// A complete restore replaces the state with a fresh object holding only the status,
			// so the next read sees an empty phase, meaning home. A partial run keeps "applying"
			// or "restoring" with the snapshot, so calling again retries with the same stored
			// values.
			if (complete && !enabled) state = new JSONObject();
			else if (complete) state.put("phase", "active");
			state.put("status", status); save(context, state);
			return new PolicyController.PolicyResult(complete, status);
		} catch (Exception e) {
			// Messages from validation and save failures are user-facing and are passed back
			// unchanged.
			return new PolicyController.PolicyResult(false,
				e.getMessage() == null ? "Não foi possível concluir Rua/Casa. Tente novamente." : e.getMessage());
		}
	}
	static void report(Context context, JSONObject report) throws Exception {
		report.put("streetModeSupported", PolicyController.isDeviceOwner(context));
		report.put("streetModeEnabled", active(context));
		try {
			JSONObject state = read(context);
			// An empty phase is reported as "home"; unreadable state gives phase "error" while
			// streetModeEnabled, from active, reports true.
			report.put("streetModePhase", state.optString("phase").isEmpty() ? "home" : state.optString("phase"));
			report.put("streetModeStatus", state.optString("status"));
		} catch (Exception ignored) {
			report.put("streetModePhase", "error");
			report.put("streetModeStatus", "Não foi possível ler o estado salvo. Nenhum app foi reexibido.");
		}
	}
}
