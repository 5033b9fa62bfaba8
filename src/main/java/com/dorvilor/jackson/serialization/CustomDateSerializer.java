/*
 * Writes Date values as JSON strings for Jackson, formatted with the pattern held in
 * ArtisanConstants.
 */
package com.dorvilor.jackson.serialization;

import com.dorvilor.utils.ArtisanConstants;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes dates, java.sql.Date included, as "yyyy-MM-dd HH:mm:ss" with their time of day.
 */
public class CustomDateSerializer extends StdSerializer<Date> {

	public CustomDateSerializer() {
		super(Date.class);
	}

	@Override
	public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// A new SimpleDateFormat is created on every call because that class is not thread-safe;
		// it formats in the device's default time zone and locale.
		jgen.writeString(new SimpleDateFormat(ArtisanConstants.DATE_FORMAT_PATTERN).format(value));
	}
}
