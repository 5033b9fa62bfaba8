/*
 * Stand-in for Google Play services' Google Cloud Messaging client (com.google.android.gms.gcm),
 * which no registry here serves. Only the members that push/ArtisanPushService calls: it reads a
 * received message's type from the intent's "message_type" extra, a plain message when absent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    /**
     * The context is ignored here, whereas the Play services class keeps it for its register and
     * send calls.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
