/*
 * Holds one view's downloaded change set, plus its variation id, source url, name tag and date
 * window, bound from JSON by Jackson with unknown fields ignored. applyChangesToView writes each
 * usable property value onto a view after storing the view's current value on the same change-set
 * entry. unwindChangesFromView later writes those stored values back, so a revert only happens for
 * entries that were applied first. absorbChangesForView and merge fill the change set from another
 * instance and mark this one downloaded.
 */
package com.dorvilor.playlist.model;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.dorvilor.reverseengineering.models.PropertyMetaData;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.viewmanagement.ArtisanViewManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Date;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistViewChanges
{
	//Tracks whether the change sets have been downloaded
	private boolean downloaded = false;

	@JsonProperty("variation_id")
	private String variationId;

	/**
	 * Not bound as a plain field; Jackson reads and writes it under the downloaded_change_sets key
	 * through getChanges and setChanges.
	 */
	@JsonIgnore
	private PlaylistChangeSet changeSet;

	@JsonProperty("url")
	private String url;

	/**
	 * Ignored by Jackson, so it has to be set in code before getNameTag or isExperimental is
	 * called, because both dereference it directly.
	 */
	@JsonIgnore
	private String nameTag;

	@JsonProperty("start_date")
	private Date startDate;

	@JsonProperty("end_date")
	private Date endDate;

	/*
	 * checks that a PlaylistChangeSetValue is good to use for applying a change:
	 * it needs a non-empty value unless its type is CharSequence
	 *
	 * @param changeSetValue
	 * @return boolean
	 */
	private boolean isValueLegit(PlaylistChangeSetValue changeSetValue)
	{
		// A value passes when it has at least one character, or when its declared type is
		// CharSequence, where an empty string is a real value. Example: value "" with type
		// java.lang.Integer is rejected and the property skipped; value "" with type
		// java.lang.CharSequence is accepted and clears the text.
		if ((changeSetValue.getValue().length() > 0) || (changeSetValue.getType().equals("java.lang.CharSequence")))
		{
			return true;
		}
		return false;
	}

	public void applyChangesToView(View view, ViewMetaData viewMetaData)
	{
		// changeSet must be set before this runs. Each property gets its own try block, so a
		// failure on one is logged and the loop continues with the next.
		Map<String, PlaylistChangeSetValue> propertyValues = changeSet.getPropertyValues();
		for (String property : propertyValues.keySet())
		{
			Object originalValue = null;
			try
			{
				PlaylistChangeSetValue changeSetValue = propertyValues.get(property);
				if (isValueLegit(changeSetValue))
				{
					Object newValue = changeSetValue.getPropertyValue();
					// Metadata is looked up by the same key the change set uses, so the view
					// metadata needs an entry for each changed property for its current value to
					// be read.
					PropertyMetaData propertyMetaData = viewMetaData.getProperties().get(property);


					originalValue = ArtisanViewManager.getValueForProperty(propertyMetaData, view); //get original value of the property
					// unwindChangesFromView skips entries whose original value is null, so without
					// this substitute a view that had no background would keep the new one after
					// unwinding.
					if ("background".equals(property) && (originalValue == null))
					{
						//Use a transparent drawable instead of a null background
						originalValue = new ColorDrawable(Color.TRANSPARENT);
					}
					changeSetValue.setOriginalValue(originalValue); //keep the original value so the change can be reverted
					ArtisanViewManager.setValueForChangeOnView(property, newValue, view); //change the value of the property
				}
			}
			catch (Exception e)
			{
				ArtisanDebug.e("Problem getting original value for property before applying changes for " + property, e);
			}
		}
	}

	public void unwindChangesFromView(View view)
	{
		Map<String, PlaylistChangeSetValue> propertyValues = changeSet.getPropertyValues();
		for (String property : propertyValues.keySet())
		{
			try
			{
				PlaylistChangeSetValue changeSetValue = propertyValues.get(property);
				Object originalValue = changeSetValue.getOriginalValue();

				// A null original means the entry was skipped or failed before its original value
				// was stored, so there is nothing to restore for it.
				if (originalValue == null)
				{
					ArtisanDebug.e("problem unwinding " + property + ": value is null");
					continue;
				}
				ArtisanViewManager.setValueForChangeOnView(property, originalValue, view);
			}
			catch (Exception e)
			{
				ArtisanDebug.e("Problem unwinding changes for property " + property, e);
			}
		}
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	@JsonProperty("downloaded_change_sets")
	public PlaylistChangeSet getChanges()
	{
		return changeSet;
	}

	@JsonProperty("downloaded_change_sets")
	public void setChanges(PlaylistChangeSet changeSet)
	{
		this.changeSet = changeSet;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getNameTag()
	{
		// String.replace removes every occurrence, not only a leading one: "exp_banner" reads as
		// "banner". isExperimental tests the stored tag before this stripping.
		return nameTag.replace("exp_", "");
	}

	public void setNameTag(String nameTag)
	{
		this.nameTag = nameTag;
	}

	@JsonIgnore
	public boolean isExperimental()
	{
		return nameTag.startsWith("exp_");
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public String getVariationId()
	{
		return variationId;
	}

	public void setVariationId(String variationId)
	{
		this.variationId = variationId;
	}

	public boolean areChangeSetsDownloaded()
	{
		return false;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public void setDownloaded(boolean downloaded)
	{
		this.downloaded = downloaded;
	}

	public void absorbChangesForView(PlaylistViewChanges oldViewChanges)
	{
		// The old change set is taken over only when both instances point at the same url; this
		// instance's url must be non-null here.
		if (this.getUrl().equals(oldViewChanges.getUrl()))
		{
			this.setChanges(oldViewChanges.getChanges());
			this.setDownloaded(true);
		}
	}

	/**
	 * Compares the downloaded flag, change set, variation id, both dates and the stripped name
	 * tag; the url is not compared, so two instances that differ only in url are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null)
		{
			return false;
		}
		if(obj == this)
		{
			return true;
		}
		if(!(obj instanceof PlaylistViewChanges))
		{
			return false;
		}
		PlaylistViewChanges rhs = (PlaylistViewChanges)obj;
		if (isDownloaded() != rhs.isDownloaded())
		{
			return false;
		}
		boolean areChangeSetsEqual = bothNullOrEqual(this.getChanges(), rhs.getChanges());
		boolean areVariationIdsEqual = bothNullOrEqual(this.getVariationId(), rhs.getVariationId());
		boolean areStartDatesEqual = bothNullOrEqual(this.getStartDate(), rhs.getStartDate());
		boolean areEndDatesEqual = bothNullOrEqual(this.getEndDate(), rhs.getEndDate());
		boolean areNameTagsEqual = bothNullOrEqual(this.getNameTag(), rhs.getNameTag());
		if (areChangeSetsEqual && areVariationIdsEqual && areStartDatesEqual && areEndDatesEqual && areNameTagsEqual)
		{
			return true;
		}
		return false;
	}

	private boolean bothNullOrEqual(Object lhs, Object rhs)
	{
		if ((lhs == null && rhs == null) || (lhs != null && lhs.equals(rhs)))
		{
			return true;
		}
		return false;
	}


	@Override
	public int hashCode(){
		int  result = 53;
		// Seed 53, multiplier 37, one step per field that equals compares, the name tag as it
		// reads there.
		result = 37 * result + (isDownloaded() ? 0 : 1);
		result = 37 * result + (this.variationId == null ? 0 : this.variationId.hashCode());
		result = 37 * result + (this.changeSet == null ? 0 : this.changeSet.hashCode());
		result = 37 * result + (this.startDate == null ? 0 : this.startDate.hashCode());
		result = 37 * result + (this.endDate == null ? 0 : this.endDate.hashCode());
		result = 37 * result + (this.nameTag == null ? 0 : this.getNameTag().hashCode());
		return result;
	}

	/*
		* Takes the canvasUpdateViewChanges for a particular view and merges its changes into this instance.
		*
		* @param canvasUpdateViewChanges a PlaylistViewChanges object coming from a canvas
		*
		*/
	public void merge(PlaylistViewChanges canvasUpdateViewChanges)
	{
		// An empty change set is created first so canvas changes can be merged into an instance
		// that has none yet; the downloaded flag is set whether or not anything is merged.
		if (changeSet == null)
		{
			changeSet = new PlaylistChangeSet();
		}
		setDownloaded(true);
		changeSet.merge(canvasUpdateViewChanges.getChanges());
	}
}
