/*
 * Posts a status-bar notification whose tap sends an Intent, with NOTIFICATION_CLICKED set to
 * LOGOUT, to the app's ArtisanService subclass found through
 * ArtisanService.getArtisanServiceSubclass. The system NotificationManager is looked up in the
 * constructor and kept in a static field, so every instance shares the one stored most recently.
 */
package com.dorvilor.gesture;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.SystemInfo;

public class ArtisanNotificationManager {
	private Context context;
	private static NotificationManager notificationManager;
	
	public ArtisanNotificationManager(Context context) {
		
		this.context = context;
		notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void showLoginNotification(int image, String text) {

		ArtisanDebug.d("Artisan going to show Artisan Notification");
		// When no subclass is found, nothing is posted and only an error is logged.
		Class<? extends ArtisanService> customArtisanService = ArtisanService.getArtisanServiceSubclass(context);
		
		if(customArtisanService != null) {
			Intent notificationIntent = new Intent(context, customArtisanService);
			notificationIntent.putExtra("NOTIFICATION_CLICKED", "LOGOUT");
			SystemInfo systemInfo = new SystemInfo(context);
			Notification notification = new Notification(image, "Artisan Connection Status", System.currentTimeMillis());

			notification.setLatestEventInfo(context.getApplicationContext(),
					systemInfo.getAppName(), text,
					PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
			// AUTO_CANCEL removes the notification when it is tapped, while NO_CLEAR keeps it
			// through a clear-all.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			// A fixed id means each call replaces the previous notification instead of adding
			// another.
			notificationManager.notify(ArtisanConstants.ARTISAN_NOTIFICATION_ID, notification);
		}
		else {
			ArtisanDebug.e("showLoginNotification couldn't be created because CustomArtisanService could not be found.");
		}
	}
	
	public NotificationManager getArtisanNotificationManager() {
		return notificationManager;
	}
	
	
}
