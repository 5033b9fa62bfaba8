/*
 * Records user interactions with Android widgets by running before-advice on click, item, menu,
 * seek bar, check, drawer, panel and rating callbacks, and handing each event to TrackEvent_GB.
 * Each named pointcut matches callback executions. Some have a NoSuper variant that uses
 * cflowbelow to drop executions nested inside one already matched, and some advice also passes on
 * the executing method's name. Separately, setContentView calls on activities and ListActivity
 * onCreate are intercepted to place content under an ArtisanGestureOverlayView. The aspect holds
 * no fields; each advice works only from its join point.
 */
package com.dorvilor.aspectj;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.view.InflateException;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.dorvilor.gesture.ArtisanGestureOverlayView;
import com.dorvilor.trackevent.TrackEvent_GB;
import com.dorvilor.utils.ArtisanDebug;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.annotation.SuppressAjWarnings;

@Aspect
public class EventHandler_GB {

    /**
     * Matches execution of any method taking one View that is declared in an Activity subclass or
     * a click or long-click listener, so besides onClick and onLongClick it also catches drawer
     * and panel callbacks declared in those types.
     */
    @Pointcut("(execution(* *(android.view.View)) && (args(view) && within((android.app.Activity+ || (android.view.View$OnClickListener+ || android.view.View$OnLongClickListener+)))))")
    void onARClicked(View view) {
    }

    /**
     * Narrows onARClicked to outermost executions: cflowbelow drops a match running inside another
     * match, so an override of onClick that calls super.onClick is recorded once. Drawer and panel
     * callbacks also take one View, so they are excluded here and reported only by their own
     * advice.
     */
    @Pointcut("(args(view) && (onARClicked(android.view.View) && (!cflowbelow(onARClicked(android.view.View)) && (!onARDrawerClosed(android.view.View) && (!onARDrawerOpened(android.view.View) && (!onARPanelOpened(android.view.View) && !onARPanelClosed(android.view.View)))))))")
    void onARClickedNoSuper(View view) {
    }

    @SuppressAjWarnings
    @Before("onARClickedNoSuper(view)")
    public void beforeOnARClicked(View view, JoinPoint joinPoint) {
        // Name of the intercepted method, such as "onClick" or "onLongClick"; it both chooses the
        // event kind and is passed to TrackEvent_GB as a label.
        final String viewMethod = joinPoint.getStaticPart().getSignature().getName();
        // Only an onLongClick handler is reported as a long click, so a view with both listeners
        // keeps its clicks as clicks. Any other handler is recorded only for a clickable view.
        if (view.isLongClickable() && viewMethod.equals("onLongClick")) {
            TrackEvent_GB.onARViewLongClicked(view, viewMethod);
        } else if (view.isClickable()) {
            TrackEvent_GB.onARViewClicked(view, viewMethod);
        }
    }

