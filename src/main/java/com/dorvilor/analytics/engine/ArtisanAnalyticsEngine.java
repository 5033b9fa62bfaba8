/*
 * Handles analytics for the service. It saves events either in the background on the service
 * executor or directly through the analytics log, and it records session-scoped variables against
 * the current session's database key. It also starts and stops a tracker that uploads stored
 * events on a timer. Every event is first passed through cleanAnalyticsEvent, which turns blank
 * text fields into empty strings and fills in a missing session from the service. An event that
 * still has no session is rejected. startTracker takes the app id and version from the service
 * configuration and the dispatch settings from the analytics property, then hands them to the
 * tracker.
 */
package com.dorvilor.analytics.engine;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsHandler;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.InsertEventTask;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.dao.AnalyticsLogging;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class ArtisanAnalyticsEngine implements AnalyticsHandler {


  /**
   * The period is in seconds; the tracker multiplies it by 1000, so 60 becomes a timer period of
   * 60000 ms.
   */
  public static final int DEFAULT_DISPATCH_PERIOD = 60;
  public static final boolean DEFAULT_DEBUG_ENABLED = false;
  public static final boolean DEFAULT_ANONYMIZE_IP_ENABLED = true;
  /**
   * A percentage. startTracker clamps any configured rate into the range 0 to 100.
   */
  public static final int DEFAULT_SAMPLE_RATE = 100;

  private IArtisanService service = null;
  private ArtisanAnalyticsTracker artisanAnalyticsTracker = null;


  /**
   * Build the analytics engine configured with the service.
   */
  public ArtisanAnalyticsEngine(IArtisanService aService) {
    this.service = aService;
    // The engine has one tracker, and it shares the same service, so startTracker and stopTracker
    // always act on the same timer.
    this.artisanAnalyticsTracker = new ArtisanAnalyticsTracker(aService);
  }


  /**
   * This saves analytics events.
   */
  @Override
  public boolean saveEvent(AnalyticsEvent event) {
    // A null event, or one with no session to take, is rejected before anything is queued. For
    // other events the insert runs later on the executor, so true means only "queued", not
    // "stored".
    if (event != null && (event = cleanAnalyticsEvent(event)) != null) {
      InsertEventTask command = new InsertEventTask(service, event);
      service.getExecutorService().submit(command);
      return true;
    }
    return false;
  }

  /**
   * This synchronously saves events for persistence. Be cognizant
   * of the thread you call this from.
   */
  @Override
  public boolean synchronousSaveEvent(AnalyticsEvent event) {
    // Runs on the caller's thread and writes straight to the analytics log, so true here means the
    // write call has returned, not just that the event was queued.
    event = cleanAnalyticsEvent(event);
    if (event == null) {
      return false;
    }

    AnalyticsLogging logging = service.getAnalyticsManager().getAnalyticsLog();
    logging.logARAnalyticsEvent(event);
    return true;
  }


  /**
   * Sanitize the incoming event in order to log it to the database. Assigns
   * the service's current session to the event if it has none.
   */
  private AnalyticsEvent cleanAnalyticsEvent(AnalyticsEvent event) {
    String value;
    // The event is changed in place rather than copied, so the caller's object ends up with the
    // cleaned fields and the assigned session.
    AnalyticsEvent sanitized = event;

    value = sanitized.getLabel();
    // A whitespace-only label such as "  " also becomes "", so blank and null labels are stored
    // the same way.
    if (value == null || value.trim().isEmpty()) {
      sanitized.setLabel("");
    }
    value = sanitized.getControl();
    if (value == null || value.trim().isEmpty()) {
      sanitized.setControl("");
    }
    value = sanitized.getControlEvent();
    if (value == null || value.trim().isEmpty()) {
      sanitized.setControlEvent("");
    }

    // A session already on the event is kept; only a null session is replaced with the service's
    // current one.
    if (sanitized.getSession() == null) {
      sanitized.setSession(service.getSession());

      if (sanitized.getSession() == null) {
        ArtisanDebug.e("cleanAnalyticsEvent returning null. Due to"
            + " Service.getAppSession being null. Event not persisted"
            + " to database.");

        return null;
      }
    }
    return sanitized;
  }


  /**
   * Stops the tracker.
   */
  @Override
  public Future<?> stopTracker() {
    Future<?> future;
    // The final dispatch is submitted before the timer is cancelled, and its future is returned so
    // a caller can wait for the last upload to finish.
    future = artisanAnalyticsTracker.dispatchAnalytics();
    artisanAnalyticsTracker.stopTracker();
    return future;
  }


  /**
   * Starts the tracker with the given analytics properties.
   */
  @Override
  public boolean startTracker(ArtisanConfigOption.AnalyticsProperty aAnalyticsProperty) {
    if (aAnalyticsProperty == null) {
      ArtisanDebug.e("", "AnalyticsProperty is null, so not able to start adapter");
      return false;
    }

    // The default endpoint, used only when the property gives no server URL.
    String serverURL = "https://analytics-v2.vendor.example/analytics";
    int dispatchPeriod = DEFAULT_DISPATCH_PERIOD;
    boolean debugEnabled = aAnalyticsProperty.isDebugEnabled();
    String appId;
    String version;

    ArtisanConfiguration config = service.getConfiguration();
    appId = config.getAppID();
    version = config.getVersion();


    if (debugEnabled) {
      ArtisanDebug.d("", "Artisan Analytics SDK debugging enabled.");
    }

    if (aAnalyticsProperty.getServerURL() != null) {
      serverURL = aAnalyticsProperty.getServerURL();
    }


    // The tracker needs both the app id and the version; if either is missing, this returns false
    // and nothing is scheduled.
    if (appId == null || version == null) {
      ArtisanDebug.e("", "appId or appVersion is null, so not able to start adapter");
      return false;
    } else {
      if (debugEnabled) {
        ArtisanDebug.d("", String.format(
            "Artisan Analytics App ID set to: %s, Version Number set to: %s",
            appId, version));
      }
    }


    // A period of zero or less keeps the 60-second default. For example, 0 gives 60 and 30 gives
    // 30.
    if (aAnalyticsProperty.getDispatchPeriod() > 0) {
      dispatchPeriod = aAnalyticsProperty.getDispatchPeriod();
    }
    if (debugEnabled) {
      ArtisanDebug.d("", String.format("Dispatch period set to: %d", dispatchPeriod));
    }


    boolean anonymizeIPEnabled = DEFAULT_ANONYMIZE_IP_ENABLED;
    if (aAnalyticsProperty.isAnonymizeIPEnabled() && debugEnabled) {
      ArtisanDebug.d("", String.format("Anonymize IP Enabled set to %s",
          (anonymizeIPEnabled ? "true" : "false")));
    }

    int sampleRate = DEFAULT_SAMPLE_RATE;
    // Clamps the configured rate: -5 becomes 0, 150 becomes 100, and 40 stays 40.
    if (aAnalyticsProperty.getSampleRate() < 0) {
      sampleRate = 0;
    } else if (aAnalyticsProperty.getSampleRate() > 100) {
      sampleRate = 100;
    } else {
      sampleRate = aAnalyticsProperty.getSampleRate();
    }
    if (debugEnabled) {
      ArtisanDebug.d("", String.format("Sample rate set to: %d", sampleRate));
    }

    // The tracker ignores this call if it is already running, so a second startTracker still
    // returns true but does not change the period or the URL.
    artisanAnalyticsTracker.startTracker(appId, version, serverURL, dispatchPeriod);
    ArtisanDebug.d("ArtisanAnalyticsTracker started to dispatch event details");

    return true;
  }


  /**
   * This registers a session level variable.
   */
  @Override
  public void registerSessionVariable(AnalyticsVariable analyticsVariable) {
    AnalyticsLogging logging = service.getAnalyticsManager().getAnalyticsLog();

    if (service.getSession() != null) {
      // The session's database key, as a string, links the variable row to the session row.
      String sessionPrimaryKey = String.valueOf(service.getSession().getSessionDBKey());
      logging.logARAnalyticsContextVariable(
          analyticsVariable, sessionPrimaryKey);
    } else {
      ArtisanDebug.e("no session! not logging session variable!");
      // With no session this method throws, whereas registerAllSessionVariables simply does
      // nothing.
      throw new ArtisanException("no session!");
    }
  }


  /**
   * This registers all the session level variables.
   */
  @Override
  public void registerAllSessionVariables(List<AnalyticsVariable> vars) {
    AnalyticsLogging analyticsLogging = service.getAnalyticsManager().getAnalyticsLog();

    if (service.getSession() != null) {
      String sessionPrimaryKey = String.valueOf(service.getSession().getSessionDBKey());
      List<AnalyticsVariable> sessionVars = new ArrayList<>();
      // Only variables with SESSION scope are kept. If none match, an empty list is still passed
      // to the logger.
      for (AnalyticsVariable var : vars) {
        if (var.getScope() == VariableScope.SESSION) {
          sessionVars.add(var);
        }
      }
      analyticsLogging.logARAnalyticsContextVariables(sessionVars, sessionPrimaryKey);
    }
  }

}
