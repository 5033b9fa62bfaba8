/*
 * Callback receiving a response object together with the request that produced it.
 */
package com.dorvilor.webservice;

public interface ResponseListener {

	public void onResponseReceived(Object response, WSRequest request);
}
