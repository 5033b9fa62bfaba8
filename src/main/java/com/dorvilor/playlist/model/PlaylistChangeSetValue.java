package com.dorvilor.playlist.model;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.dorvilor.error.ArtisanException;
import com.dorvilor.jackson.JacksonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A representation of a single "change_set" entry as defined by Artisan for Android Playlist. When
 * parsed, fits the JSON schema outlined there.
 * <p/>
 * Unlike with ArtisanPlaylistInCodeEntry, need to maintain more information for internal use, as
 * we will need to be able to construct objects based on the "type" and "value" given
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistChangeSetValue {

  @JsonProperty(value = "type")
  private String type;

  @JsonIgnore
  private String value;

  /**
   * Value captured before a change, kept so the change can be undone. It is not part of equals or
   * hashCode.
   */
  @JsonIgnore
  private Object originalValue;

  /**
   * Tracks whether a value was stored, so that even a stored null counts as set.
   */
  @JsonIgnore
  private boolean originalValueSet;

  public PlaylistChangeSetValue() {
  }

  public PlaylistChangeSetValue(String value, String type) {
    this.value = value;
    this.type = type;
  }

  /**
   * Removes one leading and one trailing double quote, then turns \" into ", e.g. "a\"b" becomes
   * a"b.
   */
  private String stripQuotes(String val) {
    String noQuotes = val.replaceAll("^\"|\"$", "");
    return noQuotes.replaceAll("\\\\\\\"", "\""); // unescape any escaped quotes
  }

  @JsonProperty(value = "value")
  public void setValue(JsonNode jsonNode) {

    String textValue = jsonNode.textValue();

    // if the value is a string, then textValue will be non-null,
    // but if it's anything else (int, float, etc) then textValue will be null
    // and we need the node's toString() for the value.  If we do that for
    // strings, though, we end up with wrapping quotes around our string.
    if (textValue == null) {
      // For a number node 1.5 this gives 1.5, and for an object node its JSON text.
      value = stripQuotes(jsonNode.toString());
    } else {
      value = textValue;
    }
  }

  @JsonProperty(value = "value")
  public String getValue() {
    return value;
  }

  public String getType() {
    return type;
  }

  /**
   * Any failure is rethrown as ArtisanException. This covers an unknown class name, a null type
   * and an unparsable number.
   */
  @JsonIgnore
  public Object getPropertyValue() {

    try {
      return buildValue(getPropertyClass(), value);
    } catch (Exception e) {
      throw new ArtisanException("could not construct value for setter", e);
    }
  }

  /**
   * Primitive and boxed types both come back boxed because the return type is Object, e.g. "3"
   * with int.class gives Integer 3.
   */
  public Object buildValue(Class clazz, String arg) {
    if (clazz == Float.class) {
      return Float.parseFloat(arg);
    } else if (clazz == float.class) {
      Float f = Float.parseFloat(arg);
      return f.floatValue();
    } else if (clazz == Integer.class) {
      return Integer.parseInt(arg);
    } else if (clazz == int.class) {
      Integer i = Integer.parseInt(arg);
      return i.intValue();
    } else if (clazz == String.class || clazz == CharSequence.class) {
      return arg;
    } else {
      return buildValueWithMapper(clazz, arg);
    }
  }

  public Object buildValueWithMapper(Class clazz, String arg) {

    // Only these three types are read from arg as JSON by the shared mapper. Every other type
    // throws.
    if (clazz == ColorStateList.class || clazz == Drawable.class || clazz == Typeface.class) {
      try {
        ObjectMapper mapper = JacksonUtils.getDefaultMapper();
        return mapper.readValue(arg, clazz);
      } catch (Exception e) {
        throw new ArtisanException("problem constructing " + clazz.toString(), e);
      }
    } else {
      throw new ArtisanException("attempted to construct value for a type not currently supported by Artisan for Android:" + clazz.toString());
    }
  }

  /**
   * "float" and "int" map to primitive classes. Any other type must be a fully qualified class
   * name.
   */
  @JsonIgnore
  public Class getPropertyClass() throws ClassNotFoundException {

    if (type.equals("float")) {
      return float.class;
    }

    if (type.equals("int")) {
      return int.class;
    }

    return Class.forName(type);
  }

  public Object getOriginalValue() {
    return originalValue;
  }

  public void setOriginalValue(Object originalValue) {

    // Only the first call stores a value, even if that value is null. Later calls are ignored.
    if (!originalValueSet) {
      this.originalValue = originalValue;
      originalValueSet = true;
    }
  }

  @Override
  public boolean equals(Object o) {

    if (o == null) {
      return false;
    }

    if (o == this) {
      return true;
    }

    if (!(o instanceof PlaylistChangeSetValue)) {
      return false;
    }

    PlaylistChangeSetValue rhs = (PlaylistChangeSetValue) o;

    boolean typesEqual = (type == null) ? (rhs.getType() == null) : type.equals(rhs.getType());
    boolean valuesEqual = (value == null) ? (rhs.getValue() == null) : value.equals(rhs.getValue());

    return (typesEqual && valuesEqual);
  }

  @Override
  public int hashCode() {

    int result = 53;
    result = 37 * result + (type == null ? 0 : type.hashCode());
    result = 37 * result + (value == null ? 0 : value.hashCode());

    return result;
  }
}
