/*
 * Holds one SDK instance's runtime settings: feature flags, the app id and version, and the
 * host:port prefixes that endpoint URLs are built from. The only thing it takes from the service
 * is the Android context, which supplies the private files directory for the home path. The
 * configuration manager reads the app id and API host to fetch remote settings and writes back the
 * analytics flag. The file manager reads the app id and version to name the playlist directory.
 * Setters only store values, except the debug flag, which also switches the shared logger.
 */
package com.dorvilor.configuration;

import android.content.Context;

import com.dorvilor.configuration.model.Configuration;
import com.dorvilor.fileutils.ArtisanFileManager;
import com.dorvilor.incodeapi.ArtisanConfigManager;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.io.File;
import java.util.HashMap;

public class ArtisanConfiguration {

	private Context context;
	private boolean remoteLog = false;
	private boolean debugLog = false;
	private boolean analyticsAlwaysOn = false;
    private boolean collectUserInfo = true;
    private boolean crashReporting = false;
	
	/**
	 * Together with appID, these defaults name the playlist folder, so with no setter called it is
	 * "1-1.0" under the playlists directory.
	 */
	private String version = "1.0";
	private String appID = "1";

	private String apiHostPort;
	private String messageHostPort;
	private String messageAPIHostPort;
	private String staticContentHostPort;
	private String reflectorHostPort;

	private static final String DESCRIPTION_FORMAT ="ArtisanConfiguration{appId:%s,version:%s,apiHostPort:%s,messageHostPort:%s,messageAPIHostPort:%s,staticContentHostPort:%s}";
	
	private ArtisanConfigOption.AnalyticsProperty analyticsProperty;
	
	public ArtisanConfiguration(IArtisanService service) {
		this.context = service.getContext();
	}

	/**
	 * Yields the context's files directory plus "artisan_library". ArtisanFileManager builds the
	 * same path on its own, so both must change together.
	 */
	public String getHomeDirectory() {
		StringBuilder builder = new StringBuilder();
		builder.append(context.getFilesDir().getPath());
		builder.append(File.separator);
		builder.append(ArtisanFileManager.ARTISAN_ROOT_DIRECTORY);
		return builder.toString();
	}


	/**
	 * Updates the UserDefenined Object from the local configuration
	 * @param configuration the configuration used to extract the UserDefenined objects
	 */
	public void updateUserDefeninedConfigurations(Configuration configuration){

		// A JSON without a user_defined section leaves this null, which is only logged. Each
		// String value is pushed to the in-code configuration by its key, and values of any other
		// type are skipped.
		HashMap<String, Object> userDefined = configuration.getUserDefined();
		if(userDefined != null){
			for(String key : userDefined.keySet()){
				Object value = userDefined.get(key);
				// Only stirung are supported right now
				if(value instanceof String){
					ArtisanConfigManager.setValueForConfigurationById(key, value.toString()); 
				}
			}

		}else{
			ArtisanDebug.d("", "Failed to update the user defenined configurations, from local configuration file");
		}
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}
	
    /**
     * Fills the six placeholders in format order, and any host that was never set prints as
     * "null".
     */
    public String description(){
        return String.format(DESCRIPTION_FORMAT, this.appID, this.version,
                this.apiHostPort, this.messageHostPort, this.messageAPIHostPort, 
                this.staticContentHostPort);
    }

	public boolean isRemoteLog() {
		return remoteLog;
	}

	public void setRemoteLog(boolean remoteLog) {
		this.remoteLog = remoteLog;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
		// Enabling also resets the shared ArtisanDebug.logLevel to 0 every time, while disabling
		// leaves the level as it was.
		if (debugLog) {
			ArtisanDebug.enableArtisanLog();
			ArtisanDebug.logLevel = 0;
		} else {
			ArtisanDebug.disableArtisanLog();
		}
	}

	public String getApiHostPort() {
		return apiHostPort;
	}

	public void setApiHostPort(String apiHostPort) {
		this.apiHostPort = apiHostPort;
	}

	public void setMessageAPIHostPort(String messageAPIHostPort) {
		this.messageAPIHostPort = messageAPIHostPort;
	}
	
	public String getMessageAPIHostPort() {
		return messageAPIHostPort;
	}
	
	public void setMessageHostPort(String messageHostPort) {
		this.messageHostPort = messageHostPort;
	}
	
	public String getMessageHostPort() {
		return messageHostPort;
	}

	public String getStaticContentHostPort() {
		return staticContentHostPort;
	}

	public void setStaticContentHostPort(String staticContentHostPort) {
		this.staticContentHostPort = staticContentHostPort;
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

	public boolean isAnalyticsAlwaysOn() {
		return analyticsAlwaysOn;
	}

	public void setAnalyticsAlwaysOn(boolean analyticsAlwaysOn) {
		this.analyticsAlwaysOn = analyticsAlwaysOn;
	}

    /**
     * Plain concatenation with no separator added, so the caller supplies any slash. For example,
     * a message host of "H" and "/ws" give "H/ws", and an unset host gives "null/ws". createAPIURL
     * below works the same way.
     */
    public String webSocketAtURL(String url){
        return String.format("%s%s", getMessageHostPort(), url);
    }

    public String createAPIURL(String urlSubPath) {
        return String.format("%s%s", this.getApiHostPort(), urlSubPath);
    }

    /**
     * Fixed value that becomes the first path segment of the configuration request.
     */
    public String getApiVersion(){
        return "2";
    }

    public void setAnalyticsProperty(ArtisanConfigOption.AnalyticsProperty analyticsProperty){
    	this.analyticsProperty = analyticsProperty;
    }

    public ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty(){
    	return this.analyticsProperty;
    }

	public String getReflectorHostPort() {
		return reflectorHostPort;
	}

	public void setReflectorHostPort(String reflectorHostPort) {
		this.reflectorHostPort = reflectorHostPort;
	}
}
