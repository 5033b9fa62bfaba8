package com.dorvilor.playlist.model;

import java.util.HashMap;

/**
 * An individual container mapping to the top-level of changes of a Playlist "all_changes"
 * object.  Key is the screen name. Value is the changes for that screen.
 *
 * Looking up a screen through get() also sets its screen name.
 *
 */
public class PlaylistCanvasChanges extends HashMap<String, PlaylistScreenChanges> {

  private static final long serialVersionUID = -1247912565092036489L;

  /**
   * The key must be a String. Every successful lookup stamps the screen name, including lookups
   * made by equals, hashCode and merge.
   */
  @Override
  public PlaylistScreenChanges get(Object key) {
    PlaylistScreenChanges screen = super.get(key);
    if (screen != null) {
      screen.setScreenName((String) key);
    }
    return screen;
  }

  @Override
  public boolean equals(Object o) {

    if (o == null) {
      return false;
    }

    if (o == this) {
      return true;
    }

    if (!(o instanceof PlaylistCanvasChanges)) {
      return false;
    }

    PlaylistCanvasChanges rhs = (PlaylistCanvasChanges) o;

    boolean sameNumberOfChanges = (keySet().size() == rhs.keySet().size());

    // Every screen here must equal the rhs screen of the same name. The size check then rules out
    // extra screens in rhs.
    for (String screenName : keySet()) {
      if (!get(screenName).equals(rhs.get(screenName))) {
        return false;
      }
    }
    return sameNumberOfChanges;
  }

  @Override
  public int hashCode() {

    int result = 53;

    // Summed per screen, so equal maps hash alike whatever their iteration order.
    for (String screenName : keySet()) {
      result += screenName.hashCode() ^ get(screenName).hashCode();
    }

    return result;
  }
}
