package com.dorvilor.otto.event;

/**
 * Event sent to notify that the user profile of this specific user variable was cleared.
 *
 */
public class UserProfileVariableClearedEvent {

    private String clearedVariable;

    /**
     * Stores the variable name as given; a null or empty name is not rejected.
     */
    public UserProfileVariableClearedEvent(String clearedVariable) {
        super();
        this.clearedVariable = clearedVariable;
    }

    /**
     * The variable that was just cleared
     */
    public String getClearedVariable() {
        return clearedVariable;
    }
}
