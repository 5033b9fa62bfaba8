/*
 * Turns a caller-named action into a "Custom" analytics event stamped with the current time. Each
 * parameter entry becomes an event-scoped string variable with a custom source. The event is sent
 * as a local "EventOccurred" broadcast carrying it under "eventDetail".
 */
package com.dorvilor.incodeapi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.services.ArtisanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArtisanTrackingManager {
    public static void trackEvent(String eventName){
        // The empty map gives an event with an empty variable list.
        trackEvent(eventName, new HashMap<String,String>());
    }
    public static void trackEvent(String eventName, Map<String,String> parameters){

        AnalyticsEvent event = new AnalyticsEvent();
        event.setCategory("Custom");
        event.setAction(eventName);
        event.setLabel(null);
        event.setControl(null);
        event.setControlEvent(null);
        event.setTimeStamp(System.currentTimeMillis());


        List<AnalyticsVariable> analyticsVariables = new ArrayList<AnalyticsVariable>();
        // parameters must not be null, because keySet on a null map throws a NullPointerException.
        for(String key : parameters.keySet()){

            AnalyticsVariable v = new AnalyticsVariable(key,parameters.get(key),
                    VariableScope.EVENT,VariableType.STRING,VariableSource.CUSTOM);
            analyticsVariables.add(v);
        }
        event.setAnalyticsVariables(analyticsVariables);


        Intent eventOccured = new Intent("EventOccurred");
        eventOccured.putExtra("broadcast_msg_type", "EventOccurred");
        eventOccured.putExtra("eventDetail", event);

        // While ArtisanService.APP_CONTEXT is unset, the event is built and then dropped without
        // being queued.
        if (ArtisanService.APP_CONTEXT != null)
            LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT).sendBroadcast(eventOccured);



    }
}
