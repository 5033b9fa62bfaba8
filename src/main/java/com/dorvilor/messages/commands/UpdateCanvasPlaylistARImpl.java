/*
 * Handles a canvas playlist update by recording the message's draft id on the canvas manager,
 * converting the "playlist" map into a CanvasPlaylistUpdate and passing it to the playlist
 * manager. Because the draft id is set before conversion, it stays recorded even if conversion
 * throws.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;

import java.util.Map;

public class UpdateCanvasPlaylistARImpl extends BaseExecutor {

	public UpdateCanvasPlaylistARImpl() {
	}

	public void execute(ArtisanMessage message) {
		@SuppressWarnings("unchecked")
		Map<String, Object> update = (Map<String, Object>) message.getData().get("playlist");
		String draftId = (String) message.getData().get("draftId");
		getService().getCanvasManager().setCurrentlyEditingDraftId(draftId);
		CanvasPlaylistUpdate playlistUpdate = new CanvasPlaylistUpdate(update);
		getService().getPlaylistManager().handleCanvasUpdate(playlistUpdate);
	}

}
