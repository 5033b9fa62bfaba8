package com.dorvilor.trackevent;

import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dorvilor.analytics.AnalyticsEvent;

/**
 * Adds Switch handling for API 14+. Every other view type is built and named by TrackEvent_GB.
 */
public class TrackEvent_ICS {
  /**
   * Switch exists only from API 14, so the instanceof check that uses it runs only when this is
   * true.
   */
  private static boolean isICSAndAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

  /**
   * The caller's eventName becomes the action, and the event type only picks the control event.
   */
  public static void onARViewClickedForICS(View view, String eventName) {
    VIEW_TYPE viewType = getICSViewType(view);
    final AnalyticsEvent analyticsEvent = getICSViewDetails(view, viewType, EVENT_TYPE.ON_CLICK_EVENT, eventName);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(analyticsEvent, true);
  }

  public static void onARViewLongClickedForICS(View view, String eventName) {
    VIEW_TYPE viewType = getICSViewType(view);
    final AnalyticsEvent analyticsEvent = getICSViewDetails(view, viewType, EVENT_TYPE.ON_LONG_CLICK_EVENT, eventName);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(analyticsEvent, true);
  }

  /**
   * The position is set after the details are built, so it survives whichever builder produced the
   * event.
   */
  public static void onARItemClickedForICS(int position, long id, View view, String eventName) {
    VIEW_TYPE viewType = getICSViewType(view);
    final AnalyticsEvent analyticsEvent = getICSViewDetails(view, viewType, EVENT_TYPE.ON_ITEM_CLICK_EVENT, eventName);
    analyticsEvent.setViewPosition(position);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(analyticsEvent, true);
  }

  public static void onARItemLongClickedForICS(int position, long id, View view, String eventName) {
    VIEW_TYPE viewType = getICSViewType(view);
    final AnalyticsEvent analyticsEvent = getICSViewDetails(view, viewType, EVENT_TYPE.ON_ITEM_LONG_CLICK_EVENT, eventName);
    analyticsEvent.setViewPosition(position);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(analyticsEvent, true);
  }

  public static void onARItemSelectedForICS(int position, long id, View view) {
    VIEW_TYPE viewType = getICSViewType(view);
    // No name is passed, so the action defaults to the event type's string.
    final AnalyticsEvent analyticsEvent = getICSViewDetails(view, viewType, EVENT_TYPE.ON_ITEM_SELECTED_EVENT);
    analyticsEvent.setViewPosition(position);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(analyticsEvent, true);
  }

  public static void onARCheckedChangedCompoundButtonForICS(CompoundButton compButton) {
    VIEW_TYPE viewType = getICSViewType(compButton);
    final AnalyticsEvent analyticsEvent = getICSViewDetails(compButton, viewType, EVENT_TYPE.ON_CHECKED_STATE_CHANGED);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(analyticsEvent, true);
  }

  /**
   * @param view this is the view on which some action is performed
   * @return {@link VIEW_TYPE#SWITCH} for a Switch on ICS and above, otherwise the
   *         gingerbread view type
   */
  public static VIEW_TYPE getICSViewType(View view) {
    if (isICSAndAbove) {
      if (view instanceof Switch)
        return VIEW_TYPE.SWITCH;
    }
    return TrackEvent_GB.getGingerbreadViewType(view);
  }

  /**
   * @param view the view on which some action was performed
   * @param viewType see {@link #getICSViewType(android.view.View)} for obtaining view types
   * @param eventType the {@link com.dorvilor.trackevent.EVENT_TYPE}, also used as the action
   * @return analytics event
   */
  private static AnalyticsEvent getICSViewDetails(View view,
      VIEW_TYPE viewType, EVENT_TYPE eventType) {
    // Uses the event type's string as the action name.
    return getICSViewDetails(view, viewType, eventType, eventType.toString());
  }

  private static AnalyticsEvent getICSViewDetails(View view, VIEW_TYPE viewType,
      EVENT_TYPE eventType, String actionName) {
    AnalyticsEvent analyticsEvent = new AnalyticsEvent();
    // Only SWITCH is built here. Any other type returns the event built by TrackEvent_GB, and the
    // one created above is dropped.
    switch (viewType) {
      case SWITCH:
        // viewType must come from getICSViewType for this same view, otherwise this cast throws
        // ClassCastException.
        Switch switchButton = (Switch) view;
        // label the switch by its current state
        if (switchButton.isChecked()) {
          analyticsEvent.setLabel((switchButton.getTextOn() == null)
                                  ? null : switchButton.getTextOn() + "");
        } else {
          analyticsEvent.setLabel((switchButton.getTextOff() == null)
                                  ? null : switchButton.getTextOff() + "");
        }
        // A null or empty on/off text falls back to the context's class name, e.g. "MainActivity".
        if (analyticsEvent.getLabel() == null || analyticsEvent.getLabel().isEmpty()) {
          String label = view.getContext().getClass().getSimpleName();
          analyticsEvent.setLabel(label);
        }
        analyticsEvent.setControl(view.getClass().getSimpleName());
        analyticsEvent.setAction(actionName);
        analyticsEvent.setControlEvent(TrackEvent_GB.getControlEventNameForGingerbread(eventType));
        analyticsEvent.setTimeStamp(System.currentTimeMillis());
        // Category is "screen::nameTag", both parts taken from TrackEvent_GB.
        analyticsEvent.setCategory(String.format("%s::%s",
            TrackEvent_GB.getCategory(view), TrackEvent_GB.getArtisanNameTag(view)));
        break;
      default:
        return TrackEvent_GB.getGingerbreadViewDetails(view, viewType, eventType, actionName);
    }
    return analyticsEvent;
  }

  /**
   * Use this method when a drawer is opened
   * @param drawerView the view
   */
  public static void onARDrawerOpenedForICS(View drawerView) {
    // A drawer view is rarely a Switch, so this normally goes through the gingerbread view type
    // and details.
    VIEW_TYPE viewType = getICSViewType(drawerView);
    final AnalyticsEvent analyticsEvent = getICSViewDetails(drawerView, viewType, EVENT_TYPE.ON_DRAWER_OPENED);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(analyticsEvent, true);
  }

  /**
   * Use this method when a drawer is closed
   * @param drawerView the view
   */
  public static void onARDrawerClosedForICS(View drawerView) {
    VIEW_TYPE viewType = getICSViewType(drawerView);
    final AnalyticsEvent analyticsEvent = getICSViewDetails(drawerView, viewType, EVENT_TYPE.ON_DRAWER_CLOSED);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(analyticsEvent, true);
  }
}
