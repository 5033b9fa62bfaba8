/*
 * Routes calls from page script, chosen by function name, to the static SDK managers for tracking,
 * experiments, power hooks and the cart. The JSON entry point unpacks its object. For experiment
 * calls it then falls through to the positional handleCall. The remaining methods return a value
 * straight to the script. The activity is held only for logging.
 */
package com.dorvilor.hybrid;

import android.app.Activity;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanPurchaseWorkflowManager;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Carries calls from a web page's script to the SDK's public APIs. A function is named as the
 * SDK's own static method: trackEvent, setExperimentViewedForExperiment,
 * setTargetReachedForExperiment or executeBlock.
 */
public class ArtisanJavascriptBridge {
    private final Activity activity;

    public ArtisanJavascriptBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * The arguments come as one JSON object: {"eventName", "parameters":{...}} for trackEvent,
     * {"experimentName"} for the experiment calls, {"blockId", "data":{...}} for executeBlock.
     */
    public void handleCallWithDictionaryArguments(String fn, String params) {
        try {
            // A malformed params string, or a missing eventName, blockId or experimentName, throws
            // JSONException and ends in the log line below; in that case no call reaches the SDK.
            JSONObject arguments = new JSONObject(params);
            if ("trackEvent".equals(fn)) {
                ArtisanTrackingManager.trackEvent(arguments.getString("eventName"), toMap(arguments.optJSONObject("parameters")));
            } else if ("executeBlock".equals(fn)) {
                // The string map is copied into a HashMap<String, Object> to match executeBlock's
                // parameter type; an absent "data" key gives an empty map.
                PowerHookManager.executeBlock(arguments.getString("blockId"), new HashMap<String, Object>(toMap(arguments.optJSONObject("data"))));
            } else {
                // Every other name, unknown ones included, must carry experimentName; it then goes
                // to handleCall, which logs a warning for names it does not recognise.
                handleCall(fn, new String[]{arguments.getString("experimentName")});
            }
        } catch (JSONException e) {
            ArtisanDebug.e("Bad arguments from javascript for " + fn + ": " + params);
        }
    }

    /**
     * The arguments come in the order of the SDK method's parameters; trackEvent takes the event
     * name followed by name/value pairs.
     */
    public void handleCall(String fn, String[] params) {
        if ("trackEvent".equals(fn)) {
            Map<String, String> parameters = new HashMap<>();
            // Reads name/value pairs after the event name, and an odd trailing entry is dropped.
            // Example: ["buy", "color", "red", "size"] gives {color=red}.
            for (int i = 1; i + 1 < params.length; i += 2) {
                parameters.put(params[i], params[i + 1]);
            }
            // params must hold at least one element; an empty array throws
            // ArrayIndexOutOfBoundsException here and in each branch below.
            ArtisanTrackingManager.trackEvent(params[0], parameters);
        } else if ("setExperimentViewedForExperiment".equals(fn)) {
            ArtisanExperimentManager.setExperimentViewedForExperiment(params[0]);
        } else if ("setTargetReachedForExperiment".equals(fn)) {
            ArtisanExperimentManager.setTargetReachedForExperiment(params[0]);
        } else if ("executeBlock".equals(fn)) {
            PowerHookManager.executeBlock(params[0]);
        } else {
            ArtisanDebug.w("Unknown function called from javascript: " + fn);
        }
    }

    /**
     * The page's script library reports its version and learns the SDK's.
     */
    public String syncVersions(String version) {
        ArtisanDebug.d("Javascript bridge version " + version + " in " + activity.getClass().getSimpleName());
        return ArtisanConstants.ARTISAN_FRAMEWORK_VERSION;
    }

    public boolean cartIsNotEmpty() {
        return !ArtisanPurchaseWorkflowManager.cartIsEmpty();
    }

    /** params[0] is the hook id. */
    public String getValueForHookById(String[] params) {
        return PowerHookManager.getVariableValue(params[0]);
    }

    /** params are the experiment name, then the variant name. */
    public boolean isCurrentVariant(String[] params) {
        // Passes the variant name first and the experiment name second, the reverse of their order
        // in the array.
        return ArtisanExperimentManager.isCurrentVariantForExperiment(params[1], params[0]);
    }

    private static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        // A null object, which optJSONObject returns for an absent key, yields an empty map rather
        // than null.
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        }
        return map;
    }
}
