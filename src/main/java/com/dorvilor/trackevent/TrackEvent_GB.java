/*
 * Turns user interactions with Android views and menu items into AnalyticsEvent objects and passes
 * them to an AnalyticsEventBroadcaster. Most onAR tracking methods classify the view with
 * getGingerbreadViewType, then have getGingerbreadViewDetails fill in the label, control class,
 * action, listener name, timestamp and a "screen::nameTag" category, optionally add a list
 * position, and finally call broadcastAnalyticsEvent. Menu items have no View, so their events are
 * assembled by hand and use the screen-name fallback chain in getCategory(). The class keeps no
 * state of its own; screen names come from the ActivityFragmentNameHolder singleton, and sending
 * depends on ArtisanService.APP_CONTEXT being set.
 */
package com.dorvilor.trackevent;

import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvilor.activities.ActivityFragmentNameHolder;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsEventBroadcaster;
import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.viewutils.ArtisanViewUtils;

public class TrackEvent_GB {

	/**
	 * @param view
	 * @param viewType
	 * @param type
	 * @return return the stand alone view type details
	 */
	public static AnalyticsEvent getGingerbreadViewDetails(View view,
			VIEW_TYPE viewType, EVENT_TYPE type) {

		// Uses the event type's string form as the action, so callers that have no action text
		// still get a non-null action.
		return getGingerbreadViewDetails(view, viewType, type, type.toString());
	}

	/**
	 * @param view
	 * @param viewType
	 * @param type
	 * @param action
	 * @return get the completed details
	 */
	public static AnalyticsEvent getGingerbreadViewDetails(View view,
			VIEW_TYPE viewType, EVENT_TYPE type, String action) {
		// Each field of the event is filled from the view. The label comes from the per-type
		// switch, with a fallback when it ends up null or empty; the other fields are set the same
		// way for every view type.
		AnalyticsEvent eventDetail = new AnalyticsEvent();
		// viewType must match the view's real class, or the cast in its branch throws
		// ClassCastException.
		switch (viewType) {
		// Text-bearing views report their visible text; a null text gives a null label, which the
		// fallback below replaces.
		case BUTTON:
			Button button = (Button) view;
			eventDetail.setLabel(isNull(button.getText()) ? null : button
					.getText().toString());
			break;
		case TEXT_VIEW:
			TextView textView = (TextView) view;
			eventDetail.setLabel(isNull(textView.getText()) ? null : textView
					.getText().toString());
			break;
		// The label is the field's hint, not the entered text; an EditText without a hint falls
		// back to the context name.
		case EDIT_TEXT:
			EditText editText = (EditText) view;
			eventDetail.setLabel(isNull(editText.getHint()) ? null : editText
					.getHint().toString());
			break;
		case CHECK_BOX:
			CheckBox checkBox = (CheckBox) view;
			eventDetail.setLabel(isNull(checkBox.getText()) ? null : checkBox
					.getText().toString());
			break;
		case RADIO_BUTTON:
			RadioButton radioButton = (RadioButton) view;
			eventDetail
					.setLabel(isNull(radioButton.getText()) ? null
							: radioButton.getText().toString());
			break;
		case CHECKED_TEXT_VIEW:
			CheckedTextView checkedTextView = (CheckedTextView) view;
			eventDetail
					.setLabel(isNull(checkedTextView.getText()) ? null
							: checkedTextView.getText().toString());
			break;
		case SEEK_BAR:
			SeekBar seekBar = (SeekBar) view;
			// Progress is reported as a decimal string, e.g. progress 42 gives "42".
			eventDetail.setLabel(String.format("%s", seekBar.getProgress()));
			break;
		case TOGGLE_BUTTON:
			ToggleButton toggleButton = (ToggleButton) view;
			eventDetail.setLabel(isNull(toggleButton.getText()) ? null
					: toggleButton.getText().toString());
			break;
		case WEB_VIEW:
			WebView webView = (WebView) view;
			// A WebView with no page loaded returns a null URL, which triggers the fallback label.
			eventDetail.setLabel(webView.getUrl());
			break;
		// Falls through to IMAGE_BUTTON, so image views and image buttons both start with a null
		// label.
		case IMAGE_VIEW:

		case IMAGE_BUTTON:
			eventDetail.setLabel(null);
			break;
		case PROGRESS_BAR:
			ProgressBar progressBar = (ProgressBar) view;
			// Concatenation turns the int progress into text, e.g. 75 gives "75".
			eventDetail.setLabel(progressBar.getProgress() + "");
			break;
		case ABS_LIST_VIEW:
			eventDetail.setLabel(null);
			break;
		case UNKNOWN_VIEW:
			eventDetail.setLabel(null);
			break;

		case RATING_BAR:
			RatingBar ratingBar = (RatingBar) view;
			// The float rating becomes text, e.g. 3.5f gives "3.5".
			eventDetail.setLabel(ratingBar.getRating() + "");
			break;

		// Enum values without a case leave the label null, so they get the fallback.
		default:
			break;
		}

		// A missing or empty label becomes the simple class name of the view's context, e.g.
		// "MainActivity" for a view hosted in that activity.
		if (isNull(eventDetail.getLabel()) || eventDetail.getLabel().isEmpty())
			eventDetail.setLabel(view.getContext().getClass().getSimpleName());

		// The runtime class is used, so a custom Button subclass reports its own name rather than
		// "Button".
		eventDetail.setControl(view.getClass().getSimpleName());

		eventDetail.setAction(action);

		// Event types that have no case in getControlEventNameForGingerbread, such as the panel
		// events, leave this null.
		eventDetail.setControlEvent(getControlEventNameForGingerbread(type));

		eventDetail.setTimeStamp(System.currentTimeMillis());
		// Produces e.g. "HomeFragment::submit" when the fragment name is HomeFragment and the
		// view's name tag is submit.
		eventDetail
				.setCategory(String.format("%s::%s", getCategory(view),
						getArtisanNameTag(view)));

		return eventDetail;
	}

