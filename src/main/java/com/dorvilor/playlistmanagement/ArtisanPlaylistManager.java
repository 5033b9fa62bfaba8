/*
 * Tracks the device playlist and applies it, together with a default (everybody) playlist and a
 * canvas playlist used in edit mode. A download runs ArtisanDownloadPlaylistOperation, then
 * DownloadChangesetOperation, then saves the result to disk, reloads it, starts its in-code
 * experiments, sets power-hook values and applies its changes. Errors and missing URLs reschedule
 * a check after ten minutes. State-change broadcasts switch which playlist the ChangeManager
 * applies. Experiment broadcasts add or remove variation ids in the saved playlist.
 */
package com.dorvilor.playlistmanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvilor.changemanagement.ChangeManager;
import com.dorvilor.fileutils.FileManager;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.messages.commands.CanvasPlaylistUpdate;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanPlaylistUpdatedEvent;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.ArtisanPlaylistInCodeEntry;
import com.dorvilor.playlist.model.PlaylistCanvasChanges;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ArtisanPlaylistManager extends BroadcastReceiver implements PlaylistManager
{

	private IArtisanService service;
	private FileManager fileManager;
	/**
	 * Guards disk reads and writes of the playlist file and the matching update of devicePlaylist,
	 * so a load cannot interleave with a save.
	 */
	private Object playlistFileLock;

	private ArtisanPlaylist devicePlaylist;     //The current playlist set on the device, or null if we don't currently have a fetched one
	private ArtisanPlaylist defaultPlaylist;    //The playlist set to all users
	private ArtisanPlaylist canvasBasePlaylist; //The base playlist for the canvas
	private ArtisanPlaylist canvasPlaylist;     //The playlist resulting from overlapping the canvasBasePlaylist and the canvas changes

	/**
	 * Holds at most one pending delayed check; every path that schedules or runs a check cancels
	 * it first.
	 */
	private Timer checksForUpdateTimer;

	private String playlistUrl;
	private String defaultPlaylistUrl;

	public ArtisanPlaylistManager(IArtisanService service)
	{
		this.service = service;
		this.fileManager = service.getFileManager();
		this.playlistFileLock = new Object();
		this.devicePlaylist = null;
		this.checksForUpdateTimer = null;
		defaultPlaylist = new ArtisanPlaylist();
	}

	protected ArtisanPlaylist getPlaylistOnDisk()
	{
		// Returns null without touching disk or devicePlaylist while the lifecycle is not active.
		if (!service.getState().isActive())
		{
			//lifecycle is suspended or inactive
			return null;
		}

		ArtisanPlaylist downloadedPlaylist;
		synchronized (playlistFileLock)
		{
			downloadedPlaylist = (ArtisanPlaylist) fileManager.loadPlaylist(new TypeReference<ArtisanPlaylist>() {});
			// Loading also replaces the in-memory device playlist with whatever was read.
			devicePlaylist = downloadedPlaylist;
		}

		return downloadedPlaylist;
	}

	public boolean savePlaylistToDisk(ArtisanPlaylist playlist)
	{
		boolean saved = false;
		synchronized (playlistFileLock)
		{
			if (fileManager.savePlaylist(playlist))
			{
				ArtisanDebug.d("Playlist entries were written to disk");
				// devicePlaylist is replaced only after a successful write, so memory never holds
				// a playlist that failed to save.
				devicePlaylist = playlist;
				saved = true;
			}
			else
			{
				ArtisanDebug.w("Failed to write playlist entries to disk");
				saved = false;
			}
		}
		return saved;
	}

	public Object getPlaylistFileLock()
	{
		return playlistFileLock;
	}

	public void setPlaylistFileLock(Object playlistFileLock)
	{
		this.playlistFileLock = playlistFileLock;
	}

	protected void setDevicePlaylist(ArtisanPlaylist devicePlaylist)
	{
		this.devicePlaylist = devicePlaylist;
	}

	public Timer getChecksForUpdateTimer()
	{
		return checksForUpdateTimer;
	}

	public void setChecksForUpdateTimer(Timer checksForUpdateTimer)
	{
		this.checksForUpdateTimer = checksForUpdateTimer;
	}

	public void loadCurrentPlaylist()
	{
		loadPlaylist(getPlaylistOnDisk());
	}

	private void loadPlaylist(ArtisanPlaylist devicePlaylist)
	{
		if (!service.getState().isActive())
		{
			//lifecycle isn't active
			return;
		}

		if (devicePlaylist == null)
		{
			return;
		}

		// Order matters: all running experiments are stopped and the playlist's in-code ones
		// started, power-hook values are set, and only then is the playlist made active and its
		// view changes applied.
		startInCodeExperiments(devicePlaylist);

		setPowerHookValues(devicePlaylist);

		setCurrentPlaylistAndApply(devicePlaylist);
	}

	private void setPowerHookValues(ArtisanPlaylist playlist)
	{
		Map<String, String> variables = playlist.getPowerHookVariables();
		for(String variableName : variables.keySet())
		{
			PowerHookManager.setValueForVariable(variableName, variables.get(variableName));
		}
		Map<String, Map<String, String>> blocks = playlist.getPowerHookBlocks();
		for(String blockName : blocks.keySet())
		{
			PowerHookManager.setDataForBlock(blockName, blocks.get(blockName));
		}
	}

	private void setVariationIds(Set<String> variationIds)
	{
		// Reads the current file rather than devicePlaylist, then saves; nothing is written when
		// inactive or when no playlist is stored.
		ArtisanPlaylist playlist = getPlaylistOnDisk();
		if(playlist != null)
		{
			playlist.setVariationIdSet(variationIds);
			savePlaylistToDisk(playlist);
		}
	}

	private void startInCodeExperiments(ArtisanPlaylist playlist)
	{
		ArtisanExperimentManager.stopAllExperiments();
		Map<String, ArtisanPlaylistInCodeEntry> inCodeExperiments = playlist.getInCodeExperiments();
		for(String inCodeExperiment : inCodeExperiments.keySet())
		{
			ArtisanPlaylistInCodeEntry entry = inCodeExperiments.get(inCodeExperiment);
			ArtisanExperimentManager.startExperiment(inCodeExperiment, entry.getVariant(), entry.getStartDate(), entry.getEndDate(), entry.getVariationId());
		}
	}


	@Override
	public void handlePlaylistError()
	{
		scheduleNextPlaylistUpdate();
	}

	private void scheduleNextPlaylistUpdate()
	{
		checkForUpdatesAfterDelay();
	}

	public void checkForUpdates()
	{
		checkForUpdates(false);
	}

	public synchronized void checkForUpdates(boolean isDefaultPlaylist)
	{
		if (checksForUpdateTimer != null)
		{
			// Cancelling here means a manual check replaces any pending delayed one instead of
			// running alongside it.
			checksForUpdateTimer.cancel();
			checksForUpdateTimer = null;
		}

		if (service.getState().isPermanentlyDisabled() == false) 
		{
			// Example: a default-playlist check before handleGotDefaultPlaylistUrl has supplied a
			// URL finds defaultPlaylistUrl null and only schedules a retry.
			if ((isDefaultPlaylist ? this.defaultPlaylistUrl : this.playlistUrl) == null)
			{
				//no playlist URL yet, check again later
				checkForUpdatesAfterDelay();
				return;
			}

			service.getExecutorService().submit(new ArtisanDownloadPlaylistOperation(this, service, isDefaultPlaylist));
		}
		else
		{
			ArtisanDebug.d("", "Playlist download operation not scheduled due to permanent disabled property in arconfig");
		}

	}

	private synchronized void checkForUpdatesAfterDelay()
	{
		if (checksForUpdateTimer != null)
		{
			checksForUpdateTimer.cancel();
			checksForUpdateTimer = null;
		}

		long delayInMins = 10L;
		// Ten times ArtisanConstants.ONE_MINUTE; Timer.schedule treats the delay as milliseconds.
		long interval = (delayInMins * ArtisanConstants.ONE_MINUTE);
		checksForUpdateTimer = new Timer();
		ArtisanDebug.d("", String.format("Playlist download operation scheduled, next download will start aftr %d minutes", delayInMins));
		checksForUpdateTimer.schedule
		(
				new TimerTask() 
				{
					@Override
					public void run() 
					{
						// The retry calls the no-argument form, so a delayed check always targets
						// the current playlist URL, never the default one.
						checkForUpdates();
					}
				}, 
				interval 
		);
	}

	@Override
	public void handlePlaylistDownloadComplete(ArtisanPlaylist completedPlaylist, boolean isDefaultPlaylist)
	{
		//only absorb existing change sets when the playlist is not the default playlist
		ArtisanPlaylist oldPlaylist = isDefaultPlaylist ? null : devicePlaylist;
		if (!isDefaultPlaylist && oldPlaylist != null)
		{
			completedPlaylist.absorbChangeSetsFrom(oldPlaylist);
		}
		service.getExecutorService().submit(new DownloadChangesetOperation(completedPlaylist, service, isDefaultPlaylist));	
	}


	@Override
	public void handleChangeSetDownloadComplete(ArtisanPlaylist playlist, boolean isDefaultPlaylist)
	{
		// Default playlists are never saved to disk; short-circuiting skips the write for them.
		boolean savedToDisk = !isDefaultPlaylist && savePlaylistToDisk(playlist);
		if (savedToDisk)
		{
			// Reloading from disk re-runs experiments, power hooks and change application for the
			// saved playlist.
			loadCurrentPlaylist();
			EventBus.post(new ArtisanPlaylistUpdatedEvent());
		}
		else if (isDefaultPlaylist && service.getState().isEditMode())
		{
			defaultPlaylist = playlist;
			// On the editing screen the canvas playlist stays active, so the default playlist is
			// only stored and not applied.
			if(!service.getState().isEditingScreen())
			{
				ArtisanDebug.d("Artisan Changes", "Applying everybody playlist");
				service.getChangeManager().unwindChanges();
				loadPlaylist(defaultPlaylist);
				service.getChangeManager().applyChanges();
			}
		}
		// Analytics are initialized after every change-set download, whether the playlist was
		// applied, stored, or neither.
		service.getAnalyticsManager().initializeAnalytics();
	}

	@Override
	public boolean hasActiveTest()
	{
		Set<String> variants = getVariants();
		return variants != null && !variants.isEmpty();
	}

	@Override
	public Set<String> getVariants()
	{
		if(devicePlaylist == null)
		{
			// Without a device playlist a new empty set is returned, so hasActiveTest reports
			// false.
			return new HashSet<String>();
		}
		return devicePlaylist.getVariationIdSet();
	}

	public void removeCurrentPlaylistFromMemory()
	{
		setDevicePlaylist(null);
	}

	public boolean hasCurrentPlaylist()
	{
		if(devicePlaylist != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public void fetchNewPlayList(String newUrl)
	{
		fetchNewPlayList(newUrl, false);
	}

	@Override
	public void fetchNewPlayList(String newUrl, boolean isDefaultPlaylist)
	{
		// Compared with playlistUrl before it is overwritten, and never counted as new in edit
		// mode. Example: playlistUrl "a", newUrl "a", not editing: no fetch. A default URL always
		// triggers a check.
		boolean isNewPlaylist = (playlistUrl == null || !playlistUrl.equals(newUrl)) && !service.getState().isEditMode();
				if (isDefaultPlaylist)
				{
					this.defaultPlaylistUrl = newUrl;
				}
				else
				{
					this.playlistUrl = newUrl;
				}
				if (isDefaultPlaylist || isNewPlaylist)
				{
					checkForUpdates(isDefaultPlaylist);
				}
	}

	@Override
	public String getCurrentPlaylistURL()
	{
		return this.playlistUrl;
	}

	@Override
	public String getDefaultPlaylistURL()
	{
		return this.defaultPlaylistUrl;
	}

	/**
	 * Receiver for experiment started/stopped & state changed broadcasts
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts without extras are ignored entirely, including state changes.
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			String action = intent.getAction();
			String id = bundle.getString("ExperimentVariationId");

			if ("ExperimentStarted".equals(action))
			{
				addVariationId(id);
			}
			else if ("ExperimentStopped".equals(action))
			{
				removeVariationId(id);
			}

			if (ArtisanState.BROADCAST_STATE_CHANGED.equals(action))
			{
				// Checked separately from the experiment actions, so a state-change intent is
				// handled even though it also reaches the earlier checks.
				handleStateChange(intent);
			}
		}
	}


	private void handleStateChange(Intent intent)
	{
		if (intent.hasExtra(ArtisanState.EDITING_SCREEN_CHANGED) || intent.hasExtra(ArtisanState.EDIT_MODE_CHANGED))
		{
			// Entering edit mode off the editing screen starts a fresh empty canvas playlist and
			// applies the stored default playlist.
			if (service.getState().isEditMode() && !service.getState().isEditingScreen())
			{
				canvasPlaylist = new ArtisanPlaylist();
				setCurrentPlaylistAndApply(defaultPlaylist); //initially we want to apply the default playlist
				if (intent.hasExtra(ArtisanState.EDITING_SCREEN_CHANGED)) //only when the editing screen state changed do we fetch the default playlist
				{
					// Only an editing-screen change triggers a download of the everybody playlist;
					// an edit-mode change alone reuses the stored one.
					fetchEverybodyPlaylist();
				}
			}
			else if (service.getState().isEditMode() && service .getState().isEditingScreen())
			{
				setCurrentPlaylistAndApply(canvasPlaylist); //on the editing screen we apply the canvas playlist
			}
			else if (intent.hasExtra(ArtisanState.EDIT_MODE_CHANGED) && !service.getState().isEditMode() && !service.getState().isEditingScreen())
			{
				//Left edit mode completely
				setCurrentPlaylistAndApply(devicePlaylist);
			}
		}
	}

	private void removeVariationId(String variationId)
	{
		if(variationId != null)
		{
			Set<String> variationIds = getVariants();
			// Changes the set returned by getVariants, then persists it through setVariationIds.
			variationIds.remove(variationId);
			setVariationIds(variationIds);	
		}
	}

	private void addVariationId(String variationId)
	{
		if(variationId != null)
		{
			Set<String> variationIds = getVariants();
			variationIds.add(variationId);
			setVariationIds(variationIds);	
		}
	}

	@Override
	public void handleCanvasUpdate(CanvasPlaylistUpdate update)
	{
		// The base must be rebuilt first, because updateCanvasPlaylist copies it before merging
		// the canvas changes.
		updateCanvasBasePlaylist(update.getCanvasBase());
		updateCanvasPlaylist(update.getCanvasChanges());
		if (service.getState().isEditMode())
		{
			setCurrentPlaylistAndApply(canvasPlaylist);
		}
	}

	private void setCurrentPlaylistAndApply(ArtisanPlaylist playlist)
	{
		// A null playlist leaves the active playlist and its applied changes untouched.
		if (playlist != null)
		{
			ChangeManager changeManager = service.getChangeManager();
			changeManager.unwindChanges(); //unwind the current changes before switching the active playlist
			changeManager.setActivePlaylist(playlist);
			changeManager.applyChanges();
		}
	}

	protected void updateCanvasPlaylist(PlaylistCanvasChanges canvasChanges)
	{
		// Works on a copy so merging canvas changes never alters canvasBasePlaylist.
		canvasPlaylist = deepCopy(canvasBasePlaylist);
		if (canvasChanges != null)
		{
			canvasPlaylist.mergeCanvasChanges(canvasChanges);
		}
	}

	protected void updateCanvasBasePlaylist(PlaylistCanvasChanges canvasChanges)
	{
		// defaultPlaylist starts as an empty playlist in the constructor, so the base is normally
		// a copy of it; a failed copy yields null and is replaced by an empty playlist below.
		if (defaultPlaylist != null)
		{
			canvasBasePlaylist = deepCopy(defaultPlaylist); //work on a fresh copy of the default playlist
		}
		if (canvasBasePlaylist == null)
		{
			canvasBasePlaylist = new ArtisanPlaylist();
		}
		// Canvas changes are attached only when there is at least one; otherwise the base keeps
		// what the copy holds.
		if (canvasChanges != null && canvasChanges.size() > 0)
		{
			canvasBasePlaylist.setCanvasChanges(canvasChanges);
		}
	}

	@Override
	public void fetchEverybodyPlaylist()
	{
		service.getExecutorService().submit(new GetEverybodyPlaylistUrlOperation(service));
	}

	@Override
	public void handleGotDefaultPlaylistUrl(String everybodyUrl)
	{
		fetchNewPlayList(everybodyUrl, true);
	}

	@Override
	public ArtisanPlaylist getDevicePlaylist()
	{
		return devicePlaylist;
	}

	protected ArtisanPlaylist getDefaultPlaylist()
	{
		return defaultPlaylist;
	}

	/**
	 * Copies through a Jackson round trip, so only fields the mapper writes and reads survive, and
	 * fields marked JsonIgnore are lost. Returns null when serialization fails, yields empty text,
	 * or cannot be read back.
	 */
	protected ArtisanPlaylist deepCopy(ArtisanPlaylist playlist)
	{
		ObjectMapper mapper = JacksonUtils.getDefaultMapper();
		String playlistJson = "";
		ArtisanPlaylist copy = null;
		try
		{
			playlistJson = mapper.writeValueAsString(playlist);
			if (!TextUtils.isEmpty(playlistJson))
			{
				copy = mapper.readValue(playlistJson, new TypeReference<ArtisanPlaylist>() {});
			}
		}
		catch (JsonProcessingException jsonPE)
		{
			ArtisanDebug.e("Error parsing playlist for copy", jsonPE);
		}
		catch (IOException ioe)
		{
			ArtisanDebug.e("Error parsing playlist for copy", ioe);
		}

		return copy;
	}
}
