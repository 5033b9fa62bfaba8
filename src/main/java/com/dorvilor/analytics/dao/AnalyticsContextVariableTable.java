/*
 * Table and column names for ARAnalyticsContextVariable, where each row keeps one variable's name,
 * value, scope, type, source and session id.
 */
package com.dorvilor.analytics.dao;

public class AnalyticsContextVariableTable {
	public final static String TABLE_NAME = "ARAnalyticsContextVariable";
	public final static String ID = "_ID";
	public final static String NAME = "Name";
	public final static String VALUE = "Value";
	public final static String SCOPE = "Scope";
	public final static String TYPE = "Type";
	public final static String SOURCE = "Source";
	public final static String SESSION_ID = "SessionID";
}
