/*
 * Writes a ColorDrawable as a JSON object with a drawable_type tag and its color as an #AARRGGBB
 * hex string, which is the shape DrawableDeserializer reads back.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.drawable.ColorDrawable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ColorDrawableSerializer extends StdSerializer<ColorDrawable> {

	public ColorDrawableSerializer() {
		super(ColorDrawable.class);
	}

	@Override
	public void serialize(ColorDrawable value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		
		String drawableType = "color_drawable";
		// The color is found by drawing a copy of the drawable onto a one-pixel bitmap and reading
		// that pixel.
		String hexColor = ColorUtils.hexStringFromDrawable(value);

		jgen.writeStartObject();

		jgen.writeStringField("drawable_type", drawableType);
		jgen.writeStringField("color", hexColor);

		jgen.writeEndObject();
		
	}

}
