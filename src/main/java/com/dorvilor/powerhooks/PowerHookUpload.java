/*
 * Request body for uploading the power hook setup, carrying the app id, auth token and version
 * through the base class. The constructor serializes the given variables and blocks once, with the
 * default Jackson mapper, into a JSON string. That string is stored as "configuration", so later
 * registry changes do not affect a body already built. Inside that string, variables sit under
 * "config_settings" and blocks under "code_blocks".
 */
package com.dorvilor.powerhooks;

import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.network.ArtisanAPIJsonUploadBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PowerHookUpload extends ArtisanAPIJsonUploadBody {

    @JsonProperty("configuration")
    private String configuration;

    public PowerHookUpload() {
        // default for jackson
    }

    public PowerHookUpload(Map<String, PowerHookVariable> allVariables, Map<String, PowerHookBlock> allBlocks,
                           String appId, String authToken, String version) throws JsonProcessingException {
        super(appId, authToken, version);
        ObjectMapper mapper = JacksonUtils.getDefaultMapper();
        // A serialization failure propagates as JsonProcessingException, and no body is built.
        this.configuration = mapper.writeValueAsString(
                new PowerHookUploadConfiguration(allVariables, allBlocks)
        );
    }

    public String getConfiguration() {
        return configuration;
    }

    /**
     * Serialized only to fill the configuration string; it is never sent as an object of its own.
     */
    public class PowerHookUploadConfiguration {

        @JsonProperty("config_settings")
        private Map<String, PowerHookVariable> allVariables;

        @JsonProperty("code_blocks")
        private Map<String, PowerHookBlock> allBlocks;

        public PowerHookUploadConfiguration() {
            // default for Jackson
        }

        public PowerHookUploadConfiguration(Map<String, PowerHookVariable> allVariables, Map<String, PowerHookBlock> allBlocks) {
            this.allVariables = allVariables;
            this.allBlocks = allBlocks;
        }

        public Map<String, PowerHookVariable> getAllVariables() {
            return allVariables;
        }

        public Map<String, PowerHookBlock> getAllBlocks() {
            return allBlocks;
        }
    }
}
