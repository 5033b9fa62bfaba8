/*
 * Declares the contract of the central service object. Getters hand out its shared collaborators:
 * configuration, mutable state, Android context, file manager, Volley request queue, executor, and
 * the analytics, messaging, playlist, profile and experiment managers. Paired register and
 * unregister methods attach Activities and a canvas manager receiver, and setSession replaces the
 * current tracking session.
 */
package com.dorvilor.services;

import android.app.Activity;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.changemanagement.ChangeManager;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.fileutils.FileManager;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.network.ArtisanAPI;
import com.dorvilor.network.MessageManager;
import com.dorvilor.playlistmanagement.PlaylistManager;
import com.dorvilor.profile.UserProfileManager;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.SystemInfo;
import com.google.common.base.Optional;
import com.dorvilor.viewmanagement.CanvasManager;

import java.util.concurrent.ExecutorService;

public interface IArtisanService {
	public ArtisanConfiguration getConfiguration();
	/**
	 * ArtisanState's setEditMode and setEditingScreen send local broadcasts, so callers changing
	 * those flags through this getter also notify listeners.
	 */
	public ArtisanState getState();
    public Context getContext();
    public FileManager getFileManager();
    public RequestQueue getRequestQueue();
    public ExecutorService getExecutorService();
    public CanvasManager getCanvasManager();
    public void setSession(Session session);
    public Session getSession();
    public void registerPowerhooks();
    public void registerInCodeExperiments();
    public ArtisanAPI getArtisanAPI();
    /**
     * Returns a Guava Optional, so callers must test isPresent before get instead of checking for
     * null; get on an absent value throws IllegalStateException.
     */
    public Optional<Activity> getLastConnectedClient();
    /**
     * Pair each registerClient with unregisterClient for the same Activity; the receiver calls
     * pair the same way.
     */
    public void registerClient(Activity activity);
    public void unregisterClient(Activity activity);
	public ChangeManager getChangeManager();
	public SystemInfo getSystemInfo();
	public AnalyticsManager getAnalyticsManager();
	public MessageManager getMessageManager();
	public ArtisanManager getArtisanManager();
	public void registerCanvasManagerReceiver();
	public void unregisterCanvasManagerReceiver();
	public ArtisanExperimentManager getExperimentManager();
	public PlaylistManager getPlaylistManager();
	public UserProfileManager getUserProfileManager();
}
