/*
 * Holds a received push message for delivery as an event; it stands apart from ArtisanPushEvent,
 * extending nothing and carrying no service.
 */
package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;

/**
 * Event object carrying a received push message.
 *
 */
public class ArtisanPushReceivedEvent {
    private ArtisanPushMessage message;

    public ArtisanPushReceivedEvent(ArtisanPushMessage message) {
        super();
        this.message = message;
    }

    public ArtisanPushMessage getMessage() {
        return message;
    }
}
