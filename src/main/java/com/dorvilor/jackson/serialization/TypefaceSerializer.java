/*
 * Writes a Typeface as a JSON object with a family label and its integer style, the shape
 * TypefaceDeserializer reads. The label comes from comparing the value against the four styles of
 * each built-in family, with the sets rebuilt on every call, and anything matching none of them is
 * labeled custom.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.Typeface;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.HashSet;

public class TypefaceSerializer extends StdSerializer<Typeface> {

	public TypefaceSerializer() {
		super(Typeface.class);
	}

	@Override
	public void serialize(Typeface value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		
		jgen.writeStartObject();

		// Stays custom when the value is in none of the four sets checked below.
		String family = "custom";

		HashSet<Typeface> DEFAULT_TYPEFACES = new HashSet<Typeface>();
		DEFAULT_TYPEFACES.add(Typeface.DEFAULT);
		// Each set holds what Typeface.create returns for each style, so a value matches only if
		// it equals one of those results.
		DEFAULT_TYPEFACES.add(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		DEFAULT_TYPEFACES.add(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
		DEFAULT_TYPEFACES.add(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));

		HashSet<Typeface> MONOSPACE_TYPEFACES = new HashSet<Typeface>();
		MONOSPACE_TYPEFACES.add(Typeface.MONOSPACE);
		MONOSPACE_TYPEFACES.add(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		MONOSPACE_TYPEFACES.add(Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
		MONOSPACE_TYPEFACES.add(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC));

		HashSet<Typeface> SERIF_TYPEFACES = new HashSet<Typeface>();
		SERIF_TYPEFACES.add(Typeface.SERIF);
		SERIF_TYPEFACES.add(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		SERIF_TYPEFACES.add(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
		SERIF_TYPEFACES.add(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));

		HashSet<Typeface> SANS_SERIF_TYPEFACES = new HashSet<Typeface>();
		SANS_SERIF_TYPEFACES.add(Typeface.SANS_SERIF);
		SANS_SERIF_TYPEFACES.add(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		SANS_SERIF_TYPEFACES.add(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
		SANS_SERIF_TYPEFACES.add(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));

		// Checked in this order and the first hit wins, so a typeface found in more than one set
		// gets the earlier label, with default checked first.
		if (DEFAULT_TYPEFACES.contains(value)) {
			family = "default";
		} else if (MONOSPACE_TYPEFACES.contains(value)) {
			family = "monospace";
		} else if (SANS_SERIF_TYPEFACES.contains(value)) {
			family = "sans-serif";
        } else if (SERIF_TYPEFACES.contains(value)) {
			family = "serif";
        }

		jgen.writeStringField("family", family);
		// The style comes from getStyle, e.g. 3 for bold italic, and does not depend on the family
		// label.
		jgen.writeNumberField("style", value.getStyle());

        jgen.writeEndObject();
	}

}
