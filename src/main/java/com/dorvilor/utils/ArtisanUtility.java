/*
 * Collects helpers for HTTP traffic and local files. convertStreamToString reads a body into text.
 * dictionaryAsQueryString, urlEncodeString and componentsJoinedByString flatten nested maps into a
 * URL query string, and formData wraps JSON in a multipart body. executeHttpRequest sends a
 * request through the client from MySSLSocketFactory, logging the URL, headers and POST body
 * first, and returns the body only on status 200. pullDbFromLocalStorageToSDCard copies a database
 * file from the app's databases folder into its files folder. Failures are logged or printed and
 * become null results rather than thrown exceptions.
 */
package com.dorvilor.utils;

import android.os.Environment;

import com.dorvilor.trackevent.VIEW_TYPE;
import com.dorvilor.webservice.MySSLSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class ArtisanUtility
{
    /**
     * formData opens its part with "--" + BOUNDARY and closes it with "--" + BOUNDARY + "--", so
     * this text must not appear inside the JSON being sent.
     */
    private static final String BOUNDARY = "thisIsMyFileBoundary";

    /**
     * Reads the stream as UTF-8 one line at a time and adds "\n" after every line, so "a\r\nb"
     * becomes "a\nb\n" and an empty stream gives "". Try-with-resources closes the reader and with
     * it the given stream, so callers cannot read it again. Any exception, including a null
     * stream, logs an error and returns null.
     */
    public static String convertStreamToString(InputStream is)
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"), 8))
        {
            StringBuilder sb = new StringBuilder();

            String line=null;
            while((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            return sb.toString();
        }
        catch (Exception e)
        {
            ArtisanDebug.e("Buffer Error", "Error converting result "+e.toString());
            return null ;
        }
    }

    public static void pullDbFromLocalStorageToSDCard()
    {
        ArtisanDebug.d("", "pullDbFromLocalStorageToSDCard");
        InputStream ips = null;
        FileOutputStream fos = null;
        File outputFile = null;
        File inputFile = null;

        try
        {
            outputFile = new File(Environment.getDataDirectory() + "/data/com.dorvilor/files/" + "Artisan" + ".db");
            ArtisanDebug.d("", "Environent " + Environment.getDataDirectory());

            inputFile = new File(Environment.getDataDirectory() + "/data/com.dorvilor/databases/" + "Analytics" + ".db");

            // An existing output file is deleted and recreated, so each run starts from an empty
            // copy.
            if (!outputFile.exists())
            {
                ArtisanDebug.d("", "creating new outputFile " + outputFile.getAbsolutePath());
                outputFile.createNewFile();
            }
            else
            {
                ArtisanDebug.d("", "deleting and creating new outputFile");
                outputFile.delete();
                outputFile.createNewFile();
            }

            ArtisanDebug.d("", "input file " + inputFile);

            fos = new FileOutputStream(outputFile);

            ips = new FileInputStream(inputFile);

            byte[] buffer = new byte[1024];

            int len;
            // read returns -1 at end of file, which ends the loop. Each pass writes only the len
            // bytes actually read, not the whole 1024-byte buffer.
            while ((len = ips.read(buffer)) > 0)
            {
                fos.write(buffer, 0, len);
            }

            fos.flush();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {

            try
            {
                if (fos != null)
                {
                    fos.close();
                }

                if (ips != null)
                {
                    ips.close();
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds one multipart part named "analytics" of type application/json with CRLF line ends.
     * For example, formData("{}") gives "--thisIsMyFileBoundary\r\nContent-Disposition: form-data;
     * name=\"analytics\"\r\nContent-Type:
     * application/json\r\n\r\n{}\r\n--thisIsMyFileBoundary--\r\n".
     */
    public static String formData(String jsonString)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("--%s\r\n", BOUNDARY));
        sb.append("Content-Disposition: form-data; name=\"analytics\"\r\n");
        sb.append("Content-Type: application/json\r\n\r\n");
        sb.append(jsonString);
        sb.append(String.format("\r\n--%s--\r\n", BOUNDARY));

        return sb.toString();
    }

    /**
     * HTTP request coming from the device can have UNICODE strings. Those chars needs to be encoded
     */
    public static String urlEncodeString(String stringToEncode) {
        // Returns null only when UTF-8 encoding is reported unsupported. URLEncoder uses form
        // encoding, so "a b&c" becomes "a+b%26c".
        String encodedURLString = null;
        try {
            encodedURLString = URLEncoder.encode(stringToEncode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ArtisanDebug.d("", String.format("Exception in URL Encoding String:%s. Exception:%s ", stringToEncode, e.getLocalizedMessage()));
        }
        return encodedURLString;
    }


    /**
     * Only String keys are used. A String value becomes an encoded key=value pair, prefixed as
     * namespace[key] when a namespace is given. A nested HashMap recurses with a namespace of key,
     * or namespace[key] when one is given. Values of other types are dropped. For example,
     * {"user": {"name": "a b"}} with a null namespace yields "user[name]=a+b". Pair order follows
     * HashMap iteration, so it is not fixed.
     */
    public static String dictionaryAsQueryString(HashMap<Object, Object> hashMap, String namespaceString) {
        Iterator<Object> keys = hashMap.keySet().iterator();
        List<String> queryStringList = new ArrayList<String>();
        String escapedNamespaceString = null;
        if (namespaceString!=null && namespaceString.length()>0)
            escapedNamespaceString = urlEncodeString(namespaceString);

        while (keys.hasNext()) {
            Object keyObject = keys.next();
            if (keyObject instanceof String) {
                String key = (String) keyObject;
                Object value = hashMap.get(key);
                if (value instanceof String) {
                    key = urlEncodeString(key);
                    String escapedValueString = urlEncodeString((String) value);
                    if (escapedNamespaceString!=null) {
                        key = String.format("%s[%s]", escapedNamespaceString, key);
                    }
                    queryStringList.add(String.format("%s=%s", key, escapedValueString));
                }
                else if (value instanceof HashMap) {
                    queryStringList.add(dictionaryAsQueryString((HashMap<Object, Object>) value,
                            escapedNamespaceString != null ? String.format("%s[%s]", namespaceString, key) : key));

                }
            }

        }
        return componentsJoinedByString(queryStringList, "&");
    }


    /**
     * Appends the separator after every item, then deletes one trailing character, but only when
     * the builder contains an '&'. So ["a=1","b=2"] with "&" gives "a=1&b=2", and an empty list
     * gives "".
     */
    public static String componentsJoinedByString(List<String> list, String jonStr) {
        StringBuilder urlStringBuilder =  new StringBuilder();
        for (String queryStr : list) {
            urlStringBuilder.append(queryStr);
            urlStringBuilder.append(jonStr);
        }
        if (urlStringBuilder.lastIndexOf("&") > -1) {
            urlStringBuilder.deleteCharAt(urlStringBuilder.length()-1);
        }
        return urlStringBuilder.toString();
    }

    /**
     * Adds an "Accept-Encoding: gzip" header to every request made through the client, unless the
     * request already carries that header.
     */
    private static class GzipHttpRequestInterceptor implements HttpRequestInterceptor {

        public void process(
                HttpRequest request,
                HttpContext context) {
            if (!request.containsHeader( "Accept-Encoding")) {
                request.addHeader( "Accept-Encoding", "gzip");
            }
        }
    }

    /**
     * setParams replaces all of the client's parameters with a new set that holds only the connect
     * timeout, so any parameters set earlier on that client are dropped.
     */
    private static void setTimeOutForHttpRequest(DefaultHttpClient httpClient) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, ArtisanConstants.TIME_OUT_CONNECTION);
        httpClient.setParams(httpParams);
    }

    private static void logHeaders(Header[] headers) {
        if (headers==null || headers.length==0) {
            ArtisanDebug.d("", "No headers added for this request");
        }
        else {
            for(int i = 0; i < headers.length; i++){
                ArtisanDebug.d("", String.format("%s:%s", headers[i].getName(), headers[i].getValue()));
            }
        }
    }

    private static void logPostBody(String jsonBody) {
        if (jsonBody==null || jsonBody.length()==0) {
            ArtisanDebug.d("", "No PostBody added for this request");
        }
        else {
            ArtisanDebug.d("", "PostBody = " + jsonBody);
        }

    }

    /**
     * The request must be an HttpUriRequest. The cast in the URL log line sits outside any try, so
     * any other type throws ClassCastException to the caller. The gzip interceptor is added only
     * for POST requests. The method returns the body text on status 200 and null for any other
     * status or any exception.
     */
    public static String executeHttpRequest(HttpRequest request) {
        String responseString = null;
        DefaultHttpClient httpClient = MySSLSocketFactory.getHttpClient();
        setTimeOutForHttpRequest(httpClient);
        ArtisanDebug.d("", "url = " + ((HttpUriRequest)request).getURI());

        Header[] headers = request.getAllHeaders();
        logHeaders(headers);

        if (request instanceof HttpPost) {
            // Set up enconding type
            HttpPost currentHttpPostReq = (HttpPost) request;
            httpClient.addRequestInterceptor(new GzipHttpRequestInterceptor());
            try {
                // The POST entity's content is read so it can be logged. A POST with no entity
                // throws NullPointerException here, which the last catch absorbs, so the request
                // is still sent.
                String jsonBody = convertStreamToString(currentHttpPostReq.getEntity().getContent());
                logPostBody(jsonBody);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        try {
            HttpResponse response = httpClient.execute((HttpUriRequest)request);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success, so other 2xx codes such as 201 or 204 also
            // return null.
            if (statusCode == HttpStatus.SC_OK ) {
                ArtisanDebug.d("", String.format("Status Code : %d", statusCode));
                HttpEntity responseEntity = response.getEntity();
                InputStream is = responseEntity.getContent();
                responseString = ArtisanUtility.convertStreamToString(is);
            }
            else {
                ArtisanDebug.e("", String.format("Status Code : %d", statusCode));
            }
        } catch (Exception e) {
            ArtisanDebug.e("", "Exception while executing http request");
            e.printStackTrace();
        }

        return responseString;
    }
    
    /**
     * Returns true only for VIEW_TYPE.UNKNOWN_VIEW, so null returns false.
     */
    public static boolean isUnknownView(VIEW_TYPE type) {
    	if (type == VIEW_TYPE.UNKNOWN_VIEW) {
    		return true;
    	}
    	return false;
    }
}
