/*
 * Implementers supply their bound service. The client manager defaults to the shared singleton, so
 * every bound activity uses the same one.
 */
package com.dorvilor.services;

/**
 * Implemented by every Activity that the SDK binds to: the ArtisanActivity base classes, or a host
 * activity woven with the SDK's aspects.
 */
public interface ArtisanBoundActivity {
    ArtisanService getArtisanService();

    default ArtisanServiceClientManager getServiceClientManager() {
        return ArtisanServiceClientManager.getInstance();
    }
}
