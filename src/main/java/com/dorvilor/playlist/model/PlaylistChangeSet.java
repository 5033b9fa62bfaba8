/*
 * Holds one downloaded change set: the URL it came from and a map from view property name to the
 * value to set. merge adds an update's properties on top of the current ones, so equal names are
 * overwritten. equals compares the URL and then the properties one by one.
 */
package com.dorvilor.playlist.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * An individual container mapping to a Playlist "change_set" object.  Key is the view property
 * name. Value is the value to be set at that property.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistChangeSet {

  @JsonProperty(value = "uploaded_url")
  private String url;

  @JsonProperty(value = "view_changes")
  private Map<String, PlaylistChangeSetValue> propertyValues;

  public String getUrl() {
    return url;
  }

  public Map<String, PlaylistChangeSetValue> getPropertyValues() {

    if (propertyValues == null) {
      return new HashMap<String, PlaylistChangeSetValue>();
    }

    return propertyValues;
  }

  public void setPropertyValues(Map<String, PlaylistChangeSetValue> propertyValues) {
    this.propertyValues = propertyValues;
  }

  @Override
  public boolean equals(Object o) {

    if (o == null) {
      return false;
    }

    if (o == this) {
      return true;
    }

    if (!(o instanceof PlaylistChangeSet)) {
      return false;
    }

    PlaylistChangeSet rhs = (PlaylistChangeSet) o;

    // Two null URLs count as equal.
    boolean urlsEqual = (url == null) ? (rhs.getUrl() == null) : url.equals(rhs.getUrl());

    for (String property : getPropertyValues().keySet()) {
      if (!getPropertyValues().get(property).equals(rhs.getPropertyValues().get(property))) {
        return false;
      }
    }

    // Checked after every left property has matched, so equal counts rule out extra properties on
    // the right.
    boolean sameNumberOfProperties = (getPropertyValues().keySet().size() == rhs.getPropertyValues().keySet().size());

    return (urlsEqual && sameNumberOfProperties);
  }

  @Override
  public int hashCode() {

    int result = 53;
    result = 37 * result + (url == null ? 0 : url.hashCode());
    result = 37 * result + (propertyValues == null ? 0 : propertyValues.hashCode());

    return result;
  }

  public void merge(PlaylistChangeSet canvasUpdateChanges) {

    Map<String, PlaylistChangeSetValue> canvasUpdatePropertyValues = canvasUpdateChanges.getPropertyValues();

    // Only the first merge into an empty set adopts the update's URL; later merges keep that URL.
    if (propertyValues == null) {
      propertyValues = new HashMap<String, PlaylistChangeSetValue>();
      setUrl(canvasUpdateChanges.getUrl());
    }

    // Example: {text:A} merged with {text:B, color:C} becomes {text:B, color:C}, so updated names
    // win.
    propertyValues.putAll(canvasUpdatePropertyValues);
  }

  private void setUrl(String url) {
    this.url = url;
  }
}
