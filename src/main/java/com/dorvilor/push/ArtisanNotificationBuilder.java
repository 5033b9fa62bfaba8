/*
 * Collects optional notification options and later applies them to a new
 * NotificationCompat.Builder. Each option is stored with a companion flag that its setter turns
 * on, and build() copies only the flagged options, so anything never set keeps the support
 * library's default. hasCustomization() reports whether any setter has been called at all.
 */
package com.dorvilor.push;

import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanDebug;

public class ArtisanNotificationBuilder
{
    /**
     * Each value field is paired with a ...Set flag, and the flag, not the value, decides whether
     * build() applies it, so setAutoCancel(false) is still passed on.
     */
    private int smallIcon;
    private boolean smallIconSet;

    private int largeIcon;
    private boolean largeIconSet;

    private boolean autoCancel;
    private boolean autoCancelSet;

    private String sortKey;
    private boolean sortKeySet;

    private String group;
    private boolean groupSet;

    private int color;
    private boolean colorSet;

    private int visibility;
    private boolean visibilitySet;


    /*
     *  Setters
     */
    public void setSmallIcon(int smallIconId) {
        smallIconSet = true;
        this.smallIcon = smallIconId;
    }

    public void setLargeIcon(int largeIconId) {
        largeIconSet = true;
        this.largeIcon = largeIconId;
    }

    public void setAutoCancel(boolean autoCancel) {
        autoCancelSet = true;
        this.autoCancel = autoCancel;
    }

    public void setSortKey(String sortKey) {
        sortKeySet = true;
        this.sortKey = sortKey;
    }

    public void setGroup(String groupKey) {
        groupSet = true;
        this.group = groupKey;
    }

    public void setColor(int argb) {
        colorSet = true;
        this.color = argb;
    }

    public void setVisibility(int visibility) {
        visibilitySet = true;
        this.visibility = visibility;
    }

    /*
     *  Build the builder we've created
     */
    public NotificationCompat.Builder build() {
        // A new builder is made on every call, so build() can be called repeatedly and options set
        // later take effect on the next call; the large icon resource is decoded again each time.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ArtisanService.APP_CONTEXT);

        if(autoCancelSet)
            builder.setAutoCancel(autoCancel);

        if(smallIconSet)
            builder.setSmallIcon(smallIcon);

        if(largeIconSet)
            builder.setLargeIcon(BitmapFactory.decodeResource(ArtisanService.APP_CONTEXT.getResources(), this.largeIcon));

        if(sortKeySet)
            builder.setSortKey(sortKey);

        if(groupSet)
            builder.setGroup(this.group);

        if(colorSet) {
            // NoSuchMethodError is caught alongside Exception because it is an Error, not an
            // Exception; it arises when the support library present at runtime lacks this method,
            // and then only the color is skipped while the rest of the builder is kept.
            try {
                builder.setColor(color);
            } catch (Exception | NoSuchMethodError e) {
                ArtisanDebug.e("Cannot set color on notification builder. Make sure you have the latest revision of the Android Support Library v4 (22.+)", e);
            }
        }

        if(visibilitySet) {
            try {
                builder.setVisibility(visibility);
            } catch (Exception | NoSuchMethodError e) {
                ArtisanDebug.e("Cannot set visibility on notification builder. Make sure you have the latest revision of the Android Support Library v4 (22.+)", e);
            }
        }

        return builder;
    }

    public boolean hasCustomization() {
        return (autoCancelSet || colorSet || groupSet || largeIconSet || smallIconSet || sortKeySet || visibilitySet);
    }
}
