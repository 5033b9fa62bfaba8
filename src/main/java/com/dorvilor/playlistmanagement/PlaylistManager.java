/*
 * Contract for the component that holds playlist state and takes the results of the download
 * operations. DownloadChangesetOperation calls handleChangeSetDownloadComplete or
 * handlePlaylistError. The success listener of GetEverybodyPlaylistUrlOperation calls
 * handleGotDefaultPlaylistUrl.
 */
package com.dorvilor.playlistmanagement;

import com.dorvilor.messages.commands.CanvasPlaylistUpdate;
import com.dorvilor.playlist.model.ArtisanPlaylist;

import java.util.Set;

public interface PlaylistManager {
    
	public boolean hasActiveTest();
    public Set<String> getVariants();
	
	public String getCurrentPlaylistURL();
	public String getDefaultPlaylistURL();

    public ArtisanPlaylist getDevicePlaylist();
	
	public boolean savePlaylistToDisk(ArtisanPlaylist playlist);

    public void handleCanvasUpdate(CanvasPlaylistUpdate canvasPlaylistUpdate);
	
	public void fetchNewPlayList(final String playlistURL);
    public void fetchNewPlayList(final String playlistURL, boolean isEverybodyPlaylist);

    public void fetchEverybodyPlaylist();

    public void handleGotDefaultPlaylistUrl(String defaultPlaylistUrl);

    public void handlePlaylistDownloadComplete(ArtisanPlaylist downloadedPlaylist, boolean isEverybodyDownload);
    /**
     * Called only after the change sets have already been absorbed into downloadedPlaylist; the
     * flag is passed on unchanged from the operation.
     */
    public void handleChangeSetDownloadComplete(ArtisanPlaylist downloadedPlaylist, boolean isEverybodyDownload);

    public void handlePlaylistError();

}
