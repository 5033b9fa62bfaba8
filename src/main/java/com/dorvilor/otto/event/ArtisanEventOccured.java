package com.dorvilor.otto.event;

import com.dorvilor.analytics.AnalyticsEvent;

/**
 * Event sent whenever an Artisan analytics event is triggered.
 */
public class ArtisanEventOccured {
    private AnalyticsEvent event;
    private boolean shouldSendAcrossMessageServer;

    /**
     * The flag is fixed at construction; subscribers can read it through
     * shouldSendAcrossMessageServer() but cannot change it.
     */
    public ArtisanEventOccured(AnalyticsEvent event, boolean shouldSendAcrossMessageServer) {
        super();
        this.event = event;
        this.shouldSendAcrossMessageServer = shouldSendAcrossMessageServer;
    }

    /**
     * @return analytics event
     */
    public AnalyticsEvent getEvent() {
        return event;
    }

    /**
     * @return true if event should be sent across the open message server
     */
    public boolean shouldSendAcrossMessageServer() {
        return shouldSendAcrossMessageServer;
    }
}
