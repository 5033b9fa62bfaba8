/*
 * Returns a new DefaultHttpClient with default settings on every call, so nothing is shared
 * between callers.
 */
package com.dorvilor.webservice;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Supplies the HTTP client for ArtisanUtility's requests.
 */
public class MySSLSocketFactory {
	public static DefaultHttpClient getHttpClient() {
		return new DefaultHttpClient();
	}
}
