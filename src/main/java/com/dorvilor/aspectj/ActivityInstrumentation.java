/*
 * Weaves advice into the lifecycle of Activity subclasses. After onCreate it starts the Artisan
 * service. After the outermost onStart it starts the service again, tags the content view
 * hierarchy and connects the activity to its service client manager. After the outermost onStop it
 * disconnects the activity, and before onDestroy it clears the current activity name in the shared
 * name holder. Connect and disconnect pair up once per start/stop cycle, because the cflowbelow
 * pointcuts stop super calls from running the advice twice.
 */
package com.dorvilor.aspectj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvilor.activities.ActivityFragmentNameHolder;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.services.ArtisanServiceClientManager;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.viewutils.ViewTagger;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.annotation.SuppressAjWarnings;

@Aspect
public class ActivityInstrumentation {
    private static final String ACTIVITY_INSTRUMENTATION_TAG = "AspectJ::ActivityInstrumentation";

    /**
     * Binds both the activity and its saved state so the after-advice receives them; on a first
     * launch Android passes a null savedInstanceState.
     */
    @Pointcut(value = "execution(* android.app.Activity+.onCreate(android.os.Bundle)) && target(activity) && args(savedInstanceState)", argNames = "activity,savedInstanceState")
    void activityOnCreate(Activity activity, Bundle savedInstanceState) {}

    @Pointcut(value = "execution(* android.app.Activity+.onStart()) && target(activity)", argNames = "activity")
    void activityOnStart(Activity activity) {}

    // Matches only the outermost onStart() call, not super.onStart() calls below it
    @Pointcut(value = "target(activity) && activityOnStart(android.app.Activity) && !cflowbelow(activityOnStart(android.app.Activity))", argNames = "activity")
    void activityOnStartNoSuper(Activity activity) {}

    @Pointcut(value = "execution(* android.app.Activity+.onStop()) && target(activity)", argNames = "activity")
    void activityOnStop(Activity activity) {}

    // Matches only the outermost onStop() call, not super.onStop() calls below it
    @Pointcut(value = "target(activity) && activityOnStop(android.app.Activity) && !cflowbelow(activityOnStop(android.app.Activity))", argNames = "activity")
    void activityOnStopNoSuper(Activity activity) {}

    /**
     * Unlike the other pointcuts this one binds nothing and matches onDestroy with any arguments,
     * so its advice cannot tell which activity is ending.
     */
    @Pointcut("execution(* android.app.Activity+.onDestroy(..))")
    void activityOnDestroy() {}

    @SuppressAjWarnings
    @After(value = "activityOnCreate(activity, savedInstanceState)", argNames = "activity,savedInstanceState")
    public void afterActivityOnCreate(Activity activity, Bundle savedInstanceState) {
        ArtisanDebug.d(ACTIVITY_INSTRUMENTATION_TAG, "After Activity#onResume for Activity: " + activity.getClass().getCanonicalName());

        startArtisanService(activity);
    }

    /**
     * Runs once per start even when subclasses chain super.onStart(), because it uses the NoSuper
     * pointcut.
     */
    @SuppressAjWarnings
    @After(value = "activityOnStartNoSuper(activity)", argNames = "activity")
    public void afterActivityOnStart(Activity activity) {
        ArtisanDebug.d(ACTIVITY_INSTRUMENTATION_TAG, "After Activity#onStart for Activity: " + activity.getClass().getCanonicalName());

        // Calling startService on a service that is already running creates no second instance;
        // Android only delivers another start command to it.
        startArtisanService(activity);
        tagViews(activity);

        // Connects this Activity to the service client manager.
        getServiceClientManager(activity).connect(activity);
    }

    @SuppressAjWarnings
    @After(value = "activityOnStopNoSuper(activity)", argNames = "activity")
    public void afterActivityOnStop(Activity activity) {
        ArtisanDebug.d(ACTIVITY_INSTRUMENTATION_TAG, "After Activity#onStop for Activity: " + activity.getClass().getCanonicalName());

        // Disconnects this Activity from the service client manager.
        getServiceClientManager(activity).disconnect(activity);
    }

    @SuppressAjWarnings
    @Before("activityOnDestroy()")
    public void beforeActivityOnDestroy() {
        // Clears the current activity name held by the name holder
        ActivityFragmentNameHolder.getInstance().setCurrentActivityName(null);
    }

    /**
     * Looks up the content frame that holds whatever setContentView installed and hands it to a
     * fresh ViewTagger to tag the whole tree; by onStart the layout set in onCreate is in place.
     */
    private void tagViews(Activity activity) {
        View rootView = activity.findViewById(android.R.id.content);
        ViewTagger tagger = new ViewTagger();
        tagger.tagViewHierarchy(rootView);
    }

    private void startArtisanService(Activity activity) {
        // The service class is resolved for each activity, so the intent targets whichever
        // ArtisanService subclass that lookup returns.
        Intent intent = new Intent(activity, ArtisanService.getArtisanServiceSubclass(activity));
        activity.startService(intent);
    }

    /**
     * Every woven activity must implement ArtisanBoundActivity; otherwise this cast throws
     * ClassCastException from inside onStart or onStop.
     */
    private ArtisanServiceClientManager getServiceClientManager(Activity activity) {
        return ((ArtisanBoundActivity) activity).getServiceClientManager();
    }
}
