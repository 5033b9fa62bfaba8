/*
 * Describes the experiment behind one power hook. The constructor records the hook's id, dates and
 * experiment id, then enriches the record from the experiments the manager currently reports.
 * isRunning repeats PowerHook's UTC window check on the dates captured at construction. equals,
 * hashCode and toString build on those captured values.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ExperimentDetails;
import com.dorvilor.incodeapi.VariationDetails;

import java.util.Date;

public class PowerHookExperimentDetails
        extends ExperimentDetails {

    private static final String POWER_HOOK_EXPERIMENT_TYPE = "powerhook";

    private final String hookId;
    private final Date start;
    private final Date end;

    /**
     * The dates and experiment id are captured once, so later changes to the PowerHook do not show
     * up here.
     */
    protected PowerHookExperimentDetails(String hookId, PowerHook powerHook) {
        this.hookId = hookId;
        this.start = powerHook.getStart();
        this.end = powerHook.getEnd();
        this.experimentId = powerHook.getExperimentId();
        // Stays "powerhook" unless a manager entry with the same experiment id is found below.
        this.experimentType = POWER_HOOK_EXPERIMENT_TYPE;

        //set current experiment details present in the manager
        for( ExperimentDetails details : ArtisanExperimentManager.getCurrentExperimentDetails() ) {
            // A null experimentId matches nothing. If several entries share the id, the last one
            // wins. The variation id comes from the hook and the variation name from the manager's
            // entry.
            if( experimentId != null && experimentId.equals(details.getExperimentId()) ) {
                experimentName = details.getExperimentName();
                experimentType = details.getExperimentType();
                variationDetails = new VariationDetails(powerHook.getVariationId(), details.getCurrentVariationName());
            }
        }
    }

    public String getHookId() {
        return hookId;
    }

    /**
     * Exclusive bounds as in PowerHook: with start 10:00 and end 12:00 UTC, 11:00 is running,
     * while 10:00 and 12:00 are not.
     */
    public boolean isRunning() {
        Date now = ArtisanExperimentManager.getNowUTC();
        if( end == null || start == null ) {
            return false;
        }

        if( now.after(start) && now.before(end) ) {
            return true;
        } else {
            return false;
        }
    }

    public Date getExperimentStartDate() {
        return start;
    }

    public Date getExperimentEndDate() {
        return end;
    }

    /**
     * Covers the same five fields as equals. experimentName and experimentType are left out of
     * both, so records differing only in those compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((end == null) ? 0 : end.hashCode());
        result = (prime * result) + ((experimentId == null) ? 0 : experimentId.hashCode());
        result = (prime * result) + ((hookId == null) ? 0 : hookId.hashCode());
        result = (prime * result) + ((start == null) ? 0 : start.hashCode());
        result = (prime * result) + ((variationDetails == null) ? 0 : variationDetails.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        PowerHookExperimentDetails other = (PowerHookExperimentDetails) obj;
        if( end == null ) {
            if( other.end != null ) {
                return false;
            }
        } else if( !end.equals(other.end) ) {
            return false;
        }
        if( experimentId == null ) {
            if( other.experimentId != null ) {
                return false;
            }
        } else if( !experimentId.equals(other.experimentId) ) {
            return false;
        }
        if( hookId == null ) {
            if( other.hookId != null ) {
                return false;
            }
        } else if( !hookId.equals(other.hookId) ) {
            return false;
        }
        if( start == null ) {
            if( other.start != null ) {
                return false;
            }
        } else if( !start.equals(other.start) ) {
            return false;
        }
        if( variationDetails == null ) {
            if( other.variationDetails != null ) {
                return false;
            }
        } else if( !variationDetails.equals(other.variationDetails) ) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Calls isRunning, so the text depends on the time it is built.
        return "PowerHookExperimentDetails [hookId=" + hookId + ", experimentName=" + experimentName + ", experimentId=" + experimentId
                + ", experimentType=" + experimentType + ", variationId=" + this.getCurrentVariationId() + ", variationName="
                + this.getCurrentVariationName() + ", isRunning=" + this.isRunning() + "]";
    }
}
