package com.dorvilor.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dorvilor.utils.ArtisanDebug;

// ----------------------------------
// ABOUT
// ----------------------------------
// This is the WakefulBroadcastReceiver needed for the
// incoming GCM push, to wake up the service to issue
// the notification
// PushService will be firing up every time there's an incoming push


public class ArtisanPushReceiver extends WakefulBroadcastReceiver {
    /**
     * setComponent changes the received intent in place and returns it, so the service gets the
     * original extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        ArtisanDebug.d("ArtisanPush - ", "WakefulReceiver - onReceive");

        // Explicitly specify that PushService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), ArtisanPushService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        Intent incomingPushIntent = intent.setComponent(comp);
        // A wake lock is held until ArtisanPushService calls completeWakefulIntent with this same
        // intent.
        startWakefulService(context, incomingPushIntent);

        // Reports success to the sender when the broadcast is ordered.
        setResultCode(Activity.RESULT_OK);
    }
}
