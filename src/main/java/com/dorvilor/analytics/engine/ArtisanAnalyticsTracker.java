package com.dorvilor.analytics.engine;

import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

/**
 * Uploads on a fixed-rate timer, plus one extra delayed upload after start. Each upload runs as a
 * separate task on the service's executor.
 */
public class ArtisanAnalyticsTracker {


  private String serverUrl;
  private IArtisanService service = null;
  private Timer timer;
  private boolean isStarted;


  /**
   * This initializes the tracker with a service.
   */
  public ArtisanAnalyticsTracker(IArtisanService service) {
    this.service = service;
  }


  /**
   * Call to dispatch analytics to the server.
   */
  public Future<?> dispatchAnalytics() {
    // Each call submits a new operation using the URL stored by the first successful startTracker.
    return service.getExecutorService().submit(new ArtisanDispatchEventOperation(serverUrl, service));
  }


  /**
   * Stop the timer with the dispatch period if started.
   */
  public void stopTracker() {
    if (isStarted) {
      timer.cancel();
      isStarted = false;
      timer = null;
    }
  }


  /**
   * Start the tracker.
   */
  public void startTracker(String appId, String versionNumber, String serverUrl, int dispatchPeriod){
    // Invalid arguments are ignored silently and leave the tracker stopped.
    if (appId == null || versionNumber == null || serverUrl == null || dispatchPeriod <= 0) {
      return;
    }

    // A second start while the tracker is running does nothing, so the first URL and period stay
    // in effect.
    if (!isStarted) {
      this.serverUrl = serverUrl;
      isStarted = true;
      // Converts seconds to milliseconds in int arithmetic, so a period above 2147483 seconds
      // overflows.
      sendAnalyticsWithPeriodicDelay(dispatchPeriod * 1000);
      long tracerDelay = service.getAnalyticsManager().getAnalyticsProperties().getTracerDelay();
      scheduleDispatch(tracerDelay);
    }
  }


  /**
   * Sends the analytics with the dispatch period on a regular interval.
   */
  private void sendAnalyticsWithPeriodicDelay(final int dispatchPeriod) {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    timer = new Timer();
    // The initial delay is 0, so the first dispatch fires as soon as the tracker starts and then
    // once per period.
    timer.scheduleAtFixedRate(new TimerTask() {

      @Override
      public void run() {
        ArtisanDebug.d("firing analytics dispatch with period: " + dispatchPeriod);
        dispatchAnalytics();
      }

    }, 0, dispatchPeriod);
  }


  /**
   * This schedules a dispatch to happen in the future.
   */
  private void scheduleDispatch(long aTracerDelay) {
    // The absolute fire time is now plus the delay in milliseconds. For example, a delay of 5000
    // fires five seconds after start.
    Date time = new Date(new Date().getTime() + aTracerDelay);

    // This one-shot Timer is separate from the periodic one, so stopTracker does not cancel it;
    // it cancels itself once it has fired, which ends its thread.
    final Timer t = new Timer();
    t.schedule(new TimerTask() {

      @Override
      public void run() {
        dispatchAnalytics();
        t.cancel();
      }

    }, time);
  }

}
