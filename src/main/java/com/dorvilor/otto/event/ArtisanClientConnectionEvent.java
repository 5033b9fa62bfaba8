package com.dorvilor.otto.event;

import android.app.Activity;

/**
 * Event posted to indicate the Artisan client has connected
 */
public class ArtisanClientConnectionEvent {

  /**
   * The activity tied to this connection, handed to every subscriber.
   */
  public final Activity activity;

  public ArtisanClientConnectionEvent(Activity activity) {
    this.activity = activity;
  }
}
