/*
 * Holds the settings a caller can pass when starting the SDK: remote and debug logging, crash
 * reporting, user-info collection, endpoint host:port overrides, gesture flags and a nested group
 * of analytics settings. It is a plain mutable bean with no validation, so every value is stored
 * exactly as given. ArtisanManager reads it during the first start call and substitutes defaults
 * for null endpoints and a null analytics group. Fields begin at Java defaults (false, null, 0),
 * except collectUserInfo, which starts true, and tracerDelay, which starts at 5000.
 */
package com.dorvilor.manager;

/**
 * 
 * Configuration parameters to set advanced options for the Artisan SDK.
 * 
 * 
 */

public class ArtisanConfigOption {

	/**
	 * Selects the engine an AnalyticsProperty targets; when ArtisanManager builds the analytics
	 * group itself, it takes the engine from ArtisanConstants.AR_ANALYTICS_ENGINE_VALUE.
	 */
	public enum AnalyticsEngineType {
		ARTISAN_ANALYTICS_ENGINE,
		GOOGLE_ANALYTICS_ENGINE
	};

	/*
	 * This flag will determine whether logs are sent to a remote server. The
	 * default value is false
	 */
	private boolean remoteLogs;

	private boolean debugLogs;

	/**
	 * Endpoint fields stay null unless set, and null tells ArtisanManager to use its built-in
	 * endpoint for that slot.
	 */
	private String apiHostPort;

	private String messageHostPort;

	private String messageAPIHostPort;

	private String staticContentHostPort;

	private String reflectorHostPort;

	private boolean overrideEnableArtisanGesture;

	/**
	 * At start this value is copied into the service state and also into the static
	 * ArtisanManager.ARTISAN_DISABLE_GESTURE.
	 */
	private boolean neverEnableArtisanGesture;

	private boolean crashReporting;
	/*
	 * This flag will determine whether user information is collected and sent
	 * to platform or not. The default value is true
	 */
	private boolean collectUserInfo = true;

	/**
	 * Null by default; at start, a null group is replaced by one with analytics enabled and the
	 * default engine.
	 */
	private AnalyticsProperty analyticsProperty;

	public boolean isRemoteLog() {
		return remoteLogs;
	}

	public void setRemoteLogs(boolean remoteLog) {
		this.remoteLogs = remoteLog;
	}

	public String getApiHostPort() {
		return apiHostPort;
	}

	public void setApiHostPort(String apiHostPort) {
		this.apiHostPort = apiHostPort;
	}

	public String getMessageHostPort() {
		return messageHostPort;
	}

	public void setMessageHostPort(String messageHost) {
		this.messageHostPort = messageHost;
	}

	public String getMessageAPIHostPort() {
		return messageAPIHostPort;
	}

	public void setMessageAPIHostPort(String messageAPIHostPort) {
		this.messageAPIHostPort = messageAPIHostPort;
	}

	public String getStaticContentHostPort() {
		return staticContentHostPort;
	}

	public void setStaticContentHostPort(String staticContenHost) {
		this.staticContentHostPort = staticContenHost;
	}

	public boolean isOverrideEnableArtisanGesture() {
		return overrideEnableArtisanGesture;
	}

	public void setOverrideEnableArtisanGesture(
			boolean overrideEnableArtisanGesture) {
		this.overrideEnableArtisanGesture = overrideEnableArtisanGesture;
	}

	public boolean isDebugLogs() {
		return debugLogs;
	}

	public void setDebugLogs(boolean debugLog) {
		this.debugLogs = debugLog;
	}

	public boolean isCrashReporting() {
		return crashReporting;
	}

	public void setCrashReporting(boolean crashReporting) {
		this.crashReporting = crashReporting;
	}

	public boolean isCollectUserInfo() {
		return collectUserInfo;
	}

	public void setCollectUserInfo(boolean collectUserInfo) {
		this.collectUserInfo = collectUserInfo;
	}

	/**
	 * Static nested, so callers can build it without an outer instance; sampleRate and
	 * dispatchPeriod are stored without any range check and default to 0.
	 */
	public static class AnalyticsProperty {
		private boolean isAnalyticsEnabled;
		private boolean debugEnabled;
		private AnalyticsEngineType engineType;
		private int sampleRate;
		private int dispatchPeriod;
		/**
		 * The only field in this group with a non-zero default.
		 */
		private long tracerDelay = 5000;
		private String serverURL;
		private boolean anonymizeIPEnabled;

		public boolean isAnonymizeIPEnabled() {
			return anonymizeIPEnabled;
		}

		public void setAnonymizeIPEnabled(boolean anonymizeIPEnabled) {
			this.anonymizeIPEnabled = anonymizeIPEnabled;
		}

		public boolean isAnalyticsEnabled() {
			return isAnalyticsEnabled;
		}

		public void setAnalyticsEnabled(boolean isAnalyticsEnabled) {
			this.isAnalyticsEnabled = isAnalyticsEnabled;
		}

		public boolean isDebugEnabled() {
			return debugEnabled;
		}

		public void setDebugEnabled(boolean debugEnabled) {
			this.debugEnabled = debugEnabled;
		}

		public AnalyticsEngineType getEngineType() {
			return engineType;
		}

		/**
		 * ArtisanManager sets an engine only on a group it creates itself, so a caller-supplied
		 * group keeps whatever engine it holds, including null.
		 */
		public void setAnalyticsEngineType(AnalyticsEngineType engine) {
			this.engineType = engine;
		}

		public int getSampleRate() {
			return sampleRate;
		}

		public void setSampleRate(int sampleRate) {
			this.sampleRate = sampleRate;
		}

		public int getDispatchPeriod() {
			return dispatchPeriod;
		}

		public void setDispatchPeriod(int dispatchPeriod) {
			this.dispatchPeriod = dispatchPeriod;
		}

		public String getServerURL() {
			return serverURL;
		}

		public void setServerURL(String serverURL) {
			this.serverURL = serverURL;
		}

		public long getTracerDelay() {
			return tracerDelay;
		}

		public void setTracerDelay(long delay) {
			this.tracerDelay = delay;
		}
	}

	public boolean isNeverEnableArtisanGesture() {
		return neverEnableArtisanGesture;
	}

	public void setNeverEnableArtisanGesture(boolean neverEnableArtisanGesture) {
		this.neverEnableArtisanGesture = neverEnableArtisanGesture;
	}

	public AnalyticsProperty getAnalyticsProperty() {
		return analyticsProperty;
	}

	/**
	 * Passing null here lets start substitute the default analytics group described above.
	 */
	public void setAnalyticsProperty(AnalyticsProperty analyticsProperty) {
		this.analyticsProperty = analyticsProperty;
	}

	public String getReflectorHostPort() {
		return reflectorHostPort;
	}

	/**
	 * Unlike the other endpoints, a null value here gets its default written back into this object
	 * by ArtisanManager during start.
	 */
	public void setReflectorHostPort(String reflectorHostPort) {
		this.reflectorHostPort = reflectorHostPort;
	}

}
