/*
 * Holds whether push is enabled, the sender id, and the notification builder to use. The default
 * constructor leaves push off with an empty builder, and the sender-id constructors turn push on.
 */
package com.dorvilor.push;

public class ArtisanPushNotificationSettings
{
    private boolean pushEnabled;
    private String pushSenderId;

    private ArtisanNotificationBuilder builder;


    /*
     *  Constructors
     */
    public ArtisanPushNotificationSettings() {
        pushEnabled = false;
        builder = new ArtisanNotificationBuilder();
    }

    public ArtisanPushNotificationSettings(String pushSenderId) {
        this();
        this.pushEnabled = true;
        this.pushSenderId = pushSenderId;
    }

    public ArtisanPushNotificationSettings(String pushSenderId, ArtisanNotificationBuilder builder) {
        this(pushSenderId);
        // A null builder keeps the empty one made by the default constructor, so getBuilder() is
        // not null after any constructor.
        if(builder != null)
            this.builder = builder;
    }


    /*
     *  Helpers
     */
    public boolean isPushEnabledAndSenderIdSet() {
        return (pushEnabled && pushSenderId != null);
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    public ArtisanNotificationBuilder getBuilder() {
        return builder;
    }

}
