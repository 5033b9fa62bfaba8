package com.dorvilor.otto.event;

import com.dorvilor.powerhooks.ArtisanPowerHookVariable;

/**
 * Event object that is emitted each time a power hook variable is updated
 */
public class PowerHookVariableUpdatedEvent {

    private ArtisanPowerHookVariable variable;

    /**
     * Keeps a reference to the given variable, so later changes to that variable show through
     * getArtisanPowerHookVariable().
     */
    public PowerHookVariableUpdatedEvent(ArtisanPowerHookVariable variable) {
        super();
        this.variable = variable;
    }

    /**
     * The power hook variable that just got changed
     */
    public ArtisanPowerHookVariable getArtisanPowerHookVariable() {
        return variable;
    }
}