	/**
	 * This method is redirect to get the artisan name tag from the passed UI
	 * element
	 * 
	 * @param view
	 * @return UI element artisan name tag
	 */
	public static String getArtisanNameTag(View view) {
		// Delegates entirely to ArtisanViewUtils; the tag becomes the part after "::" in the
		// category.
		return ArtisanViewUtils.getNameTagFromView(view);
	}

	/**
	 * @param view
	 * @return the category of the view. (either the current fragment name or
	 *         the analytics screen name)
	 */
	public static String getCategory(View view) {
		ActivityFragmentNameHolder screenNameHolder = ActivityFragmentNameHolder
				.getInstance();

		// A fragment name, when one is set, takes priority over the screen name derived from the
		// view's context.
		String screenName = screenNameHolder.getCurrentFragmentName();
		if (screenName != null)
			return screenName;
		else
			return AnalyticsUtils.getScreenName(view.getContext());

	}

	/**
	 * @return the current fragment name, else the current activity name, else
	 *         "Unknown"
	 */
	private static String getCategory() {
		// Used by the menu-item path, which has no View to derive a screen from. The chain is
		// fragment name, then activity name, then the literal "Unknown".
		ActivityFragmentNameHolder screenNameHolder = ActivityFragmentNameHolder
				.getInstance();

		String screenName = screenNameHolder.getCurrentFragmentName();
		if (screenName == null)
			screenName = screenNameHolder.getCurrentActivityName();
		if (screenName == null)
			screenName = "Unknown";
		return screenName;
	}

	/**
	 * Maps an event type to the simple name of its listener interface, e.g. ON_CLICK_EVENT gives
	 * "OnClickListener". Both scroll events share one name, as do both drawer events, and types
	 * without a case return null.
	 */
	public static String getControlEventNameForGingerbread(EVENT_TYPE type) {
		String retValue = null;
		switch (type) {
		case ON_CLICK_EVENT:
			retValue = View.OnClickListener.class.getSimpleName();
			break;
		case ON_LONG_CLICK_EVENT:
			retValue = View.OnLongClickListener.class.getSimpleName();
			break;
		case ON_ITEM_CLICK_EVENT:
			retValue = AdapterView.OnItemClickListener.class.getSimpleName();
			break;
		case ON_ITEM_LONG_CLICK_EVENT:
			retValue = AdapterView.OnItemLongClickListener.class.getSimpleName();
			break;
		case ON_SCROLL_EVENT:
		case ON_SCROLL_STATE_CHANGED:
			retValue = AbsListView.OnScrollListener.class.getSimpleName();
			break;
		case ON_TARGET_REACHED_EVENT:
			retValue = "OnTargetReachedListener";
			break;

		case ON_MENU_ITEM_SELECTED:
			retValue = MenuItem.OnMenuItemClickListener.class.getSimpleName();
			break;
		case ON_ITEM_SELECTED_EVENT:
			retValue = AdapterView.OnItemSelectedListener.class.getSimpleName();
			break;
		case ON_SEEKBAR_STOP_TRACKING_TOUCH:
			retValue = SeekBar.OnSeekBarChangeListener.class.getSimpleName();
			break;
		case ON_CHECKED_STATE_CHANGED:
			retValue = CompoundButton.OnCheckedChangeListener.class.getSimpleName();
			break;
		case ON_DRAWER_CLOSED:
		case ON_DRAWER_OPENED:
			retValue = DrawerLayout.DrawerListener.class.getSimpleName();
			break;

		case ON_RATING_BAR_CHANGED:
			retValue = RatingBar.OnRatingBarChangeListener.class.getSimpleName();
			break;

		}

		return retValue;
	}

