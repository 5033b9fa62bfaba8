/*
 * Fallback writer for any Drawable without a more specific serializer: it writes only
 * {"drawable_type": "unsupported"}, so no image data is kept and DrawableDeserializer turns the
 * object back into null.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class DrawableSerializer extends StdSerializer<Drawable> {

	public DrawableSerializer() {
		super(Drawable.class);
	}

	@Override
	public void serialize(Drawable value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		
		String drawableType = "unsupported";

		jgen.writeStartObject();

		jgen.writeStringField("drawable_type", drawableType);

		jgen.writeEndObject();
		
	}

}
