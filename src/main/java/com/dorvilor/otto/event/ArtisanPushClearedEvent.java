/*
 * Carries a push message that was cleared; no service is set, so getService returns null.
 */
package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;

public class ArtisanPushClearedEvent
        extends ArtisanPushEvent {

    public ArtisanPushClearedEvent(ArtisanPushMessage message) {
        super();
        this.message = message;
    }
}
