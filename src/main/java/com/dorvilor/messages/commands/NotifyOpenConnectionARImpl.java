package com.dorvilor.messages.commands;

import com.dorvilor.gesture.ArtisanNotificationManager;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;

public class NotifyOpenConnectionARImpl extends BaseExecutor {

	public NotifyOpenConnectionARImpl() {
	}

	/**
	 * Reads nothing from the message. It posts the online login notification that offers logout
	 * and registers the canvas receiver again, which notifyCloseConnection unregistered.
	 */
	public void execute(ArtisanMessage message) {
		ArtisanNotificationManager notify = new ArtisanNotificationManager(getService()
				.getContext());
		notify.showLoginNotification(
				android.R.drawable.presence_online,
				"Click to Logout");
		getService().registerCanvasManagerReceiver();
	}
}
