/*
 * Gives a support-library FragmentActivity the same Artisan behaviour as ArtisanActivity by
 * calling its static helpers from each lifecycle and setContentView override. The service is
 * started in onCreate and onStart, the view tree is tagged and the client manager connected in
 * onStart, the client disconnected in onStop, and the current activity name cleared in onDestroy
 * before super.onDestroy runs.
 */
package com.dorvilor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.ArtisanService;

public class ArtisanFragmentActivity extends FragmentActivity implements
        ArtisanBoundActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArtisanActivity.artisanOnCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Placed after super.onStart so the view tree set up in onCreate is there to tag.
        ArtisanActivity.artisanOnStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ArtisanActivity.artisanOnStop(this);
    }

    @Override
    protected void onDestroy() {
        ArtisanActivity.artisanOnDestroy();
        super.onDestroy();
    }

    @Override
    public void setContentView(int resourceId) {
        super.setContentView(ArtisanActivity.artisanGetContentView(resourceId, this));
    }

    @Override
    public void setContentView(View view) {
        if (ArtisanActivity.alreadyHaveGestureOverlay(view)) {
            super.setContentView(view);
        } else {
            super.setContentView(ArtisanActivity.artisanGetContentView(view, this));
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (ArtisanActivity.alreadyHaveGestureOverlay(view)) {
            super.setContentView(view, params);
        } else {
            // As in ArtisanActivity, the params land on the inner view, not on the overlay.
            super.setContentView(ArtisanActivity.artisanGetContentView(view, params, this));
        }
    }

    @Override
    public ArtisanService getArtisanService() {
        return ArtisanActivity._getArtisanService();
    }
}
