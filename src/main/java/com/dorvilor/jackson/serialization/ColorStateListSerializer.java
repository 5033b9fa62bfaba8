/*
 * Writes a ColorStateList as a JSON object with focused, selected, pressed and normal fields, each
 * an #AARRGGBB hex string, probing the list with one state at a time. Only these four lookups are
 * recorded, so entries that require several states together are not carried into the JSON.
 */
package com.dorvilor.jackson.serialization;

import android.content.res.ColorStateList;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ColorStateListSerializer extends StdSerializer<ColorStateList> {

	public ColorStateListSerializer() {
		super(ColorStateList.class);
	}

	@Override
	public void serialize(ColorStateList value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		
		jgen.writeStartObject();

		int defaultColor = value.getDefaultColor();
		int[] focusedState = new int[] {android.R.attr.state_focused};
		int[] selectedState = new int[] {android.R.attr.state_selected};
		int[] pressedState = new int[] {android.R.attr.state_pressed};

		String defaultColorStr = ColorUtils.hexStringFromColor(defaultColor);
		// A state with no matching entry falls back to the default color, so a list holding only a
		// default of #FF000000 writes that value to all four fields.
		String focusedColorStr = ColorUtils.hexStringFromColor(
				value.getColorForState(focusedState, defaultColor));
		String selectedColorStr = ColorUtils.hexStringFromColor(
				value.getColorForState(selectedState, defaultColor));
		String pressedColorStr = ColorUtils.hexStringFromColor(
				value.getColorForState(pressedState, defaultColor));

		jgen.writeStringField("focused", focusedColorStr);
		jgen.writeStringField("selected", selectedColorStr);
		jgen.writeStringField("pressed", pressedColorStr);
		// Written last so that the deserializer, which keeps field order, places the empty-state
		// catch-all after the specific states.
		jgen.writeStringField("normal", defaultColorStr);

		jgen.writeEndObject();
		
	}

}
