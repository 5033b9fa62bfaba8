/*
 * Turns a received push message into a system notification. showNotification first sets the shared
 * static ArtisanService.APP_CONTEXT if it is empty, then checks the user's push preference, builds
 * the notification and posts it. toArtisanService builds the two PendingIntents that send a tap or
 * a dismissal back to the service, as an action together with the message as JSON.
 */
package com.dorvilor.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorvilor.push.ArtisanNotificationBuilder;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.push.PushPreferences;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;

/**
 * Shows a received push message as a notification: the app's name as title, the alert as text,
 * auto-cancel as the message's open action says; tapping or dismissing it starts the host's
 * ArtisanService with the message. Nothing is shown when the user opted out of push.
 */
public class PushNotificationManager {
    /**
     * One channel id for every push; from Android O on, each notification is posted to this
     * channel.
     */
    private static final String CHANNEL_ID = "artisan_push";
    public static final String PUSH_OPENED = "PUSH_OPENED";
    public static final String PUSH_CLEARED = "PUSH_CLEARED";
    public static final String PUSH_MESSAGE = "PUSH_MESSAGE";

    private final Context context;

    public PushNotificationManager(Context context) {
        this.context = context;
    }

    public void showNotification(ArtisanPushMessage message) {
        // A push can start the process before the service has set the application context.
        if (ArtisanService.APP_CONTEXT == null) {
            // This is set even when the user has opted out, because it runs before the preference
            // check.
            ArtisanService.APP_CONTEXT = context.getApplicationContext();
        }
        if (!PushPreferences.isEnabled()) {
            ArtisanDebug.i("ArtisanPush - ", "User opted out of push, no notification shown");
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new ArtisanNotificationBuilder().build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs for every notification; creating a channel whose id already exists does not add
            // a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        // notify() rejects a notification without a small icon.
        int icon = context.getApplicationInfo().icon;
        // An icon of 0 means the application declares no icon, so the platform's default app icon
        // is used instead.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(message.getAppName())
                .setContentText(message.getAlertMessage())
                .setAutoCancel(message.shouldAutoCancel());

        builder.setContentIntent(toArtisanService(message, PUSH_OPENED)).setDeleteIntent(toArtisanService(message, PUSH_CLEARED));

        // The hash of the push id is the notification id, so a later message with the same hash
        // replaces this notification instead of stacking beside it.
        manager.notify(message.pushIdHash(), builder.build());
    }

    /**
     * A tap or a dismissal hands the message to the host's ArtisanService, as the edit-mode
     * notification's tap does. The action keeps the two PendingIntents apart, as extras do not.
     */
    private PendingIntent toArtisanService(ArtisanPushMessage message, String action) {
        Intent intent = new Intent(context, ArtisanService.getArtisanServiceSubclass(context)).setAction(action)
                .putExtra(ArtisanConstants.NOTIFICATION_CLICKED, action).putExtra(PUSH_MESSAGE, message.toJson());
        // The per-push request code keeps the intents of different messages apart.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching intent, and FLAG_IMMUTABLE stops
        // receivers from altering it.
        return PendingIntent.getService(context, message.pushIdHash(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
