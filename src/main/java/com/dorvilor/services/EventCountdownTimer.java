package com.dorvilor.services;

import com.dorvilor.otto.EventBus;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Posts a timeout event to the {@link EventBus} after a specified amount of time has elapsed.
 */
public class EventCountdownTimer<T extends EventCountdownTimer.TimeoutEvent> {

    /**
     * The event that gets posted to the Bus when this event expires
     */
    private final T timeoutEvent;

    /**
     * Timeout amount
     */
    private final long timeout;

    /**
     * Unit for the timeout amount
     */
    private final TimeUnit timeUnit;

    /**
     * The number of elapsed time units. Frequently updated by the ticker.
    */
    private int time;

    /**
     * The internal ticker. This gets started/stopped accordingly.
     */
    private ScheduledExecutorService ticker;

    /**
     * Creates a ticker object with the specified timeout and time unit that posts the given TimeoutEvent
     * to the Otto EventBus after the timeout expires.
     *
     * @param timeout long amount of time units that will transpire before the event fires.
     * @param timeUnit unit of the timeout amount.
     * @param timeoutEvent instance of the Timeout event that will be posted to the EventBus after the timeout expires.
     */
    public EventCountdownTimer(final long timeout, final TimeUnit timeUnit, final T timeoutEvent) {
        EventBus.register(this);
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        this.timeoutEvent = timeoutEvent;
        initTicker();
    }

    private void initTicker() {
        ticker = new ScheduledThreadPoolExecutor(1);
        // Each start counts from 0 on a fresh single-thread executor.
        time = 0;
    }

    /**
     * Increments the {@link #time} value by 1 timeUnit on each tick.
     *
     * When the correct number of timeUnits has elapsed, the event is posted to the Otto EventBus
     * and the ticker is stopped.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            time++; // increment time
            // If enough time has transpired, publish event and stop the ticker
            if (time >= timeout) {
                // The same event instance is reused, so its fields are overwritten each time the
                // timer fires.
                timeoutEvent.timeElapsed = time;
                timeoutEvent.timeUnit = timeUnit;
                EventBus.post(timeoutEvent);
                // Stopping from inside the tick shuts down the executor this task runs on and
                // installs a fresh one, so the timer can be started again.
                stopTicker();
            }
        }
    };

    /**
     * Starts the ticker, which ticks once per time unit until the timeout elapses.
     */
    public synchronized void startTicker() {
        ticker.scheduleAtFixedRate(tick, 1, 1, timeUnit);
    }

    /**
     * Stops the ticker and resets the time to 0 with a new instance of ScheduledThreadPoolExecutor
     */
    public synchronized void stopTicker() {
        // shutdownNow() drops the scheduled ticks. A shut-down executor rejects new tasks, so it
        // is replaced.
        ticker.shutdownNow();
        initTicker(); // Initialize a new ticker since the old one has been shut down
    }

    /**
     * Represents an event that is posted to the bus after the timer times out.
     */
    public static class TimeoutEvent {

        /**
         * The number of time units that have elapsed before the event was posted to the bus
         */
        public long timeElapsed;

        /**
         * The time unit of {@link #timeElapsed}.
         */
        public TimeUnit timeUnit;
    }
}
