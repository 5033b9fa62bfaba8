/*
 * Wraps one Apache HttpClient with a 10-second connect timeout around a fixed base URL and turns
 * WSRequest objects into HTTP calls. GET, HEAD and DELETE go through request, which appends the
 * parameters as an encoded query string. POST and PUT go through entityEnclosingRequest, which
 * sends the parameters as a form body, or the request's JSON entity instead of them. Both copy the
 * headers and pass the call to executeRequest, which records URL, status code, reason phrase and
 * body text in a WSResponse. It turns IO or protocol failures into ArtisanException after aborting
 * the request.
 */
package com.dorvilor.webservice;

import com.dorvilor.error.ArtisanException;
import com.dorvilor.utils.ArtisanDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class RestClient {

	private String baseUrl;
	private AbstractHttpClient httpClient;

	/**
	 * Milliseconds allowed to establish a connection; this is the only timeout configured.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;

	/** Constructor **/
	public RestClient(String baseUrl) {
		this.baseUrl = baseUrl;
		setupHttpClient();
	}

	/** Setup the http client **/
	private void setupHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		// One client serves every call of this RestClient. Its default connection manager holds a
		// single connection, so each response is fully read or aborted before the next call.
		httpClient = new DefaultHttpClient(httpParams);
	}

	/** HTTP GET request **/
	public WSResponse get(WSRequest req) {
		return request(req, new HttpGet());
	}

	/** HTTP HEAD request **/
	public WSResponse head(WSRequest req) {
		return request(req, new HttpHead());
	}

	/** HTTP DELETE request **/
	public WSResponse delete(WSRequest req) {
		return request(req, new HttpDelete());
	}

	/** HTTP POST request **/
	public WSResponse post(WSRequest req) {
		return entityEnclosingRequest(req, new HttpPost());
	}

	/** HTTP PUT request **/
	public WSResponse put(WSRequest req) {
		return entityEnclosingRequest(req, new HttpPut());
	}

	/** HTTP request for an HttpRequestBase **/
	private WSResponse request(WSRequest wsRequest, HttpRequestBase request) {
		String url = baseUrl + serializeUrlParams(wsRequest.getParams());

		ArtisanDebug.i("", String.format("URL : %s", url));

		try {

			// new URI rejects characters left unencoded in the base URL or in parameter names, and
			// that surfaces as ArtisanException.
			request.setURI(new URI(url));
			// Set request headers from list
			for (NameValuePair h : wsRequest.getHeaders()) {
				String name = h.getName();
				String value = h.getValue();
				ArtisanDebug.i("", String.format("Header -> %s : %s", name, value));
				request.addHeader(name, value);
			}
			return executeRequest(request, url);
		}

		catch (URISyntaxException e) {
			throw new ArtisanException("URI Syntax Exception for URL: " + url, e);
		}

	}

	/**
	 * Do a request with a HttpEntityEnclosingRequestBase. Include POST and PUT
	 **/
	private WSResponse entityEnclosingRequest(WSRequest wsRequest, HttpEntityEnclosingRequestBase request) {

		// Parameters never go into the query here; they travel in the body instead.
		String url = baseUrl;
		ArtisanDebug.i("", String.format("URL : %s", url));

		try {

			request.setURI(new URI(url));

			// Set request headers from list
			for (NameValuePair h : wsRequest.getHeaders()) {
				String name = h.getName();
				String value = h.getValue();
				ArtisanDebug.i("", String.format("Header -> %s : %s", name, value));
				request.addHeader(name, value);
			}

			// Set request post parameters from list
			if (!wsRequest.getParams().isEmpty()) {
				// The form body is application/x-www-form-urlencoded in UTF-8.
				request.setEntity(new UrlEncodedFormEntity(wsRequest.getParams(), HTTP.UTF_8));
			}

			// Set request post body, replacing the form parameters if present
			AbstractHttpEntity postEntity = wsRequest.getJsonBody();
			if (postEntity != null)
				request.setEntity(postEntity);

			return executeRequest(request, url);
		} catch (UnsupportedEncodingException e) {
			throw new ArtisanException("HTTP.UTF_8 is Unsupported Encoding for request", e);
		} catch (URISyntaxException e) {
			throw new ArtisanException("URI Syntax Exception - URL: " + url, e);
		}

	}

	/**
	 * Execute the HttpUriRequest and handle the response/errors
	 * 
	 **/
	private WSResponse executeRequest(HttpUriRequest request, String url) {

		WSResponse response = new WSResponse();
		try {

			// Any status, 4xx and 5xx included, returns normally; only transport or protocol
			// failures throw.
			HttpResponse httpResponse = httpClient.execute(request);
			response.setUrl(url);
			response.setMessage(httpResponse.getStatusLine().getReasonPhrase());
			response.setResponseCode(httpResponse.getStatusLine().getStatusCode());

			HttpEntity entity = httpResponse.getEntity();
			// With no entity, as for HEAD, the response text is never set.
			if (entity != null) {
				InputStream instream = entity.getContent();
				try {
					response.setResponse(convertStreamToString(instream));
				} finally {
					// Closing the input stream will trigger connection release
					instream.close();
				}
			}

		} catch (ClientProtocolException e) {
			// Aborts the request before rethrowing, which releases its connection; the client
			// stays usable for later requests.
			request.abort();
			throw new ArtisanException("ClientProtocolException for URL: " + url, e);
		} catch (IOException e) {
			request.abort();
			throw new ArtisanException("IOException for URL: " + url, e);
		}

		return response;
	}

	/**
	 * Read the whole stream line by line and close it
	 **/
	private static String convertStreamToString(InputStream is) {
		// Decodes with the platform default charset rather than the charset the reply declares. A
		// newline follows every line, so non-empty text always ends with one.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			return sb.toString();

		} catch (IOException e) {
			throw new ArtisanException("IO Exception around readLine() or is.close()", e);
		}

	}

	/**
	 * (private) Serialise the params to a string
	 **/
	private String serializeUrlParams(ArrayList<NameValuePair> params) {
		try {
			// An empty list gives "", leaving the base URL unchanged. Names are appended as they
			// are, and only values are encoded, in UTF-8.
			String sParams = "";
			for (int i = 0; i < params.size(); i++) {

				// The first parameter gets '?' and each later one '&'.
				sParams += i == 0 ? "?" : "&";
				sParams += params.get(i).getName() + "=" + URLEncoder.encode(params.get(i).getValue(), HTTP.UTF_8);
			}
			return sParams;
		} catch (UnsupportedEncodingException e) {
			throw new ArtisanException("Unsupported Encoding for params: " + params, e);
		}
	}

}
