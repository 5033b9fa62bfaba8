/*
 * Three registration callbacks an application implements; ArtisanApplication supplies empty ones.
 */
package com.dorvilor.application;

public interface ArtisanRegisteredApplication {
    void registerPowerhooks();
    void registerInCodeExperiments();
    void registerUserProfileVariables();
}
