package com.dorvilor.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvilor.activities.ActivityFragmentNameHolder;
import com.dorvilor.application.ArtisanRegisteredApplication;
import com.dorvilor.analytics.AnalyticsEventBroadcaster;
import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.analytics.dao.AnalyticsDao;
import com.dorvilor.analytics.engine.ArtisanAnalyticsEngine;
import com.dorvilor.authentication.AuthUtils;
import com.dorvilor.changemanagement.ArtisanChangeManager;
import com.dorvilor.changemanagement.ChangeManager;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.configuration.ArtisanConfigurationManager;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.fileutils.ArtisanFileManager;
import com.dorvilor.fileutils.FileManager;
import com.dorvilor.gesture.ArtisanNotificationManager;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.network.ArtisanAPI;
import com.dorvilor.network.ArtisanMessageManager;
import com.dorvilor.notification.PushNotificationManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanAppForegroundEvent;
import com.dorvilor.otto.event.ArtisanClientConnectionEvent;
import com.dorvilor.otto.event.ArtisanClientDisconnectionEvent;
import com.dorvilor.otto.event.ArtisanEventOccured;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.otto.event.ArtisanServiceDestroyedEvent;
import com.dorvilor.otto.event.ArtisanServiceInitializedEvent;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.otto.event.ArtisanStopEditModeEvent;
import com.dorvilor.playlistmanagement.ArtisanPlaylistManager;
import com.dorvilor.playlistmanagement.PlaylistManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.push.ArtisanPushPayload;
import com.dorvilor.profile.UserProfileManager;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.SessionIDFactory;
import com.dorvilor.utils.SystemInfo;
import com.google.common.base.Optional;
import com.dorvilor.viewmanagement.ArtisanCanvasManager;
import com.dorvilor.viewmanagement.CanvasManager;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This service keeps the Artisan engine running over the lifetime of the app. It persists so long as
 * at least one activity (across the app) is connected.
 * <p>
 * After the last connected activity has disconnected for a set amount of time (currently 40 minutes), the
 * service stops itself.
 *
 * <hr>
 * The Engine (ArtisanManager) is created within this Service's onCreate() lifecycle method and started by
 * the subclass through {@link #startArtisanManager(ArtisanManager)}. The subclass to use <b>must be specified with
 * the {@code artisan_service_name}</b> resource string.
 */
public abstract class ArtisanService extends Service implements IArtisanService {

    public static final String LIFECYCLE_TAG      = "ArtisanService::Lifecycle";
    /**
     * The shutdown timer ticks once per minute and posts its event on the tick after the count
     * reaches 40. So stopSelf() runs about 41 minutes after the last client disconnects, unless a
     * client connects first.
     */
    private static final long SHUTDOWN_TIMEOUT = 40L;
    private static final TimeUnit SHUTDOWN_TIME_UNIT = TimeUnit.MINUTES;

    /**
     * Counted in one-millisecond ticks, so the background event is posted about 1501 ms after the
     * last disconnect. This must stay above DISCONNECT_DELAY, or isNewSession() in
     * appEnteredIntoBackground() would still be false when the timer fires and the background work
     * would be skipped.
     */
    private static final long BACKGROUND_TIMEOUT = 1500L; //(1500ms = 1.5 seconds)
    private static final TimeUnit BACKGROUND_TIME_UNIT = TimeUnit.MILLISECONDS;

    /**
     * Static, and null until the first onCreate() has run. It holds the application context, not
     * the service.
     */
    public static Context APP_CONTEXT;

    /*
    When the elapsed time since the last disconnect is > this value, a new
    session is considered to have started.
   */
    private static final long     DISCONNECT_DELAY          = 1000L;                      // 1s

    /*
        Timeout events posted by the shutdown and background timers. Each type
        is a distinct class so that the bus dispatches it to its own subscriber.
     */
    private static class ServiceShutdownEvent extends EventCountdownTimer.TimeoutEvent {}
    private static class ServiceBackgroundEvent extends EventCountdownTimer.TimeoutEvent {}


    // Tracks the time of the most recent disconnect
    private long lastDisconnectTime = 0;

    // Receives bus events
    private SubscriberMethods subscriberMethods = new SubscriberMethods();

    // A timer which stops the service if the app has been idle for more than the SHUTDOWN_TIMEOUT value
    private EventCountdownTimer<ServiceShutdownEvent> shutdownTimer;

    // A timer which registers the current session as a background event shortly after the last client disconnects
    // Note that this event does not actually kill the service.
    private EventCountdownTimer<ServiceBackgroundEvent> backgroundTimer;

    // Contains the current session information
    private Session session;

    // A local queue of the most recently connected clients
    private ArrayList<Activity> connectedClients = new ArrayList<>();

    // Manager for handling artisan socket communications
    private ArtisanMessageManager messageManager = null;

    // Manager for handling artisan analytics
    private ArtisanAnalyticsManager analyticsManager = null;

    // Manager for retrieving/updating the playlist
    private ArtisanPlaylistManager playlistManager = null;

    // Manager for incode experiments
    private ArtisanExperimentManager experimentManager = null;

    // Manager for this library's internal configuration
    private ArtisanConfiguration config = null;

    // Manager for this library's internal state
    private ArtisanState state;

    // The artisan manager that encapsulates the core engine
    private ArtisanManager artisanManager = null;

    // The file management subsystem.
    private ArtisanFileManager fileManager = null;

    // Applies visual changes to the canvas
    private ArtisanCanvasManager canvasManager = null;

    private ArtisanChangeManager changeManager = null;

    // The user profile that ArtisanProfileManager writes
    private UserProfileManager userProfileManager = null;

    // Runs work on background threads, asynchronously.
    private ExecutorService executorService;

    // Convenience member for request queue.
    private RequestQueue requestQueue;

    // Checks for configuration updates
    private ArtisanConfigurationManager configurationManager;

    private ArtisanAPI artisanAPI;

    private SystemInfo systemInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before anything is posted, so the client manager sees the initialized event.
        ArtisanServiceClientManager.getInstance();

        // Register all the method in this service as bus listeners
        EventBus.register(this);
        EventBus.register(subscriberMethods);


        ArtisanDebug.d(LIFECYCLE_TAG, "Artisan Service CREATED.");
        // The timers are created before any client can connect, because onFirstClientConnected()
        // and onAllClientsDisconnected() use them without a null check.
        initShutdownTimer();
        initBackgroundTimer();

        APP_CONTEXT = getApplicationContext();

        // Now construct the core Artisan Manager.
        // How it gets started depends on the subclass specified
        // with the artisan_service_name resource string.

        fileManager = new ArtisanFileManager(this);
        artisanManager = new ArtisanManager(this);
        config = new ArtisanConfiguration(this);
        state = new ArtisanState();

        artisanAPI = new ArtisanAPI(config, state);
        // The subclass hook runs with only fileManager, artisanManager, config, state and
        // artisanAPI set. Every getter for the fields assigned below still returns null at this
        // point.
        startArtisanManager(artisanManager);

        executorService = Executors.newFixedThreadPool(2);
        requestQueue = Volley.newRequestQueue(getContext());

        // initialize the logging utilities
        ArtisanDebug.init(getApplicationContext(), "ArtisanLogFile.txt");

        // Instantiate the experiment manager
        experimentManager = ArtisanExperimentManager.getInstance();

        playlistManager = new ArtisanPlaylistManager(this);

        ArtisanDebug.d("API URL:" + config.getApiHostPort());

        systemInfo = new SystemInfo(this);




        // Instantiate the core Artisan managers
        userProfileManager = new UserProfileManager(getContext());
        messageManager = new ArtisanMessageManager(this);
        // The message, analytics and playlist managers must all be constructed before
        // setupBroadcastReceivers() registers them as receivers.
        analyticsManager = new ArtisanAnalyticsManager(this, new AnalyticsDao(getContext()),
                                                       new ArtisanAnalyticsEngine(this));
        canvasManager = new ArtisanCanvasManager(this);
        changeManager = new ArtisanChangeManager(this);
        // Setup the broadcast receivers to listen for important app events
        setupBroadcastReceivers();

        // Some initialization for the analytics manager
        analyticsManager.initializeAnalytics();

        // These subclass hooks run after every manager has been created, so they can use any
        // getter, and before the saved playlist is loaded, so its values find their hooks.
        registerPowerhooks();
        registerInCodeExperiments();

        // If a playlist was formerly downloaded, assign it to playlist manager.
        playlistManager.loadCurrentPlaylist();

        // Check for configuration updates
        configurationManager = new ArtisanConfigurationManager(this);
        configurationManager.checkForUpdates();

        // Queued profile calls reach the profile manager from here on.
        ArtisanProfileManager.getInstance().setArtisanService(this);
        registerUserProfileVariables();

        ArtisanDebug.d(LIFECYCLE_TAG, "******* Artisan service started *******");

        // Must stay last. This event releases the latch in ArtisanServiceClientManager, so queued
        // connect and disconnect events reach the subscribers only once every field above is set.
        publishServiceInitialized();

    }

    /**
     * Child class can override this method to register its powerhooks.
     */
    @Override
    public void registerPowerhooks(){
        if (getApplication() instanceof ArtisanRegisteredApplication) {
            ((ArtisanRegisteredApplication) getApplication()).registerPowerhooks();
        }
    }

    @Override
    public void  registerInCodeExperiments(){
        if (getApplication() instanceof ArtisanRegisteredApplication) {
            ((ArtisanRegisteredApplication) getApplication()).registerInCodeExperiments();
        }
    }

    public void registerUserProfileVariables(){
        if (getApplication() instanceof ArtisanRegisteredApplication) {
            ((ArtisanRegisteredApplication) getApplication()).registerUserProfileVariables();
        }
    }


    @Override
    public void onDestroy() {
        // unregister all bus events
        EventBus.unregister(this);
        // The service's own subscribers are removed before the destroyed event is posted, so they
        // never receive it. ArtisanServiceClientManager does receive it and closes its latch, so
        // later connection events wait for the next service.
        EventBus.unregister(subscriberMethods);

        ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service DESTROYED.");
        teardownBroadcastReceivers();

        publishServiceDestroyed();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; local events are posted to the Otto EventBus instead.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with neither the LOGOUT click nor a push message, does nothing here.
        if(intent != null){
            final String buttonClicked = intent.getStringExtra("NOTIFICATION_CLICKED");
            // If the log-out action of the notification was clicked, stop edit mode.
            if(buttonClicked != null && buttonClicked.equals("LOGOUT") ) {
                EventBus.post(new ArtisanStopEditModeEvent());
            } else if (intent.hasExtra(PushNotificationManager.PUSH_MESSAGE)) {
                postPushEvents(buttonClicked, intent.getStringExtra(PushNotificationManager.PUSH_MESSAGE));
            }
        }

        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // until it is started again explicitly.
        return Service.START_NOT_STICKY;
    }

    /**
     * A tapped push notification opens its message's action, and runs its power hook block if it
     * has one; a dismissed one is posted for the host's subscribers.
     */
    private void postPushEvents(String clicked, String messageJson) {
        try {
            ArtisanPushMessage message = JacksonUtils.getDefaultMapper().readValue(messageJson, ArtisanPushMessage.class);
            if (PushNotificationManager.PUSH_CLEARED.equals(clicked)) {
                EventBus.post(new ArtisanPushClearedEvent(message));
                return;
            }
            EventBus.post(new ArtisanPushLaunchActivityEvent(message, this));
            if (message.hasPowerHook()) {
                EventBus.post(new ArtisanPushExecutePowerHookEvent(message, this));
            }
        } catch (IOException e) {
            ArtisanDebug.e("Error reading the push message of a notification: " + e.getMessage());
        }
    }

    public void publishServiceInitialized() {
        EventBus.post(new ArtisanServiceInitializedEvent(this));
    }

    public void publishServiceDestroyed() {
        EventBus.post(new ArtisanServiceDestroyedEvent());
    }

    /**
     * A class which encapsulates all the bus subscribers for this service.
     * To avoid polluting the public method space of the class, these are
     * separated out into their own class.
     */
    private final class SubscriberMethods {
        /**
         * All handlers synchronize on the one SubscriberMethods instance, so timeouts, connects
         * and disconnects never run interleaved with each other.
         */
        @Subscribe public synchronized void timeout(ServiceShutdownEvent event) {
            ArtisanDebug.d(LIFECYCLE_TAG, String.format("Service shutdown timer EXPIRED after %d %s(s). Calling stopSelf() and shutting down sevice.",
                                       event.timeElapsed, event.timeUnit));
            stopSelf();
        }

        @Subscribe public synchronized void timeout(ServiceBackgroundEvent event) {
            ArtisanDebug.d(LIFECYCLE_TAG, String.format("Service background timer EXPIRED after %d %s(s). Calling appEnteredIntoBackground().",
                                       event.timeElapsed, event.timeUnit));
            appEnteredIntoBackground();
        }

        /**
         * When a client connects, add it to the local collection of clients and apply changes to it.
         * If the client is the first one to connect, call onFirstClientConnected()
         * @param event containing the client that was just connected
         */
        @Subscribe public synchronized void connect(ArtisanClientConnectionEvent event) {
            ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service CONNECTED to client.");
            ArtisanDebug.d(LIFECYCLE_TAG, String.format("Client name: %s", event.activity));

            // The client is added before the size check, so a size of 1 means this was the first
            // client. An activity that connects twice is stored twice and counts as two clients.
            registerClient(event.activity);

            // Broadcast that the screen appeared
            broadcastScreenAppeared(event.activity);

            changeManager.applyChanges(event.activity);

            if(connectedClients.size() == 1) {
                onFirstClientConnected();
            }
        }

        /**
         * When a client disconnects, remove it from the local collection of clients and unwind its changes.
         * If it's the last client to disconnect, call onAllClientsDisconnected()
         * @param event containing the client that was just removed.
         */
        @Subscribe public synchronized void disconnect(ArtisanClientDisconnectionEvent event) {
            ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service DISCONNECTED from client.");
            ArtisanDebug.d(LIFECYCLE_TAG, String.format("Client name: %s", event.activity));


            // remove() drops only the first matching entry. Removing an activity that was never
            // registered leaves the list unchanged, and the timers start only when the list
            // becomes empty.
            unregisterClient(event.activity);

            if(connectedClients.size() == 0) {
                onAllClientsDisconnected();
            }

            changeManager.unwindChanges(event.activity);
        }

        /**
         * Logs that edit mode has started.
         * @param event the edit mode start event
         */
        @Subscribe public synchronized void startEditMode(ArtisanStartEditModeEvent event) {
            ArtisanDebug.d(LIFECYCLE_TAG, "Edit mode started.");
        }

        /**
         * When edit mode stops, shut down the websocket, log out and reinitialize analytics.
         * @param event the edit mode stop event
         */
        @Subscribe public synchronized void stopEditMode(ArtisanStopEditModeEvent event) {
            ArtisanDebug.d(LIFECYCLE_TAG, "Edit mode stopped.");
            handleLogoutButtonClick();
        }

        /**
         * Commerce and social sharing events go to the analytics manager like tracked events.
         */
        @Subscribe public synchronized void eventOccured(ArtisanEventOccured event) {
            new AnalyticsEventBroadcaster(getApplicationContext()).send(event.getEvent(), event.shouldSendAcrossMessageServer());
        }

        /**
         * Opens a tapped push's deep link, else the app's launch activity.
         */
        @Subscribe public synchronized void launchActivity(ArtisanPushLaunchActivityEvent event) {
            ArtisanPushMessage message = event.getMessage();
            Intent open = message.hasDeepLink()
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(message.getPayload().getOpenAction().getDeepLinkURL()))
                    : getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (open != null) {
                startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        /**
         * Runs a tapped push's power hook block with the push's parameters as its extra data.
         */
        @Subscribe public synchronized void executePowerHook(ArtisanPushExecutePowerHookEvent event) {
            ArtisanPushPayload.ArtisanPushOpenAction action = event.getMessage().getPayload().getOpenAction();
            Map<String, String> parameters = action.getPowerHookBlockParameters();
            PowerHookManager.executeBlock(action.getPowerHookBlockId(),
                    parameters == null ? new HashMap<String, Object>() : new HashMap<String, Object>(parameters));
        }
    }

    @Override
    public ArtisanExperimentManager getExperimentManager() {
        return experimentManager;
    }

    @Override
    public PlaylistManager getPlaylistManager(){
        return playlistManager;
    }

    @Override
    public UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    @Override
    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    @Override
    public ArtisanMessageManager getMessageManager() {
        return messageManager;
    }

    @Override
    public ArtisanManager getArtisanManager() {
        return artisanManager;
    }

    @Override
    public ArtisanConfiguration getConfiguration() {
        return config;
    }

    @Override
    public ArtisanState getState() {
        return state;
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public FileManager getFileManager() {
        return fileManager;
    }

    @Override
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    @Override
    public ExecutorService getExecutorService() {
        return executorService;
    }

    @Override
    public CanvasManager getCanvasManager() {
        return canvasManager;
    }

    /**
     * A null session is rejected with ArtisanException, so getSession() returns null only before
     * the first session has been set.
     */
    @Override
    public void setSession(Session session) {
        if(session == null){
            throw new ArtisanException("setting null session!");
        }
        this.session = session;

    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    @Override
    public ArtisanAPI getArtisanAPI(){
        return artisanAPI;
    }

    @Override
    public ChangeManager getChangeManager() {
        return changeManager;
    }

    /**
     * The list keeps registration order, so the last element is the most recently connected client
     * still registered. An empty list gives absent().
     */
    @Override
    public Optional<Activity> getLastConnectedClient() {
        if(connectedClients.size() > 0) {
            Activity lastClient = connectedClients.get(connectedClients.size() - 1);
            return Optional.of(lastClient);
        }
        return Optional.absent();
    }

    @Override
    public void registerClient(Activity client) {
        connectedClients.add(client);
    }

    @Override
    public void unregisterClient(Activity client) {
        connectedClients.remove(client);
    }

    /**
     * Generates the {@link #shutdownTimer} instance that gets used to shutdown the service when it's idle.
     */
    private void initShutdownTimer() {
        shutdownTimer = new EventCountdownTimer<ServiceShutdownEvent>(SHUTDOWN_TIMEOUT, SHUTDOWN_TIME_UNIT, new ServiceShutdownEvent());
    }

    /**
     * Generates the {@link #backgroundTimer} instance which, shortly after the last client disconnects, registers
     * the current session as a Background event.
     */
    private void initBackgroundTimer() {
        backgroundTimer = new EventCountdownTimer<ServiceBackgroundEvent>(BACKGROUND_TIMEOUT, BACKGROUND_TIME_UNIT, new ServiceBackgroundEvent());
    }

    /**
     * Called when a device connects to the service. Stops both the shutdown and background timer and calls
     * {@link #appEnteredIntoForeground} if the session is new.
     * <p>
     * Should only be called when the number of connected devices is 1.
     */
    private void onFirstClientConnected() {
        // Stop the shutdown and background timer
        shutdownTimer.stopTicker();
        // Stopping the background timer here cancels a pending background event, so a client that
        // returns within about 1.5 seconds keeps the app in the foreground. stopTicker() also
        // resets each timer's count to 0.
        backgroundTimer.stopTicker();

        // lastDisconnectTime starts at 0, so the first connection after the process starts counts
        // as a new session whenever the device has been up for more than one second.
        if (isNewSession()) {
            appEnteredIntoForeground();
        }
    }

    /**
     * Called when the last client disconnects from the service. Records the time of disconnect, and starts both
     * the shutdown and background timer.
     * <p>
     * Should only be called when the number of connected devices is 0.
     */
    private void onAllClientsDisconnected() {

        // Record the time of the last disconnect so that we know whether or not
        // to dispatch the appEnteredIntoForeground() event later, when a new client connects.
        lastDisconnectTime = SystemClock.elapsedRealtime();

        // Start the shutdown and background timers
        shutdownTimer.startTicker();
        // lastDisconnectTime must be set before the timers start, since the background handler
        // compares against it.
        backgroundTimer.startTicker();
    }

    /**
     * The canvas manager receives the same screen-appeared broadcast as the analytics manager,
     * plus state changes. It is registered only through this method, while
     * teardownBroadcastReceivers() unregisters it every time.
     */
    @Override
    public void registerCanvasManagerReceiver() {
        // Unregistered first, so a repeated registration does not deliver each broadcast twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(canvasManager);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ActivityScreenAppeared");
        filter.addAction(ArtisanState.BROADCAST_STATE_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(canvasManager, filter);
    }

    @Override
    public void unregisterCanvasManagerReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(canvasManager);
    }

    /**
     * Registers the message, analytics and playlist managers as local broadcast receivers
     * for the app events they handle.
     */
    private void setupBroadcastReceivers() {
        // These action strings must match the ones sent with the broadcasts, such as
        // "ActivityScreenAppeared" in broadcastScreenAppeared().
        LocalBroadcastManager.getInstance(this).registerReceiver(messageManager, new IntentFilter("EventActuated"));

        // Add the request types for the ArtisanAnalyticsManager
        IntentFilter filter = new IntentFilter();
        filter.addAction("ActivityScreenAppeared");
        filter.addAction("EventOccurred");
        LocalBroadcastManager.getInstance(this).registerReceiver(analyticsManager, filter);

        // Add the request types for the ArtisanPlaylistManager
        filter = new IntentFilter();
        filter.addAction("ExperimentStarted");
        filter.addAction("ExperimentStopped");
        filter.addAction(ArtisanState.BROADCAST_STATE_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManager, filter);
    }

    private void teardownBroadcastReceivers() {
        // Unregister all BroadcastReceivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(analyticsManager);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageManager);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(canvasManager);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManager);
    }

    /**
     * Returns {@code true} if the time since the last disconnect is greater
     * than {@link #DISCONNECT_DELAY}, implying that a new session should be generated for data associated
     * with new connections.
     */
    private boolean isNewSession() {
        // Example: a disconnect at 10000 ms and a reconnect at 10400 ms gives 400, which is not
        // over 1000, so the session continues. Reconnecting at 11200 ms gives 1200 and starts a
        // new one. elapsedRealtime() is monotonic and counts deep sleep, so wall-clock changes do
        // not affect this.
        return (SystemClock.elapsedRealtime() - lastDisconnectTime) > DISCONNECT_DELAY;
    }

    /**
     * Generates a new session and, if an API host is configured, checks for playlist updates.
     */
    private void appEnteredIntoForeground() {
        ArtisanDebug.d(LIFECYCLE_TAG, "Foreground event: FIRST client connected.");
        SessionIDFactory sessionFactory = new SessionIDFactory(this);
        sessionFactory.generateNewSession();
        EventBus.post(new ArtisanAppForegroundEvent(session));

        String hostAddressForPlaylistDownload = this.config.getApiHostPort();
        // A null, empty or whitespace-only host skips the playlist update and only logs. The new
        // session is generated either way.
        if(hostAddressForPlaylistDownload != null && hostAddressForPlaylistDownload.trim().length() > 0) {
            // Update the playlist
            playlistManager.checkForUpdates();
        }  else {
            ArtisanDebug.e(String.format("ApiHostPort is %s, so failed to initiate " +
                    "download operation from artisan service", hostAddressForPlaylistDownload));
        }
    }

    /**
     * Handles the app going to the background: disconnects the websocket if it is connected, otherwise logs
     * the background event and stops analytics tracking; then stops the playlist update timer.
     * Only runs if the background timer fires without being canceled by onFirstClientConnected().
     */
    private void appEnteredIntoBackground() {
        ArtisanDebug.d(LIFECYCLE_TAG, "Background event: LAST client disconnected.");

        // make sure that there are no connected clients and that enough time has elapsed since
        // the last disconnect
        if (connectedClients.size() <= 0 && isNewSession()) {
            // This flag is static, so it is cleared for every ArtisanManager, not just this
            // service's instance.
            ArtisanManager.started = false;

            // The two branches exclude each other. With an open websocket the notification is
            // cleared and the user logged out, but no background event is logged and analytics
            // tracking keeps running.
            if(messageManager.isSocketConnected()) {
                ArtisanDebug.d(LIFECYCLE_TAG, "****** Clearing Artisan Notification and Disconnecting Websocket ******");
                clearArtisanNotification();
            } else {
                // Log the background event
                logBackgroundEventToDB(session);

                // Stop analytics tracking in the background
                analyticsManager.getAnalyticsHandler().stopTracker();
            }

            // Stop checking for playlist updates in the background
            Timer checksForUpdateTimer = playlistManager.getChecksForUpdateTimer();
            // The playlist manager may have no timer yet. A cancelled java.util.Timer cannot
            // schedule further tasks.
            if(checksForUpdateTimer != null) {
                checksForUpdateTimer.cancel();
            }
        } else {
            ArtisanDebug.w(LIFECYCLE_TAG, "Background timer fired, but there is a connected client. " +
                    "appEnteredIntoBackground() has been aborted.");
        }
    }

    private void clearArtisanNotification() {
        NotificationManager notificationManager = new ArtisanNotificationManager(ArtisanService.this).getArtisanNotificationManager();
        // cancel() removes only a notification posted with this same id and no tag.
        notificationManager.cancel(ArtisanConstants.ARTISAN_NOTIFICATION_ID);
        // The websocket is closed synchronously before logout, unlike the asynchronous shutdown in
        // handleLogoutButtonClick().
        messageManager.shutdownWebSocketSynchronous();
        AuthUtils.logout(state);
        analyticsManager.initializeAnalytics();
    }

    private void logBackgroundEventToDB(Session session) {
        // Without a session the background event is dropped and only logged, rather than throwing
        // as setSession() does.
        if(session != null) {
            ArtisanDebug.i(LIFECYCLE_TAG, "App entered into Background");
            // Let analytics manager know that the app is entering into background.
            analyticsManager.sendStateChangeEventSynchronous(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND, session);
        } else {
            ArtisanDebug.e("ArtisanService tried to log background event, but failed due to null session");
        }
    }

    private void broadcastScreenAppeared(Activity activity) {
        String activityName = AnalyticsUtils.getScreenName(activity);
        // The current activity name is stored before the broadcast is sent, so receivers that read
        // the holder see the new screen.
        ActivityFragmentNameHolder.getInstance().setCurrentActivityName(activityName);

        Intent intent = new Intent("ActivityScreenAppeared");
        intent.putExtra("data", activityName);
        intent.putExtra("broadcast_msg_type", "ActivityScreenAppeared");
        // LocalBroadcastManager keeps one instance per process, so sending through the activity
        // reaches the receivers registered with this service.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private void handleLogoutButtonClick() {
        // Close the websocket and log out.
        messageManager.shutdownWebSocketAsync();
        AuthUtils.logout(state);
        // Analytics are reinitialized after logout with the same call made once in onCreate().
        analyticsManager.initializeAnalytics();
    }

    /**
     * Hook to start the core artisan manager.
     */
    public abstract void startArtisanManager(ArtisanManager manager);



    /**
     * Reads the path to the custom service defined in the res/values/strings.xml resource
     * file. The string resource must have an id with the following name:
     *
     * <br />
     * Artisan Service name: "artisan_service_name"
     * <br />
     *
     * The resource value should match the path of a custom service that extends ArtisanService. You have
     * the following two options for defining this resource value:
     *
     * <br /><br />
     *
     * 1. use a fully-qualified classname (fully qualified, e.g. com.project.services.myArtisanService).
     *
     * <br />
     *
     * 2. shorthand with an initial (.) that references your app's package (useful if you're referencing a class that lives underneath this package)
     */
    public static Class<? extends ArtisanService> getArtisanServiceSubclass(Context context) {
        String customServicePath = readArtisanServiceString(context);

        // Example: with package com.example.app, ".services.MyService" becomes
        // com.example.app.services.MyService. A value without a leading dot is used as given.
        if(customServicePath.startsWith(".")) {
            customServicePath = context.getPackageName() + customServicePath;
        }

        try {
            Class<? extends ArtisanService> customArtisanService = (Class<? extends ArtisanService>) Class.forName(customServicePath);
            return customArtisanService;
        } catch (ClassNotFoundException e) {
            String errorMsg = String.format("No class found for name: %s. " +
                    "Ensure that the value for your %s resource is configured with the following format: '.path.to.my.CustomArtisanService'. You can " +
                    "use an initial (.) to represent your application's package as defined in your AndroidManifest.xml, or use a fully-qualified classname.",
                    customServicePath, "artisan_service_name");
            // A missing class is rethrown unchecked, so the caller fails at once with a message
            // naming the resource.
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Reads the value of the string resource named {@code artisan_service_name} which defines
     * the classname of the artisan service to implement.
     */
    private static String readArtisanServiceString(Context context) {
        try {
            Resources res = context.getResources();
            // getIdentifier() returns 0 when no such string exists. getString(0) then throws
            // NotFoundException, which is caught below.
            int serviceNameRes = res.getIdentifier("artisan_service_name", "string", context.getPackageName());

            return res.getString(serviceNameRes);
        } catch (Resources.NotFoundException e) {
            String errorMsg = String.format("No string resource found matching id: %s. The value of this resource " +
                    "should match the path of your custom Artisan service. Refer to the readme for instructions on how to add this " +
                    "resource to your res/values folder.", "artisan_service_name");
            throw new RuntimeException(errorMsg, e);
        }
    }
}
