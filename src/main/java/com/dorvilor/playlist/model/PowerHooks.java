/*
 * Jackson-mapped container for a playlist's power hooks. The "code_blocks" JSON object fills a map
 * of blocks and "single_values" fills a map of variables, each keyed by its JSON key, and unknown
 * properties are ignored. Both getters return a map even when the field is null.
 */
package com.dorvilor.playlist.model;

import com.dorvilor.powerhooks.ArtisanPowerHookVariable;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Java object for handling PowerHooks and PowerHookVariables
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PowerHooks {

    @JsonProperty("code_blocks")
    private Map<String, PowerHookBlock> powerBlocks = new HashMap<String, PowerHookBlock>();

    @JsonProperty("single_values")
    private Map<String, ArtisanPowerHookVariable> singleValues = new HashMap<String, ArtisanPowerHookVariable>();

    public final Map<String, PowerHookBlock> getPowerBlocks() {
        // An explicit JSON null can leave the field null; a fresh empty map is returned then, and
        // it is not stored, so entries put into it are lost.
        if( powerBlocks == null ) {
            return new HashMap<String, PowerHookBlock>();
        }
        return powerBlocks;
    }

    public final Map<String, ArtisanPowerHookVariable> getSingleValues() {
        // Same null guard as for the blocks: anything added to the returned empty map is not kept
        // in this object.
        if( singleValues == null ) {
            return new HashMap<String, ArtisanPowerHookVariable>();
        }
        return singleValues;
    }

}
