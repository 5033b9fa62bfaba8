/*
 * Converts the nested map of a canvas playlist update into playlist model objects, keyed screen
 * name to view id to property to typed value. The map constructor walks the "all_changes" entry
 * and calls convertToScreenChangesForScreen for each screen. That method calls
 * convertToViewChangesForView for each view, which calls convertToChangeSet on the view's
 * "view_changes" map. Every view built this way is marked downloaded, and the result is held in
 * canvasChanges. The no-argument constructor leaves both fields null.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.error.ArtisanException;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.playlist.model.PlaylistCanvasChanges;
import com.dorvilor.playlist.model.PlaylistChangeSet;
import com.dorvilor.playlist.model.PlaylistChangeSetValue;
import com.dorvilor.playlist.model.PlaylistScreenChanges;
import com.dorvilor.playlist.model.PlaylistViewChanges;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

public class CanvasPlaylistUpdate {

	private PlaylistCanvasChanges canvasChanges;
	private PlaylistCanvasChanges canvasBase;

	public CanvasPlaylistUpdate() {
	}

	@SuppressWarnings("unchecked")
	public CanvasPlaylistUpdate(Map<String, Object> update) {
		Object allChanges = update.get("all_changes");
		PlaylistCanvasChanges allCanvasChanges = new PlaylistCanvasChanges();
		Map<String, Object> screensToChanges = (Map<String, Object>) allChanges;
		for (String screenName : screensToChanges.keySet()) {
			ArtisanDebug.d("Artisan Changes", "adding changes for " + screenName);
			PlaylistScreenChanges screenChanges = convertToScreenChangesForScreen(screensToChanges, screenName);
			allCanvasChanges.put(screenName, screenChanges);
		}
		this.canvasChanges = allCanvasChanges;
	}

	public PlaylistScreenChanges convertToScreenChangesForScreen(Map<String, Object> screensToChanges,
			String screenName) {
		PlaylistScreenChanges screenChanges = new PlaylistScreenChanges();
		screenChanges.setScreenName(screenName);

		@SuppressWarnings("unchecked")
		Map<String, Object> viewsToChanges = (Map<String, Object>) screensToChanges.get(screenName);

		for (String viewId : viewsToChanges.keySet()) {
			ArtisanDebug.d("Artisan Changes", "adding changes for " + viewId);

			PlaylistViewChanges playlistViewChanges = convertToViewChangesForView(viewsToChanges, viewId);
			// Every view change built from a canvas update is flagged as downloaded before it is
			// stored under its view id.
			playlistViewChanges.setDownloaded(true);
			screenChanges.put(viewId, playlistViewChanges);
		}
		return screenChanges;
	}

	@SuppressWarnings("unchecked")
	public PlaylistViewChanges convertToViewChangesForView(Map<String, Object> viewsToChanges, String viewId) {
		Map<String, Object> viewChanges = (Map<String, Object>) viewsToChanges.get(viewId);
		Map<String, Object> propertyMap = (Map<String, Object>) viewChanges.get("view_changes");
		PlaylistChangeSet playlistChangeSet = convertToChangeSet(propertyMap);
		PlaylistViewChanges playlistViewChanges = new PlaylistViewChanges();
		playlistViewChanges.setChanges(playlistChangeSet);
		return playlistViewChanges;
	}

	@SuppressWarnings("unchecked")
	public PlaylistChangeSet convertToChangeSet(Map<String, Object> propertyMap) {
		PlaylistChangeSet playlistChangeSet = new PlaylistChangeSet();
		Map<String, PlaylistChangeSetValue> propertyValues = new HashMap<String, PlaylistChangeSetValue>();
		for (String property : propertyMap.keySet()) {
			Map<String, Object> propertyChange = (Map<String, Object>) propertyMap.get(property);

			String type = (String) propertyChange.get("type");


			String value = getValue(property, propertyChange.get("value"));
			propertyValues.put(property, new PlaylistChangeSetValue(value, type));

		}
		playlistChangeSet.setPropertyValues(propertyValues);
		return playlistChangeSet;
	}

	// "background" values are structured and get serialized to JSON; everything else is a plain string
	private String getValue(String property, Object actualValue) {
		// Serialization failures are rethrown as the unchecked ArtisanException, which ends the
		// whole conversion. A non-background value that is not a String throws ClassCastException,
		// and a null value passes through as null.
		if ("background".equals(property)) {
			try {
				return JacksonUtils.getDefaultMapper().writeValueAsString(actualValue);
			} catch (JsonProcessingException e) {
				throw new ArtisanException("problem translating canvas change to value", e);
			}
		} else {
			return (String) actualValue;
		}
	}

	public PlaylistCanvasChanges getCanvasChanges() {
		return canvasChanges;
	}

	public PlaylistCanvasChanges getCanvasBase() {
		return canvasBase;
	}

}
