/*
 * A registered code block: its friendly name, its default data, its current data and the callback
 * to run. Jackson writes friendly_name and default_data, and reads current_data only through the
 * setter. The callback is never serialized.
 */
package com.dorvilor.powerhooks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PowerHookBlock {

    @JsonProperty("friendly_name")
    private String friendlyName;
    @JsonProperty("default_data")
    private Map<String, String> defaultData;
    private Map<String, String> currentData;
    @JsonIgnore
    private ArtisanBlock block;

    /**
     * When built this way block stays null, so PowerHookManager skips it on execute.
     */
    public PowerHookBlock() {
        // default for jackson
    }

    public PowerHookBlock(String friendlyName, Map<String, String> defaultData, ArtisanBlock block) {
        this.friendlyName = friendlyName;
        this.defaultData = defaultData;
        // Current data starts as the very same map instance as the default data, so a change made
        // through either is seen by both until setCurrentData swaps in another map.
        this.currentData = defaultData;
        this.block = block;
    }

    @JsonIgnore
    public Map<String, String> getCurrentData() {
        return currentData;
    }

    @JsonProperty("current_data")
    public void setCurrentData(Map<String, String> currentData) {
        this.currentData = currentData;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public Map<String, String> getDefaultData() {
        return defaultData;
    }

    public ArtisanBlock getBlock() {
        return block;
    }
}
