package com.dorvilor.otto.event;

/**
 * Event posted whenever view changes have been applied
 */
public class ArtisanChangesApplied { }
