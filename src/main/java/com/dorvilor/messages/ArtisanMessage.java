/*
 * A Jackson bean for the websocket envelope: a command string, a device id and a free-form data
 * map. Unknown top-level keys are ignored when reading.
 */
package com.dorvilor.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The websocket envelope exchanged with the message server, in both directions:
 * {"command": ..., "deviceId": ..., "data": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanMessage {
	private String command;
	private String deviceId;
	private Map<String, Object> data;

	/**
	 * Jackson needs this no-argument constructor; the one-argument form leaves deviceId and data
	 * null until they are set.
	 */
	public ArtisanMessage() {
	}

	public ArtisanMessage(String command) {
		this.command = command;
	}

	public String getCommand() { return command; }
	public void setCommand(String command) { this.command = command; }

	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

	public Map<String, Object> getData() { return data; }
	public void setData(Map<String, Object> data) { this.data = data; }
}