    /**
     * Covers listener-style item clicks and ListActivity's onListItemClick; for the latter the
     * ListView is bound to adapterView, since ListView is an AdapterView.
     */
    @Pointcut("((execution(void android.widget.AdapterView$OnItemClickListener+.*(android.widget.AdapterView, android.view.View, int, long)) && args(adapterView, view, position, id)) || (execution(protected void onListItemClick(android.widget.ListView, android.view.View, int, long)) && args(adapterView, view, position, id)))")
    void onARItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * Same outermost-only rule as for clicks, so a ListActivity override that calls
     * super.onListItemClick yields a single event.
     */
    @Pointcut("(args(adapterView, view, position, id) && (onARItemClicked(android.widget.AdapterView, android.view.View, int, long) && !cflowbelow(onARItemClicked(android.widget.AdapterView, android.view.View, int, long))))")
    void onARItemClickedNoSuper(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @SuppressAjWarnings
    @Before("onARItemClickedNoSuper(adapterView, view, position, id)")
    public void beforeOnARItemClicked(AdapterView<?> adapterView, View view, int position, long id, JoinPoint joinPoint) {
        // The method name tells the tracker whether the click came through onItemClick or
        // onListItemClick.
        final String viewMethod = joinPoint.getStaticPart().getSignature().getName();
        TrackEvent_GB.onARItemClicked(position, id, view, viewMethod);
    }

    /**
     * Unlike item clicks, there is no cflowbelow filter here, so nested matching executions each
     * record an event.
     */
    @Pointcut("(execution(* android.widget.AdapterView$OnItemLongClickListener+.*(android.widget.AdapterView, android.view.View, int, long)) && args(adapterView, view, position, id))")
    void onARItemLonClicked(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @SuppressAjWarnings
    @Before("onARItemLonClicked(adapterView, view, position, id)")
    public void beforeOnARItemLonClicked(AdapterView<?> adapterView, View view, int position, long id) {
        TrackEvent_GB.onARItemLongClicked(position, id, view);
    }

    /**
     * Only the four-argument onItemSelected matches; onNothingSelected takes one argument and is
     * not tracked.
     */
    @Pointcut("(execution(* android.widget.AdapterView$OnItemSelectedListener+.*(android.widget.AdapterView, android.view.View, int, long)) && args(adapterView, view, position, id))")
    void onARItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @SuppressAjWarnings
    @Before("onARItemSelected(adapterView, view, position, id)")
    public void beforeOnARItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Selections that arrive with a null view are skipped rather than passed to the tracker.
        if (view != null) {
            TrackEvent_GB.onARItemSelected(position, id, view);
        }
    }

    /**
     * Only handlers declared in Activity subclasses match; an onContextItemSelected in any other
     * class is not covered.
     */
    @Pointcut("(execution(* onContextItemSelected(android.view.MenuItem)) && (args(menuItem) && within(android.app.Activity+)))")
    void onARContextMenu(MenuItem menuItem) {
    }

    @SuppressAjWarnings
    @Before("onARContextMenu(menuItem)")
    public void beforeOnARContextMenu(MenuItem menuItem) {
        TrackEvent_GB.onARContextMenuItemSelected(menuItem);
    }

    @Pointcut("(execution(* onOptionsItemSelected(android.view.MenuItem)) && (args(menuItem) && within(android.app.Activity+)))")
    void onAROptionsItemSelected(MenuItem menuItem) {
    }

    /**
     * An override of onOptionsItemSelected that calls super produces one event rather than one per
     * level of the class chain.
     */
    @Pointcut("(args(menuItem) && (onAROptionsItemSelected(android.view.MenuItem) && !cflowbelow(onAROptionsItemSelected(android.view.MenuItem))))")
    void onAROptionsItemSelectedNoSuper(MenuItem menuItem) {
    }

    @SuppressAjWarnings
    @Before("onAROptionsItemSelectedNoSuper(menuItem)")
    public void beforeOnAROptionsItemSelected(MenuItem menuItem) {
        // The label is a constant because this pointcut matches only one method name.
        TrackEvent_GB.onARMenuItemSelected(menuItem, "onOptionsItemSelected");
    }

    /**
     * When the user SLIDES down and lets go of a SEEKBAR.
     *
     * @param seekbar - The Seekbar in question.
     */
    @Pointcut("(execution(* onStopTrackingTouch(android.widget.SeekBar)) && (args(seekbar) && within(android.widget.SeekBar$OnSeekBarChangeListener+)))")
    void onARStopTrackingTouch(SeekBar seekbar) {
    }

    /**
     * Fires once when the drag ends; progress changes during the drag are not intercepted.
     */
    @SuppressAjWarnings
    @Before("onARStopTrackingTouch(seekbar)")
    public void beforeOnARStopTrackingTouch(SeekBar seekbar) {
        TrackEvent_GB.onARStopTrackingTouch(seekbar);
    }

    /**
     * When the user changes the ON / OFF state of a CHECKBOX, RADIOBUTTON or TOGGLEBUTTON.
     */
    @Pointcut("(execution(* onCheckedChanged(android.widget.CompoundButton, boolean)) && (args(buttonView, isChecked) && within(android.widget.CompoundButton$OnCheckedChangeListener+)))")
    void onARCheckedChangedCompoundButton(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Only buttonView is forwarded; isChecked is bound by the pointcut but not passed on.
     */
    @SuppressAjWarnings
    @Before("onARCheckedChangedCompoundButton(buttonView, isChecked)")
    public void beforeOnARCheckedChangedCompoundButton(CompoundButton buttonView, boolean isChecked) {
        TrackEvent_GB.onARCheckedChangedCompoundButton(buttonView);
    }

    /**
     * Uses (..) instead of typed arguments, so the advice reads the arguments by position from the
     * join point.
     */
    @Pointcut("(execution(* onCheckedChanged(..)) && within(android.widget.RadioGroup$OnCheckedChangeListener+))")
    void onARCheckedChangedRadioGroup() {
    }

    @SuppressAjWarnings
    @Before("onARCheckedChangedRadioGroup()")
    public void beforeOnARCheckedChangedRadioGroup(JoinPoint joinPoint) {
        final Object[] args = joinPoint.getArgs();
        // Precondition: the matched method takes a RadioGroup and then an int; getArgs boxes the
        // int, hence the Integer cast on the second element.
        final RadioGroup radioGroup = (RadioGroup) args[0];
        final Integer checkedId = (Integer) args[1];
        TrackEvent_GB.onARCheckedChangedRadioGroup(radioGroup, checkedId);
    }

    /**
     * Support-library DrawerListener callback; it is one of those excluded from
     * onARClickedNoSuper, so a drawer close is recorded only here.
     */
    @Pointcut("(execution(* onDrawerClosed(android.view.View)) && (args(drawerView) && within(android.support.v4.widget.DrawerLayout$DrawerListener+)))")
    void onARDrawerClosed(View drawerView) {
    }

    @SuppressAjWarnings
    @Before("onARDrawerClosed(drawerView)")
    public void beforeOnARDrawerClosed(View drawerView) {
        TrackEvent_GB.onARDrawerClosed(drawerView);
    }


    @Pointcut("(execution(* onDrawerOpened(android.view.View)) && (args(drawerView) && within(android.support.v4.widget.DrawerLayout$DrawerListener+)))")
    void onARDrawerOpened(View drawerView) {
    }

    @SuppressAjWarnings
    @Before("onARDrawerOpened(drawerView)")
    public void beforeOnARDrawerOpened(View drawerView) {
        TrackEvent_GB.onARDrawerOpened(drawerView);
    }

    /**
     * Same arrangement for SlidingPaneLayout's panel listener: excluded from click tracking and
     * reported here.
     */
    @Pointcut("(execution(* onPanelOpened(android.view.View)) && (args(panel) && within(android.support.v4.widget.SlidingPaneLayout$PanelSlideListener+)))")
    void onARPanelOpened(View panel) {
    }

    @SuppressAjWarnings
    @Before("onARPanelOpened(panel)")
    public void beforeOnARPanelOpened(View panel) {
        TrackEvent_GB.onARPanelOpened(panel);
    }

    @Pointcut("(execution(* onPanelClosed(android.view.View)) && (args(panel) && within(android.support.v4.widget.SlidingPaneLayout$PanelSlideListener+)))")
    void onARPanelClosed(View panel) {
    }

    @SuppressAjWarnings
    @Before("onARPanelClosed(panel)")
    public void beforeOnARPanelClosed(View panel) {
        TrackEvent_GB.onARPanelClosed(panel);
    }

    @Pointcut("(execution(* onRatingChanged(android.widget.RatingBar, float, boolean)) && (args(ratingBar, rating, fromUser) && within(android.widget.RatingBar$OnRatingBarChangeListener+)))")
    void onARRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    }

    @SuppressAjWarnings
    @Before("onARRatingChanged(ratingBar, rating, fromUser)")
    public void beforeOnARRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // fromUser is not forwarded, so ratings set from code are recorded the same way as user
        // changes.
        TrackEvent_GB.onARRatingChanged(ratingBar, rating);
    }

