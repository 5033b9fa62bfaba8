/*
 * Decides whether analytics events are stored and enriches each one before handing it to the
 * AnalyticsHandler. launch, reached through initializeAnalytics, moves the manager out of
 * NOT_TRACKING into FOREGROUND or BACKGROUND and starts the tracker and location listener;
 * deactivate returns it to NOT_TRACKING and stops the tracker. Page views, broadcast events and
 * foreground/background transitions all end in the three-argument queueEvent. That method filters
 * on tracking state and configuration, appends device, location, variant, user-profile and
 * session-length variables, and saves synchronously or not. The service supplies configuration,
 * session, system info and playlist state throughout.
 */
package com.dorvilor.analytics;

import android.content.Context;

import com.dorvilor.analytics.dao.AnalyticsLogging;
import com.dorvilor.analytics.dao.IAnalyticsDao;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.ApplicationLifeCycle;
import com.dorvilor.services.ArtisanLocationListener;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.SystemInfo;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ArtisanAnalyticsManager extends AnalyticsManager{

    /**
     * Null until launch stores the configured properties; sendStateChangeEvent checks for null
     * before reading it.
     */
    private ArtisanConfigOption.AnalyticsProperty analyticsProperties;
    /**
     * Only stored and returned; initializeAnalytics passes null through launch.
     */
    private HashMap<String, String> launchOption;
    /**
     * Starts NOT_TRACKING; every queue path drops events while it holds that value.
     */
    private AnalyticsManagerState analyticsState;
    private ArtisanLocationListener locationListener;
    /**
     * Overrides every other condition in currentlyTrackingEvents; defaults to false.
     */
    private boolean isPaused;

    private Context context;
    
	/**
	 * Constructor.
	 *
	 * @param service    artisan service associated with library
	 * @param analyticsDao     data access object for analytics data
	 * @param analyticsHandler an analytics handler for interfacing with existing analytics adapter
	 */
    public ArtisanAnalyticsManager(IArtisanService service, IAnalyticsDao analyticsDao, AnalyticsHandler analyticsHandler) {
        //create analytics logging
        super (analyticsHandler, analyticsDao, new AnalyticsLogging(analyticsDao));

        // The context is taken once here and later used by launch to decide between foreground and
        // background.
        this.service = service;
        this.launchOption = null;
        this.context = service.getContext();
        this.analyticsProperties = null;
        this.analyticsState = AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING;
        // Created up front, but it only starts listening once launch finds analytics enabled.
        this.locationListener = new ArtisanLocationListener(service);
	}
	//////////////////////////////////////////////////////
	

    
	public boolean currentlyTrackingEvents() {

    	// Example: analytics always on with no active test gives true, but if isPaused is set the
    	// result is false regardless.
    	boolean trackingEvents = false;
		
		if (service.getConfiguration().isAnalyticsAlwaysOn() || service.getPlaylistManager().hasActiveTest()) {
			trackingEvents = true;
		}

		if (isPaused) {
			trackingEvents = false;
		}
		
		return trackingEvents;
	}

    @Override
    public void queueActivityAppearedEvent(String activityName) {
        // Reads the field directly, same as getState; when tracking, the page view still passes
        // through queueEvent's configuration check since ignoreConfig is false.
        if (this.analyticsState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            ArtisanDebug.d("",
                    String.format("Not tracking events - Not dispatching event for PAGEVIEW: %s", activityName));
        } else {
            // add "page view" event to queue
            ArtisanDebug.d("", String.format("Dispatching Event for PAGEVIEW:%s", activityName));
            AnalyticsEvent arAnalyticsEvent = new AnalyticsEvent();
            arAnalyticsEvent.setTimeStamp(System.currentTimeMillis());
            arAnalyticsEvent.setType("PAGEVIEW");
            arAnalyticsEvent.setLocation(activityName);
            // The session is set here, so queueEvent's null-session fallback does not replace it.
            arAnalyticsEvent.setSession(service.getSession());
            
            queueEvent(false, arAnalyticsEvent);
        }
    }
    
    /***
     * Queue's the ArtisanEvent as a Synchronous operation
     * 
     * @return result - true if success, false if there was a problem
     */
    @Override
    public boolean queueEventSynchronous(boolean ignoreConfig, AnalyticsEvent arAnalyticsEvent) {
        // Delegates with forSynchronousSend true, so variables are registered with the handler and
        // the event is saved synchronously.
        return queueEvent(ignoreConfig, arAnalyticsEvent, true);
    }

    
	/***
     * @param ignoreConfig - if True will ignore whether playlist is loaded or active, otherwise will
     *  check if any variants are running 
     * @param arAnalyticsEvent - ArtisanEvent object with details about the event
     * @return result - true if success, false if there was a problem
     */
    @Override
	public boolean queueEvent(boolean ignoreConfig, AnalyticsEvent arAnalyticsEvent) {
		// Delegates with forSynchronousSend false, using the handler's non-synchronous saveEvent.
		return queueEvent(ignoreConfig, arAnalyticsEvent, false);
	}
	
	
    /***
     * @param forSynchronousSend - if true the event's session-scoped variables are registered for
     *  the session and the event is saved synchronously, otherwise the event is saved
     *  through the regular save
     *  
     * @return result - true if success, false if there was a problem
     */
    @Override
    public boolean queueEvent(boolean ignoreConfig, AnalyticsEvent arAnalyticsEvent, boolean forSynchronousSend) {
        // Stays false on every path that skips saving: not tracking, not tracking events without
        // ignoreConfig, or a null handler.
        boolean result = false;

        // if we are not tracking (e.g., Foreground/Background) don't
        // dispatch events
        if (this.getState() == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            ArtisanDebug.d("", String.format("Event not logged in db, due to ARAnalyticsManager state  %s", this.getState().toString()));
        } else {
        	// ignoreConfig bypasses only this configuration check; the NOT_TRACKING state above
        	// still drops the event. Example: isCollectUserInfo true in sendStateChangeEvent
        	// passes ignoreConfig true, so a transition event is stored with no active test.
        	if (!this.currentlyTrackingEvents() && !ignoreConfig) {
        		ArtisanDebug.d("dispatchEventOccured", "No variants are currently running, so events are not being stored");
        	} else {
        		// add current variations into event
        		List<AnalyticsVariable> currentlyAddedVariables = arAnalyticsEvent.getAnalyticsVariables();
        		
        		// When the event already carries a list, the generated variables are appended to
        		// that same list object, so queueing one event twice adds them twice.
        		if (currentlyAddedVariables == null) {
        			currentlyAddedVariables = new ArrayList<AnalyticsVariable>();
        		}

        		// get these other variables
        		currentlyAddedVariables.addAll(this.getAnalyticsVariables());

        		// set back into our event
        		arAnalyticsEvent.setAnalyticsVariables(currentlyAddedVariables);        		
        		// Fills in the service's current session only when the caller left none, keeping
        		// an explicit previous session such as a backgrounded one.
        		if (arAnalyticsEvent.getSession() == null) {
        		    arAnalyticsEvent.setSession(service.getSession());
        		}
        		
                // Events without a type default to EVENT; page views arrive already typed
                // PAGEVIEW.
                if (arAnalyticsEvent.getType() == null) {
                    arAnalyticsEvent.setType("EVENT");
                }
                
                if (analyticsHandler != null) {
                    
                    if (forSynchronousSend) {
                        // register the event's session-scoped variables first
                        analyticsHandler.registerAllSessionVariables(arAnalyticsEvent.getAnalyticsVariables());
                        result = analyticsHandler.synchronousSaveEvent(arAnalyticsEvent);
                    } else {
                        // The result is the handler's acceptance flag for the event.
                        result = analyticsHandler.saveEvent(arAnalyticsEvent);
                    }
                    if (result) {
                        ArtisanDebug.i("Successfully added event occured analytics event to database");
                    } else {
                        ArtisanDebug.e("Failed adding 'Event Occured' event to database");
                    }
                } else {
                    ArtisanDebug.e("Analytics handler is null, so events wont be logged in db");                    
                }
        	}
        }

        return result;
    }

    /**
     * Launch analytics when configured and active outside of edit mode
     */
    @Override
    public void initializeAnalytics(){
        // Each guard returns silently: no analytics properties, inactive state, or edit mode all
        // leave the manager untouched.
        ArtisanConfiguration config = this.service.getConfiguration();
        ArtisanState state = this.service.getState();
        
        if (config.getAnalyticsProperty() == null) {
        	return;
        }
        if (!state.isActive()) {
        	return;
        }
        if (state.isEditMode()) {
        	return;
        }
        ArtisanConfigOption.AnalyticsProperty properties = config.getAnalyticsProperty();
         
        // launch gets a null launch option; its false result here only means the manager was
        // already tracking.
        if (this.launch(null, properties)) {
            ArtisanDebug.i("Analytics handler created and startAdapter called to initiate analytics");
        } else {
            ArtisanDebug.d("", "Failed to create analytics handler");
        }
    }
    
    //////////////////////////////////////////////////////
    // -- ANALYTICS METHODS
    //////////////////////////////////////////////////////
    
    private void parseParametersAndStartTracker() {    	
    	// 0) start adapter
        analyticsHandler.startTracker(getAnalyticsProperties());
        
        // 1) find and setup info about session
          if (service.getSession() != null) {
              // Runs after startTracker with the stored properties; looks up the database key for
              // the current session id and stores it on the session, and an absent key only logs
              // an error and leaves the session unchanged.
              Optional<Integer> sessionPrimaryKey = analyticsDao.getSessionPrimaryKey(service.getSession().getSessionId());
              if (sessionPrimaryKey.isPresent()) {
                  service.getSession().setSessionDBKey(sessionPrimaryKey.get());
              } else {
                  ArtisanDebug.e("problem getting session ID!");
              }
          }
	}    
    
	private boolean launch(HashMap<String, String> launchOption, ArtisanConfigOption.AnalyticsProperty properties) {

    	// Returns false only when already tracking; a disabled configuration still returns true
    	// while the state stays NOT_TRACKING, so a later launch can try again.
    	boolean launchOK = true;
    	
    	if (getState() != AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
    		launchOK = false;
    	} else {

    	    // Clears any held dispatch lock so the next lockDispatch after a launch succeeds.
    	    unlockDispatch();
    	    
            this.setLaunchOption(launchOption);
            // Stored before the check below, so disabled properties are still kept and visible to
            // getAnalyticsProperties.
            this.setAnalyticsProperties(properties);

            boolean analyticsEnabled = this.getAnalyticsProperties().isAnalyticsEnabled();

            if (!analyticsEnabled) {
                ArtisanDebug.d("Analytics Disabled");
            } else {

                // Only a foreground launch starts the tracker immediately; in the background it is
                // started later, when sendStateChangeEvent receives FOREGROUND.
                if (ApplicationLifeCycle.isForeGround(this.context)) {
                    this.setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
                    parseParametersAndStartTracker();
                } else {
                    this.setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND);
                }

                //start the location listener
                locationListener.startListening();

                
            }           
    	}
        
        return launchOK;

    }

    @Override
	public boolean deactivate() {
    	// Returns false and does nothing when already NOT_TRACKING; otherwise the state changes
    	// first, so queue calls made afterwards are dropped, then the tracker is stopped.
    	boolean deactivateOK = true;
    	
    	if (getState() == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
    		deactivateOK = false;        
    	} else {
    		this.setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING);
    		this.stopAnalyticsAdapter();
    	}
    	return deactivateOK;
    }

    @Override
    public void sendStateChangeEventSynchronous(AnalyticsManagerState newState, Session previousSession) {
    	sendStateChangeEvent(newState, previousSession, true);
    }

    @Override
    public void sendStateChangeEvent(AnalyticsManagerState newState) {
    	sendStateChangeEvent(newState, null, false);
    }

    @Override
    public void sendStateChangeEvent(AnalyticsManagerState newState, Session previousSession, boolean isSynchronousSend) {
        boolean eventQueued = false;
        AnalyticsEvent arAnalyticsEvent = new AnalyticsEvent();
        String foregroundOrBackground = "";

        // The new state is applied before the event is built, so it governs queueEvent: sending
        // NOT_TRACKING, for example, sets the state and then drops its own event.
        this.setState(newState);

        // FOREGROUND restarts the tracker and refreshes the session's database key when properties
        // exist and are enabled.
        if (newState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND) {
            foregroundOrBackground = "Foregrounded";
            // the tracker stopped on background; a repeat start is ignored
            if (analyticsProperties != null && analyticsProperties.isAnalyticsEnabled()) {
                parseParametersAndStartTracker();
            }
        } else if (newState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND && previousSession != null) {
            // BACKGROUND needs the previous session, since the event is stamped with it rather
            // than the current one.
            foregroundOrBackground = "Backgrounded";

            // the backgrounded event belongs to the previous session
        	arAnalyticsEvent.setSession(previousSession);
        } else {
            // really unexpected situation
            ArtisanDebug.w("Given state: "+ newState +" was not one of the expected values.");
            // In this fallback the action stays empty and no session is set, so queueEvent later
            // fills in the service's current session.
            if (previousSession == null && newState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND)
            {
                ArtisanDebug.e("BACKGROUNDED event was supposed to be sent, but previousSession was -NULL-");
            }
        }

        // Set for every transition, including the fallback; the action is Foregrounded,
        // Backgrounded or empty.
        arAnalyticsEvent.setCategory("Android_Application");
        arAnalyticsEvent.setLabel("");
        arAnalyticsEvent.setControl(null);
        arAnalyticsEvent.setControlEvent(null);
        arAnalyticsEvent.setTimeStamp(System.currentTimeMillis());
        arAnalyticsEvent.setAction(foregroundOrBackground);
        
        // force sending of the event even though we are not
        // tracking events if we are allowed to collect user info
        boolean forceDispatch = service.getConfiguration().isCollectUserInfo();

        // use the synchronous version of the "queueEvent" method
        // when a synchronous send is requested
        if (isSynchronousSend) {
        	// forceDispatch becomes ignoreConfig, so user-info collection lets transition events
        	// past the active-test check but not past NOT_TRACKING.
        	eventQueued = queueEventSynchronous(forceDispatch, arAnalyticsEvent);
        } else {
        	eventQueued = queueEvent(forceDispatch, arAnalyticsEvent);
        }
        
        if (eventQueued) {
            ArtisanDebug.d("sendStateChangeEvent", "******* Added " + foregroundOrBackground + " event to be sent off to server later *******");
        } else {
            ArtisanDebug.w("sendStateChangeEvent", "******* Not dispatching " + foregroundOrBackground + " event *******");
        }
    }

    private void stopAnalyticsAdapter() {
        // The returned Future is discarded, so this does not wait for the tracker to stop.
        this.analyticsHandler.stopTracker();
    }
    
    public List<AnalyticsVariable> getCurrentVariantVariableArray() {
        //Get List of Active running tests and their variants

        Set<String> currentVariants = service.getPlaylistManager().getVariants();

        // One variable per running variant, all named variation_id and EVENT-scoped; variants a
        // and b give two entries with values a and b, and no variants give an empty list.
        List<AnalyticsVariable> arAnalyticsVariables = new ArrayList<AnalyticsVariable>(currentVariants.size());

        for (String currentVariant : currentVariants) {
            AnalyticsVariable arAnalyticsVariable = new AnalyticsVariable(
               "variation_id", currentVariant, VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
            arAnalyticsVariables.add(arAnalyticsVariable);
        }

        return arAnalyticsVariables;
    }

    public void setLaunchOption(HashMap<String, String> launchOption) {
        this.launchOption = launchOption;
    }

    public HashMap<String, String> getLaunchOption() {
        return this.launchOption;
    }

    @Override
    public ArtisanConfigOption.AnalyticsProperty getAnalyticsProperties() {
    	return analyticsProperties;
    }

    @Override
    public void setAnalyticsProperties(ArtisanConfigOption.AnalyticsProperty analyticsProperties) {
    	this.analyticsProperties = analyticsProperties;
    }
    
    public AnalyticsManagerState getState() {
        return analyticsState;
    }

    @Override
    public void setState(AnalyticsManagerState analyticsState) {
    	// Only picks a readable name for the log; a null state logs null and is still stored.
    	String stateString = null;
    	
    	if (analyticsState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND) {
    		stateString = "FOREGROUND STATE";
    	} else if (analyticsState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND) {
    		stateString = "BACKGROUND STATE";
    	} else if (analyticsState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
    		stateString = "NOT TRACKING STATE";
    	}

    	ArtisanDebug.d("ARAnalyticsManager", "ARAnalyticsManager State set to " + stateString);
        this.analyticsState = analyticsState;
    }

    @Override
	public Collection<? extends AnalyticsVariable> getAnalyticsVariables() {
		SystemInfo sysInfo = service.getSystemInfo();
		ArtisanConfiguration config = service.getConfiguration();
		List<AnalyticsVariable> vars = new ArrayList<AnalyticsVariable>();
		
		// Fixed session-scoped device and app details, rebuilt on every call, come first.
		vars.add(new AnalyticsVariable("appVersion", config.getVersion(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("hardwareType", sysInfo.getModel(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("osVersion", sysInfo.getAndroidOSVersion(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("sdkVersion", "2.0.10.1", VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("interfaceIdiom", sysInfo.getTabletOrPhone(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("appBuild", sysInfo.getAppVersion(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("osName", sysInfo.getOsName(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("language", sysInfo.getLanguage(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		
		// isFirstSession is added only when true, with value 1; otherwise it is absent rather than
		// 0.
		if (sysInfo.isFirstSession()) {
			vars.add(new AnalyticsVariable("isFirstSession", "1", VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));    		
		}
		
		// Location, variant and user-profile variables follow in that order, so the list length
		// varies from call to call.
		vars.addAll(getLocationVariables());
		vars.addAll(getCurrentVariantVariableArray());
		vars.addAll(service.getUserProfileManager().getAnalyticsVariables());
	
		// Without a session there is no sessionLength. Example: a session created 90,500 ms ago
		// gives 90500 / 1000.0f = 90.5, stored as the string 90.5 with FLOAT type and EVENT scope.
		if (service.getSession() != null) {
			float sessionLengthSeconds = ((float)(System.currentTimeMillis() - service.getSession().getCreatedDate())) / 1000.0f;
			AnalyticsVariable sessionLengthVariable = new AnalyticsVariable("sessionLength", ""+sessionLengthSeconds, VariableScope.EVENT, VariableType.FLOAT, VariableSource.ARTISAN);
			vars.add(sessionLengthVariable);
		}

		return vars;
	}
    
    public Collection<? extends AnalyticsVariable> getLocationVariables(){
        List<AnalyticsVariable> vars = new ArrayList<AnalyticsVariable>();

        ArtisanLocation loc = this.locationListener.getLastLocation();
        // All four geo variables are added together only when a last location exists; otherwise
        // the list is empty.
        if(loc != null) {
            vars.add(new AnalyticsVariable("geo-coordinate", loc.getGeocoordinate(), VariableScope.SESSION, VariableType.GEOLOCATION, VariableSource.ARTISAN));
            vars.add(new AnalyticsVariable("geo-countryCode", loc.getCountry(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
            vars.add(new AnalyticsVariable("geo-locality", loc.getLocality(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
            vars.add(new AnalyticsVariable("geo-administrativeArea", loc.getAdministrativeArea(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
        }

        return vars;
    }

    @Override
    public ArtisanLocationListener getLocationListener() {
        return this.locationListener;
    }
}
