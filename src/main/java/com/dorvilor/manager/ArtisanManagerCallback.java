package com.dorvilor.manager;

/**
 * Callback used by the {@link ArtisanManager} to notify when some action has
 * been completed.
 */
public interface ArtisanManagerCallback {

    /**
     * Called each time when the action has been completed.
     */
    public void execute();
}
