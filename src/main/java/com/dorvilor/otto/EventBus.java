/*
 * Keeps one static Otto bus for the whole process. register and unregister log and swallow the
 * IllegalArgumentException that Otto throws, so callers need not track whether an object is
 * registered. post adds no handling of its own.
 */
package com.dorvilor.otto;

import com.dorvilor.utils.ArtisanDebug;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The SDK's single Otto bus. Events are posted from worker threads and timers as well as the main
 * thread, so no thread is enforced.
 */
public class EventBus {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static void register(Object subscriber) {
        try {
            // Otto rejects some calls, such as unregistering an object that was never registered,
            // with IllegalArgumentException; the failure is only logged.
            BUS.register(subscriber);
        } catch (IllegalArgumentException e) {
            ArtisanDebug.w("EventBus register: " + e.getMessage());
        }
    }

    public static void unregister(Object subscriber) {
        try {
            BUS.unregister(subscriber);
        } catch (IllegalArgumentException e) {
            ArtisanDebug.w("EventBus unregister: " + e.getMessage());
        }
    }

    public static void post(Object event) {
        // Otto delivers synchronously on the posting thread, so subscribers run on whichever
        // thread posts.
        BUS.post(event);
    }
}
