/*
 * Holds the runtime flags and identifiers that the service shares through getState. Most members
 * are plain fields with getters and setters, but changing edit mode or the editing-screen flag
 * also sends a local broadcast. Several getters combine flags, so one flag can override or veto
 * another. Both broadcasting setters need ArtisanService.APP_CONTEXT to hold a context when they
 * run, because the broadcast manager is looked up from it.
 */
package com.dorvilor.state;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.manager.UserRole;
import com.dorvilor.services.ArtisanService;

import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArtisanState {	
	/**
	 * Action of every broadcast this class sends; receivers tell which flag changed by which extra
	 * key the intent carries, EDIT_MODE_CHANGED or EDITING_SCREEN_CHANGED.
	 */
	public static String BROADCAST_STATE_CHANGED = "BroadcastStateChanged";
	public static String EDIT_MODE_CHANGED = "EditModeChanged";
	public static String EDITING_SCREEN_CHANGED = "EditingScreenChanged";
	
    private String canvasSocketId;
    private String selectedNameTag;
    private Date designModeTimeout;
    private URL awsBucketURL;
    private String canvasTargetScreenName;
    private boolean editMode;
    private boolean editingScreen;
	private boolean selectingScreen;
	private boolean qaMode;
	private boolean enableArtisanGesture;
	private boolean overrideEnableArtisanGesture;
	private boolean neverEnableArtisanGesture;
	/**
	 * Starts true, so a fresh state counts as active unless permanentlyDisabled is set.
	 */
	private boolean active = true;
	private boolean permanentlyDisabled;
	private boolean artisanManagerStarted;
	/**
	 * Starts empty so isUserQARole returns false before any roles are set.
	 */
	private Set<UserRole> canvasUserRoles = new HashSet<UserRole>();
	private String canvasUserId;
	private String authToken;
	
    public String getCanvasSocketId() {
		return canvasSocketId;
	}
	public void setCanvasSocketId(String canvasSocketId) {
		this.canvasSocketId = canvasSocketId;
	}
	public String getSelectedNameTag() {
		return selectedNameTag;
	}
	public void setSelectedNameTag(String selectedNameTag) {
		this.selectedNameTag = selectedNameTag;
	}
	public Date getDesignModeTimeout() {
		return designModeTimeout;
	}
	public void setDesignModeTimeout(Date designModeTimeout) {
		this.designModeTimeout = designModeTimeout;
	}
	public URL getAwsBucketURL() {
		return awsBucketURL;
	}
	public void setAwsBucketURL(URL awsBucketURL) {
		this.awsBucketURL = awsBucketURL;
	}
	public boolean isEditMode() {
		return editMode;
	}
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		
		// The field is assigned first so a receiver that reads isEditMode sees the new value; a
		// broadcast goes out even when the value did not change.
		broadcastStateChange(EDIT_MODE_CHANGED, editMode);
	}
	
	public boolean isEditingScreen() {
		return editingScreen;
	}
	public void setEditingScreen(boolean editingScreen) {
		this.editingScreen = editingScreen;
		
		broadcastStateChange(EDITING_SCREEN_CHANGED, editingScreen);
	}
	/**
	 * Each intent carries a single boolean extra, so one broadcast reports one flag.
	 */
	private void broadcastStateChange(String key, boolean value) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT);
		
	    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
	    intent.putExtra(key, value);

	    lbm.sendBroadcast(intent);		
	}
	public boolean isSelectingScreen() {
		return selectingScreen;
	}
	public void setSelectingScreen(boolean selectingScreen) {
		this.selectingScreen = selectingScreen;
	}
	public boolean isQaMode() {
		return qaMode;
	}
	public void setQaMode(boolean qaMode) {
		this.qaMode = qaMode;
	}
	public boolean isEnableArtisanGesture() {
		// Either flag turns the gesture on: enable false with override true gives true.
		return enableArtisanGesture || overrideEnableArtisanGesture;
	}
	public void setEnableArtisanGesture(boolean enableArtisanGesture) {
		this.enableArtisanGesture = enableArtisanGesture;
	}
	public boolean isOverrideEnableArtisanGesture() {
		return overrideEnableArtisanGesture;
	}
	public void setOverrideEnableArtisanGesture(
			boolean overrideEnableArtisanGesture) {
		this.overrideEnableArtisanGesture = overrideEnableArtisanGesture;
	}
	public boolean isNeverEnableArtisanGesture() {
		return neverEnableArtisanGesture;
	}
	public void setNeverEnableArtisanGesture(boolean neverAddArtisanGesture) {
		this.neverEnableArtisanGesture = neverAddArtisanGesture;
	}
	public boolean shouldAddArtisanGesture() {
		// neverEnableArtisanGesture vetoes both enabling flags: enable true with never true gives
		// false.
		return isEnableArtisanGesture() && !neverEnableArtisanGesture;
	}
	public boolean isActive() {
		// permanentlyDisabled wins over active: after setPermanentlyDisabled(true), calling
		// setActive(true) still leaves this false.
		return active && !permanentlyDisabled;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isPermanentlyDisabled() {
		return permanentlyDisabled;
	}
	public void setPermanentlyDisabled(boolean permanentlyDisabled) {
		this.permanentlyDisabled = permanentlyDisabled;
	}
	public boolean isArtisanManagerStarted() {
		return artisanManagerStarted;
	}
	public void setArtisanManagerStarted(boolean artisanManagerStarted) {
		this.artisanManagerStarted = artisanManagerStarted;
	}
	public void setUserRoles(List<UserRole> results) {
		// Replaces the whole role set with a copy of the list; duplicates collapse by UserRole's
		// equals and hashCode, and a null list makes the HashSet constructor throw
		// NullPointerException.
		canvasUserRoles = new HashSet<UserRole>(results);
	}
	
	public boolean isUserQARole() {
		for (UserRole userRole : canvasUserRoles) {
			// Roles with a null type are skipped so equals is never called on null; the first role
			// typed org_qa_user ends the scan with true.
			if (userRole.getType() != null) {
				if (userRole.getType().equals("org_qa_user")) {
					return true;
				}
			}
		}
		return false;
	}
	public String getCanvasUserId() {
		return canvasUserId;
	}
	public void setCanvasUserId(String canvasUserId) {
		this.canvasUserId = canvasUserId;
	}
	public String getAuthToken() {
		return authToken;
	}
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	public void setCanvasTargetScreenName(String screenName) {
		this.canvasTargetScreenName = screenName;
	}
	public String getCanvasTargetScreenName() {
		return canvasTargetScreenName;
	}
}
