package com.dorvilor.otto.event;

/**
 * Event sent to notify that the local Artisan playlist was updated.
 */
public class ArtisanPlaylistUpdatedEvent {
    /**
     * Carries no payload, so the event only signals that an update happened.
     */
    public ArtisanPlaylistUpdatedEvent() {
    }
}
