/*
 * Two backends an analytics log can target: SQLite or file.
 */
package com.dorvilor.analytics.dao;

public enum AnalyticsLogType {
	SQLITE,
	FILE
}
