package com.dorvilor.otto.event;

import android.app.Activity;

/**
 * Event posted to indicate the Artisan client has disconnected
 */
public class ArtisanClientDisconnectionEvent {

  /**
   * The activity tied to this disconnection, handed to every subscriber.
   */
  public final Activity activity;

  public ArtisanClientDisconnectionEvent(Activity activity) {
    this.activity = activity;
  }
}
