/*
 * Holds one parsed playlist: in-code experiment entries, single values, code blocks, the
 * "all_changes" tree of screens and views, and a set of variation ids. Change sets are filled in
 * over several calls. absorbChangeSetsFrom copies over what an older playlist already downloaded,
 * getChangeSetURLsToDownload collects the URLs still missing, and once they are fetched
 * absorbDownloadedChangeSets hands them to each screen. mergeCanvasChanges folds an update into
 * the tree screen by screen, and then view by view. Every getter returns an empty container in
 * place of null, so callers never have to check.
 */
package com.dorvilor.playlist.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Model class mapping to a Playlist for android. When converted to JSON by the API, will match
 * the schema outlined in an Artisan for Android Playlist
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanPlaylist {

  @JsonProperty(value = "in_code")
  private Map<String, ArtisanPlaylistInCodeEntry> inCodeExperiments;

  @JsonProperty(value = "single_values")
  private Map<String, String> powerHookVariables;

  @JsonProperty(value = "code_blocks")
  private Map<String, Map<String, String>> powerHookBlocks;

  @JsonProperty(value = "all_changes")
  private PlaylistCanvasChanges canvasChanges;

  /**
   * Kept as a set in memory, but Jackson ignores this field and reads and writes "variation_ids"
   * as one comma-joined string through getVariationIds and setVariationIds.
   */
  @JsonIgnore
  private Set<String> variationIds;

  /**
   * True unless setValid says otherwise; equals treats a validity mismatch as unequal before it
   * compares anything else.
   */
  private boolean valid = true;

  public Map<String, ArtisanPlaylistInCodeEntry> getInCodeExperiments() {

    // The empty map is built fresh on each call and never stored, so anything put into it is lost;
    // the other null-guarded getters below behave the same way.
    if (inCodeExperiments == null) {
      return new HashMap<String, ArtisanPlaylistInCodeEntry>();
    }

    return inCodeExperiments;
  }

  public void setInCodeExperiments(Map<String, ArtisanPlaylistInCodeEntry> inCodeExperiments) {
    this.inCodeExperiments = inCodeExperiments;
  }

  @JsonIgnore
  public Set<String> getVariationIdSet() {

    if (variationIds == null) {
      return new HashSet<String>();
    }

    return variationIds;
  }
  @JsonIgnore
  public void setVariationIdSet(Set<String> variationIds) {
    this.variationIds = variationIds;
  }

  @JsonProperty(value = "variation_ids")
  public String getVariationIds() {
    String stringVersion = null;
    if (variationIds != null) {
      // Example: the set {"a","b"} joins to "a,b", in the set's iteration order; a null set gives
      // null.
      stringVersion = TextUtils.join(",", variationIds);
    }
    return stringVersion;
  }

  @JsonProperty(value = "variation_ids")
  public void setVariationIds(String value) {
    if (value == null) {
      variationIds = null;
    } else {
      // Example: "a,b,a" splits into a set of {"a","b"}, since duplicates collapse.
      variationIds = new HashSet<String>(Arrays.asList(value.split(",")));
    }
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public Map<String, String> getPowerHookVariables() {

    if (powerHookVariables == null) {
      return new HashMap<String, String>();
    }

    return powerHookVariables;
  }

  public void setPowerHookVariables(Map<String, String> powerHookVariables) {
    this.powerHookVariables = powerHookVariables;
  }

  public Map<String, Map<String, String>> getPowerHookBlocks() {

    if (powerHookBlocks == null) {
      return new HashMap<String, Map<String, String>>();
    }

    return powerHookBlocks;
  }

  public void setPowerHookBlocks(Map<String, Map<String, String>> powerHookBlocks) {
    this.powerHookBlocks = powerHookBlocks;
  }

  public PlaylistCanvasChanges getCanvasChanges() {

    // The field is left null here, so with no changes each loop over the result does nothing, and
    // mergeCanvasChanges must assign the field before adding screens.
    if (canvasChanges == null) {
      return new PlaylistCanvasChanges();
    }

    return canvasChanges;
  }

  /**
   * When downloading changes, need to make sure old change sets (i.e., change sets already
   * successfully downloaded) are added to the new playlist, so they don't get re-downloaded
   */
  public void absorbChangeSetsFrom(ArtisanPlaylist oldPlaylist) {

    // Only screens present in both playlists are touched; screens found only in the old playlist
    // are not carried over.
    for (String screenName : getCanvasChanges().keySet()) {
      PlaylistScreenChanges oldScreenChanges = oldPlaylist.getCanvasChanges().get(screenName);
      if (oldScreenChanges != null) {
        // Looking a screen up through PlaylistCanvasChanges.get also stamps its screen name.
        PlaylistScreenChanges newScreenChanges = getCanvasChanges().get(screenName);
        newScreenChanges.absorbChangesForScreen(oldScreenChanges);
      }
    }
  }

  @JsonIgnore
  public Set<String> getChangeSetURLsToDownload() {

    // The set collapses a URL that several views share into one download.
    Set<String> changeSetUrlsToDownload = new HashSet<String>();
    for (PlaylistScreenChanges screenChanges: getCanvasChanges().values()) {
      changeSetUrlsToDownload.addAll(screenChanges.getChangeSetURLsToDownload());
    }
    return changeSetUrlsToDownload;
  }

  /**
   * Call this after fetching the URLs from getChangeSetURLsToDownload; the map is keyed by URL,
   * and views already downloaded or whose URL is absent stay unchanged.
   */
  public void absorbDownloadedChangeSets(Map<String, PlaylistChangeSet> downloadedChangeSets) {

    for (PlaylistScreenChanges screenChanges: getCanvasChanges().values()) {
      screenChanges.absorbDownloadedChangeSets(downloadedChangeSets);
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

    if (!(o instanceof ArtisanPlaylist)) {
      return false;
    }

    ArtisanPlaylist rhs = (ArtisanPlaylist) o;

    // if one is valid and the other isn't, they're definitely different
    if (isValid() != rhs.isValid()) {
      return false;
    }

    boolean variationIdsEqual = getVariationIdSet().equals(rhs.getVariationIdSet());

    // in-code experiments are compared entry by entry
    boolean inCodeExperimentsEqual;
    Map<String, ArtisanPlaylistInCodeEntry> lhsInCodeExperiments = getInCodeExperiments();
    Map<String, ArtisanPlaylistInCodeEntry> rhsInCodeExperiments = rhs.getInCodeExperiments();

    for (String experimentName : getInCodeExperiments().keySet()) {
      // A key missing on the right side yields null there, so that entry compares unequal.
      if (!lhsInCodeExperiments.get(experimentName).equals(rhsInCodeExperiments.get(experimentName))) {
        return false;
      }
    }

    // Checked after the loop, which matched every left key: equal counts mean the right side holds
    // no extra keys.
    inCodeExperimentsEqual = (lhsInCodeExperiments.keySet().size() == rhsInCodeExperiments.keySet().size());

    boolean powerHookVariablesEqual = getPowerHookVariables().equals(rhs.getPowerHookVariables());
    boolean powerHookBlocksEqual = getPowerHookBlocks().equals(rhs.getPowerHookBlocks());
    boolean canvasChangesEqual = getCanvasChanges().equals(rhs.getCanvasChanges());

    return (inCodeExperimentsEqual && variationIdsEqual && powerHookVariablesEqual && powerHookBlocksEqual && canvasChangesEqual);
  }

  @Override
  public int hashCode() {

    int result = 53;
    // Valid hashes as 0 and invalid as 1.
    result = 37 * result + (isValid() ? 0 : 1);
    // Uses the raw fields rather than the getters, with null counting as 0.
    result = 37 * result + (variationIds == null ? 0 : variationIds.hashCode());
    result = 37 * result + (inCodeExperiments == null ? 0 : inCodeExperiments.hashCode());
    result = 37 * result + (powerHookVariables == null ? 0 : powerHookVariables.hashCode());
    result = 37 * result + (powerHookBlocks == null ? 0 : powerHookBlocks.hashCode());
    result = 37 * result + (canvasChanges == null ? 0 : canvasChanges.hashCode());
    return result;
  }

  public void mergeCanvasChanges(PlaylistCanvasChanges canvasUpdateChanges) {

    // keep merged screens instead of adding them to a throwaway empty map
    if (canvasChanges == null) {
      canvasChanges = new PlaylistCanvasChanges();
    }

    for (String screenName : canvasUpdateChanges.keySet()) {
      PlaylistScreenChanges canvasUpdateScreenChanges = canvasUpdateChanges.get(screenName);
      // Goes through getCanvasChanges, which now returns the field assigned above, so screens
      // added here are kept.
      PlaylistScreenChanges existingScreenChanges = getCanvasChanges().get(screenName);

      if (existingScreenChanges == null) {

        existingScreenChanges = new PlaylistScreenChanges();
        getCanvasChanges().put(screenName, existingScreenChanges);
      }

      // Merging recurses per view, and creates any view changes that are missing.
      existingScreenChanges.merge(canvasUpdateScreenChanges);
    }
  }

  public void setCanvasChanges(PlaylistCanvasChanges canvasChanges) {
    this.canvasChanges = canvasChanges;
  }
}
