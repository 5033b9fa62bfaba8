/*
 * Wraps the app's private SharedPreferences file named ArtisanConstants.ARTISAN_SHARED_PREF with
 * typed get and set pairs for boolean, String, int, float and long values. Every call looks the
 * file up again through the stored application context. Each setter writes a single key with
 * commit(), which blocks the calling thread until the write finishes. Getters return the caller's
 * default when the key is absent.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ArtisanSharedPreference {
	private Context context = null;

	/**
	 * Keeps the application context rather than the given one, so holding this object does not
	 * keep a shorter-lived context alive. The argument must not be null.
	 */
	public ArtisanSharedPreference(Context context) {
		this.context = context.getApplicationContext();
	}

	private SharedPreferences getSharedPreference() {
		SharedPreferences settings = context
				.getSharedPreferences(
						ArtisanConstants.ARTISAN_SHARED_PREF, Context.MODE_PRIVATE);
		return settings;
	}

	public void setBooleanOnSharedPreference(String tag, boolean bool) {
		SharedPreferences preferences = getSharedPreference();
		SharedPreferences.Editor edit = preferences.edit();
		// commit() returns whether the write succeeded, and that result is ignored, so a failed
		// write goes unreported in every setter.
		edit.putBoolean(tag, bool).commit();
	}

	public void setStringOnSharedPreference(String tag, String str) {
		SharedPreferences preferences = getSharedPreference();
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(tag, str).commit();
	}

	public void setIntOnSharedPreference(String tag, int value) {
		SharedPreferences preferences = getSharedPreference();
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(tag, value).commit();
	}

	public void setFloatOnSharedPreference(String tag, float value) {
		SharedPreferences preferences = getSharedPreference();
		SharedPreferences.Editor edit = preferences.edit();
		edit.putFloat(tag, value).commit();
	}

	public boolean getBooleanFromSharedPreference(String tag,
			boolean defaultValue) {
		SharedPreferences preferences = getSharedPreference();
		return preferences.getBoolean(tag, defaultValue);

	}

	public String getStringFromSharedPreference(String tag, String defaultValue) {
		SharedPreferences preferences = getSharedPreference();
		return preferences.getString(tag, defaultValue);
	}

	/**
	 * SharedPreferences throws ClassCastException when a key exists but was stored with a
	 * different type, for example reading with getInt a key written by
	 * setStringOnSharedPreference.
	 */
	public int getIntFromSharedPreference(String tag, int defaultValue) {
		SharedPreferences preferences = getSharedPreference();
		return preferences.getInt(tag, defaultValue);
	}
	
	public float getFloatFromSharedPreference(String tag, float defaultValue) {
		SharedPreferences preferences = getSharedPreference();
		return preferences.getFloat(tag, defaultValue);
	}

	public void setLongOnSharedPreference(String tag, long value) {
		SharedPreferences preferences = getSharedPreference();
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(tag, value).commit();
	}

	public long getLongFromSharedPreference(String tag, long defaultValue) {
		SharedPreferences preferences = getSharedPreference();
		return preferences.getLong(tag, defaultValue);
	}

}