    /**
     * Wraps the content view passed to setContentView in an ArtisanGestureOverlayView,
     * unless it is already wrapped or the activity is a TabActivity.
     */
    @Around("call(* android.app.Activity+.setContentView(..))")
    public void aroundSetContentView(final ProceedingJoinPoint joinPoint) throws Throwable {

        // Activity's setContentView overloads take a layout id, a View, or a View with
        // LayoutParams, so args holds one or two elements and args[0] decides which form is
        // handled.
        final Object[] args = joinPoint.getArgs();
        // With a call() pointcut the target is the Activity receiving setContentView, not the
        // calling code.
        final Activity instance = (Activity) joinPoint.getTarget();

        /** Require certain conditions before we can proceed. **/
        if (instance instanceof TabActivity) {
            // Tab activities keep their content as given, with no overlay.
            joinPoint.proceed();
            return;
        }

        final int numberOfParams = args.length;
        final Object firstParamOfMethod = args[0];

        // This guard ends the re-entry from the final setContentView below: an overlay argument
        // proceeds as is.
        if (firstParamOfMethod instanceof ArtisanGestureOverlayView) {
            joinPoint.proceed();
            return;
        }

        if (firstParamOfMethod instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) firstParamOfMethod;
            /** Skip layouts that already contain a gesture overlay. **/
            if (group.findViewWithTag("ARTISAN_GESTURE_OVERLAY_VIEW_TAG") != null) {
                joinPoint.proceed();
                return;
            }
        }

