/*
 * Keeps profile variables in an insertion-ordered map that mirrors one JSON string in shared
 * preferences. The constructor loads that string, every write rebuilds and saves the whole map,
 * and reads hand out copies. Mutations lock on the instance and post their Otto event only after
 * releasing the lock, so subscribers never run while it is held.
 */
package com.dorvilor.profile;

import android.content.Context;

import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.UserProfileClearedEvent;
import com.dorvilor.otto.event.UserProfileUpdatedEvent;
import com.dorvilor.otto.event.UserProfileVariableClearedEvent;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.ArtisanSharedPreference;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user profile of this install, written by ArtisanProfileManager once the service is set: each
 * variable's value, type and source, kept in the SDK's shared preferences. Every analytics event
 * carries the profile as INSTALL-scoped variables.
 */
public class UserProfileManager {
    /**
     * Preference key for the whole profile: one JSON object keyed by variable name, each entry
     * holding value, type and source.
     */
    private static final String PROFILE = "ARTISAN_USER_PROFILE";

    private final ArtisanSharedPreference preferences;
    /**
     * Guarded by this. Re-putting an existing name keeps its original position, so order is that
     * of first declaration.
     */
    private final Map<String, AnalyticsVariable> variables = new LinkedHashMap<String, AnalyticsVariable>();

    public UserProfileManager(Context context) {
        preferences = new ArtisanSharedPreference(context);
        try {
            // A missing key reads as "{}", which gives an empty profile on first run.
            JSONObject saved = new JSONObject(preferences.getStringFromSharedPreference(PROFILE, "{}"));
            for (Iterator<String> names = saved.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject v = saved.getJSONObject(name);
                // The isNull check keeps a stored JSON null as a Java null, matching how save
                // writes it; it is also true when the value key is absent.
                variables.put(name, new AnalyticsVariable(name, v.isNull("value") ? null : v.getString("value"),
                        VariableScope.INSTALL, VariableType.valueOf(v.getString("type")), VariableSource.valueOf(v.getString("source"))));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A bad entry stops loading at that point: earlier entries stay and later ones are
            // dropped. The next save then overwrites the stored string with only what was loaded.
            ArtisanDebug.e("Could not read the saved user profile: " + e);
        }
    }

    /**
     * Declares the variable; a given value is written, while a null one keeps the value it had.
     */
    public void registerVariable(String name, String value, VariableType type, VariableSource source) {
        synchronized (this) {
            AnalyticsVariable old = variables.get(name);
            // Example: a variable saved as "gold" and re-registered with a null value keeps "gold"
            // but takes the new type and source. An unknown name is stored with a null value.
            put(name, value == null && old != null ? old.getValue() : value, type, source);
        }
        EventBus.post(new UserProfileUpdatedEvent());
    }

    public void setVariable(String name, String value, VariableType type, VariableSource source) {
        synchronized (this) {
            // Unlike registerVariable, a null value here erases the stored value.
            put(name, value, type, source);
        }
        EventBus.post(new UserProfileUpdatedEvent());
    }

    public void clearAll() {
        synchronized (this) {
            // Saving the empty map writes "{}", so the cleared profile also holds after a restart.
            variables.clear();
            save();
        }
        EventBus.post(new UserProfileClearedEvent());
    }

    /**
     * Clears the variable's value and keeps it registered; notify posts the cleared event.
     */
    public void clearVariable(String name, boolean notify) {
        synchronized (this) {
            AnalyticsVariable old = variables.get(name);
            // Unknown names change nothing, but the cleared event is still posted for them when
            // notify is set.
            if (old != null) {
                put(name, null, old.getType(), old.getSource());
            }
        }
        if (notify) {
            EventBus.post(new UserProfileVariableClearedEvent(name));
        }
    }

    /**
     * The profile as INSTALL-scoped analytics variables, new objects on each call.
     */
    public synchronized List<AnalyticsVariable> getAnalyticsVariables() {
        // The method is synchronized, so the map is copied while no writer can change it, and
        // callers can use the list without locking.
        List<AnalyticsVariable> list = new ArrayList<AnalyticsVariable>();
        for (AnalyticsVariable v : variables.values()) {
            list.add(new AnalyticsVariable(v.getName(), v.getValue(), VariableScope.INSTALL, v.getType(), v.getSource()));
        }
        return list;
    }

    /**
     * Callers hold the lock. Every put rewrites the full profile to preferences, so its cost grows
     * with the profile size.
     */
    private void put(String name, String value, VariableType type, VariableSource source) {
        variables.put(name, new AnalyticsVariable(name, value, VariableScope.INSTALL, type, source));
        save();
    }

    private void save() {
        JSONObject json = new JSONObject();
        try {
            for (AnalyticsVariable v : variables.values()) {
                JSONObject o = new JSONObject();
                // Writing JSONObject.NULL keeps an explicit value key for a cleared variable; the
                // constructor reads it back as null.
                o.put("value", v.getValue() == null ? JSONObject.NULL : v.getValue());
                o.put("type", v.getType().name());
                o.put("source", v.getSource().name());
                json.put(v.getName(), o);
            }
        } catch (JSONException e) {
            ArtisanDebug.e("Could not save the user profile: " + e);
            // On a JSON error nothing is written, so preferences keep the previous profile while
            // the map already holds the new one.
            return;
        }
        preferences.setStringOnSharedPreference(PROFILE, json.toString());
    }
}
