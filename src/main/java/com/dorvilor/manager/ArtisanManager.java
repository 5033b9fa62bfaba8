/*
 * Starts the SDK once per process. The first start call copies logging, endpoint, gesture,
 * crash-reporting, user-info and analytics settings from an ArtisanConfigOption into the service's
 * configuration and state, filling defaults for anything null. Later calls do nothing because the
 * static started flag stays true. The four start overloads all funnel into _start, which defaults
 * version to "1.0" and options to null. The last step marks the state as started.
 */
package com.dorvilor.manager;

import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.SystemInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ArtisanManager {

	/**
	 * Static and never reset here, so after the first start every later call, from any manager
	 * instance, is ignored.
	 */
	public static boolean started = false;
	/** Read by the activities before the service exists; set from neverEnableArtisanGesture. */
	public static boolean ARTISAN_DISABLE_GESTURE = false;
	private ArtisanService service;

	public ArtisanManager(ArtisanService service) {
		this.service = service;
	}

	private void _start(String appID, String version, ArtisanConfigOption options) {
		ArtisanConfiguration configuration = service.getConfiguration();
		ArtisanState state = service.getState();

		if (!started) {
			started = true;

			// Remote logging is applied before anything is logged; with null options the
			// configuration keeps its current remote-log value.
			if (options != null) {
				configuration.setRemoteLog(options.isRemoteLog());
			}
			if (configuration.isRemoteLog()) {
				ArtisanDebug.d("Remote log enabled");
			} else {
				ArtisanDebug.d("Remote log disabled");
			}
			ArtisanDebug.d(String.format("Starting Artisan with App ID : %s App Version : %s SDK Version : %s", appID, version, "2.0.10.1"));
			SystemInfo systemInfo = service.getSystemInfo();
			ObjectMapper mapper = JacksonUtils.getDefaultMapper();
			// A failure to serialize the device details is only logged, and start continues.
			try {
				ArtisanDebug.d("Device Details = " + mapper.writeValueAsString(systemInfo));
			} catch (IOException ioe) {
				ArtisanDebug.e("Error writing arSystemInfo to string", ioe);
			}

			configuration.setVersion(version);
			configuration.setAppID(appID);
			// Clears any canvas user id left over in the state.
			state.setCanvasUserId(null);

			// If app doesn't specify any options, fall back to default options
			if (options == null) {
				// The new object's analytics property is still null at this point; the populated
				// group is stored into the configuration again at the end of the block below.
				options = new ArtisanConfigOption();
				configuration.setAnalyticsProperty(options.getAnalyticsProperty());
			}

			// After the previous step options is non-null on every path, so this block always
			// runs.
			if (options != null) {
				// One Object variable is reused for each endpoint: a null value takes a fixed
				// default, then its toString goes into the configuration. For example, if only
				// apiHostPort is set, the API uses it and the other endpoints use their defaults.
				Object option = options.getAnalyticsProperty();
				if (option == null) {
					ArtisanConfigOption.AnalyticsProperty analyticsProperty = new ArtisanConfigOption.AnalyticsProperty();
					analyticsProperty.setAnalyticsEngineType(ArtisanConstants.AR_ANALYTICS_ENGINE_VALUE);
					analyticsProperty.setAnalyticsEnabled(true);
					options.setAnalyticsProperty(analyticsProperty);
				}

				if (options.getReflectorHostPort() == null) {
					// Written back into options, so the caller's object shows the default once
					// start returns.
					options.setReflectorHostPort("https://reflector-v2.sdkhost.example");
				}
				configuration.setReflectorHostPort(options.getReflectorHostPort());

				option = options.getApiHostPort();
				if (option == null) {
					option = "https://services-v2.sdkhost.example";
				}
				configuration.setApiHostPort(new String(option.toString()));

				option = options.getMessageHostPort();
				if (option == null) {
					option = "wss://messaging-v2.sdkhost.example";
				}

				configuration.setMessageHostPort(option.toString());

				option = options.getMessageAPIHostPort();
				if (option == null) {
					option = "https://messaging-v2.sdkhost.example";
				}

				configuration.setMessageAPIHostPort(new String(option.toString()));

				option = options.getStaticContentHostPort();
				if (option == null) {
					option = "https://s3.amazonaws.com/sdk-static";
				}

				configuration.setStaticContentHostPort(option.toString());

				state.setOverrideEnableArtisanGesture(options.isOverrideEnableArtisanGesture());
				state.setNeverEnableArtisanGesture(options.isNeverEnableArtisanGesture());
				// Static mirror for code that reads the setting without going through the state.
				ARTISAN_DISABLE_GESTURE = options.isNeverEnableArtisanGesture();
				configuration.setDebugLog(options.isDebugLogs());
				configuration.setCrashReporting(options.isCrashReporting());

				configuration.setCollectUserInfo(options.isCollectUserInfo());
				// Stores either the caller's analytics group or the default built above.
				configuration.setAnalyticsProperty(options.getAnalyticsProperty());
			}
			state.setArtisanManagerStarted(true);

		}
	}

	public void start(String appID, String version) {
		_start(appID, version, null);
	}

	public void start(String appID, String version, ArtisanConfigOption options) {
		_start(appID, version, options);
	}

	/**
	 * Version defaults to "1.0" when the caller gives none.
	 */
	public void start(String appID, ArtisanConfigOption options) {
		String version = "1.0";
		_start(appID, version, options);
	}

	public void start(String appID) {
		String version = "1.0";
		_start(appID, version, null);
	}
}
