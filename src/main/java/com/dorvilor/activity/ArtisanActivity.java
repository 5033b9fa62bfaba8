/*
 * Connects an Activity's lifecycle and content-view calls to the Artisan service and gesture
 * overlay, and exposes the same steps as static helpers that other Activity subclasses call from
 * their own overrides. onCreate and onStart start the service subclass. onStart then tags the view
 * tree under android.R.id.content and connects through the ArtisanServiceClientManager singleton,
 * and onStop disconnects it. Every setContentView overload routes its view through
 * artisanGetContentView, which wraps it in an ArtisanGestureOverlayView unless gestures are
 * disabled or an overlay is already present. onDestroy clears the name held by
 * ActivityFragmentNameHolder.
 */
package com.dorvilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.dorvilor.activities.ActivityFragmentNameHolder;
import com.dorvilor.gesture.ArtisanGestureOverlayView;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.services.ArtisanServiceClientManager;
import com.dorvilor.viewutils.ViewTagger;

public class ArtisanActivity extends Activity implements ArtisanBoundActivity {
    @Override
    protected void onStart() {
        super.onStart();
        // Runs after super.onStart, once the content view set in onCreate exists to be tagged.
        artisanOnStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ArtisanServiceClientManager.getInstance().disconnect(this);
    }

    @Override
    protected void onDestroy() {
        // Resets the shared current-activity name so the holder no longer names this activity once
        // it is destroyed.
        ActivityFragmentNameHolder.getInstance().setCurrentActivityName(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        artisanOnCreate(this);
    }

    @Override
    public void setContentView(int resourceId) {
        // A layout id gets no overlay check here; the helper inflates it, inside a new overlay
        // unless gestures are disabled.
        super.setContentView(artisanGetContentView(resourceId, this));
    }

    @Override
    public void setContentView(View view) {
        if (alreadyHaveGestureOverlay(view)) {
            super.setContentView(view);
        } else {
            super.setContentView(artisanGetContentView(view, this));
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (alreadyHaveGestureOverlay(view)) {
            super.setContentView(view, params);
        } else {
            // When wrapping, the params go onto the inner view and the overlay is passed without
            // params, so the framework gives the overlay its default layout.
            super.setContentView(artisanGetContentView(view, params, this));
        }
    }

    // ArtisanService
    @Override
    public ArtisanService getArtisanService() {
        return _getArtisanService();
    }

    public static void artisanOnCreate(Activity activity) {
        // Also started from artisanOnStart, which runs again when a stopped activity restarts
        // without onCreate.
        activity.startService(new Intent(activity,ArtisanService.getArtisanServiceSubclass(activity)));
    }
    public static void artisanOnStart(Activity activity) {
        activity.startService(new Intent(activity,ArtisanService.getArtisanServiceSubclass(activity)));
        View rootView = activity.findViewById(android.R.id.content);
        // Tags the tree under android.R.id.content, so the content view must already be set
        // before onStart.
        new ViewTagger().tagViewHierarchy(rootView);
        ArtisanServiceClientManager.getInstance().connect(activity);
    }

    /**
     * Helper for activities that cannot extend this class; it balances the connect made in
     * artisanOnStart.
     */
    public static void artisanOnStop(Activity activity) {
        ArtisanServiceClientManager.getInstance().disconnect(activity);
    }

    public static void artisanOnDestroy() {
        ActivityFragmentNameHolder.getInstance().setCurrentActivityName(null);
    }

    // Wrapping content views in a gesture overlay unless gestures are disabled
    public static View artisanGetContentView(int resourceId, Activity activity) {
        // A null root returns the layout's own root view. Otherwise the layout is inflated into
        // the new overlay with attachToRoot true, so the overlay is returned.
        if (ArtisanManager.ARTISAN_DISABLE_GESTURE) {
            return activity.getLayoutInflater().inflate(resourceId, null);
        } else {
            ArtisanGestureOverlayView gestureLayout = new ArtisanGestureOverlayView(activity);
            activity.getLayoutInflater().inflate(resourceId, gestureLayout, true);
            return gestureLayout;
        }
    }

    public static View artisanGetContentView(View view, Activity activity) {
        if (ArtisanManager.ARTISAN_DISABLE_GESTURE || alreadyHaveGestureOverlay(view)) {
            return view;
        } else {
            ArtisanGestureOverlayView gestureLayout = new ArtisanGestureOverlayView(activity);
            gestureLayout.addView(view);
            return gestureLayout;
        }
    }

    public static View artisanGetContentView(View view, ViewGroup.LayoutParams params, Activity activity) {
        if (ArtisanManager.ARTISAN_DISABLE_GESTURE || alreadyHaveGestureOverlay(view)) {
            return view;
        } else {
            ArtisanGestureOverlayView gestureLayout = new ArtisanGestureOverlayView(activity);
            view.setLayoutParams(params);
            gestureLayout.addView(view);
            return gestureLayout;
        }
    }

    /**
     * This method wraps the given ListView in a gesture overlay, in place within its parent
     */
    public static void artisanOnListActivityCreate(ListView listView, Activity activity) {
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        // Nothing to do without a ListView, before any content exists, or when setContentView
        // already made the whole content root an overlay.
        if (listView == null || contentView == null || contentView instanceof ArtisanGestureOverlayView)
            return;

        // A tagged overlay inside the content view means the ListView is already wrapped.
        if (contentView.findViewWithTag("ARTISAN_GESTURE_OVERLAY_VIEW_TAG") != null) return;

        // find parent of listView
        ViewParent parent = listView.getParent();
        // A ListView whose parent is not a ViewGroup stays unwrapped.
        if (parent instanceof ViewGroup) {
            ArtisanGestureOverlayView gestureLayout = new ArtisanGestureOverlayView(activity);
            ViewGroup parentViewGroup = (ViewGroup) parent;
            // Read before removal so the overlay takes the same slot: a ListView at index 1
            // between a header and a footer leaves the overlay at index 1.
            int index = parentViewGroup.indexOfChild(listView);

            // Must detach first, since Android refuses to add a view that still has a parent.
            parentViewGroup.removeView(listView);
            gestureLayout.addView(listView);
            parentViewGroup.addView(gestureLayout, index);
        }
    }

    /*
        Ensure we don't add two overlays stacked as a result of calling
        setContentView in the user's activity
    */
    public static boolean alreadyHaveGestureOverlay(View view) {
        // findViewWithTag also matches the group itself, so either a tagged group or a tagged
        // descendant counts.
        boolean hasOverlay = false;
        if (view instanceof ArtisanGestureOverlayView) {
            hasOverlay = true;
        }
        if (view instanceof ViewGroup && ((ViewGroup) view).findViewWithTag("ARTISAN_GESTURE_OVERLAY_VIEW_TAG") != null) {
            hasOverlay = true;
        }
        return hasOverlay;
    }

    public static ArtisanService _getArtisanService() {
        return ArtisanServiceClientManager.getInstance().getArtisanService();
    }
}
