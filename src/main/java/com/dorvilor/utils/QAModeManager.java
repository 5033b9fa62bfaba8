/*
 * Holds one lazily created shared instance that carries a QA-mode flag, on by default, and three
 * string-to-string maps that callers store and read back through accessors. getInstance creates
 * the instance on its first call and returns that same object on every later call. The maps stay
 * null until a setter assigns them. Getters return the stored map object itself, so a change made
 * through a returned map is seen by every holder of the instance.
 */
package com.dorvilor.utils;

import java.util.HashMap;

public class QAModeManager
{
    /**
     * Null until setAlternativesForViewIds is called; the same holds for the two maps below.
     */
    private HashMap<String, String> alternativesForViewIds;
    private HashMap<String, String> testIDForViews;
    private HashMap<String, String> viewWithQAChanges;

    /**
     * The first call creates the instance and stores it in arQAModeManager; later calls return
     * that stored object.
     */
    public static QAModeManager getInstance()
    {
        if (arQAModeManager == null)
        {
            arQAModeManager = new QAModeManager();
        }

        return arQAModeManager;
    }

    /**
     * Starts true, so QA mode counts as enabled until setQAModeEnabled(false) is called.
     */
    private boolean isQAModeEnabled = true;

    public static final String USER_DEFAULTS_KEY = "ARTISAN";

    /**
     * Null until the first getInstance call.
     */
    private static QAModeManager arQAModeManager;

    public boolean resetQAMode()
    {
        return false;
    }

    /**
     * @return the isQAModeEnabled
     */
    public boolean isQAModeEnabled() {
        return isQAModeEnabled;
    }

    public Object alternativesForViewIDs() {
        return null;
    }

    public void setResetQAMode(boolean b)
    {
    }

    public void setQAModeEnabled(boolean isQAModeEnabled)
    {
        this.isQAModeEnabled = isQAModeEnabled;
    }

    public HashMap<String, String> getAlternativesForViewIds()
    {
        return alternativesForViewIds;
    }

    public void setAlternativesForViewIds(HashMap<String, String> alternativesForViewIds)
    {
        this.alternativesForViewIds = alternativesForViewIds;
    }

    public HashMap<String, String> getTestIDForViews()
    {
        return testIDForViews;
    }

    public void setTestIDForViews(HashMap<String, String> testIDForViews)
    {
        this.testIDForViews = testIDForViews;
    }

    public HashMap<String, String> getViewWithQAChanges()
    {
        return viewWithQAChanges;
    }

    public void setViewWithQAChanges(HashMap<String, String> viewWithQAChanges)
    {
        this.viewWithQAChanges = viewWithQAChanges;
    }

}
