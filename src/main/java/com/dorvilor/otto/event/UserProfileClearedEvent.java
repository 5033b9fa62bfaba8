package com.dorvilor.otto.event;

/**
 * Event sent to notify that the user profile of this specific user was cleared.
 *
 */
public class UserProfileClearedEvent {

}
