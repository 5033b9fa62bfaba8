/*
 * Builds a new SimpleDateFormat on every call, since the class is not thread-safe. Locale.US keeps
 * the digits ASCII whatever the device locale.
 */
package com.dorvilor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates for the backend: "yyyy-MM-dd HH:mm:ss" in UTC wall time.
 */
public class DateFormatter {
	public static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(ArtisanConstants.DATE_FORMAT_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
