/*
 * Fetches one playlist from the server as a queued Volley GET request whose JSON body Jackson
 * parses into an ArtisanPlaylist. run only builds and queues the request, and the outcome reaches
 * the PlaylistManager later through two listeners. A valid playlist goes to
 * handlePlaylistDownloadComplete with this operation's default flag. A null or invalid playlist,
 * or a network error, goes to handlePlaylistError.
 */
package com.dorvilor.playlistmanagement;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.network.JacksonJsonRequest;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;

public class ArtisanDownloadPlaylistOperation implements Runnable
{

	private PlaylistManager playlistManager;
	private IArtisanService service;
	/**
	 * Chooses both which manager URL is fetched and which flag is passed back on success, so one
	 * instance always handles one kind of playlist.
	 */
	private boolean isDefaultPlaylistDownload;

	protected boolean didUpdatePlayList;
	
	public ArtisanDownloadPlaylistOperation(PlaylistManager playlistManager, IArtisanService service)
	{
		this(playlistManager, service, false);
	}

	public ArtisanDownloadPlaylistOperation(PlaylistManager playlistManager, IArtisanService service, boolean isDefaultPlaylistDownload)
	{
		this.playlistManager = playlistManager;
		this.service = service;
		this.isDefaultPlaylistDownload = isDefaultPlaylistDownload;
	}

	public class PlaylistDownloadSuccessListener implements Response.Listener<ArtisanPlaylist>
	{
		@Override
		public void onResponse(ArtisanPlaylist downloadedPlaylist)
		{
			// A null response is turned into an empty playlist marked invalid, so it follows the
			// same error path as any other invalid playlist.
			if(downloadedPlaylist == null)
			{
				downloadedPlaylist = new ArtisanPlaylist();
				downloadedPlaylist.setValid(false);
			}
			updatePlaylistManager(downloadedPlaylist);
		}
	}

	@Override
	public void run()
	{
		try
		{
			loadPlayListFromServer();
		}
		catch (ArtisanException e)
		{
			ArtisanDebug.e("", "Could not update playlist", e);
		}
	}

	public void loadPlayListFromServer()
	{
		// Either URL may be null if the manager has not received one; the manager only submits
		// this operation once the matching URL is set.
		String playlistUrl = isDefaultPlaylistDownload ? playlistManager.getDefaultPlaylistURL() : playlistManager.getCurrentPlaylistURL();
		TypeReference<ArtisanPlaylist> typeRef = new TypeReference<ArtisanPlaylist>()
		{};
		
		JacksonJsonRequest<ArtisanPlaylist> request = new JacksonJsonRequest<ArtisanPlaylist>(
				Method.GET,  
				playlistUrl, 
				null,  
				typeRef, 
				new PlaylistDownloadSuccessListener(), 
				getPlaylistDownloadErrorListener());
		// Queuing returns at once; the listeners run when the request completes.
		service.getRequestQueue().add(request);
	}

	private Response.ErrorListener getPlaylistDownloadErrorListener() 
	{
		return new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				//Unlock analytics dispatch
				service.getAnalyticsManager().unlockDispatch();
				ArtisanDebug.e("", "There was an error downloading the Artisan playlist", error);
				// Lets the manager schedule a retry, the same outcome as an invalid download.
				playlistManager.handlePlaylistError();
			}
		};
	}

	protected void updatePlaylistManager(ArtisanPlaylist downloadedPlaylist)
	{
		if (downloadedPlaylist.isValid())
		{
			playlistManager.handlePlaylistDownloadComplete(downloadedPlaylist, isDefaultPlaylistDownload);
		}
		else
		{
			playlistManager.handlePlaylistError();
		}
	}
}
