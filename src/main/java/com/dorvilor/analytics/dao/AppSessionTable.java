/*
 * Column names for ARAppSession: session id, creation date, active flag, agent, and latitude and
 * longitude kept in separate columns.
 */
package com.dorvilor.analytics.dao;

public class AppSessionTable {
	public final static String TABLE_NAME = "ARAppSession";
	public final static String ID = "_ID";
	public final static String SESSION_ID = "Session_ID";
	public final static String CREATEDDATE = "CreatedDate";
	public final static String ACTIVE = "Active";
	public final static String LATLOCATION = "LatLocation";
	public final static String LONLOCATION = "LonLocation";
	public final static String AGENT = "Agent";
}
