/*
 * Sends one WSRequest through a RestClient built on the request's URL, then turns the JSON body of
 * a 200 reply into an object of the type held by the stored TypeReference. executeHttpRequest
 * picks the HTTP verb through getResponse, logs status, message and body, and maps JSON or IO
 * parse failures to ArtisanException carrying the raw body text. Any status other than 200 yields
 * null rather than an error.
 */
package com.dorvilor.webservice;

import com.dorvilor.error.ArtisanException;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.utils.ArtisanDebug;
import com.google.common.base.Optional;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtisanRequestDispatcher {
	
	private RestClient restClient;
	private WSRequest request;
	private TypeReference<?> responseModelReference;
	
	
	public ArtisanRequestDispatcher(WSRequest request, TypeReference<?> typeReference) {
		this.request = request;
		this.responseModelReference = typeReference;
		// The client keeps the URL string it was given here, so a later setUrl on the request does
		// not reach it.
		restClient = new RestClient(request.getUrl());
	}

	public Object executeHttpRequest() {

		Object responseModel = null;
		Optional<WSResponse> optResponse = getResponse(request);

		if (!optResponse.isPresent()) {
			throw new ArtisanException("no response from webservice!");
		}

		WSResponse response = optResponse.get();

		ArtisanDebug.i("", String.format("Http Status Code : %s", response.getResponseCode()));
		ArtisanDebug.i("", String.format("Message : %s", response.getMessage()));
		ArtisanDebug.i("", String.format("Json Response : %s", response.getResponse()));

		try {

			// Only 200 is parsed; 201, 204 and every error status skip parsing, and the method
			// returns null.
			if (response.getResponseCode() == 200) {
				JSONObject responseJsonObject = response.getJSONResponse();

				if (responseJsonObject != null) {
					ObjectMapper mapper = JacksonUtils.getDefaultMapper();
					// The raw cast lets the wildcard TypeReference drive readValue; the result is
					// typed Object, so the caller must cast it.
					responseModel = mapper.readValue(responseJsonObject.toString(),
							(TypeReference) responseModelReference);
					if (responseModel == null) {
						ArtisanDebug.e("",
								String.format("Failed to parse json object for %s model",
										responseModelReference.getType()));
					}
				}
			}

		} catch (JSONException e) {
			throw new ArtisanException("JSONException on response string: " + response.getResponse(), e);
		} catch (IOException e) {
			throw new ArtisanException("IOException on response string: " + response.getResponse(), e);
		}

		return responseModel;

	}

	private Optional<WSResponse> getResponse(WSRequest request) {

		// All four enum constants are handled, and each RestClient call returns a response or
		// throws, so Optional.of never receives null here.
		switch (request.getHttMethodType()) {
		case GET:
			return Optional.of(restClient.get(request));
		case POST:
			return Optional.of(restClient.post(request));
		case DELETE:
			return Optional.of(restClient.delete(request));
		case PUT:
			return Optional.of(restClient.put(request));

		}

		return Optional.absent();
	}
}