	/**
	 * 
	 * @param object
	 * @return return true is the object is null else false
	 */
	public static boolean isNull(Object object) {
		if (object == null)
			return true;
		return false;
	}

	/**
	 * 
	 * @param view
	 * @return true if the view class is webview else false
	 */
	public static boolean isWebView(View view) {
		// Compares exact classes, so a subclass of WebView returns false here.
		return view.getClass().equals(WebView.class);
	}

	/**
	 * This method will determine if the view is gone
	 * 
	 * @param view
	 * @return true if the view's visibility is GONE
	 */
	public static boolean isInvisibleView(View view) {
		// Only GONE counts; a view that is INVISIBLE but still laid out returns false.
		if (view.getVisibility() == View.GONE)
			return true;
		return false;
	}

	public static VIEW_TYPE getGingerbreadViewType(View view) {

		// Subclasses are tested before their parents. CheckBox, RadioButton and ToggleButton come
		// before Button, the TextView subclasses before TextView, SeekBar before ProgressBar, and
		// ImageButton before ImageView. A RatingBar has no test of its own and is classified as
		// PROGRESS_BAR.
		if (view instanceof CheckBox)
			return VIEW_TYPE.CHECK_BOX;
		else if (view instanceof RadioButton)
			return VIEW_TYPE.RADIO_BUTTON;
		else if (view instanceof ToggleButton)
			return VIEW_TYPE.TOGGLE_BUTTON;
		else if (view instanceof Button)
			return VIEW_TYPE.BUTTON;
		else if (view instanceof CheckedTextView)
			return VIEW_TYPE.CHECKED_TEXT_VIEW;
		else if (view instanceof EditText)
			return VIEW_TYPE.EDIT_TEXT;
		else if (view instanceof TextView)
			return VIEW_TYPE.TEXT_VIEW;
		else if (view instanceof SeekBar)
			return VIEW_TYPE.SEEK_BAR;
		else if (view instanceof ImageButton)
			return VIEW_TYPE.IMAGE_BUTTON;
		else if (view instanceof ProgressBar)
			return VIEW_TYPE.PROGRESS_BAR;
		else if (view instanceof ImageView)
			return VIEW_TYPE.IMAGE_VIEW;
		else if (view instanceof WebView)
			return VIEW_TYPE.WEB_VIEW;

		// Any other view, such as a layout container, ends up with the context class name as its
		// label.
		return VIEW_TYPE.UNKNOWN_VIEW;

	}

	/**********************
	 * Tracking Methods
	 **********************/

