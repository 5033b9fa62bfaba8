/*
 * A tracking session that both Java serialization and Jackson can carry; Jackson maps the
 * sessionId, createdDate and arAnalyticsEvents fields by their annotated names.
 */
package com.dorvilor.trackevent;

import android.content.Context;

import com.dorvilor.analytics.AnalyticsEvent;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class Session implements Serializable {

	private static final long serialVersionUID = -5056561995671282268L;

	/**
	 * Stays -1 until setSessionDBKey assigns a value.
	 */
	private int sessionDBKey = -1;
	
	@JsonProperty("sessionId")
	private String sessionId;
	
	@JsonProperty("createdDate")
	private long createdDate;

	@JsonProperty("arAnalyticsEvents")
	private List<AnalyticsEvent> arAnalyticsEvents;

	/**
	 * The no-argument form leaves sessionId null and createdDate 0, for deserializers that fill
	 * the fields afterwards.
	 */
	public Session() {
		
	}
	
	public Session(Context c, String uuid) {
		sessionId = uuid;
		// Creation time is in epoch milliseconds, taken at construction.
		createdDate  = System.currentTimeMillis();
	}
	
	public int getSessionDBKey() {
		return sessionDBKey;
	}

	public void setSessionDBKey(int sessionDBKey) {
		this.sessionDBKey = sessionDBKey;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionID) {
		this.sessionId = sessionID;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}
	
	public String toString() {
		// Only the id is shown, so a session from the no-argument constructor prints as Session
		// ID: null.
		return "Session ID: " + sessionId;
	}

	public List<AnalyticsEvent> getArAnalyticsEvents() {
		return arAnalyticsEvents;
	}

	public void setArAnalyticsEvents(List<AnalyticsEvent> arAnalyticsEvents) {
		this.arAnalyticsEvents = arAnalyticsEvents;
	}

}
