/*
 * Jackson-bound model of a configuration document, from which ArtisanConfiguration takes only the
 * user-defined values. Unknown keys are ignored, and a key absent from the JSON leaves that field
 * at its default.
 */
package com.dorvilor.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {

	/**
	 * Defaults to true, so a document without "active" yields an active configuration.
	 */
	@JsonProperty("active")
	private boolean active = true;
	@JsonProperty("permanently_disabled")
	private boolean permanentlyDisabled = false;
	/**
	 * Bound to the JSON key "design_mode", while the network reply read by
	 * ArtisanConfigurationManager carries this flag as "enable_gesture".
	 */
	@JsonProperty("design_mode")
	private boolean enableArtisanGesture = false;
	@JsonProperty("analytics_always_on")
	private boolean analyticsAlwaysOn = false;

    /**
     * Has no default, so it stays null when the JSON has no "user_defined" object;
     * ArtisanConfiguration checks for that case before iterating.
     */
    @JsonProperty("user_defined")
    private HashMap<String, Object> userDefined;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isPermanentlyDisabled() {
		return permanentlyDisabled;
	}

	public void setPermanentlyDisabled(boolean permanentlyDisabled) {
		this.permanentlyDisabled = permanentlyDisabled;
	}

	public boolean isEnableArtisanGesture() {
		return enableArtisanGesture;
	}

	public void setEnableArtisanGesture(boolean enableArtisanGesture) {
		this.enableArtisanGesture = enableArtisanGesture;
	}

	public boolean isAnalyticsAlwaysOn() {
		return analyticsAlwaysOn;
	}

	public void setAnalyticsAlwaysOn(boolean analyticsAlwaysOn) {
		this.analyticsAlwaysOn = analyticsAlwaysOn;
	}

    public HashMap<String, Object> getUserDefined() {
        return userDefined;
    }

    public void setUserDefined(HashMap<String, Object> userDefined) {
        this.userDefined = userDefined;
    }

    @Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Playlist Config - ");
		sb.append("AnalyticsAlwaysOn: "); sb.append(analyticsAlwaysOn);
		sb.append(" EnableArtisanGesture: "); sb.append(enableArtisanGesture);
		sb.append(" PermanentyDisabled: "); sb.append(permanentlyDisabled);
        sb.append(" UserDefined: "); sb.append(userDefined);
		return sb.toString();
	}
}
