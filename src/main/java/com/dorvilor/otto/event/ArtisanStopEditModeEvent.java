package com.dorvilor.otto.event;

/**
 * Event posted to indicate that edit mode has stopped
 */
public class ArtisanStopEditModeEvent {

}
