package com.dorvilor.trackevent;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;

import com.dorvilor.activities.ActivityFragmentNameHolder;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsUtils;

/**
 * Builds analytics events for API 11+ controls (action bar menu items and tabs) and hands each one
 * to TrackEvent_GB.broadcastAnalyticsEvent.
 */
public class TrackEvent_HC {
  /**
   * Read once when the class loads. When false, every control event name falls back to the
   * gingerbread mapping.
   */
  private static boolean isHCAndAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

  /**
   * Unlike the private overload, this never yields "Unknown". The view is only dereferenced when
   * no fragment name is set, so a null view works only while a fragment name exists.
   */
  public static String getCategory(View view) {
    final String screenName = ActivityFragmentNameHolder.getInstance()
        .getCurrentFragmentName();
    if (screenName == null) {
      return AnalyticsUtils.getScreenName(view.getContext());
    }
    return screenName;
  }

  /**
   * Fallback order is fragment name, then activity name, then "Unknown", so the result is never
   * null.
   */
  private static String getCategory() {
    String screenName = null;
    final ActivityFragmentNameHolder screenNameHolder = ActivityFragmentNameHolder.getInstance();

    screenName = screenNameHolder.getCurrentFragmentName();
    if (screenName == null) {
      screenName = screenNameHolder.getCurrentActivityName();
    }
    if (screenName == null) {
      screenName = "Unknown";
    }
    return screenName;
  }

  /**
   * Use this method if you want to track events if MenuItems are invoked from ActionBars
   * Pass the menu item that is clicked to this method
   * @param menuItem
   */
  public static void onARContextMenuItemSelected(MenuItem menuItem) {
    final AnalyticsEvent eventDetail = new AnalyticsEvent();
    // The item id is appended to tell items on one screen apart, e.g. screen "HomeFragment" and id
    // 42 give "HomeFragment::42".
    eventDetail.setCategory(String.format("%s::%s", getCategory(), menuItem.getItemId()));
    eventDetail.setAction(EVENT_TYPE.ON_MENU_ITEM_SELECTED.toString());
    eventDetail.setControlEvent(getControlEventNameForHoneycomb(EVENT_TYPE.ON_MENU_ITEM_SELECTED));
    eventDetail.setControl(menuItem.getClass().getSimpleName());
    // String concatenation turns a null title into the text "null". Tab labels below keep null
    // instead.
    eventDetail.setLabel(menuItem.getTitle() + "");
    eventDetail.setTimeStamp(System.currentTimeMillis());
    eventDetail.setType("EVENT");
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
  }

  /**
   * This is a common function for ActionBar Tabs
   * @param tab
   * @param ft
   * @param eventDetail
   * @return
   */
  private static AnalyticsEvent addCommonDataForTabEvents(ActionBar.Tab tab,
                                                          FragmentTransaction ft,
                                                          AnalyticsEvent eventDetail) {
    // Tab categories carry only the screen name, with no id suffix.
    eventDetail.setCategory(String.format("%s", getCategory()));
    eventDetail.setControl(tab.getClass().getSimpleName());
    // A null tab text stays null. Any other CharSequence is converted to a String.
    eventDetail.setLabel((tab.getText() == null)
                         ? null : tab.getText() + "");
    eventDetail.setTimeStamp(System.currentTimeMillis());
    eventDetail.setType("EVENT");
    return eventDetail;
  }

  /**
   * Use this method in
   * {@link android.app.ActionBar.TabListener#onTabReselected(ActionBar.Tab, FragmentTransaction)}
   * eg:
   * <pre>
   * yourTabListener = new ActionBar.TabListener(){
   *      {@literal@}Override
   *      public void onTabReselected(ActionBar.Tab tab,final FragmentTransaction fragmentTransaction) {
   *        TrackEvent_HC.onARTabReselected(tab, fragmentTransaction);
   *      }
   *     }
   * </pre>
   * @param tab the tab invoking this callback
   * @param ft the fragmentTransaction
   */
  public static void onARTabReselected(final ActionBar.Tab tab,
      final FragmentTransaction ft) {
    final AnalyticsEvent eventDetail = new AnalyticsEvent();
    eventDetail.setAction(EVENT_TYPE.ON_TAB_RESELECTED.toString());
    eventDetail.setControlEvent(getControlEventNameForHoneycomb(EVENT_TYPE.ON_TAB_RESELECTED));
    // The common data sets category, control, label, time and type, none of which overlap the
    // action and control event set above, so the two steps can be in either order.
    addCommonDataForTabEvents(tab, ft, eventDetail);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
  }

  /**
   * Use this method in
   * {@link android.app.ActionBar.TabListener#onTabSelected(ActionBar.Tab, FragmentTransaction)}
   * eg:
   * <pre>
   * yourTabListener = new ActionBar.TabListener(){
   *      {@literal@}Override
   *      public void onTabSelected(ActionBar.Tab tab,final FragmentTransaction fragmentTransaction) {
   *        TrackEvent_HC.onARTabSelected(tab, fragmentTransaction);
   *      }
   *     }
   * </pre>
   * @param tab the tab invoking this callback
   * @param ft the fragmentTransaction
   */
  public static void onARTabSelected(final ActionBar.Tab tab,
      final FragmentTransaction ft) {
    final AnalyticsEvent eventDetail = new AnalyticsEvent();
    eventDetail.setAction(EVENT_TYPE.ON_TAB_SELECTED.toString());
    eventDetail.setControlEvent(getControlEventNameForHoneycomb(EVENT_TYPE.ON_TAB_SELECTED));
    addCommonDataForTabEvents(tab, ft, eventDetail);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
  }

  /**
   * Use this method in
   * {@link android.app.ActionBar.TabListener#onTabUnselected(ActionBar.Tab, FragmentTransaction)}
   * eg:
   * <pre>
   * yourTabListener = new ActionBar.TabListener(){
   *      {@literal@}Override
   *      public void onTabUnselected(ActionBar.Tab tab,final FragmentTransaction fragmentTransaction) {
   *        TrackEvent_HC.onARTabUnselected(tab, fragmentTransaction);
   *      }
   *     }
   * </pre>
   * @param tab the tab invoking this callback
   * @param ft the fragmentTransaction
   */
  public static void onARTabUnselected(final ActionBar.Tab tab,
      final FragmentTransaction ft) {
    final AnalyticsEvent eventDetail = new AnalyticsEvent();
    eventDetail.setAction(EVENT_TYPE.ON_TAB_UN_SELECTED.toString());
    eventDetail.setControlEvent(getControlEventNameForHoneycomb(EVENT_TYPE.ON_TAB_UN_SELECTED));
    addCommonDataForTabEvents(tab, ft, eventDetail);
    //broadcast the event
    TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
  }

  /**
   * This method is responsible for returning control names depending on the api that is available
   * @param eventType event types {@link EVENT_TYPE}
   * @return appropriate control event as string
   */
  private static String getControlEventNameForHoneycomb(EVENT_TYPE eventType) {
    // Below API 11, or for a type not listed here, the name comes from the gingerbread mapping.
    if (isHCAndAbove) {
      switch (eventType) {

        case ON_MENU_ITEM_SELECTED:
          return MenuItem.OnMenuItemClickListener.class.getSimpleName();
        case ON_TAB_RESELECTED:
        case ON_TAB_SELECTED:
        case ON_TAB_UN_SELECTED:
          return ActionBar.TabListener.class.getSimpleName();
        // Falls through to the gingerbread lookup after the if.
        default:
          break;
      }
    }
    return TrackEvent_GB.getControlEventNameForGingerbread(eventType);
  }
}
