/*
 * Logs an analytics event and announces it in-process through LocalBroadcastManager; the intent's
 * action, its broadcast_msg_type extra, the serialized event and the actuation flag are exactly
 * what AnalyticsManager.onReceive reads back.
 */
package com.dorvilor.analytics;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.utils.ArtisanDebug;

public class AnalyticsEventBroadcaster {
    private final LocalBroadcastManager broadcastManager;

    public AnalyticsEventBroadcaster(Context applicationContext) {
        // Taking the application context ties the broadcast manager to the process rather than to
        // the caller's activity.
        broadcastManager = LocalBroadcastManager.getInstance(applicationContext.getApplicationContext());
    }

    public void send(AnalyticsEvent eventDetail, boolean needEventActuated) {
        ArtisanDebug.d(String.format("-----Artisan Generated View Details------\n%s", eventDetail));
        // notify rest of app/framework that an 'event occured' event 
        // was just grabbed 
        ArtisanDebug.d("sending EventOccurred broadcast");

        Intent broadcastIntent = new Intent(AnalyticsManager.BROADCAST_EVENT_OCCURRED);
        // onReceive switches on this extra, not on the intent action, so the two values must
        // match.
        broadcastIntent.putExtra("broadcast_msg_type", AnalyticsManager.BROADCAST_EVENT_OCCURRED);
        broadcastIntent.putExtra(AnalyticsManager.EXTRA_EVENT_DETAIL, eventDetail);
        broadcastIntent.putExtra(AnalyticsManager.EXTRA_NEED_EVENT_ACTUATED, needEventActuated);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
