/*
 * Four value kinds an analytics variable can be typed as.
 */
package com.dorvilor.analytics;

public enum VariableType {
	STRING,
	DATETIME,
	FLOAT,
	GEOLOCATION;
}
