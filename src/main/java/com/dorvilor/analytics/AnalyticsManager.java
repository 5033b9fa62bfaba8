/*
 * Base receiver for the analytics pipeline: it turns local broadcasts into queued events and holds
 * the handler, DAO, logger and service that concrete managers use to store them. A screen-appeared
 * message becomes a page-view request through queueActivityAppearedEvent. An event-occurred
 * message is deserialized and queued with configuration respected, and in edit mode may also be
 * echoed to the message manager as an actuation message. Subclasses decide whether and how events
 * are saved through the abstract queue and state methods, and the dispatch flag gives callers a
 * compare-and-set lock that one caller at a time can hold.
 */
package com.dorvilor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvilor.analytics.dao.AnalyticsLogging;
import com.dorvilor.analytics.dao.IAnalyticsDao;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.services.ArtisanLocationListener;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AnalyticsManager extends BroadcastReceiver {

    protected final AnalyticsHandler analyticsHandler;
    /**
     * Starts null; a subclass must assign it before an event-occurred broadcast asking for
     * actuation arrives, since onReceive dereferences it.
     */
    protected IArtisanService service = null;
    protected IAnalyticsDao analyticsDao = null;
    protected AnalyticsLogging analyticsLog = null;
    /**
     * False means free; lockDispatch and unlockDispatch are the only writers here.
     */
    protected AtomicBoolean dispatchLock = new AtomicBoolean(false);
    
    public static final String BROADCAST_SCREEN_APPEARED = "ActivityScreenAppeared";
    public static final String BROADCAST_EVENT_OCCURRED = "EventOccurred";
    public static final String EXTRA_NEED_EVENT_ACTUATED = "needEventActuated";
    public static final String EXTRA_EVENT_DETAIL = "eventDetail";

    public AnalyticsManager(AnalyticsHandler analyticsHandler, IAnalyticsDao analyticsDao, AnalyticsLogging analyticsLog) {
        this.analyticsHandler = analyticsHandler;
        this.analyticsDao = analyticsDao;
        this.analyticsLog = analyticsLog;
    }
    
    /**
     * Releases unconditionally, whether or not the caller holds the lock.
     */
    public void unlockDispatch(){
        dispatchLock.set(false);
    }
    
    public boolean lockDispatch(){
        // Returns true only for the caller that flips false to true; every later call gets false
        // until unlockDispatch runs.
        return dispatchLock.compareAndSet(false, true);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {            
            // This key, set by the sender alongside the action, selects the branch below; values
            // other than the two constants fall through with no effect.
            String msgType = extras.getString("broadcast_msg_type");
            
            ArtisanDebug.d("ART", "AnalyticsManager got Broadcast message of type: " + msgType);

            if (msgType.equals(AnalyticsManager.BROADCAST_SCREEN_APPEARED)) {               
                // Screen-appeared senders put the activity name under the plain key data.
                String activityName = extras.getString("data");
                queueActivityAppearedEvent(activityName);  
                
            } else if (msgType.equals(AnalyticsManager.BROADCAST_EVENT_OCCURRED)) {
                boolean needEventActuated = extras.getBoolean(AnalyticsManager.EXTRA_NEED_EVENT_ACTUATED);
                
                AnalyticsEvent event = AnalyticsEvent.class.cast(extras.getSerializable(AnalyticsManager.EXTRA_EVENT_DETAIL));
                // ignoreConfig is false, so the subclass's tracking checks still apply before the
                // event is stored.
                queueEvent(false, event);
                
                // The actuation message is sent whether or not queueEvent stored the event; it
                // depends only on the flag and edit mode.
                if (needEventActuated && this.service.getState().isEditMode()) {

                    // The message carries a one-element action list: the event's action paired
                    // with its category under the key location.
                    List<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();
                    HashMap<String, Object> action = new HashMap<String, Object>();
                   
                    action.put("action", event.getAction());
                    action.put("location", event.getCategory());
                    actions.add(action);

                    String eventActuatedMessage = OutboundMessageManager.buildEventActuationMessage(
                            event.getLabel(), event.getControl(), event.getControlEvent(), actions);

                    this.service.getMessageManager().sendMessage(eventActuatedMessage);
                }
            }
        }

    }

    //////////////////////////////////////////////////////
    // METHODS TO DECIDE ON COLLECTING/SENDING ANALYTICS DATA
    //////////////////////////////////////////////////////
    
    public abstract void queueActivityAppearedEvent(String activityName);

    public abstract boolean queueEventSynchronous(boolean ignoreConfig, AnalyticsEvent arAnalyticsEvent);

    public abstract boolean queueEvent(boolean ignoreConfig, AnalyticsEvent arAnalyticsEvent);

    public abstract boolean queueEvent(boolean ignoreConfig,
            AnalyticsEvent arAnalyticsEvent, boolean forSynchronousSend);

    public abstract void initializeAnalytics();

    public abstract boolean deactivate();
    
    public abstract void sendStateChangeEventSynchronous(AnalyticsManagerState newState, Session previousSession);
    public abstract void sendStateChangeEvent(AnalyticsManagerState newState);
    public abstract void sendStateChangeEvent(AnalyticsManagerState newState, Session previousSession, boolean isSynchronousSend);
    
    public abstract ArtisanLocationListener getLocationListener();
    
    public abstract ArtisanConfigOption.AnalyticsProperty getAnalyticsProperties();
    public abstract void setAnalyticsProperties(ArtisanConfigOption.AnalyticsProperty analyticsProperties);
    
    public abstract void setState(AnalyticsManagerState state);
    
    /**
     * Method to build a collection of Analytics data variables that get persisted with each event
     * 
     * @return collection of variables
     */
    public abstract Collection<? extends AnalyticsVariable> getAnalyticsVariables();

    //////////////////////////////
    // -- GETTERS/SETTERS
    //////////////////////////////

    public AnalyticsLogging getAnalyticsLog() {
        return analyticsLog;
    }

    public IAnalyticsDao getAnalyticsDao() {
        return analyticsDao;
    }

    public void setAnalyticsDao(IAnalyticsDao analyticsDao) {
        this.analyticsDao = analyticsDao;
    }

    public AnalyticsHandler getAnalyticsHandler() {
        return analyticsHandler;
    }

}
