/*
 * Rebuilds a Typeface from the family name and numeric style that TypefaceSerializer writes,
 * passing both to Typeface.create.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.Typeface;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class TypefaceDeserializer extends StdDeserializer<Typeface> {

	public TypefaceDeserializer() {
		super(Typeface.class);
	}

	@Override
	public Typeface deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
			throws IOException, JsonProcessingException {
		
		ObjectCodec oc = jsonParser.getCodec();
		JsonNode node = oc.readTree(jsonParser);

		// Both family and style must be present, since a missing field makes get return null and
		// the call on it throw.
		String familyName = node.get("family").asText();
		int style = node.get("style").asInt();
		
		// A family of custom is passed on as a name too, so the result is whatever the platform
		// resolves for that name.
		return Typeface.create(familyName, style);
	}


}
