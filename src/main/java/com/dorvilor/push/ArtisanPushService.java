package com.dorvilor.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.dorvilor.notification.PushNotificationManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanPushReceivedEvent;
import com.dorvilor.utils.ArtisanDebug;
import com.google.android.gms.gcm.GoogleCloudMessaging;

// ----------------------------------
// ABOUT
// ----------------------------------
// This gets started by the ArtisanPushReceiver which extends
// the Android Support Library WakefulBroadcastReceiver
// The idea is to do whatever processing we need to in order to
// recognize the push and then fire up our notification
// This is just a standard IntentService
public class ArtisanPushService extends IntentService
{
    public ArtisanPushService() {
        // The name labels the IntentService worker thread. Intents are handled one at a time, off
        // the main thread.
        super("ArtisanPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ArtisanDebug.d("ArtisanPush - ", "PushService received intent");

        Bundle extras = intent.getExtras();
        // Every path that returns normally reaches completeWakefulIntent below, including empty
        // extras and other message types, so the receiver's wake lock is released.
        if (!extras.isEmpty()) {

            // For our purposes, we only really care that this is a regular GCM message
            // dont handle send errors and deleted messages on gcm servers
            String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                ArtisanDebug.i("ArtisanPush - ", "Received push w/ extras: " + extras.toString());

                // Fire away our notification from the extras
                ArtisanPushMessage artisanPushMessage = new ArtisanPushMessage(extras, getApplicationInfo().loadLabel(getPackageManager()).toString());

                // The event goes out before the notification is shown and carries the same message
                // object.
                EventBus.post(new ArtisanPushReceivedEvent(artisanPushMessage));

                ArtisanDebug.i("ArtisanPush - ", "Artisan pushing notificiation w/ msg: " + artisanPushMessage.getAlertMessage());


                new PushNotificationManager(this).showNotification(artisanPushMessage);

            } else {
                ArtisanDebug.w("ArtisanPush - ", "Artisan doesn't handle messageType: " + messageType);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        ArtisanPushReceiver.completeWakefulIntent(intent);
    }
}
