/*
 * Jackson-mapped body with version, auth_token and app_id, plus a nested object under the key t
 * holding app build, app version and SDK version strings. Unknown JSON properties are ignored when
 * it is read.
 */
package com.dorvilor.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanAPIJsonUploadBody {

	@JsonProperty("version")
	private String version;
	@JsonProperty("auth_token")
	private String authToken;
	@JsonProperty("app_id")
	private String appId;
	@JsonProperty("t")
	private ArtisanAPIJsonUploadBodyDeviceData deviceData;
	
	
	/**
	 * Used for deserialization. It leaves every field null, the nested device data included.
	 */
	public ArtisanAPIJsonUploadBody() {}
	
	
	/**
	 * This is the only path that creates the device data, so only bodies built here start with its
	 * fixed default strings.
	 */
	public ArtisanAPIJsonUploadBody(String appId, String authToken, String version) {
		this.appId = appId;
		this.authToken = authToken;
		this.version = version;
		this.deviceData = new ArtisanAPIJsonUploadBodyDeviceData();
	}

	
	public String getVersion() {
		return version;
	}


	public String getAuthToken() {
		return authToken;
	}


	public String getAppId() {
		return appId;
	}
	
	
	public ArtisanAPIJsonUploadBodyDeviceData getDeviceData() {
		return deviceData;
	}

	
	/**
	 * Non-static inner class, so each instance is tied to an outer body, as the three-argument
	 * constructor creates it.
	 */
	public class ArtisanAPIJsonUploadBodyDeviceData {
		
		@JsonProperty("app_build")
		private String app_build = "1.0";
		@JsonProperty("app_version")
		private String app_version = "1.0";
		@JsonProperty("sdk_version")
		private String sdk_version = "2.0.10.1";
		
		public ArtisanAPIJsonUploadBodyDeviceData() {}
		
		
		public String getApp_build() {
			return app_build;
		}
		
		
		public String getApp_version() {
			return app_version;
		}
		
		
		public String getSdk_version() {
			return sdk_version;
		}
	}

}
