/*
 * A plain holder filled through setters. Only getJSONResponse interprets the data, and it parses
 * the body text again on each call.
 */
package com.dorvilor.webservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of one RestClient request: URL, status code and message, and the body text.
 */
public class WSResponse {
	private String url;
	private String message;
	private int responseCode;
	private String response;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }

	public int getResponseCode() { return responseCode; }
	public void setResponseCode(int responseCode) { this.responseCode = responseCode; }

	public String getResponse() { return response; }
	public void setResponse(String response) { this.response = response; }

	/**
	 * The body as a JSON object, or null for an empty body.
	 */
	public JSONObject getJSONResponse() throws JSONException {
		// A null or whitespace-only body gives null rather than a JSONException, so callers must
		// check for null. A body that is a JSON array or any other non-object still throws.
		if (response == null || response.trim().isEmpty()) {
			return null;
		}
		return new JSONObject(response);
	}
}
