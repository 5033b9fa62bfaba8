/*
 * Jackson maps a JSON object of property entries into properties. The map starts empty, so a class
 * entry without properties lists none instead of leaving the field null.
 */
package com.dorvilor.reverseengineering.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The editable properties of one view class, keyed by property name, as read from
 * assets/viewProperties.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewMetaData {
	private Map<String, PropertyMetaData> properties = new HashMap<>();

	public Map<String, PropertyMetaData> getProperties() { return properties; }
	public void setProperties(Map<String, PropertyMetaData> properties) { this.properties = properties; }
}
