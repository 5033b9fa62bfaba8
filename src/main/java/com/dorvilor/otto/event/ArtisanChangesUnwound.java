package com.dorvilor.otto.event;

/**
 * Event posted whenever view changes have been removed
 */
public class ArtisanChangesUnwound { }
