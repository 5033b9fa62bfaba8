package com.dorvilor.incodeapi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArtisanExperimentManager {

    public static final String BROADCAST_EXPERIMENT_STARTED = "ExperimentStarted";
    public static final String BROADCAST_EXPERIMENT_STOPPED = "ExperimentStopped";
    public static final String EXTRA_VARIATION_ID = "ExperimentVariationId";

    /**
     * Static, so every caller shares one registry; the singleton instance holds no state of its
     * own.
     */
    private static HashMap<String, Experiment> experiments = new HashMap<String, Experiment>();

    private ArtisanExperimentManager() {
    }

    private static class ARExperimentManagerInstanceHolder {
        private static final ArtisanExperimentManager INSTANCE = new ArtisanExperimentManager();
    }

    public static ArtisanExperimentManager getInstance() {
        return ARExperimentManagerInstanceHolder.INSTANCE;
    }

    /**
     * Register an experiment with a given name to Artisan to be reported in the experiment tab.
     *
     * @param experimentName An arbitrary name for the experiment. Periods and dollar signs are
     *                       replaced with underscores.
     */
    public static void registerExperiment(String experimentName) {
       	registerExperimentWithDescription(experimentName, "");
    }

    /**
     * Register an experiment with a given name and description to Artisan to be reported in the
     * experiment tab.
     *
     * @param experimentName An arbitrary name for the experiment. Periods and dollar signs are
     *                       replaced with underscores.
     * @param description    A human-readable description of the experiment.
     */
    public static void registerExperimentWithDescription(String experimentName, String description) {
        // Scrubbed first, so " a.b " and "a_b" register as the same experiment.
        experimentName = scrubExperimentName(experimentName);

        if (experimentName.matches("[.$]")) {
            ArtisanDebug.e("Artisan in-code experiment names should not include periods or dollar signs. Unexpected behaviour may result.");
        }

        // A duplicate name is ignored, so the first description is kept.
        if (experiments.containsKey(experimentName)) {
            ArtisanDebug.v("Attempt to register duplicate experiment name: " + experimentName);
        } else {
            Experiment arExperiment = new Experiment(experimentName, description);
            experiments.put(experimentName, arExperiment);
        }
    }

    /**
     * Add a variant configuration for a registered experiment so that it can appear in the
     * dashboard and be chosen for testing.
     *
     * @param variantName        A human-readable name describing what the variant of the experiment is.
     * @param experimentName     The name as given in {@link #registerExperimentWithDescription(String, String)}
     * @param isDefaultVariation True if the variant should be the default variation of the experiment.
     */
    public static void addVariantForExperiment(String variantName, String experimentName, boolean isDefaultVariation) {
        // The name is scrubbed the same way as at registration so lookups find the stored key.
        experimentName = scrubExperimentName(experimentName);
        Experiment experiment = getInstance().getExperiment(experimentName);
        if (experiment != null) {
            experiment.addVariant(variantName, isDefaultVariation);
        } else {
            ArtisanDebug.e("", String.format("Failed to add variant : %s in experiment name : %s", variantName, experimentName));
        }
    }

    /**
     * Adds a non-default variation for an experiment.
     *
     * @see #addVariantForExperiment(String, String, boolean)
     */
    public static void addVariantForExperiment(String variantName, String experimentName) {
        addVariantForExperiment(variantName, experimentName, false);
    }

    /**
     * Check if the given variant name is the current variant.
     *
     * @param variantName    The variant name.
     * @param experimentName The name as given in {@link #registerExperimentWithDescription(String, String)}
     * @return True if the variant name is the current variant. False if the current variant is something else, or
     * if there is no such variation for the experiment name.
     */
    public static boolean isCurrentVariantForExperiment(String variantName, String experimentName) {
        experimentName = scrubExperimentName(experimentName);

        Experiment experiment = getInstance().getExperiment(experimentName);
        if (experiment == null) {
            return false;
        } else {
            // Each check made outside the start/end window stops the experiment again and
            // broadcasts another stop.
            stopIfOutsideDates(experiment);
            return experiment.isCurrentVariant(variantName);
        }
    }

    public static void setTargetReachedForExperiment(String experimentName) {
        setTargetReachedForExperiment(experimentName, null);
    }

    /**
     * Broadcast a custom event marking that the target of the experiment was reached.
     */
    public static void setTargetReachedForExperiment(String experimentName, String description) {
        // A null name throws from trim() in scrubExperimentName. The event is built even when no
        // broadcast follows.
        experimentName = scrubExperimentName(experimentName);

        List<AnalyticsVariable> analyticsVarLists = new ArrayList<AnalyticsVariable>();
        AnalyticsVariable experimentVariable = new AnalyticsVariable("inCodeExperimentName", experimentName,
                VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
        analyticsVarLists.add(experimentVariable);
        AnalyticsVariable targetFlagVariable = new AnalyticsVariable("userDefinedTarget", "1",
                VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
        analyticsVarLists.add(targetFlagVariable);

        // For example, "checkout" becomes the action "Target Reached for checkout".
        String eventName = String.format("Target Reached for %s", experimentName);
        AnalyticsEvent targetReachedEvent = new AnalyticsEvent();
        targetReachedEvent.setCategory("Custom");
        targetReachedEvent.setAction(eventName);
        targetReachedEvent.setLabel(description);
        targetReachedEvent.setControl(null);
        targetReachedEvent.setControlEvent(null);
        targetReachedEvent.setAnalyticsVariables(analyticsVarLists);
        targetReachedEvent.setTimeStamp(System.currentTimeMillis());

        Intent eventOccured = new Intent("EventOccurred");
        eventOccured.putExtra("broadcast_msg_type", "EventOccurred");
        eventOccured.putExtra("eventDetail", targetReachedEvent);

        // With no APP_CONTEXT the event is dropped without any log.
        if (ArtisanService.APP_CONTEXT != null) {
            LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT).sendBroadcast(eventOccured);
        }
    }

    /**
     * Broadcast a custom event marking that the user viewed the experiment.
     */
    public static void setExperimentViewedForExperiment(String experimentName) {
        experimentName = scrubExperimentName(experimentName);

        List<AnalyticsVariable> analyticsVarLists = new ArrayList<AnalyticsVariable>();
        AnalyticsVariable experimentVariable = new AnalyticsVariable("inCodeExperimentName", experimentName,
                VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
        analyticsVarLists.add(experimentVariable);
        AnalyticsVariable targetFlagVariable = new AnalyticsVariable("userViewedExperiment", "1",
                VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
        analyticsVarLists.add(targetFlagVariable);

        String eventName = String.format("%s Viewed by User", experimentName);
        AnalyticsEvent experimentViewedEvent = new AnalyticsEvent();
        experimentViewedEvent.setCategory("Custom");
        experimentViewedEvent.setAction(eventName);
        experimentViewedEvent.setLabel(null);
        experimentViewedEvent.setControl(null);
        experimentViewedEvent.setControlEvent(null);
        experimentViewedEvent.setAnalyticsVariables(analyticsVarLists);
        experimentViewedEvent.setTimeStamp(System.currentTimeMillis());

        Intent eventOccured = new Intent("EventOccurred");
        eventOccured.putExtra("broadcast_msg_type", "EventOccurred");
        eventOccured.putExtra("eventDetail", experimentViewedEvent);

        if (ArtisanService.APP_CONTEXT != null) {
            LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT).sendBroadcast(eventOccured);
        }
    }

    public static void startExperiment(String experimentName, String variantName) {
        startExperiment(experimentName, variantName, null, null, null);
    }

    /**
     * Start the experiment with the given variant, if the current time is within the given dates.
     */
    public static void startExperiment(String experimentName, String variantName, Date startDate, Date endDate,
            String variationId) {
        // The dates and variation id are overwritten on every call; null values clear them and
        // remove the date window.
        experimentName = scrubExperimentName(experimentName);
        Experiment experiment = getInstance().getExperiment(experimentName);
        if (experiment != null) {
            experiment.setStartDate(startDate);
            experiment.setEndDate(endDate);
            experiment.setVariationId(variationId);
            // Outside the window the new dates are still stored, but nothing starts, nothing is
            // stopped and nothing is broadcast.
            if (shouldBeStarted(experiment)) {
                experiment.startExperiment(variantName);
                Intent experimentStarted = new Intent(BROADCAST_EXPERIMENT_STARTED);
                experimentStarted.putExtra(EXTRA_VARIATION_ID, variationId);
                if (ArtisanService.APP_CONTEXT != null) {
                    LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT).sendBroadcast(experimentStarted);
                }
            }
        } else {
            ArtisanDebug.e("", String.format("Failed to start variant: %s for experiment: %s", variantName, experimentName));
        }
    }

    /**
     * A window applies only when both dates are set; with either one missing the experiment always
     * counts as startable.
     */
    private static boolean shouldBeStarted(Experiment e) {
        if (e.getStartDate() != null && e.getEndDate() != null) {
            Date now = getNowUTC();
            // Both bounds are exclusive: a time equal to the start or end date does not count as
            // inside the window.
            if (now.after(e.getStartDate()) && now.before(e.getEndDate())) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private static Date getNowUTC() {
        Calendar c = Calendar.getInstance();
        int zoneOffset = c.get(Calendar.ZONE_OFFSET);
        int dstOffset = c.get(Calendar.DST_OFFSET);
        c.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        return c.getTime();
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Experiment> getAllExperiments() {
        // The map is copied but the Experiment objects are shared, so changes made to them affect
        // the registry.
        return (HashMap<String, Experiment>) experiments.clone();
    }

    private Experiment getExperiment(String experimentName) {
        if (experiments.containsKey(experimentName)) {
            return experiments.get(experimentName);
        } else {
            ArtisanDebug.e("", String.format("Attempt to get unregistered experiment : %s", experimentName));
            return null;
        }
    }

    /**
     * Removes every experiment without stopping it or sending any broadcast.
     */
    public static void clearAll() {
        experiments.clear();
    }

    public static void stopAllExperiments() {
        // Works on the copy, so the loop does not iterate the registry map itself.
        HashMap<String, Experiment> experiments = getAllExperiments();
        if (experiments != null) {
            Collection<Experiment> allExperiments = experiments.values();
            for (Experiment experiment : allExperiments) {
                experiment.stopExperiment();
                // One stop broadcast is sent per experiment, even when it was not running or has a
                // null variation id.
                broadcastExperimentStopped(experiment.getVariationId());
            }
        }
    }

    private static void stopIfOutsideDates(Experiment e) {
        if (!shouldBeStarted(e)) {
            ArtisanDebug.d("Stopping experiment '" + e.getExperimentName() + "' due to dates");
            e.stopExperiment();
            broadcastExperimentStopped(e.getVariationId());
        }
    }

    private static void broadcastExperimentStopped(String variationId) {
        Intent experimentStopped = new Intent(BROADCAST_EXPERIMENT_STOPPED);
        experimentStopped.putExtra(EXTRA_VARIATION_ID, variationId);
        if (ArtisanService.APP_CONTEXT != null) {
            LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT).sendBroadcast(experimentStopped);
        }
    }

    /**
     * Trim the name and replace periods and dollar signs with underscores.
     */
    private static String scrubExperimentName(String experimentName) {
        // For example, " a.b$c " becomes "a_b_c", and a warning is logged because of the trim.
        String trimmedExperimentName = experimentName.trim();
        if (trimmedExperimentName.length() != experimentName.length()) {
            ArtisanDebug.e("", String.format("Trimmed experiment name that had leading or trailing whitespace : %s", experimentName));
        }
        return trimmedExperimentName.replaceAll("[$.]", "_");
    }
}
