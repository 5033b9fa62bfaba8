/*
 * Holds one "in_code" experiment entry: its value, its variation id and an optional start and end
 * date, all filled by Jackson from the field annotations. equals and hashCode look at the same
 * four fields, so entries can serve as map values that are compared in ArtisanPlaylist.equals.
 */
package com.dorvilor.playlist.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A representation of a single "in-code" entry as defined by Artisan for Android Playlist. When
 * parsed, fits the JSON schema outlined there.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanPlaylistInCodeEntry {

  @JsonProperty(value = "value")
  private String variant;

  @JsonProperty(value = "variation_id")
  private String variationId;

  /**
   * There are no setters for the dates; Jackson sets them straight from the annotated fields.
   */
  @JsonProperty(value = "start_date")
  private Date startDate;

  @JsonProperty(value = "end_date")
  private Date endDate;


  public String getVariant() {
    return variant;
  }

  public void setVariant(String variant) {
    this.variant = variant;
  }

  public String getVariationId() {
    return variationId;
  }

  public void setVariationId(String variationId) {
    this.variationId = variationId;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  @Override
  public boolean equals(Object o) {

    if (o == null) {
      return false;
    }

    if (o == this) {
      return true;
    }

    if (!(o instanceof ArtisanPlaylistInCodeEntry)) {
      return false;
    }

    ArtisanPlaylistInCodeEntry rhs = (ArtisanPlaylistInCodeEntry) o;

    // Each field is compared null-safely, e.g. null/null is equal, while null/"x" and "x"/null are
    // not.
    boolean variantsEqual = bothNullOrEqual(variant, rhs.getVariant());
    boolean variationIdsEqual = bothNullOrEqual(variationId, rhs.getVariationId());
    boolean startDatesEqual = bothNullOrEqual(startDate, rhs.getStartDate());
    boolean endDatesEqual = bothNullOrEqual(endDate, rhs.getEndDate());

    return (variantsEqual && variationIdsEqual && startDatesEqual && endDatesEqual);
  }

  private boolean bothNullOrEqual(Object lhs, Object rhs) {
    // The null check comes first, so equals is only called on a non-null left value.
    return (lhs == null && rhs == null) || (lhs != null && lhs.equals(rhs));
  }

  @Override
  public int hashCode() {

    // Hashes the same four fields that equals compares, with null as 0, so equal entries hash
    // alike.
    int result = 53;
    result = 37 * result + (variationId == null ? 0 : variationId.hashCode());
    result = 37 * result + (variant == null ? 0 : variant.hashCode());
    result = 37 * result + (startDate == null ? 0 : startDate.hashCode());
    result = 37 * result + (endDate == null ? 0 : endDate.hashCode());
    return result;
  }
}
