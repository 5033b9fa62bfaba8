/*
 * Caches the opt-out flag in a static Boolean that is filled lazily from shared preferences.
 * setEnabled updates the cache at once but reaches preferences only when
 * ArtisanService.APP_CONTEXT is set.
 */
package com.dorvilor.push;

import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanSharedPreference;

/**
 * Whether the user accepts push notifications (the profile's opt-out), kept in the SDK's shared
 * preferences once the service has set the application context. Enabled by default.
 */
public class PushPreferences {
	private static final String PUSH_ENABLED = "ARTISAN_PUSH_ENABLED";
	/**
	 * null means not yet known. It stays null until a context exists or setEnabled runs.
	 */
	private static Boolean enabled;

	public static void setEnabled(boolean value) {
		enabled = value;
		// Without a context the value is held only in memory.
		if (ArtisanService.APP_CONTEXT != null) {
			new ArtisanSharedPreference(ArtisanService.APP_CONTEXT).setBooleanOnSharedPreference(PUSH_ENABLED, value);
		}
	}

	public static boolean isEnabled() {
		if (enabled == null && ArtisanService.APP_CONTEXT != null) {
			enabled = new ArtisanSharedPreference(ArtisanService.APP_CONTEXT).getBooleanFromSharedPreference(PUSH_ENABLED, true);
		}
		// With no context and no earlier setEnabled, the unknown state counts as enabled.
		return enabled == null || enabled;
	}
}
