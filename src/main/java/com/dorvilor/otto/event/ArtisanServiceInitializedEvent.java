package com.dorvilor.otto.event;

import com.dorvilor.services.ArtisanService;

/**
 * Event posted whenever the Artisan service is created and initialized
 */
public class ArtisanServiceInitializedEvent {

  /**
   * The service instance that finished initializing, handed to every subscriber.
   */
  public final ArtisanService service;

  public ArtisanServiceInitializedEvent(ArtisanService service) {
    this.service = service;
  }
}
