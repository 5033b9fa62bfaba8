package com.dorvilor.incodeapi;

import android.text.TextUtils;

import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Experiment class describes an idea that will be reported in the experiment tab.
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class Experiment {
    /**
     * Only name, description, defaultVariant and variants are serialized. The running state, dates
     * and variation id are never written.
     */
    @JsonProperty("name")
    private final String experimentName;
    @JsonProperty("description")
    private final String description;
    @JsonProperty("defaultVariant")
    private String defaultVariant;
    @JsonIgnore
    private String currentVariant;
    @JsonIgnore
    private boolean isRunning;
    @JsonProperty("variants")
    private List<String> variants;
    @JsonIgnore
    private Date startDate;
    @JsonIgnore
	private Date endDate;
    @JsonIgnore
	private String variationId;

    /**
     * Create the experiment with an empty description, and the default variant is set later.
     *
     * @see #Experiment(String, String)
     */
    public Experiment(String experimentName) {
        this(experimentName, "");
    }

    /**
     * Create the experiment. By default, the default variant is empty; it is set with
     * {@link #addVariant(String, boolean)}.
     *
     * @param experimentName The experiment name. This should be something that is
     *                       meaningful in the dashboard e.g. "Improve conversion of onboarding".
     * @param description    The experiment description. This is what will appear
     *                       below the experiment's name in the dashboard. E.g. "Onboarding should include
     *                       different page layouts".
     */
    public Experiment(String experimentName, String description) {
        this.experimentName = experimentName;
        this.description = description;

        this.defaultVariant = "";
        this.currentVariant = "";
        this.isRunning = false;
        this.variants = new ArrayList<String>();
    }

    /**
     * Add a variant for the experiment. The variant is what will appear in the dashboard in the
     * drop down list for the experiment. The default variant is the first variant added unless
     * another one is added as default.
     *
     * @param variant   The variant name to display in the dashboard.
     * @param isDefault True if the variant is the default one.
     * @see #setCurrentVariant(String)
     */
    public void addVariant(String variant, boolean isDefault) {
        // A duplicate is ignored even when isDefault is true, so re-adding a variant cannot make
        // it the default.
        if (variants.contains(variant)) {
            ArtisanDebug.i(String.format("Attempt to add duplicate Variant: %s for Experiment: %s", variant, experimentName));
        } else {
            // The first variant becomes the default; any later variant added with isDefault
            // replaces it.
            if (isDefault || variants.isEmpty()) {
                defaultVariant = variant;
            }
            variants.add(variant);
        }
    }

    /**
     * Change the current variant of the experiment. If the variant does not exist, no variant
     * will have been set.
     *
     * @param variant The variant to set as current, as given in {@link #addVariant(String, boolean)}.
     */
    public void setCurrentVariant(String variant) {
        if (variants.contains(variant)) {
            currentVariant = variant;
        } else {
            ArtisanDebug.e("", String.format("Attempt to set non exist current variant %s for experiment %s", variant, experimentName));
        }
    }

    /**
     * Retrieve whether the variant name is the same as the stored current variant.
     * <p/>
     * <b>Important</b>: The experiment must have at least one variant added before this method
     * is called. Otherwise it will always return false.
     *
     * @see #addVariant(String, boolean)
     */
    public boolean isCurrentVariant(String variant) {
        if (variants.contains(variant)) {
            // Returns false for an unlisted variant even when it equals the stored current
            // variant.
            return getCurrentVariant().equals(variant);
        } else {
            ArtisanDebug.e("", String.format("Attempt to check if non existent variant %s is the current variant for experiment %s ", variant, experimentName));
            return false;
        }
    }

    /**
     * Start the experiment with an explicitly set variant.
     *
     * @param variant The explict variant to set if the experiment is running. If null or empty,
     *                it will run the default variant.
     */
    public void startExperiment(String variant) {

        // The variant is not checked against the list, so any non-empty name starts the
        // experiment.
        if (TextUtils.isEmpty(variant)) {
            currentVariant = defaultVariant;
        } else {
            currentVariant = variant;
        }

        // With no variant given and no default set, the experiment stays stopped.
        if (TextUtils.isEmpty(currentVariant)) {
            this.isRunning = false;
        } else {
            this.isRunning = true;
        }
    }

    /**
     * Stop the experiment. The default variant is set as the current variant as well.
     */
    public void stopExperiment() {
        this.currentVariant = defaultVariant;
        this.isRunning = false;
    }

    /** Get the default variant. The default variant is the first variant added or explicitly set in
     * {@link #addVariant(String, boolean)}.
     * @return The default variant, or an empty string if no variant is set.
     */
    public String getDefaultVariant() {
        return defaultVariant;
    }

    /**
     * Indicate whether the experiment is running or not.
     *
     * @return True if it is running, false otherwise.
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Get the list of variants added to this experiment. This is the list of variants available for
     * the experiment.
     *
     * @return The list of variants added to this experiment.
     */
    public List<String> getVariants() {
        // Returns the internal list, so changes made to it change this experiment's variants.
        return variants;
    }

    /**
     * Get the name of the experiment, as given in the constructor.
     *
     * @return The name of the experiment.
     */
    public String getExperimentName() {
        return experimentName;
    }

    /**
     * Get the description of the experiment, as given in the constructor or empty if none is set.
     *
     * @return The description of the experiment.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the current variant of the experiment. The current variant is usually set only if
     * {@link #isRunning()} is true. Otherwise the default variant will be returned.
     *
     * @return The current variant of the experiment, or the default variant if the experiment is
     * not running. It will be empty if the experiment is not running and no default variant is set.
     */
    public String getCurrentVariant() {
        // While stopped this always reports the default, whatever currentVariant holds.
        return !isRunning ? defaultVariant : currentVariant;
    }

	/**
	 * The date window is set by ArtisanExperimentManager and checked there; this class never reads
	 * it.
	 */
	protected void setStartDate(Date startDate) {
		this.startDate = startDate;		
	}

	protected void setEndDate(Date endDate) {
		this.endDate = endDate;		
	}

	protected Date getStartDate() {
		return this.startDate;
	}

	protected Date getEndDate() {
		return this.endDate;		
	}

	protected void setVariationId(String variationId) {
		this.variationId = variationId;		
	}

	protected String getVariationId() {
		return this.variationId;
	}

}
