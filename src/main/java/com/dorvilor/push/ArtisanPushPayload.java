/*
 * Maps the JSON payload of a push to an open action, read from one of two keys. getOpenAction()
 * picks which of the two is in effect, and every has/is helper goes through it, so both keys
 * answer to the same checks. Null fields are left out when the payload is written back to JSON,
 * and unknown keys are ignored when reading.
 */
package com.dorvilor.push;

import com.dorvilor.jackson.JacksonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ArtisanPushPayload {

    // --------------------------------------------------
    // SERIALIZED FIELDS
    // --------------------------------------------------

    @JsonProperty("ANA")
    private ArtisanPushOpenAction onOpenAction;

    @JsonProperty("ANAF")
    private ArtisanPushOpenAction onOpenActionForce;


    // --------------------------------------------------
    // GETTER / SETTERS
    // --------------------------------------------------

    @JsonIgnore
    public final ArtisanPushOpenAction getOpenAction() {
        // ANA wins whenever it is present, and ANAF is used only when ANA is missing. For example,
        // {"ANAF":{...}} alone yields the ANAF action, and when both are missing the result is
        // null.
        boolean force = onOpenAction == null && onOpenActionForce != null;
        return force ? onOpenActionForce : onOpenAction;
    }

    @JsonIgnore
    public final boolean hasPowerHook() {
        return getOpenAction() != null && getOpenAction().getPowerHookBlockId() != null;
    }

    @JsonIgnore
    public final boolean hasDeepLink() {
        return getOpenAction() != null && getOpenAction().getDeepLinkURL() != null;
    }

    @JsonIgnore
    public final boolean isActionEmpty() {
        // True when there is no open action, or when the action has neither a power hook block id
        // nor a deep link URL, meaning there is nothing to run on open.
        return (getOpenAction() == null || getOpenAction().isNeitherPowerHookNorDeepLink());
    }



    // --------------------------------------------------
    // INTERNAL CLASSES
    // --------------------------------------------------

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class ArtisanPushOpenAction {

        /**
         *  # 1 = Auto cancel
         *  # Any other value = Don't auto cancel
         *  # Default behavior = auto cancel
         */
        @JsonProperty("D")
        private String autoCancelFlag;

        @JsonProperty("PH")
        private String powerHookBlockId;

        @JsonProperty("PHP")
        private Map<String, String> powerHookBlockParameters;

        /**
         *  Raw deep link URL
         */
        @JsonProperty("URL")
        private String deepLinkURL;

        public String getPowerHookBlockId() {
            return powerHookBlockId;
        }

        public Map<String, String> getPowerHookBlockParameters() {
            return powerHookBlockParameters;
        }

        public String getDeepLinkURL() {
            return deepLinkURL;
        }

        @JsonIgnore
        public boolean isAutoCancelNotification() {
            // A missing flag counts as auto-cancel, so only an explicit value other than "1", such
            // as "0", turns auto-cancel off.
            return autoCancelFlag == null || "1".equals(autoCancelFlag);
        }

        @JsonIgnore
        public boolean isNeitherPowerHookNorDeepLink() {
            return powerHookBlockId == null && deepLinkURL == null;
        }
    }



    // --------------------------------------------------
    // TO STRING / HELPERS
    // --------------------------------------------------

    @Override
    public String toString() {
        String pushPayloadString = "";
        try {
            // Returns "" instead of throwing when the mapper throws JsonProcessingException.
            pushPayloadString = JacksonUtils.getDefaultMapper().writeValueAsString(this);
        } catch(JsonProcessingException e) {}
        return pushPayloadString;
    }

}
