/*
 * Turns a saved snapshot and a direction into target states for each app and protection, and
 * reports whether the Device confirmed every step.
 */
package br.com.miririo.protecaopessoal;

import java.util.Map;

final class StreetModePolicies {
	interface Device {
		boolean app(String packageName, boolean hidden, boolean discreet);
		boolean restriction(String restrictionId, boolean enabled);
		boolean lock();
	}
	// Every step is attempted even after a failure; the result is true only if all succeeded.
	static boolean apply(
		Map<String, String> apps, Map<String, Boolean> restrictions,
		boolean enabled, boolean shouldLock, Device device
	) {
		boolean complete = true;
		for (Map.Entry<String, String> app : apps.entrySet()) {
			// Enabling hides every app, while restoring hides only STRONG apps and flags only
			// DISCREET ones.
			complete = device.app(app.getKey(), enabled || "STRONG".equals(app.getValue()),
				!enabled && "DISCREET".equals(app.getValue())) && complete;
		}
		for (Map.Entry<String, Boolean> protection : restrictions.entrySet()) {
			// Enabling turns every protection on; restoring sets each to its saved value.
			complete = device.restriction(protection.getKey(), enabled || protection.getValue()) && complete;
		}
		// Locks only when entering street mode with lock set.
		if (enabled && shouldLock) complete = device.lock() && complete;
		return complete;
	}
}
