package com.dorvilor.playlist.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An individual container mapping to a set of changes to be applied to a given screen.  Key is
 * the view id, possibly prefixed with "exp_".  Value is the changes for that view.
 *
 * Looking up a view's changes through get() also sets their name tag.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistScreenChanges extends HashMap<String, PlaylistViewChanges> {

    private static final long serialVersionUID = -6985529092631535150L;

    @JsonIgnore
    private String screenName;

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Removes the first "exp_" found in each key, so "exp_42" and "42" both give "42" and collapse
     * into one entry.
     */
    public Set<String> getViewIds() {

        Set<String> realIds = new HashSet<String>();
        for (String k : keySet()) {
            realIds.add(k.replaceFirst("exp_", ""));
        }
        return realIds;
    }

    /**
     * Counts map entries, so a view with both a plain and an "exp_" key counts twice.
     */
    @JsonIgnore
    public int numberOfChanges() {
        return super.size();
    }

    /**
     * Stamps the exact key, prefix included, as the name tag. This also happens in equals,
     * hashCode and merge.
     */
    @Override
    public PlaylistViewChanges get(Object key) {

        PlaylistViewChanges changeSet = super.get(key);
        if (changeSet != null) {
            changeSet.setNameTag((String) key);
        }

        return changeSet;
    }

    /**
     * Convenience method for grabbing the changes for the view at the given view id
     */
    public List<PlaylistViewChanges> getChangeSetsForView(String viewId) {

        // Holds zero to two entries: the plain id first, then the "exp_" one.
        List<PlaylistViewChanges> list = new ArrayList<PlaylistViewChanges>();

        if (this.containsKey(viewId)) {
            list.add(get(viewId));
        }
        if (this.containsKey("exp_" + viewId)) {
            list.add(get("exp_" + viewId));
        }
        return list;
    }

    /**
     * Carries over the changes already held for each view of the old screen
     */
    public void absorbChangesForScreen(PlaylistScreenChanges oldScreenChanges) {

        // Only views present in both screens take over old changes. Views found only in the old
        // screen are not added.
        for (String viewId : keySet()) {
            PlaylistViewChanges oldViewChanges = oldScreenChanges.get(viewId);
            if (oldViewChanges != null) {
                PlaylistViewChanges newViewChanges = get(viewId);
                newViewChanges.absorbChangesForView(oldViewChanges);
            }
        }
    }

    /**
     * Return the URLs of the "changes" for this screen that have not yet been downloaded
     *
     * @return the URLs of the change sets not yet downloaded
     */
    @JsonIgnore
    public Set<String> getChangeSetURLsToDownload() {

        Set<String> changeSetsToDownload = new HashSet<String>();

        // Only views not yet downloaded are listed, and the set lists a URL shared by several
        // views once.
        for (PlaylistViewChanges changes : values()) {
            if (!changes.isDownloaded()) {
                changeSetsToDownload.add(changes.getUrl());
            }
        }

        return changeSetsToDownload;
    }

    /**
     * Set the downloaded change sets for the view associated with each change set URL
     */
    public void absorbDownloadedChangeSets(Map<String, PlaylistChangeSet> downloadedChangeSets) {

        for (PlaylistViewChanges changes : values()) {
            String changeSetURL = changes.getUrl();
            // Views already downloaded are left alone. A URL missing from the map leaves its view
            // pending, so it is listed again next time.
            if (!changes.isDownloaded() && downloadedChangeSets.containsKey(changeSetURL)) {
                changes.setChanges(downloadedChangeSets.get(changeSetURL));
                changes.setDownloaded(true);
            }
        }
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof PlaylistScreenChanges)) {
            return false;
        }

        PlaylistScreenChanges rhs = (PlaylistScreenChanges) o;

        // Every view must equal the rhs view of the same id. The size check below rules out extra
        // views in rhs.
        for (String viewId : keySet()) {
            if (!get(viewId).equals(rhs.get(viewId))) {
                return false;
            }
        }

        return (keySet().size() == rhs.keySet().size());
    }

    @Override
    public int hashCode() {

        int result = 53;
        // Summed per view, so equal maps hash alike whatever their iteration order.
        for (String viewId : keySet()) {
            result += viewId.hashCode() ^ get(viewId).hashCode();
        }
        return result;
    }

    public void merge(PlaylistScreenChanges canvasUpdateScreenChanges) {

        // A view not yet present gets empty changes stored first, then the update is merged into
        // it.
        for (String viewId : canvasUpdateScreenChanges.keySet()) {
            PlaylistViewChanges canvasUpdateViewChanges = canvasUpdateScreenChanges.get(viewId);
            PlaylistViewChanges existingViewChanges = get(viewId);

            if (existingViewChanges == null) {

                existingViewChanges = new PlaylistViewChanges();
                put(viewId, existingViewChanges);
            }

            existingViewChanges.merge(canvasUpdateViewChanges);
        }
    }
}
