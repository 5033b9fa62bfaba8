/*
 * Fetches the app's remote configuration with a Volley GET request and applies the JSON reply to
 * the shared state, the configuration and the in-code value store. checkForUpdates first cancels
 * any pending retry, then queues the request unless the state says the SDK is permanently
 * disabled. A failed download or an unparseable reply schedules one more attempt on a Timer
 * thread, while a successful reply schedules nothing.
 */
package com.dorvilor.configuration;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvilor.incodeapi.ArtisanConfigManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtisanConfigurationManager implements ConfigurationManager {

	private IArtisanService service;
	private Timer checksForUpdateTimer;

	public ArtisanConfigurationManager(IArtisanService service) {
		this.service = service;
	}

	@Override
	public void checkForUpdates() {
		stopTimerIfRunning();

		if (!this.service.getState().isPermanentlyDisabled()) {
			ArtisanConfiguration configuration = this.service.getConfiguration();

			String URL_CONFIGURATION_PATH_FORMAT = "%s/apps/%s/configuration";
			// With the default app id this gives "2/apps/1/configuration", so the full URL becomes
			// the API host prefix followed by "/api/2/apps/1/configuration".
			String pathSubComponent = String.format(URL_CONFIGURATION_PATH_FORMAT, configuration.getApiVersion(), configuration.getAppID());
			String URLString = new StringBuilder().append(configuration.createAPIURL("/api/"))
			          .append(pathSubComponent).toString();

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, URLString, (JSONObject) null, new ConfigurationDownloadSuccessListener(),
					new ConfigurationDownloadErrorListener());
			this.service.getRequestQueue().add(jsObjRequest);
		} else {
			ArtisanDebug.d("", "Configuration update not requested due to permanent disabled property in ArtisanConfiguration");
		}
	}

	private void checkForUpdatesAfterDelay() {
		stopTimerIfRunning();

		// A fresh Timer is needed because a cancelled one cannot schedule again. The retry runs
		// checkForUpdates on the timer's own thread, and that call cancels this same timer before
		// sending.
		checksForUpdateTimer = new Timer();
		int delay = 10; // defualt to 10 minutes
		checksForUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkForUpdates();
			}
		}, delay * ArtisanConstants.ONE_MINUTE);

		ArtisanDebug.d("", String.format("Artisan configuration download operation scheduled, next download will start aftr %d minutes", delay));
	}

	private void stopTimerIfRunning() {
		if (checksForUpdateTimer != null) {
			checksForUpdateTimer.cancel();
			checksForUpdateTimer = null;
		}
	}

	public class ConfigurationDownloadSuccessListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			ArtisanState state = service.getState();
			try {
				// getBoolean throws when a key is missing or not a boolean. Flags set before that
				// point stay set, the later flags and the user values are skipped, and a retry is
				// scheduled.
				state.setActive(response.getBoolean("active"));
				state.setEnableArtisanGesture(response.getBoolean("enable_gesture"));
				state.setPermanentlyDisabled(response.getBoolean("permanently_disabled"));

				ArtisanConfiguration configuration = service.getConfiguration();
				configuration.setAnalyticsAlwaysOn(response.getBoolean("analytics_always_on"));

				// Only string values are fed to the in-code configuration values.
				JSONObject userDefined = response.optJSONObject("user_defined");
				if (userDefined != null) {
					Iterator<String> keys = userDefined.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// Only String values pass this check; numbers, booleans and nested objects
						// are ignored.
						if (userDefined.opt(key) instanceof String) {
							ArtisanConfigManager.setValueForConfigurationById(key, userDefined.getString(key));
						}
					}
				}
			} catch (JSONException e) {
				ArtisanDebug.e("There was an error parsing Artisan Configuration: " + response.toString());
				checkForUpdatesAfterDelay();
			}
		}
	}

	public class ConfigurationDownloadErrorListener implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			ArtisanDebug.e("Error downloading " + " Artisan Configuration: " + error.getMessage());
			checkForUpdatesAfterDelay();
		}
	}
}
