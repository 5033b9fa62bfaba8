/*
 * Base type for push events: subclass constructors write the message and service straight into the
 * protected fields, and callers read them back through the getters.
 */
package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.IArtisanService;

public class ArtisanPushEvent {
    protected ArtisanPushMessage message;
    protected IArtisanService service;

    public ArtisanPushMessage getMessage() {
        return message;
    }

    public IArtisanService getService() {
        return service;
    }
}
