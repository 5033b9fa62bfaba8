/*
 * Push event that pairs a message with a service, both stored in the inherited protected fields
 * and read back through the base getters.
 */
package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.IArtisanService;

public class ArtisanPushExecutePowerHookEvent
        extends ArtisanPushEvent {
    public ArtisanPushExecutePowerHookEvent(ArtisanPushMessage message, IArtisanService service) {
        super();
        this.message = message;
        this.service = service;
    }
}
