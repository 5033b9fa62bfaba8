/*
 * Holds the name, id, type and current variation of an experiment, as read from JSON by Jackson.
 * Jackson maps the keys "name", "id", "type" and "current_variation" onto the fields and skips any
 * other keys. The two variation getters read through the nested variation object. Equality and
 * hashing compare those same four fields.
 */
package com.dorvilor.incodeapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents the details that would be displayed about an experiment
 * <p>
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ExperimentDetails {

	@JsonProperty("name")
	protected String experimentName;
	
	@JsonProperty("id")
	protected String experimentId;
	
	@JsonProperty("type")
	protected String experimentType;
	
	/**
	 * Can be absent from the JSON, so both variation getters check it for null before delegating
	 * to it.
	 */
	@JsonProperty("current_variation")
	protected VariationDetails variationDetails;
	
	/**
	 * Protected so that subclasses such as InCodeExperimentDetails can create instances and fill
	 * the protected fields themselves.
	 */
	protected ExperimentDetails(){
		
	}
	
	public String getExperimentName() {
		return experimentName;
	}

	public String getExperimentId() {
		return experimentId;
	}

	/**
	 * Returns null when no current variation is set, instead of throwing; getCurrentVariationName
	 * follows the same rule.
	 */
	public String getCurrentVariationId() {
		
		String curVar = null;
		if (null != variationDetails){
			curVar = variationDetails.getId();
		}
		return curVar;
	}

	public String getCurrentVariationName() {
		String curVar = null;
		if (null != variationDetails){
			curVar = variationDetails.getName();
		}
		return curVar;
	}

	public String getExperimentType(){
		return experimentType;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExperimentDetails [experimentName=");
		builder.append(experimentName);
		builder.append(", experimentId=");
		builder.append(experimentId);
		builder.append(", experimentType=");
		builder.append(experimentType);
		builder.append(", variationId=");
		builder.append(this.getCurrentVariationId());
		builder.append(", variationName=");
		builder.append(this.getCurrentVariationName());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Combines the same four fields that equals compares, with each null field adding 0, so
	 * objects that are equal also hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((experimentId == null) ? 0 : experimentId.hashCode());
		result = prime * result
				+ ((experimentName == null) ? 0 : experimentName.hashCode());
		result = prime * result
				+ ((experimentType == null) ? 0 : experimentType.hashCode());
		result = prime * result
				+ ((variationDetails == null) ? 0 : variationDetails.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof rather than an exact class check, so a subclass instance can equal a
		// base instance when these four fields match; fields declared only in a subclass are never
		// compared here.
		if (!(obj instanceof ExperimentDetails))
			return false;
		ExperimentDetails other = (ExperimentDetails) obj;
		if (experimentId == null) {
			if (other.experimentId != null)
				return false;
		} else if (!experimentId.equals(other.experimentId))
			return false;
		if (experimentName == null) {
			if (other.experimentName != null)
				return false;
		} else if (!experimentName.equals(other.experimentName))
			return false;
		if (experimentType == null) {
			if (other.experimentType != null)
				return false;
		} else if (!experimentType.equals(other.experimentType))
			return false;
		if (variationDetails == null) {
			if (other.variationDetails != null)
				return false;
		} else if (!variationDetails.equals(other.variationDetails))
			return false;
		return true;
	}
	
	
}
