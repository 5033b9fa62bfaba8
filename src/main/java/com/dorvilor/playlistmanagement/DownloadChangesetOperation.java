/*
 * Downloads, in parallel, every change set a playlist says it still needs, then either merges them
 * into the playlist and reports success to the playlist manager, or reports an error. run() first
 * queues one GET per URL on the service's Volley request queue and only then blocks on each
 * RequestFuture in turn, so the requests overlap in time. The merge happens only if every download
 * yields a non-null change set. Because get() blocks, run() has to be called off the thread Volley
 * delivers responses on, or the waits cannot finish.
 */
package com.dorvilor.playlistmanagement;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.network.JacksonJsonRequest;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.PlaylistChangeSet;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class DownloadChangesetOperation implements Runnable {

    private IArtisanService service;
    private boolean isDefaultPlaylistDownload;
	private ArtisanPlaylist playlist;

	public DownloadChangesetOperation(ArtisanPlaylist playlist, IArtisanService service, boolean isDefaultPlaylistDownload) {
		this.playlist = playlist;
        this.service = service;
        this.isDefaultPlaylistDownload = isDefaultPlaylistDownload;
	}
	
	public void run() {
        try {

            // Any ArtisanException thrown inside this try, here or in the later calls, goes to the
            // catch at the end, which logs it and reports a playlist error.
            Set<String> viewChangesToDownload = playlist.getChangeSetURLsToDownload();

            Map<String, RequestFuture<PlaylistChangeSet>> futures = new HashMap<String, RequestFuture<PlaylistChangeSet>>();
            for (String viewChangeDownloadURL : viewChangesToDownload) {
                // The future is passed as both the success listener and the error listener, so a
                // failed request shows up as an ExecutionException from get() below.
                RequestFuture<PlaylistChangeSet> future = RequestFuture.newFuture();
                JacksonJsonRequest<PlaylistChangeSet> request = new JacksonJsonRequest<PlaylistChangeSet>(
                        Request.Method.GET,
                        viewChangeDownloadURL,
                        null,
                        new TypeReference<PlaylistChangeSet>() {},
                        future,
                        future
                );
                service.getRequestQueue().add(request);
                // Futures are keyed by URL; since the URLs come from a Set, each URL yields
                // exactly one request.
                futures.put(viewChangeDownloadURL, future);
            }

            // Now wait for all of the requests to finish

            Map<String, PlaylistChangeSet> downloadedChangeSets = new HashMap<String, PlaylistChangeSet>();
            boolean success = true;
            // A failure does not stop the loop, so every remaining future is still awaited; with
            // an empty URL set the loop is skipped and success stays true.
            for (String downloadURL : futures.keySet()) {
                RequestFuture<PlaylistChangeSet> futureChangeSet = futures.get(downloadURL);
                try {
                    PlaylistChangeSet downloadedChangeSet = futureChangeSet.get();
                    // A null result counts as a failure even though no exception was thrown.
                    if (downloadedChangeSet != null) {
                        downloadedChangeSets.put(downloadURL, downloadedChangeSet);
                    } else {
                        success = false;
                    }
                } catch (InterruptedException e) {
                    ArtisanDebug.e("There was an error waiting on the change set to download", e);
                    // Kept set, so the waits left end at once and the batch fails.
                    Thread.currentThread().interrupt();
                    success = false;
                } catch (ExecutionException e) {
                    ArtisanDebug.e("There was an error with a change set download", e);
                    success = false;
                }
            }

            // All or nothing: with three URLs and one failure, none of the two good change sets is
            // absorbed and only handlePlaylistError runs.
            if (success) {
                playlist.absorbDownloadedChangeSets(downloadedChangeSets);
                service.getPlaylistManager().handleChangeSetDownloadComplete(playlist, isDefaultPlaylistDownload);
            } else {
                service.getPlaylistManager().handlePlaylistError();
            }

        } catch (ArtisanException ue) {
            ArtisanDebug.e("", "Could not download Artisan change sets", ue);
            service.getPlaylistManager().handlePlaylistError();
        }
	}

}