        // The overlay is created with the activity as its context before the argument form is
        // known; on the inflate-failure path it is simply dropped.
        final ArtisanGestureOverlayView gestureLayout = new ArtisanGestureOverlayView(instance);
        final View gestureLayoutAsView;
        final String method; // Only used for debug logging.
        final Integer resId;
        // Layout id form: with attachToRoot true, LayoutInflater returns the root it was given, so
        // in both branches gestureLayoutAsView ends up being the overlay itself.
        if (firstParamOfMethod instanceof Integer) {
            resId = (Integer) firstParamOfMethod;
            try {
                // Inflate the layout resource directly into the gesture overlay.
                gestureLayoutAsView = instance.getLayoutInflater().inflate(resId, gestureLayout, true);
                method = "Inflating from resource";
            } catch (InflateException e) {
                // Fall back to the original call if the layout can't be inflated.
                ArtisanDebug.e("", e.toString());
                // Proceeds with the original id, so the activity still gets its content, only
                // without the overlay.
                joinPoint.proceed();
                return;
            }
        } else {
            final View innerView = (View) firstParamOfMethod;
            gestureLayoutAsView = gestureLayout;
            // Adding an ArtisanGestureOverlayView as the new root
            if (numberOfParams == 2) {
                // Two-argument form: the params meant for the content root are moved onto the
                // inner view, which then carries them inside the overlay.
                final ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) args[1];
                innerView.setLayoutParams(layoutParams);
                method = "Explicit View";
            } else {
                method = "Explicit View With Own LayoutParams";
            }
            // The inner view must have no parent yet, since ViewGroup.addView rejects a child that
            // already has one.
            gestureLayout.addView(innerView);
        }
        ArtisanDebug.d("Adding Gesture using method: " + method);
        // Sets the wrapped view through this advice again; it proceeds since the argument is now the overlay.
        // proceed is not called on this path, so the original arguments are not used again. Always
        // uses the one-argument overload: any explicit params were already moved to the inner view.
        instance.setContentView(gestureLayoutAsView);
    }

    @SuppressAjWarnings
    @After("execution(* android.app.ListActivity+.onCreate(..))")
    public void afterListActivityOnCreate(JoinPoint joinPoint) {
        final ListActivity listInstance = (ListActivity) joinPoint.getTarget();
        final ListView listView = listInstance.getListView();
        // android.R.id.content is the frame holding the activity's content; wrapping is skipped
        // when that frame is itself an overlay or already contains a tagged one.
        final ViewGroup root = (ViewGroup) listInstance.findViewById(android.R.id.content);
        if (listView != null && root != null && !(root instanceof ArtisanGestureOverlayView)) {
            if (root.findViewWithTag("ARTISAN_GESTURE_OVERLAY_VIEW_TAG") != null) {
                return;
            }
            final ViewParent listViewParent = listView.getParent();
            // Only a list view whose parent is a ViewGroup can be swapped out in place.
            if (listViewParent instanceof ViewGroup) {
                // We are considering changing the view hierarchy because we can't add new views
                // if a view already has a parent. Must be super careful here :|
                final ArtisanGestureOverlayView layout = new ArtisanGestureOverlayView(listInstance);

                final ViewGroup listViewParentGroup = (ViewGroup) listViewParent;
                // The index is taken before removal so the overlay goes back at the list view's
                // old place; a list at index 1 of three children leaves the overlay at index 1,
                // keeping sibling order.
                int index = listViewParentGroup.indexOfChild(listView);
                listViewParentGroup.removeView(listView);
                // Wrap the list view in the gesture overlay view at its old position.
                layout.addView(listView);
                listViewParentGroup.addView(layout, index);
                ArtisanDebug.d("", String.format("Adding Gesture using method:%s", "List Activity"));
            }
        }
    }
}