	public static void onARViewClicked(View view, String action) {
		// A plain click on any view; the caller supplies the action text.
		VIEW_TYPE viewType = getGingerbreadViewType(view);
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(view, viewType,
				EVENT_TYPE.ON_CLICK_EVENT, action);

		broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARViewLongClicked(View view, String action) {

		VIEW_TYPE viewType = getGingerbreadViewType(view);
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(view, viewType,
				EVENT_TYPE.ON_LONG_CLICK_EVENT, action);

		broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARItemClicked(int position, long id, View adapterView,
			String action) {

		// The adapter view itself is classified, not the clicked row, so the row's content does
		// not reach the label.
		VIEW_TYPE viewType = getGingerbreadViewType(adapterView);
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(adapterView,
				viewType, EVENT_TYPE.ON_ITEM_CLICK_EVENT, action);
		// The adapter position is the only per-item detail recorded.
		eventDetail.setViewPosition(position);
		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARItemLongClicked(int position, long id,
			View adapterView) {

		// No action argument, so the action is the event type's string form.
		VIEW_TYPE viewType = getGingerbreadViewType(adapterView);
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(adapterView,
				viewType, EVENT_TYPE.ON_ITEM_LONG_CLICK_EVENT);
		eventDetail.setViewPosition(position);
		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARItemSelected(int position, long id,
			View adapterView) {

		VIEW_TYPE viewType = getGingerbreadViewType(adapterView);
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(adapterView,
				viewType, EVENT_TYPE.ON_ITEM_SELECTED_EVENT);
		eventDetail.setViewPosition(position);
		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARContextMenuItemSelected(MenuItem menuItem) {
		// A context-menu selection is recorded exactly like an options-menu selection, with the
		// event type as the action.
		onARMenuItemSelected(menuItem, EVENT_TYPE.ON_MENU_ITEM_SELECTED.toString());
	}

	public static void onARMenuItemSelected(MenuItem menuItem, String action) {
		// Assembled by hand because a MenuItem is not a View. The category pairs the screen with
		// the numeric item id, e.g. "HomeFragment::42".
		AnalyticsEvent eventDetail = new AnalyticsEvent();
		eventDetail
				.setCategory(String.format("%s::%s", getCategory(),
						menuItem.getItemId() + ""));
		eventDetail.setAction(action);

		eventDetail
				.setControlEvent(getControlEventNameForGingerbread(EVENT_TYPE.ON_MENU_ITEM_SELECTED));
		eventDetail.setControl(menuItem.getClass().getSimpleName());
		// Concatenation turns a null title into the text "null" rather than a null label.
		eventDetail.setLabel(menuItem.getTitle() + "");
		eventDetail.setTimeStamp(System.currentTimeMillis());
		// Only this path sets a type on the event.
		eventDetail.setType("EVENT");
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARStopTrackingTouch(SeekBar seekbar) {

		// Always labelled SEEK_BAR, so the label is the progress at the moment the touch ends.
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(seekbar,
				VIEW_TYPE.SEEK_BAR, EVENT_TYPE.ON_SEEKBAR_STOP_TRACKING_TOUCH);
		// The only call that passes false for fireEvent; what that changes is decided by the
		// broadcaster.
		broadcastAnalyticsEvent(eventDetail, false);
	}

	public static void onARCheckedChangedCompoundButton(
			CompoundButton buttonView) {

		VIEW_TYPE viewType = getGingerbreadViewType(buttonView);
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(buttonView,
				viewType, EVENT_TYPE.ON_CHECKED_STATE_CHANGED);
		broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARCheckedChangedRadioGroup(RadioGroup group,
			int checkedId) {
		// The checked button is looked up by its id within the group and reported as a
		// compound-button change. A cleared group reports -1, finds no button and records nothing.
		RadioButton button = (RadioButton) group.findViewById(checkedId);
		if (button != null)
			onARCheckedChangedCompoundButton(button);
	}

	public static void onARDrawerOpened(View drawerView) {

		// Drawer events take their label from the drawer view itself, so a layout container gets
		// the context name.
		VIEW_TYPE viewType = getGingerbreadViewType(drawerView);
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(drawerView,
				viewType, EVENT_TYPE.ON_DRAWER_OPENED);
		broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARDrawerClosed(View drawerView) {

		VIEW_TYPE viewType = getGingerbreadViewType(drawerView);
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(drawerView,
				viewType, EVENT_TYPE.ON_DRAWER_CLOSED);
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARPanelOpened(View panel) {

		VIEW_TYPE viewType = getGingerbreadViewType(panel);
		// ON_PANEL_OPENED has no listener mapping, so the control event stays null.
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(panel, viewType,
				EVENT_TYPE.ON_PANEL_OPENED);
		broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARPanelClosed(View panel) {

		VIEW_TYPE viewType = getGingerbreadViewType(panel);
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(panel, viewType,
				EVENT_TYPE.ON_PANEL_CLOSED);
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARRatingChanged(RatingBar ratingBar, float rating) {
		// Passed explicitly because getGingerbreadViewType would classify a RatingBar as
		// PROGRESS_BAR and report its integer progress instead of its rating.
		VIEW_TYPE viewType = VIEW_TYPE.RATING_BAR;
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(ratingBar,
				viewType, EVENT_TYPE.ON_RATING_BAR_CHANGED);
		broadcastAnalyticsEvent(eventDetail, true);
	}

	/********************************************************************************
	 * UTILS*************************************************************************
	 ********************************************************************************/

	/**
	 * Sends the event through the broadcaster when the application context is
	 * available.
	 * 
	 * @param eventRequest
	 * @param fireEvent
	 */
	public static void broadcastAnalyticsEvent(AnalyticsEvent eventRequest,
			boolean fireEvent) {
		// Without an application context the event is dropped with no error; when a context is
		// set, a new broadcaster is built for each event.
		if (ArtisanService.APP_CONTEXT != null) {
			AnalyticsEventBroadcaster broadcaster = new AnalyticsEventBroadcaster(
					ArtisanService.APP_CONTEXT);
			broadcaster.send(eventRequest, fireEvent);
		}

	}

}
