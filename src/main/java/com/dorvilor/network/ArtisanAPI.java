/*
 * Builds full URLs for two server endpoints. Each template path gets its placeholders filled from
 * the configuration's app id and API version, and from the state's auth token when the template
 * has one. The filled path then goes through the configuration's createAPIURL.
 */
package com.dorvilor.network;

import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.state.ArtisanState;

public class ArtisanAPI {

	private final String uploadPowerHooksEndpoint = "/api/{api_version}/apps/{app_id}/config_settings.json";
	/**
	 * For api_version v1, app_id abc and token t, this becomes
	 * /api/v1/apps/abc/everybody_playlist.json?auth_token=t before createAPIURL is applied.
	 */
	private final String everybodyPlaylistEndpoint = "/api/{api_version}/apps/{app_id}/everybody_playlist.json?auth_token={auth_token}";
	
	private final ArtisanConfiguration configuration;
	private final ArtisanState state;
	
	public ArtisanAPI(ArtisanConfiguration config, ArtisanState state) {
		this.configuration = config;
		this.state = state;
	}
	
	public String getUploadPowerHooksEndpoint() {
		return configuration.createAPIURL(replaceTokens(uploadPowerHooksEndpoint));
	}
	
	public String getEverybodyPlaylistEndpoint() {
		return configuration.createAPIURL(replaceTokens(everybodyPlaylistEndpoint));
	}
	
	// Replace the tokens in the URL with the values from the config and state
	private String replaceTokens(String endpointTemplate) {
		String url = endpointTemplate.replace("{app_id}", this.configuration.getAppID());
		url = url.replace("{api_version}", this.configuration.getApiVersion());
		
		// The token is read only for templates that use it. String.replace throws
		// NullPointerException on a null value, so app id and version must be set, and the token
		// must be set whenever it is used.
		if (url.contains("{auth_token}")) {
			url = url.replace("{auth_token}", this.state.getAuthToken());
		}
		
		return url;
	}
}
