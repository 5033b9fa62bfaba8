/*
 * A Volley request that sends an optional JSON string body and turns the response into a T with
 * Jackson and the given TypeReference, so generic types such as lists keep their element type.
 * parseNetworkResponse hands either the result or a ParseError to the listener or error listener
 * passed in. Every request carries one SDK and OS header.
 */
package com.dorvilor.network;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class JacksonJsonRequest<T> extends JsonRequest<T> {
	
	private TypeReference<T> responseType;
	
	public JacksonJsonRequest(int method, String url, String requestBody,
	        TypeReference<T> responseType, Response.Listener<T> listener,
	        Response.ErrorListener errorListener) {
		
		super(method, url, (requestBody == null) ? null : requestBody, listener,
		        errorListener);
		
		this.responseType = responseType;
	}
	
	@Override
	protected Response<T> parseNetworkResponse(
	        NetworkResponse response) {
		
		try {
			// The body is decoded with the Content-Type charset, or UTF-8 when none is given.
			String jsonString = new String(response.data,
			        HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			
			ArtisanDebug.d("Response contains this json: " + jsonString);
			
			ObjectMapper mapper = JacksonUtils.getDefaultMapper();
			T result = mapper.readValue(jsonString, responseType);
			// Volley's cache entry for this result is built from the response's cache headers.
			return Response.success(result,
			        HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any failure, including JSON that doesn't fit T, reaches the error listener as a
			// ParseError.
			return Response.error(new ParseError(e));
		}
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		
		// A new map is built each call with only this header; JsonRequest's own headers are not
		// merged in.
		Map<String, String> headers = new HashMap<String, String>();
		
		String val = String.format("%s;%s;%s", "2.0.10.1", "Android",
		        Build.VERSION.RELEASE);
		headers.put("Artisan-SDK-OS-Version", val);
		
		ArtisanDebug.d("attaching Artisan headers " + headers);
		return headers;
	}
}
