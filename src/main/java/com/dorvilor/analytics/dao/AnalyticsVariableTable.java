/*
 * Link table names joining a stored event's id to a variable's id.
 */
package com.dorvilor.analytics.dao;

public class AnalyticsVariableTable {
	public final static String TABLE_NAME = "ARAnalyticsVariable";
	public final static String ID = "_ID";
	public final static String EVENT_ID = "Event_ID";
	public final static String VARIABLE_ID = "Variable_ID";
}
