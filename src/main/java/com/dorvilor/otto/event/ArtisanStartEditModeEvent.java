package com.dorvilor.otto.event;

/**
 * Event posted to indicate that edit mode has started
 */
public class ArtisanStartEditModeEvent {

}
