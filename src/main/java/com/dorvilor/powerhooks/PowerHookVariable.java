/*
 * One power hook setting: a friendly name, a default value, and a current value that starts equal
 * to the default. Jackson writes default_value and friendly_name, and reads current_value only
 * through its setter, since the getter is ignored. The no-arg constructor leaves all three null
 * until JSON or a setter fills them.
 */
package com.dorvilor.powerhooks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PowerHookVariable {

    @JsonProperty("default_value")
    private String defaultValue;
    @JsonProperty("friendly_name")
    private String friendlyName;
    private String currentValue;

    public PowerHookVariable() {
        // default for jackson
    }

    public PowerHookVariable(String friendlyName, String defaultValue) {
        this.friendlyName = friendlyName;
        this.defaultValue = defaultValue;
        this.currentValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @JsonIgnore
    public String getCurrentValue() {
        return currentValue;
    }

    @JsonProperty("current_value")
    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }
}
