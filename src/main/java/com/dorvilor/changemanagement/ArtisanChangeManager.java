/*
 * Applies and reverts the active playlist's view changes on an activity's screen. Each call looks
 * up the PlaylistScreenChanges stored under the activity's screen name, refreshes the canvas
 * manager's metadata and maps the decor view's views by name tag. Then, on the UI thread, it runs
 * every change set for each listed view ID and posts a completion event. Until setActivePlaylist
 * is called, and for a null activity or a screen with no entry, the calls only log and return. The
 * no-argument variants act on the service's last connected client, if any.
 */
package com.dorvilor.changemanagement;

import android.app.Activity;
import android.view.View;

import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanChangesApplied;
import com.dorvilor.otto.event.ArtisanChangesUnwound;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.PlaylistScreenChanges;
import com.dorvilor.playlist.model.PlaylistViewChanges;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.google.common.base.Optional;
import com.dorvilor.viewutils.ArtisanViewUtils;

import java.util.List;
import java.util.Map;

public class ArtisanChangeManager implements ChangeManager {

    public static final String ARTISAN_CHANGES_TAG = "Artisan Changes";
    private IArtisanService service;
    /**
     * Null until setActivePlaylist is called; each method that reads it checks for null first.
     */
    private ArtisanPlaylist activePlaylist;

    public ArtisanChangeManager(IArtisanService service) {
        this.service = service;
    }

    public void applyChanges(final Activity activity) {

        if (activePlaylist == null) {
            ArtisanDebug.d(ARTISAN_CHANGES_TAG, "No active playlist yet, so not applying any changes.");
            return;
        }
        if (activity == null) {
            ArtisanDebug.d(ARTISAN_CHANGES_TAG, "Can't get current activity, so not applying any changes.");
            return;
        }

        Map<String, PlaylistScreenChanges> canvasChanges = activePlaylist.getCanvasChanges();
        // Screens are matched by the string AnalyticsUtils.getScreenName returns for the activity,
        // so the playlist's keys must use that same name.
        final PlaylistScreenChanges playlistScreenChanges = canvasChanges.get(AnalyticsUtils.getScreenName(activity));

        if (playlistScreenChanges == null) {
            ArtisanDebug.d(ARTISAN_CHANGES_TAG, "No changes for current screen");
            return;
        }

        // Populate the view metadata hierarchy before looking up views
        service.getCanvasManager().populateMetadataHierarchy();
        // Built on the calling thread before the runnable runs; view IDs with no view under that
        // name tag are skipped below.
        final Map<String, View> viewsMappedByNameTag = ArtisanViewUtils.getViewsMappedByNameTag(activity.getWindow().getDecorView());


        Runnable setter = new Runnable() {
            @Override
            public void run() {

                for (String viewID : playlistScreenChanges.getViewIds()) {

                    final View view = viewsMappedByNameTag.get(viewID);
                    if (view == null) {
                        continue;
                    }

                    ViewMetaData metaData = service.getCanvasManager().getViewMetadataForView(view);
                    final List<PlaylistViewChanges> changeSetsForView = playlistScreenChanges.getChangeSetsForView(viewID);

                    // Each change set is tried on its own, so one that throws is logged and the
                    // rest still run.
                    for (PlaylistViewChanges viewChanges : changeSetsForView) {
                        try {
                            viewChanges.applyChangesToView(view, metaData);
                        } catch (Exception e) {
                            ArtisanDebug.e("problem applying changes: ", e);
                        }
                    }


                }
                // Posted once after the loop, whether or not any view matched or any change set
                // failed.
                EventBus.post(new ArtisanChangesApplied());

            }
        };

        // View changes must run on the UI thread; runOnUiThread runs the setter at once when
        // already there and otherwise queues it.
        activity.runOnUiThread(setter);
    }

    public void unwindChanges(final Activity activity) {

        if (activePlaylist == null) {
            ArtisanDebug.d(ARTISAN_CHANGES_TAG, "No active playlist yet, so not applying any changes.");
            return;
        }
        if (activity == null) {
            ArtisanDebug.d(ARTISAN_CHANGES_TAG, "Can't get current activity, so not applying any changes.");
            return;
        }

        Map<String, PlaylistScreenChanges> canvasChanges = activePlaylist.getCanvasChanges();
        final PlaylistScreenChanges playlistScreenChanges = canvasChanges.get(AnalyticsUtils.getScreenName(activity));

        if (playlistScreenChanges == null) {
            ArtisanDebug.d(ARTISAN_CHANGES_TAG, "No changes for current screen");
            return;
        }

        service.getCanvasManager().populateMetadataHierarchy();

        ArtisanDebug.d(ARTISAN_CHANGES_TAG, "unwinding changes");
        final Map<String, View> viewsMappedByNameTag = ArtisanViewUtils.getViewsMappedByNameTag(activity.getWindow().getDecorView());

        // Mirrors the apply loop but calls unwindChangesFromView with the looked-up view and no
        // metadata, then posts ArtisanChangesUnwound.
        Runnable setter = new Runnable() {
            @Override
            public void run() {
                for (String viewID : playlistScreenChanges.getViewIds()) {

                    final View view = viewsMappedByNameTag.get(viewID);
                    final List<PlaylistViewChanges> changeSetsForView = playlistScreenChanges.getChangeSetsForView(viewID);

                    for (PlaylistViewChanges viewChanges : changeSetsForView) {
                        try {
                            viewChanges.unwindChangesFromView(view);
                        } catch (Exception e) {
                            ArtisanDebug.e("problem unwinding changes: ", e);
                        }
                    }
                }
                EventBus.post(new ArtisanChangesUnwound());

            }
        };
        activity.runOnUiThread(setter);
    }

    /**
     * Only stores the reference; nothing is applied or unwound until one of those methods is next
     * called.
     */
    public void setActivePlaylist(ArtisanPlaylist activePlaylist) {
        this.activePlaylist = activePlaylist;
    }

    /**
     * Acts on the service's last connected client and does nothing when there is none;
     * applyChanges() below works the same way.
     */
    public void unwindChanges() {
        Optional<Activity> optionalActivity = service.getLastConnectedClient();
        if (optionalActivity.isPresent()) {
            Activity activity = optionalActivity.get();
            unwindChanges(activity);
        }
    }

    public void applyChanges() {
        Optional<Activity> optionalActivity = service.getLastConnectedClient();
        if (optionalActivity.isPresent()) {
            Activity activity = optionalActivity.get();
            applyChanges(activity);
        }
    }

    /**
     * True only when a client is connected, a playlist is set, its screen has an entry and
     * numberOfChanges is above zero; an entry holding zero changes gives false.
     */
    public boolean currentActivityHasChanges() {
        Optional<Activity> optionalActivity = service.getLastConnectedClient();
        if (optionalActivity.isPresent() && activePlaylist != null) {
            Activity activity = optionalActivity.get();
            Map<String, PlaylistScreenChanges> canvasChanges = activePlaylist.getCanvasChanges();
            PlaylistScreenChanges playlistScreenChanges = canvasChanges.get(AnalyticsUtils.getScreenName(activity));
            if (playlistScreenChanges != null && playlistScreenChanges.numberOfChanges() > 0) {
                return true;
            }
        }
        return false;
    }
}
