/*
 * Mutable description of one web-service call: URL, HTTP verb, ordered parameter and header lists,
 * an optional body entity and an integer request type. RestClient reads it, putting parameters in
 * the query for GET and DELETE or in the body for POST and PUT. The getters return the live lists,
 * so changes made through them reach the request.
 */
package com.dorvilor.webservice;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicNameValuePair;

public class WSRequest {

    public static enum HTTP_METHOD {
		GET, POST, DELETE, PUT
	};

	private String url;
	private HTTP_METHOD httpMethodType;
	/**
	 * Duplicates are kept, so adding the same name twice sends it twice, in insertion order.
	 */
	private ArrayList<NameValuePair> params;
	private ArrayList<NameValuePair> headers;

	/**
	 * Set through setPostEntity and read through getJsonBody. RestClient uses it only for POST and
	 * PUT, where it takes the place of the form parameters.
	 */
	private AbstractHttpEntity postEntity;
	private int requestType;

	public WSRequest(String url, HTTP_METHOD method) {
		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
		httpMethodType = method;
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void addHeader(String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
	}

	public ArrayList<NameValuePair> getParams() {
		return params;
	}

	public ArrayList<NameValuePair> getHeaders() {
		return headers;
	}

	public HTTP_METHOD getHttMethodType() {
		return httpMethodType;
	}

	public void setHttMethodType(HTTP_METHOD httpMethodType) {
		this.httpMethodType = httpMethodType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public AbstractHttpEntity getJsonBody() {
		return postEntity;
	}

	public void setPostEntity(AbstractHttpEntity entity) {
		this.postEntity = entity;
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

}
