package com.dorvilor.otto.event;

import com.dorvilor.trackevent.Session;

/**
 * Event sent when the Artisan SDK visible session changes.
 */
public class ArtisanAppForegroundEvent {
    private Session session;

    /**
     * Stores the given session as is, null included; nothing is checked or copied.
     */
    public ArtisanAppForegroundEvent(Session session) {
        this.session = session;
    }

    /**
     * @return the changed session.
     */
    public Session getSession() {
        return session;
    }
}
