package com.dorvilor.otto.event;

/**
 * Event posted whenever the Artisan service is destroyed
 */
public class ArtisanServiceDestroyedEvent {

}
