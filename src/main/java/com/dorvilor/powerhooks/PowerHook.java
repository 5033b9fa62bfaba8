/*
 * Base for power hooks, holding experiment scheduling data mapped from JSON: a start and end date
 * plus variation and experiment ids. isRunning compares those dates with the manager's current UTC
 * time. Subclasses in the package read and write the fields directly, for example when copying,
 * and equals and hashCode cover exactly these four fields.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Jackson's JsonFilter means serializing any instance needs a filter named "PlaylistFilter" in the
 * mapper's filter provider, or serialization fails.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonFilter("PlaylistFilter")
public class PowerHook {

    @JsonProperty("start_date")
    Date start;

    @JsonProperty("end_date")
    Date end;

    @JsonProperty("variation_id")
    String variationId = new String();

    @JsonProperty("experiment_name")
    String experimentId;

    // true only while the current UTC time lies between start and end
    @JsonIgnore
    public boolean isRunning() {
        Date now = ArtisanExperimentManager.getNowUTC();
        // A hook missing either date is treated as never running.
        if( end == null || start == null ) {
            return false;
        }

        // Both bounds are exclusive: a "now" exactly equal to start or end gives false.
        if( now.after(start) && now.before(end) ) {
            return true;
        } else {
            return false;
        }
    }

    public Date getStart() {
        return start;
    }

    protected void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    protected void setEnd(Date end) {
        this.end = end;
    }

    public String getVariationId() {
        return variationId;
    }

    protected void setVariationId(String variationId) {
        this.variationId = variationId;
    }

    public String getExperimentId() {
        return experimentId;
    }

    protected void setExperimentId(String experimentId) {
        this.experimentId = experimentId;
    }

    /**
     * Copies only the four experiment fields, sharing references, so another hook's schedule can
     * be taken over without touching subclass data.
     */
    protected void copyFields(PowerHook hook) {
        this.start = hook.start;
        this.end = hook.end;
        this.experimentId = hook.experimentId;
        this.variationId = hook.variationId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((end == null) ? 0 : end.hashCode());
        result = (prime * result) + ((experimentId == null) ? 0 : experimentId.hashCode());
        result = (prime * result) + ((start == null) ? 0 : start.hashCode());
        result = (prime * result) + ((variationId == null) ? 0 : variationId.hashCode());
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
        // Uses instanceof, so any subclass instance can pass here; subclasses add their own class
        // checks on top.
        if( !(obj instanceof PowerHook) ) {
            return false;
        }
        PowerHook other = (PowerHook) obj;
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
        if( start == null ) {
            if( other.start != null ) {
                return false;
            }
        } else if( !start.equals(other.start) ) {
            return false;
        }
        if( variationId == null ) {
            if( other.variationId != null ) {
                return false;
            }
        } else if( !variationId.equals(other.variationId) ) {
            return false;
        }
        return true;
    }

}
