package com.dorvilor.otto.event;

/**
 * Event sent to notify that the user profile in this app instance was
 * updated in the Artisan SDK.
 *
 */
public class UserProfileUpdatedEvent {

}
