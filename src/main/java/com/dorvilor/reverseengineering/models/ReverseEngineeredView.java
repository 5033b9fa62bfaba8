/*
 * Builds the whole tree eagerly in the constructor by recursing into ViewGroup children. For each
 * view it reads the screen position, size and listed property values through ArtisanViewManager.
 * Jackson then serializes the annotated fields, whose LinkedHashMaps keep the insertion order.
 * Nodes keep no reference to their View.
 */
package com.dorvilor.reverseengineering.models;

import android.view.View;
import android.view.ViewGroup;

import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.viewmanagement.ArtisanViewManager;
import com.dorvilor.viewutils.ArtisanViewUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A view tree as sent to the dashboard: each node's name tag, class, frame, the current values of
 * its editable properties (those that viewProperties.json lists for its class), and its children.
 */
public class ReverseEngineeredView {
	@JsonProperty("nameTag")
	private String nameTag;
	@JsonProperty("class")
	private String viewClass;
	@JsonProperty("frame")
	private Map<String, Integer> frame = new LinkedHashMap<>();
	@JsonProperty("properties")
	private Map<String, Object> properties = new LinkedHashMap<>();
	@JsonProperty("children")
	private List<ReverseEngineeredView> children = new ArrayList<>();

	public ReverseEngineeredView(View view, HashMap<String, ViewMetaData> metadata) {
		nameTag = ArtisanViewUtils.getNameTagFromView(view);
		// This is also the key for the metadata lookup below. For anonymous classes
		// getCanonicalName returns null, so such views fall back to View's entry.
		viewClass = view.getClass().getCanonicalName();
		int[] location = new int[2];
		// Coordinates are absolute on screen, not relative to the parent view.
		view.getLocationOnScreen(location);
		frame.put("x", location[0]);
		frame.put("y", location[1]);
		frame.put("width", view.getWidth());
		frame.put("height", view.getHeight());
		ViewMetaData viewMetaData = null;
		if (metadata != null) {
			// Unlisted classes fall back to the generic View entry. A custom Button subclass, for
			// example, gets only View's properties, not Button's.
			viewMetaData = metadata.containsKey(viewClass) ? metadata.get(viewClass)
					: metadata.get(View.class.getCanonicalName());
		}
		if (viewMetaData != null) {
			for (PropertyMetaData property : viewMetaData.getProperties().values()) {
				try {
					properties.put(property.getName(), ArtisanViewManager.getValueForProperty(property, view));
				} catch (RuntimeException e) {
					ArtisanDebug.w("Could not read property " + property.getName() + " of " + viewClass);
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Recursion depth equals the depth of the view tree, and the same metadata map is
				// passed down.
				children.add(new ReverseEngineeredView(group.getChildAt(i), metadata));
			}
		}
	}
}
