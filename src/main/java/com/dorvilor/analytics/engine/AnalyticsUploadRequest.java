/*
 * A Volley POST request for the analytics upload. The caller fills in its body, content type,
 * headers and form params through setters before the request is queued, and Volley reads them back
 * through the overridden getters when it sends. On a reply, the request keeps only the value of
 * one response header and passes it to the listener.
 */
package com.dorvilor.analytics.engine;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorvilor.utils.ArtisanDebug;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUploadRequest extends Request<String> {

  /**
   * Receives the parsed header value. The dispatch operation passes one RequestFuture as both this
   * listener and the error listener, so a success or failure completes that same future.
   */
  private final Response.Listener<String> mListener;
  private Map<String,String> params;
  private Map<String,String> headers;
  private String bodyContentType;
  /**
   * Stays null until setBody is called, and getBody returns it unchanged, so a request that never
   * gets setBody sends no body.
   */
  private byte[] body;


  public AnalyticsUploadRequest(
      String url,
      Response.ErrorListener errorListener,
      Response.Listener<String> listener) {

    // The method is fixed to POST, and the URL is used as given, with no check for null.
    super(Method.POST, url, errorListener);
    this.mListener = listener;
    // Both maps start empty, so addHeader and addParam can be called straight after construction
    // without a null check.
    headers = new HashMap<>();
    params = new HashMap<>();
  }


  /**
   * Returns listener.
   */
  public Response.Listener<String> getmListener() {
    return mListener;
  }


  /**
   * Sets content type.
   */
  public void setContentType(String contentType) {
    bodyContentType = contentType;
  }

  /**
   * Returns body content type.
   */
  public String getBodyContentType(){
    // Returns null until setContentType is called.
    return bodyContentType;
  }

  /**
   * This sets the body contents.
   */
  public void setBody(byte[] data) {
    body = data;
  }

  /**
   * Get body.
   */
  public byte[] getBody() throws AuthFailureError {
    return body;
  }


  /**
   * Deliver the response.
   */
  @Override
  protected void deliverResponse(String response) {
    mListener.onResponse(response);
  }



  /**
   * Add param.
   */
  public void addParam(String key, String value){
    // getBody below returns only the bytes given to setBody, so entries added here do not reach
    // the body through it.
    params.put(key, value);
  }

  /**
   * Get params.
   */
  @Override
  protected Map<String, String> getParams() throws AuthFailureError {
    return params;
  }


  /**
   * Add header.
   */
  public void addHeader(String key, String value){
    headers.put(key, value);
  }

  /**
   * Gets headers.
   */
  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    // Logs the whole header map, which in the dispatch path includes the device id and app id
    // headers.
    ArtisanDebug.d("Headers requested. Returning: " + headers);
    return headers;
  }


  /**
   * Parse the network response; the result is the playlist header value.
   */
  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    ArtisanDebug.d("ANALYTICS RESPONSE HEADERS: " + response.headers);
    // If the X-ARTISAN-PLAYLIST header is missing, the result is null but still a success, so the
    // listener receives null rather than an error.
    return Response.success(response.headers.get("X-ARTISAN-PLAYLIST"),
        HttpHeaderParser.parseCacheHeaders(response));
  }



}
