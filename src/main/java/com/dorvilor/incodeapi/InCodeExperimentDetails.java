/*
 * Builds experiment details from an Experiment object instead of from JSON, and marks the type as
 * "incode". It copies the experiment's description, name, default variant, dates and running flag.
 * The second constructor then overlays the id, name and variation id taken from details already
 * held locally, joining the two sources into one object.
 */
package com.dorvilor.incodeapi;

import java.util.Date;

/**
 * This class represents the experiment details returned by InCode 
 * <p>
 */
public class InCodeExperimentDetails extends ExperimentDetails {

	private static final String IN_CODE_EXPERIMENT_TYPE = "incode";
	
	private String inCodeName;
	private String experimentDescription;
	private String defaultVariation;
	private Date startDate;
	private Date endDate;
	private boolean isRunning;
	
	/**
	 * Leaves the inherited experimentId and experimentName null, and builds the variation with a
	 * null first argument and the experiment's current variant as the second.
	 */
	public InCodeExperimentDetails(Experiment linkedExperiment){
		this.experimentDescription = linkedExperiment.getDescription();
		this.inCodeName = linkedExperiment.getExperimentName();
		this.defaultVariation = linkedExperiment.getDefaultVariant();
		this.startDate = linkedExperiment.getStartDate();
		this.endDate = linkedExperiment.getEndDate();
		this.isRunning = linkedExperiment.isRunning();
		this.variationDetails = new VariationDetails(null, linkedExperiment.getCurrentVariant());
		this.experimentType = IN_CODE_EXPERIMENT_TYPE;
	}
	
	/**
	 * The call to this(...) must run first, because the assignments after it overwrite what it
	 * set. That way the local id and name win, and the variation is rebuilt with the local
	 * variation id.
	 */
	public InCodeExperimentDetails(Experiment linkedExperiment, ExperimentDetails localDetails){
		this(linkedExperiment);
		this.experimentId = localDetails.getExperimentId();
		this.experimentName = localDetails.getExperimentName();
		
		this.variationDetails = new VariationDetails(localDetails.getCurrentVariationId(), linkedExperiment.getCurrentVariant());
	}

	/**
	 * Lists the inherited fields plus inCodeName and the running flag; the description, dates and
	 * default variation are left out.
	 */
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("InCodeExperimentDetails [inCodeName=");
		builder.append(inCodeName);
		builder.append(", experimentName=");
		builder.append(experimentName);
		builder.append(", experimentId=");
		builder.append(experimentId);
		builder.append(", experimentType=");
		builder.append(experimentType);
		builder.append(", variationId=");
		builder.append(getCurrentVariationId());
		builder.append(", variationName=");
		builder.append(getCurrentVariationName());
		builder.append(", isRunning=");
		builder.append(isRunning());
		builder.append("]");
		return builder.toString();
	}
	
	public String getExperimentDescription() {
		return experimentDescription;
	}

	public String getInCodeName() {
		return inCodeName;
	}

	public String getDefaultVariation() {
		return defaultVariation;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public boolean isRunning() {
		return isRunning;
	}
}
