/*
 * Holds one analytics event as a plain mutable bean. Producers fill it field by field, through the
 * setters or the two-argument constructor, and then hand it on whole. Nothing here checks or
 * derives any field. The only value set automatically is the timestamp taken by the two-argument
 * constructor.
 */
package com.dorvilor.analytics;

import com.dorvilor.trackevent.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One analytics event: what happened (category, action, label, control, control event), where
 * (location), when (timeStamp), in which session, with its variables. Sent in broadcasts as a
 * Serializable extra and stored by AnalyticsDao.
 */
public class AnalyticsEvent implements Serializable {

	/**
	 * A fixed version id keeps instances written by one build readable by another, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Serializing the event also serializes the session and each variable, so writing fails with
	 * NotSerializableException if either of those types is not Serializable.
	 */
	private Session session;
	private long timeStamp;
	private String category;
	private String action;
	private String label;
	private String control;
	private String controlEvent;
	private String type;
	private String location;
	private int viewPosition;
	/**
	 * Starts as an empty list, so getAnalyticsVariables returns null only after
	 * setAnalyticsVariables has been given null.
	 */
	private List<AnalyticsVariable> analyticsVariables = new ArrayList<>();

	/**
	 * Leaves timeStamp at 0 until setTimeStamp is called, as Product.send does right after using
	 * this constructor.
	 */
	public AnalyticsEvent() {
	}

	/**
	 * An event of the given type and category, stamped now.
	 */
	public AnalyticsEvent(String type, String category) {
		this.type = type;
		this.category = category;
		this.timeStamp = System.currentTimeMillis();
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public Session getSession() { return session; }
	public void setSession(Session session) { this.session = session; }

	public long getTimeStamp() { return timeStamp; }
	public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }

	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }

	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }

	public String getControl() { return control; }
	public void setControl(String control) { this.control = control; }

	public String getControlEvent() { return controlEvent; }
	public void setControlEvent(String controlEvent) { this.controlEvent = controlEvent; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }

	public void setViewPosition(int viewPosition) { this.viewPosition = viewPosition; }

	public List<AnalyticsVariable> getAnalyticsVariables() { return analyticsVariables; }
	public void setAnalyticsVariables(List<AnalyticsVariable> analyticsVariables) { this.analyticsVariables = analyticsVariables; }

	@Override
	public String toString() {
		// Leaves out id, session and variables, so two events that differ only in those fields
		// print the same text.
		return "AnalyticsEvent type: " + type + " category: " + category + " action: " + action
				+ " label: " + label + " control: " + control + " controlEvent: " + controlEvent
				+ " location: " + location + " timeStamp: " + timeStamp;
	}
}
