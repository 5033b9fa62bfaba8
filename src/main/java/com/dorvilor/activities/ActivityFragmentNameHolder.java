/*
 * Holds the most recently set activity and fragment names in one lazily created instance shared
 * across the process; callers write them through the setters and read them back unchanged, null
 * until first set.
 */
package com.dorvilor.activities;

public class ActivityFragmentNameHolder {
    
    private String currentFragmentName;
    private String currentActivityName;
    
     
    /**
     * The nested holder class is initialised only on the first getInstance call, and class
     * initialisation guarantees INSTANCE is built once.
     */
    private static class ActivityFragmentNameInstanceHolder {
        private static final ActivityFragmentNameHolder INSTANCE = new ActivityFragmentNameHolder();
    }
    
    public static ActivityFragmentNameHolder getInstance() {
        return ActivityFragmentNameInstanceHolder.INSTANCE;
    }
    
     
    public String getCurrentFragmentName() {
        return currentFragmentName;
    }

    public void setCurrentFragmentName(String currentFragmentName) {
        this.currentFragmentName = currentFragmentName;
    }

    public String getCurrentActivityName() {
        return currentActivityName;
    }

    public void setCurrentActivityName(String currentActivityName) {
        this.currentActivityName = currentActivityName;
    }
}
