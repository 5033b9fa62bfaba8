/*
 * Handles the canvas closing its connection: it leaves screen-editing mode, switches the login
 * notification to the busy presence icon with the same logout label, and unregisters the canvas
 * manager receiver.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.gesture.ArtisanNotificationManager;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;

public class NotifyCloseConnectionARImpl extends BaseExecutor {

	public NotifyCloseConnectionARImpl() {
	}

	public void execute(ArtisanMessage message) {
		getService().getState().setEditingScreen(false);
		ArtisanNotificationManager notify = new ArtisanNotificationManager(getService()
				.getContext());
		notify.showLoginNotification(
				android.R.drawable.presence_busy, "Click to Logout");
		getService().unregisterCanvasManagerReceiver();
	}
}
