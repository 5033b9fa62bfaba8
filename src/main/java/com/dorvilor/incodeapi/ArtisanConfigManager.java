/*
 * Holds string configuration values by id in one lazily created instance. An id must be registered
 * with a default before it can be read or changed. Registering a duplicate is logged and ignored.
 * An unknown id reads as an empty string, and writes to it are logged and dropped.
 */
package com.dorvilor.incodeapi;

import com.dorvilor.utils.ArtisanDebug;

import java.util.HashMap;

public class ArtisanConfigManager {

    private HashMap<String, String> configurationHash = new HashMap<String, String>();
    /**
     * Keeps the value given at registration, because setValueForConfigurationById changes only
     * configurationHash.
     */
    private HashMap<String, String> configurationDefaultHash = new HashMap<String, String>();

    private ArtisanConfigManager() {
    }

    /**
     * INSTANCE is created on the first getInstance call, and Java class initialisation creates it
     * once.
     */
    private static class ARConfigManagerInstanceHolder {
        private static final ArtisanConfigManager INSTANCE = new ArtisanConfigManager();
    }

    public static ArtisanConfigManager getInstance() {
        return ARConfigManagerInstanceHolder.INSTANCE;
    }

    public static void registerConfigurationWithId(String configurationId, String defaultValue) {
        // The first registration wins: a later call with another default leaves the stored value
        // unchanged.
        if(getInstance().configurationHash.containsKey(configurationId)) {
            ArtisanDebug.e("", String.format("Attempt to register duplicate Artisan configuration : %s", configurationId));
        }
        else {
            getInstance().configurationHash.put(configurationId, defaultValue);
            getInstance().configurationDefaultHash.put(configurationId, defaultValue);
        }
    }

    public static String getValueForConfigurationById(String configurationId) {
        if(getInstance().configurationHash.containsKey(configurationId)) {
            return getInstance().configurationHash.get(configurationId);
        }
        else {
            // An unknown id gives "" rather than null, but a registered id whose default was null
            // still returns null.
            return "";
        }
    }

    public static void setValueForConfigurationById(String configurationId, String value) {
        if(getInstance().configurationHash.containsKey(configurationId)) {
        	getInstance().configurationHash.put(configurationId, value);
        }
        else {
            ArtisanDebug.e("", String.format("configuration id %s not available in hash", configurationId));
        }
    }
}
