package com.dorvilor.analytics;

import com.dorvilor.manager.ArtisanConfigOption;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Adapter to an analytics backend. ArtisanAnalyticsManager logs an error and stores nothing when
 * its handler is null.
 */
public interface AnalyticsHandler {
    void registerSessionVariable(AnalyticsVariable sessionVariable);

    void registerAllSessionVariables(List<AnalyticsVariable> sessionVariables);

    /**
     * Used only when forSynchronousSend is true, after the event's variables are registered as
     * session variables.
     */
    boolean synchronousSaveEvent(AnalyticsEvent eventDetail); 

    /**
     * Non-synchronous counterpart of synchronousSaveEvent
     * @param eventDetail
     *          the event to save
     * @return true if the event was accepted. false, otherwise
     */
    boolean saveEvent(AnalyticsEvent eventDetail); 

    /**
     * This method will be used to start an analytic service adapter
     * @param properties
     *          object containing analytic settings
     * @return true if tracking started. false, otherwise
     */
    boolean startTracker(ArtisanConfigOption.AnalyticsProperty properties);

    /**
     * ArtisanAnalyticsManager discards this Future, so it does not wait for the stop to finish.
     */
    Future<?> stopTracker();
}
