/*
 * Rebuilds a ColorStateList from a JSON object whose field names are states and whose values are
 * #AARRGGBB hex colors, the shape ColorStateListSerializer writes. Each field becomes one state
 * entry in input order, and any name other than selected, focused or pressed, such as normal,
 * becomes an empty state set that matches every state.
 */
package com.dorvilor.jackson.serialization;

import android.content.res.ColorStateList;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class ColorStateListDeserializer extends StdDeserializer<ColorStateList> {

	public ColorStateListDeserializer() {
		super(ColorStateList.class);
	}

	@Override
	public ColorStateList deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
			throws IOException, JsonProcessingException {
		
		ObjectCodec oc = jsonParser.getCodec();
		JsonNode node = oc.readTree(jsonParser);
		
		// Sized for the four fields the serializer writes, so input must have at most four fields
		// or the index runs past the arrays.
		int[][] states = new int[4][];
		int[] colors = new int[4];
		
		int i = 0;
		Iterator<Map.Entry<String, JsonNode>> iterator = node.fields();
		while (iterator.hasNext()) {
			Map.Entry<String, JsonNode> field = iterator.next();
			String state = field.getKey();
			String colorHex = field.getValue().asText();
			
			int stateConstant = getStateConstant(state);
			
			// Order matters because ColorStateList uses the first entry that matches, so the empty
			// set for normal, written last by the serializer, acts as the fallback.
			states[i] = (stateConstant == -1) ? new int[0] : new int[] {stateConstant};
			colors[i] = ColorUtils.colorIntFor(colorHex);
			
			i++;
		}
		
		return new ColorStateList(states, colors);
	}
	
	/**
	 * Maps a field name to its Android state attribute, or -1 for any other name, including
	 * normal.
	 */
	private int getStateConstant(String state) {
		if (state.equals("selected")) {
			return android.R.attr.state_selected;
		} else if (state.equals("focused")) {
			return android.R.attr.state_focused;
		} else if (state.equals("pressed")) {
			return android.R.attr.state_pressed;
		} else {
			return -1;
		}
	}

}
