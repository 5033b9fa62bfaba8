/*
 * Serializable, cloneable record of one analytics variable: a name and string value tagged with
 * scope, type and source, plus an optional list of sessions that Jackson maps under the JSON key
 * sessions. Managers build these to attach to events, and toHashMap flattens one into string
 * pairs.
 */
package com.dorvilor.analytics;

import com.dorvilor.trackevent.Session;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class AnalyticsVariable implements Cloneable, Serializable {

	private static final long serialVersionUID = 4411245813537009617L;

	private String name;
	private String value;
	private VariableScope scope;
	private VariableType type;
	private VariableSource source;
	
	/**
	 * Null unless set; it appears in neither toString nor toHashMap.
	 */
	@JsonProperty("sessions")
	private List<Session> sessions;

	public List<Session> getSessions() {
		return sessions;
	}

	public void setSessions(List<Session> sessions) {
		this.sessions = sessions;
	}

    /**
     * Fields are stored as given, with no checks; value stays a string even when type is FLOAT or
     * GEOLOCATION.
     */
    public AnalyticsVariable(String name, String value, VariableScope scope,
                             VariableType type, VariableSource source) {
        this.name = name;
        this.value = value;
        this.scope = scope;
        this.type = type;
        this.source = source;
    }

    /**
     * Leaves every field null until the setters fill them.
     */
    public AnalyticsVariable() {
        //default constructor
    }

    @Override
    public String toString() {
        return "ARAnalyticsVariable name: " + this.name +
                " value: " + this.value +
                " scope: " + this.scope +
                " type: " + this.type +
                " source: " + this.source;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public VariableScope getScope() {
        return scope;
    }

    public void setScope(VariableScope scope) {
        this.scope = scope;
    }

    public VariableType getType() {
        return type;
    }

    public void setType(VariableType type) {
        this.type = type;
    }

    public VariableSource getSource() {
        return source;
    }

    public void setSource(VariableSource source) {
        this.source = source;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy, so the sessions list is shared with the original.
		return super.clone();
    }

    public HashMap<String, String> toHashMap(){
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("name", this.name);
        hashMap.put("value", this.value);
        // scope, type and source must be set before this call, as toString is called on each; name
        // and value may be null.
        hashMap.put("scope", this.scope.toString());
        hashMap.put("type", this.type.toString());
        hashMap.put("source", this.source.toString());
        return hashMap;
    }

}
