/*
 * Builds one shared Jackson ObjectMapper, configured once in a static initializer, that reads
 * lenient JSON and converts Android color state lists, typefaces, drawables, dates and char
 * sequences through the custom serializers and deserializers in the serialization package. Callers
 * get it through getDefaultMapper, so every caller shares the same configuration and registered
 * module.
 */
package com.dorvilor.jackson;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.dorvilor.jackson.serialization.CharSequenceSerializer;
import com.dorvilor.jackson.serialization.ColorDrawableSerializer;
import com.dorvilor.jackson.serialization.ColorStateListDeserializer;
import com.dorvilor.jackson.serialization.ColorStateListSerializer;
import com.dorvilor.jackson.serialization.CustomDateSerializer;
import com.dorvilor.jackson.serialization.DrawableDeserializer;
import com.dorvilor.jackson.serialization.DrawableSerializer;
import com.dorvilor.jackson.serialization.TypefaceDeserializer;
import com.dorvilor.jackson.serialization.TypefaceSerializer;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.text.SimpleDateFormat;

public class JacksonUtils {
	private static final ObjectMapper defaultMapper = new ObjectMapper();
	
	static {
		// Lets input JSON name fields without quotes, e.g. {normal: "#FF000000"}.
		defaultMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		// Unknown properties in input are skipped instead of failing the whole read.
		defaultMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		defaultMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

		SimpleModule artisanModule = new SimpleModule();
		
		// Serializers are looked up by the type each passes to its StdSerializer constructor, with
		// the most specific class matched first, so a ColorDrawable gets its color written while
		// other drawables get the unsupported marker.
		artisanModule.addSerializer(new ColorStateListSerializer());
		artisanModule.addSerializer(new TypefaceSerializer());
		artisanModule.addSerializer(new ColorDrawableSerializer());
		artisanModule.addSerializer(new DrawableSerializer());
		artisanModule.addSerializer(new CustomDateSerializer());
		artisanModule.addSerializer(new CharSequenceSerializer());

		// Deserializers are keyed by the declared target type, so a Drawable property is always
		// read through DrawableDeserializer.
		artisanModule.addDeserializer(ColorStateList.class, new ColorStateListDeserializer());
		artisanModule.addDeserializer(Typeface.class, new TypefaceDeserializer());
		artisanModule.addDeserializer(Drawable.class, new DrawableDeserializer());
		
		defaultMapper.registerModule(artisanModule);
	}

	/**
	 * Returns the same instance on every call, so further configuration by one caller changes it
	 * for all of them.
	 */
	public static ObjectMapper getDefaultMapper() {
		return defaultMapper;
	}
}
