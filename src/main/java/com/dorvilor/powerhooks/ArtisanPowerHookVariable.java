/*
 * A single string-valued power hook deserialized from JSON, whose live value is chosen from three
 * candidates. An experimental value takes over while the inherited experiment window is open, a
 * published value comes next, and the default value comes last. copy builds an independent
 * instance with the same fields, and equals and hashCode extend the base versions with this
 * class's five string fields.
 */
package com.dorvilor.powerhooks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

//Assumes data of str type
@JsonIgnoreProperties(ignoreUnknown=true)
public class ArtisanPowerHookVariable
        extends PowerHook {

    @JsonProperty("default_value")
    private String defaultValue;

    @JsonProperty("friendly_name")
    private String friendlyName;

    @JsonProperty("exp_value")
    private String experimentalValue;

    @JsonProperty("value")
    private String publishedValue;

    @JsonProperty("hook_id")
    private String hookId;

    /**
     * No-argument constructor for deserialization; every field stays null until Jackson fills it.
     */
    protected ArtisanPowerHookVariable() {

    }

    protected ArtisanPowerHookVariable(String hookId, String friendlyName, String defaultValue) {
        super();
        this.hookId = hookId;
        this.friendlyName = friendlyName;
        this.defaultValue = defaultValue;
    }

    protected String getPublishedValue() {
        return publishedValue;
    }

    protected void setPublishedValue(String publishedValue) {
        this.publishedValue = publishedValue;
    }

    protected String getDefaultValue() {
        return defaultValue;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Marked JsonIgnore so the derived value is not written back out as a property.
     */
    @JsonIgnore
    public String getCurrentValue() {
        // While running, the experimental value wins even if it is null, so a null may come back
        // here although a default exists.
        if( this.isRunning() ) {
            return experimentalValue;
        }
        // Outside the window: with publishedValue "B" and defaultValue "A" this returns "B"; with
        // publishedValue null it returns "A".
        if( publishedValue != null ) {
            return publishedValue;
        }
        return defaultValue;
    }

    protected String getExperimentalValue() {
        return experimentalValue;
    }

    protected void setExperimentalValue(String experimentalValue) {
        this.experimentalValue = experimentalValue;
    }

    public String getHookId() {
        return hookId;
    }

    /**
     * Builds a new object field by field, including the inherited dates and ids, so later setter
     * calls on the copy leave this instance unchanged. The Date and String references themselves
     * are shared, not cloned.
     */
    protected ArtisanPowerHookVariable copy() {
        ArtisanPowerHookVariable var = new ArtisanPowerHookVariable(this.getHookId(), this.getFriendlyName(), this.getDefaultValue());
        var.end = this.getEnd();
        var.experimentalValue = this.getExperimentalValue();
        var.publishedValue = this.getPublishedValue();
        var.start = this.getStart();
        var.variationId = this.getVariationId();
        var.experimentId = this.getExperimentId();
        return var;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeding with the base hash folds the dates and experiment ids into the result, keeping
        // it consistent with equals.
        int result = super.hashCode();
        result = (prime * result) + ((defaultValue == null) ? 0 : defaultValue.hashCode());
        result = (prime * result) + ((experimentalValue == null) ? 0 : experimentalValue.hashCode());
        result = (prime * result) + ((friendlyName == null) ? 0 : friendlyName.hashCode());
        result = (prime * result) + ((hookId == null) ? 0 : hookId.hashCode());
        result = (prime * result) + ((publishedValue == null) ? 0 : publishedValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if( this == obj ) {
            return true;
        }
        // The base check returns false for null or non-PowerHook objects and compares the dates
        // and ids, so only this class's own fields are left to compare below.
        if( !super.equals(obj) ) {
            return false;
        }
        // Requires the exact same runtime class, so a plain PowerHook with equal base fields is
        // not equal to a variable.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        ArtisanPowerHookVariable other = (ArtisanPowerHookVariable) obj;
        if( defaultValue == null ) {
            if( other.defaultValue != null ) {
                return false;
            }
        } else if( !defaultValue.equals(other.defaultValue) ) {
            return false;
        }
        if( experimentalValue == null ) {
            if( other.experimentalValue != null ) {
                return false;
            }
        } else if( !experimentalValue.equals(other.experimentalValue) ) {
            return false;
        }
        if( friendlyName == null ) {
            if( other.friendlyName != null ) {
                return false;
            }
        } else if( !friendlyName.equals(other.friendlyName) ) {
            return false;
        }
        if( hookId == null ) {
            if( other.hookId != null ) {
                return false;
            }
        } else if( !hookId.equals(other.hookId) ) {
            return false;
        }
        if( publishedValue == null ) {
            if( other.publishedValue != null ) {
                return false;
            }
        } else if( !publishedValue.equals(other.publishedValue) ) {
            return false;
        }
        return true;
    }
}
