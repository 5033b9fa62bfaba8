/*
 * Column names for the ARAnalyticsEvent table. Each stored event row carries install, app, session
 * and version identifiers, a timestamp and a submitted flag. It also holds the event's type, view
 * type, location, screen, action, type and value fields.
 */
package com.dorvilor.analytics.dao;

/**
 * 개별 Event을 저장하기 위해 사용되는 table
 * 
 */
public class AnalyticsEventTable {
	public final static String TABLE_NAME = "ARAnalyticsEvent";
	public final static String ID = "_ID";
	public final static String INSTALL = "Install";
	public final static String APPID = "AppID";
	public final static String EVENT = "Event";
	public final static String TIMESTAMP = "TimeStamp";
	public final static String SESSION = "Session_ID";
	public final static String SUBMITTED = "Submitted";
	public final static String EVENT_TYPE = "EventType";
	public final static String VIEW_TYPE = "ViewType";
	public final static String LOCATION = "Location";
	public final static String SCREEN = "Screen";
	public final static String ACTION = "Action";
	public final static String TYPE = "Type";
	public final static String VALUE = "Value";
	public final static String VERSION_NUMBER = "VersionNumber";

}
