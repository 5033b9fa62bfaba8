package com.dorvilor.services;

import android.app.Activity;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanClientConnectionEvent;
import com.dorvilor.otto.event.ArtisanClientDisconnectionEvent;
import com.dorvilor.otto.event.ArtisanServiceDestroyedEvent;
import com.dorvilor.otto.event.ArtisanServiceInitializedEvent;
import com.dorvilor.utils.ArtisanDebug;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class provides a queue for client connection events, which it drains once the ArtisanService
 * has been initialized.
 */
public class ArtisanServiceClientManager {

    /**
     * Created lazily on the first getInstance() call. The constructor subscribes to the bus, so an
     * ArtisanServiceInitializedEvent posted before that first call is never seen and the latch
     * stays closed.
     */
    public static ArtisanServiceClientManager sharedInstance;

    /**
     * Don't instantiate this manually, use {@link #getInstance()} instead.
     */
    private ArtisanServiceClientManager() {
        EventBus.register(this);
    }

    /**
     * Used to access an instance of the ArtisanServiceClientManager
     *
     * @return the instance of the ArtisanServiceClientManager shared between all clients
     */
    public static ArtisanServiceClientManager getInstance() {

        if (sharedInstance == null) {
            sharedInstance = new ArtisanServiceClientManager();
        }

        return sharedInstance;
    }

    // Latch used to block the connection queue thread until the ArtisanService is initialized and ready to go.
    public CountDownLatch         serviceLatch    = new CountDownLatch(1);
    // Queue that collects connection and disconnection events while the ArtisanService initializes.
    public ExecutorService        connectionQueue = Executors.newSingleThreadExecutor();

    // The instance of the service encapsulated by this container
    private ArtisanService service;

    /**
     * Queues a connection event for the given activity.
     *
     * @param client
     *         Reference to the activity being connected to the service
     */
    public void connect(final Activity client) {
        postConnectionEvent(new ArtisanClientConnectionEvent(client));
    }

    /**
     * Queues a disconnection event for the given activity.
     *
     * @param client
     *         Reference to the activity being removed from the service
     */
    public void disconnect(final Activity client) {
        postConnectionEvent(new ArtisanClientDisconnectionEvent(client));
    }

    /**
     * Queues the event so that it is posted only after the service has been initialized
     *
     * @param event the connection or disconnection event to post
     */
    private void postConnectionEvent(final Object event) {
        Runnable connectionRunnable = new Runnable() {
            @Override public void run() {
                try {
                    // This blocks the single queue thread, so every later connect and disconnect
                    // waits behind this one and they stay in submission order. The latch field is
                    // read when the task runs, so a task queued after onServiceDestroyed() waits
                    // for the next service.
                    serviceLatch.await();
                } catch (InterruptedException e) {
                    ArtisanDebug.e("Thread interrupted while waiting for service to be initialized", e);
                }

                // Also reached after an interrupt, so the event may be posted before any service
                // exists.
                EventBus.post(event);
            }
        };

        connectionQueue.execute(connectionRunnable);
    }

    /**
     * @return The instance of the service encapsulated by this container.
     */
    public ArtisanService getArtisanService() {
        return service;
    }

    /**
     * When an ArtisanService is initialized, obtain a reference to it and allow queued
     * connection events to finally be passed through.
     */
    @Subscribe public void onServiceInitialized(final ArtisanServiceInitializedEvent event) {
        service = event.service;

        // The latch counts from 1, so a single initialization opens it for all queued and future
        // events until the service is destroyed.
        serviceLatch.countDown();
    }

    /**
     * After an ArtisanService is destroyed, create a new service latch to temporarily prevent client
     * connection / disconnection events from being posted.
     */
    @Subscribe public void onServiceDestroyed(final ArtisanServiceDestroyedEvent event) {
        serviceLatch = new CountDownLatch(1);
    }

    /**
     * Otto wraps events that no subscriber handled in a DeadEvent. They are only logged.
     */
    @Subscribe public void onDeadEvent(final DeadEvent event) {
        ArtisanDebug.w(String.format("Warning -- dead event: %s", event));
    }
}
