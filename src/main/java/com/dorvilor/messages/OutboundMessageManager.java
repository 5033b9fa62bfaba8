/*
 * Builds outbound protocol messages as JSON strings. Each builder creates an ArtisanMessage with a
 * fixed command name, fills a HashMap data body and, where relevant, the message device id, then
 * hands the message to serialize. serialize uses the shared Jackson mapper and wraps any failure
 * in the unchecked ArtisanException. The screen builders tag their data with fixed "Android"
 * platform fields.
 */
package com.dorvilor.messages;

import com.dorvilor.error.ArtisanException;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.reverseengineering.models.ReverseEngineeredView;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutboundMessageManager {
	public static ArtisanMessage buildBaseMessage(String command) {
		ArtisanMessage message = new ArtisanMessage(command);
		return message;
	}

	public static String buildEventActuationMessage(String name, String type, String event, List<HashMap<String, Object>> actions) {

		ArtisanMessage message = buildBaseMessage("eventActuated");

		HashMap<String, Object> data = new HashMap<String, Object>();

		data.put("name", name);
		data.put("type", type);
		data.put("event", event);
		data.put("actions", actions);

		message.setData(data);

		return serialize(message);
	}

	public static String buildScreenDefinitionUpdateMessage(String screenName, String deviceId, ReverseEngineeredView rv) {
		// Sent as a generic triggerEvent whose name is screenDefinitionUpdate, with the view
		// definition nested inside data.payload.
		ArtisanMessage message = buildBaseMessage("triggerEvent");

		HashMap<String, Object> data = new HashMap<String, Object>();

		data.put("name", "screenDefinitionUpdate");
		data.put("deviceId", deviceId);

		HashMap<String, Object> payload = new HashMap<String, Object>();

		payload.put("definition", rv);
		payload.put("idiom", "Android");
		payload.put("os", "Android");
		payload.put("autoLayout", "0");
		payload.put("screenName", screenName);

		data.put("payload", payload);

		message.setDeviceId(deviceId);
		message.setData(data);

		return serialize(message);
	}

	public static String buildScreenChangedMessage(String screenName, String deviceId) {
		ArtisanMessage message = buildBaseMessage("screenChange");

		HashMap<String, Object> data = new HashMap<String, Object>();

		data.put("deviceId", deviceId);
		data.put("interfaceIdiom", "Android");
		data.put("screenName", screenName);
		// This is the literal string "[]", not a list, so it serializes as a quoted string rather
		// than a JSON array.
		data.put("screenNames", "[]");

		message.setDeviceId(deviceId);
		message.setData(data);

		return serialize(message);
	}

	/**
	 * Replies to a received message by addressing it back to that message's sender.
	 * original.getData() must be non-null, and its deviceId and callbackId entries must be Strings
	 * or null, or the casts throw. Caller data is copied last, so a key such as "deviceId" in data
	 * overrides the value set here; for example, data {"deviceId":"x"} makes newData.deviceId "x".
	 */
	public static String buildCallbackMessage(ArtisanMessage original, Map<String, Object> data, String deviceId) {
		ArtisanMessage message = buildBaseMessage("messageCallback");

		HashMap<String, Object> newData = new HashMap<String, Object>();

		newData.put("deviceId", deviceId);

		String originalDeviceId = (String) original.getData().get("deviceId");

		newData.put("targetDeviceId", originalDeviceId);

		String callbackId = (String) original.getData().get("callbackId");

		newData.put("callbackId", callbackId);

		if (data != null) {
			for (String key : data.keySet()) {
				newData.put(key, data.get(key));
			}
		}

		message.setData(newData);

		return serialize(message);
	}

	/**
	 * Returns the JSON text; each Jackson failure is rethrown as ArtisanException with the cause
	 * attached, so callers never see a checked exception.
	 */
	public static String serialize(Object o) {
		String serialized = null;

		ObjectMapper mapper = JacksonUtils.getDefaultMapper();

		try {
			serialized = mapper.writeValueAsString(o);
		} catch (JsonGenerationException e) {
			throw new ArtisanException("generating json message", e);
		} catch (JsonMappingException e) {
			throw new ArtisanException("problem mapping message", e);
		} catch (IOException e) {
			throw new ArtisanException("io error with message", e);
		}
		return serialized;
	}
}
