/*
 * Rebuilds a Drawable from the object the drawable serializers write, choosing by its
 * drawable_type field. Only color_drawable yields a ColorDrawable built from the hex color, and
 * any other type, including unsupported, gives null.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class DrawableDeserializer extends StdDeserializer<Drawable> {

	public DrawableDeserializer() {
		super(Drawable.class);
	}

	@Override
	public Drawable deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
			throws IOException, JsonProcessingException {
		
		ObjectCodec oc = jsonParser.getCodec();
		JsonNode node = oc.readTree(jsonParser);
		
		// If drawable_type is absent, node.get returns null and the asText call throws.
		String drawableType = node.get("drawable_type").asText();
		
		if (drawableType.equals("color_drawable")) {

			String colorHex = node.get("color").asText();
			
			// E.g. "#80FF0000" parses to the int 0x80FF0000 before it is wrapped.
			int colorInt = ColorUtils.colorIntFor(colorHex);
			return new ColorDrawable(colorInt);
		} else {
			return null;
		}
		
	}


}
