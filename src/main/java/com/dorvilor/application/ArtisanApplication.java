/*
 * Application base with empty registration hooks, so a subclass overrides only those it needs.
 */
package com.dorvilor.application;

import android.app.Application;

public class ArtisanApplication extends Application implements
        ArtisanRegisteredApplication {

    @Override
    public void registerPowerhooks() {
    }

    @Override
    public void registerInCodeExperiments() {
    }

    @Override
    public void registerUserProfileVariables() {
    }
}
