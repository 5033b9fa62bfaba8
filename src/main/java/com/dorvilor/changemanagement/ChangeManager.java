/*
 * Contract for applying and unwinding a playlist's changes, with or without an explicit activity.
 */
package com.dorvilor.changemanagement;

import android.app.Activity;

import com.dorvilor.playlist.model.ArtisanPlaylist;

public interface ChangeManager {
    void applyChanges(Activity activity);
    void applyChanges();

    void unwindChanges(Activity activity);
    void unwindChanges();

    void setActivePlaylist(ArtisanPlaylist activePlaylist);
}
