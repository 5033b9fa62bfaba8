/*
 * Lists the widget kinds a view is classified into before its analytics event is built.
 */
package com.dorvilor.trackevent;

public enum VIEW_TYPE {

  BUTTON,
  TEXT_VIEW,
  EDIT_TEXT,
  CHECK_BOX,
  RADIO_BUTTON,
  CHECKED_TEXT_VIEW,
  SEEK_BAR,
  TOGGLE_BUTTON,
  WEB_VIEW,
  IMAGE_VIEW,
  PROGRESS_BAR,
  ABS_LIST_VIEW,
  UNKNOWN_VIEW,
  RATING_BAR,
  /**
   * Chosen for Switch views on Ice Cream Sandwich and above; other kinds go to gingerbread
   * handling.
   */
  SWITCH,
  DRAWER_LAYOUT,
  IMAGE_BUTTON
}
