/*
 * Models one received push and its decoded payload. The Bundle constructor reads the push extras
 * directly and parses the payload string as JSON into ArtisanPushPayload. The no-argument
 * constructor and the Jackson annotations let the same object be written by toJson() and read
 * back. The boolean helpers delegate to the payload and treat a missing payload as having no power
 * hook or deep link and as auto-cancelling.
 */
package com.dorvilor.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorvilor.jackson.JacksonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorvilor.utils.ArtisanDebug;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanPushMessage {

    // --------------------------------------------------
    // SERIALIZED FIELDS
    // --------------------------------------------------

    @JsonProperty("alertMessage")
    private String alertMessage;

    @JsonProperty("payload")
    private ArtisanPushPayload payload;

    @JsonProperty("artisanPushId")
    private String artisanPushId;

    @JsonProperty("campaignId")
    private String artisanCampaignId;

    @JsonProperty("secondsToReport")
    private int secondsToReport;

    @JsonProperty("appName")
    private String appName;


    // --------------------------------------------------
    // INSTANTIATION
    // --------------------------------------------------

    public ArtisanPushMessage() {}

    /**
     * Construct an ArtisanPushMessage from the extras Bundle of a received GCM push
     *
     * @param messageReceivedBundle extras of the received push
     * @param appName label of the application
     */
    public ArtisanPushMessage(Bundle messageReceivedBundle, String appName) {

        this.appName = appName;

        this.alertMessage = messageReceivedBundle.getString("alert");

        String pushPayloadJson = messageReceivedBundle.getString("payload");
        // An absent or empty payload string leaves payload null. A parse failure is logged and
        // also leaves it null, so the constructor still completes and callers must handle a null
        // payload.
        if(!TextUtils.isEmpty(pushPayloadJson)) {
            try {
                payload = JacksonUtils.getDefaultMapper().readValue(pushPayloadJson, ArtisanPushPayload.class);
            } catch(Exception e) {
                ArtisanDebug.e("Error parsing push payload "+
                        "Error: " + e.getLocalizedMessage() +
                        " - Payload: " + pushPayloadJson
                );
            }
        }

        this.artisanPushId = messageReceivedBundle.getString("ARTPID");

        this.artisanCampaignId = messageReceivedBundle.getString("CAMPAIGN_ID");

        String secsToReport = messageReceivedBundle.getString("LENGTH_TO_REPORT");
        // When LENGTH_TO_REPORT is absent, secondsToReport stays 0. A present value must be a
        // decimal integer, for example "30" gives 30, since a NumberFormatException from parseInt
        // is not caught here.
        if(secsToReport != null)
            this.secondsToReport = Integer.parseInt(secsToReport);
    }



    // --------------------------------------------------
    // GETTER/SETTERS
    // --------------------------------------------------

    public final boolean hasPowerHook() {
        return payload != null && payload.hasPowerHook();
    }

    public final boolean hasDeepLink() {
        return payload != null && payload.hasDeepLink();
    }

    /**
     * Get JSON output of this object
     */
    public final String toJson() {
        String json = null;
        try {
            // Returns null when the mapper throws JsonProcessingException.
            json = JacksonUtils.getDefaultMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            ArtisanDebug.e("Error processing ArtisanPushMessage into JSON");
        }

        return json;
    }

    public final String getAlertMessage() {
        return this.alertMessage;
    }

    public final ArtisanPushPayload getPayload() {
        return this.payload;
    }

    public final String getArtisanPushId() {
        return this.artisanPushId;
    }

    /**
     * Returns the same alertMessage field as getAlertMessage().
     */
    public final String getMessage() {
        return this.alertMessage;
    }

    public final String getAppName() { return this.appName;}

    @JsonIgnore
    public final boolean shouldAutoCancel() {
        // Auto-cancel is the default: it is off only when a payload has an open action whose flag
        // is set to something other than "1".
        return payload == null || payload.getOpenAction() == null || payload.getOpenAction().isAutoCancelNotification();
    }

    public final int pushIdHash() {
        // A missing push id maps to 0; otherwise the id's String hashCode is used, so equal id
        // strings give equal values.
        return artisanPushId != null ? artisanPushId.hashCode() : 0;
    }

    public final String getArtisanCampaignId() { return this.artisanCampaignId; }

    public final int getSecondsToReport() { return secondsToReport; }

}
