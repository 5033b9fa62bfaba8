package com.dorvilor.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorvilor.mapping.JsonMappers;
import com.dorvilor.t.m;
import com.dorvilor.t.n;
import com.dorvilor.t.r;
import com.dorvilor.u.k;
import com.dorvilor.utils.ArtisanDebug;

@n(b = true)
public class ArtisanPushMessage {

    // --------------------------------------------------
    // SERIALIZED FIELDS
    // --------------------------------------------------

    @r(a = "alertMessage")
    private String alertMessage;

    @r(a = "payload")
    private ArtisanPushPayload payload;

    @r(a = "artisanPushId")
    private String artisanPushId;

    @r(a = "campaignId")
    private String artisanCampaignId;

    @r(a = "secondsToReport")
    private int secondsToReport;

    @r(a = "appName")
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

        // Missing keys leave fields null. A missing LENGTH_TO_REPORT leaves secondsToReport at 0.
        this.alertMessage = messageReceivedBundle.getString("alert");

        String pushPayloadJson = messageReceivedBundle.getString("payload");
        // A null or empty payload string skips mapping and leaves payload null.
        if(!TextUtils.isEmpty(pushPayloadJson)) {
            try {
                // Any exception is logged with the raw JSON and payload stays null. hasPowerHook,
                // hasDeepLink and shouldAutoCancel treat a null payload as having no action.
                payload = JsonMappers.getMapper().a(pushPayloadJson, ArtisanPushPayload.class);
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
            // Returns null when the mapper throws k.
            json = JsonMappers.getMapper().a(this);
        } catch (k e) {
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
     * Returns the same value as getAlertMessage.
     */
    public final String getMessage() {
        return this.alertMessage;
    }

    public final String getAppName() { return this.appName;}

    @m
    public final boolean shouldAutoCancel() {
        // Auto-cancel is the default. It is true with no payload, with no open action, or when the
        // action's flag allows it.
        return payload == null || payload.getOpenAction() == null || payload.getOpenAction().isAutoCancelNotification();
    }

    public final int pushIdHash() {
        // All messages without a push id hash to 0.
        return artisanPushId != null ? artisanPushId.hashCode() : 0;
    }

    public final String getArtisanCampaignId() { return this.artisanCampaignId; }

    public final int getSecondsToReport() { return secondsToReport; }

}
