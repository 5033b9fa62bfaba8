/*
 * Reads the process's own importance through ActivityManager.getMyMemoryState. Lower values mean
 * more important, so the check accepts foreground and foreground-service importance but not a
 * merely visible process.
 */
package com.dorvilor.services;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Tells whether the host app's process is in the foreground, before any activity has connected.
 */
public class ApplicationLifeCycle {
	public static boolean isForeGround(Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
	}
}
