/*
 * Handles a device-id-connected message without reading its contents, posting the login
 * notification with the online presence icon and a "Click to Logout" label.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.gesture.ArtisanNotificationManager;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;

public class DeviceIdConnectedARImpl extends BaseExecutor {
	public DeviceIdConnectedARImpl() {
	}

	public void execute(ArtisanMessage message) {
		ArtisanNotificationManager notify = new ArtisanNotificationManager(getService()
				.getContext());
		notify.showLoginNotification(android.R.drawable.presence_online,
				"Click to Logout");
	}
}
