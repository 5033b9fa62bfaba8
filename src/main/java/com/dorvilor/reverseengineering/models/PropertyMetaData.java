/*
 * Jackson fills name through the setter. Any other keys of an entry are skipped because unknown
 * properties are ignored.
 */
package com.dorvilor.reverseengineering.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One editable view property, as listed in assets/viewProperties.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PropertyMetaData {
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
