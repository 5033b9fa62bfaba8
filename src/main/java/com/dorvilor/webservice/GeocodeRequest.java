/*
 * Fetches an approximate location from a geo-IP web service on a background thread and hands it to
 * an ArtisanLocationListener. run builds an HTTP context whose credentials are scoped to the URL's
 * host and port, issues a GET through the replaceable HttpClient, reads the body into a string and
 * parses its content.city object into an ArtisanLocation. Only a location passing isValid reaches
 * the listener. Parse failures yield a location built with false, and transport errors are logged
 * at debug level and swallowed.
 */
package com.dorvilor.webservice;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.dorvilor.analytics.ArtisanLocation;
import com.dorvilor.services.ArtisanLocationListener;
import com.dorvilor.utils.ArtisanDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeRequest implements Runnable {

    private ArtisanLocationListener listener;
    private URL url;
    /**
     * Username and password are fixed fields, supplied through the credentials provider for the
     * geo-IP host on every run.
     */
    private final String geoipUsername = "geoip";
    private final String geoipPassword = "GEOIP_PASSWORD_PLACEHOLDER";
    /**
     * run reads the client through getClient, so a client passed to setClient before run is the
     * one used.
     */
    private HttpClient client = new DefaultHttpClient();

    public GeocodeRequest(ArtisanLocationListener listener, URL geoipUrl){
        this.listener = listener;
        this.url = geoipUrl;
    }
    
    public HttpClient getClient()
    {
        return client;
    }
    
    public void setClient(HttpClient client)
    {
        this.client = client;
    }

    public void run(){
        // URL.getPort returns -1 when the URL has no explicit port. HttpHost then uses the
        // scheme's default port, and AuthScope treats -1 as any port.
        HttpHost host = new HttpHost(this.url.getHost(), this.url.getPort(), this.url.getProtocol());

        Credentials creds = null;
        AuthScope scope = new AuthScope(this.url.getHost(), this.url.getPort());
        creds = new UsernamePasswordCredentials(this.geoipUsername, this.geoipPassword);
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(scope, creds);
        HttpContext credContext = new BasicHttpContext();
        // Credentials travel in a per-call context rather than on the client, so a client given
        // through setClient needs no auth setup of its own.
        credContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);

        HttpGet request = new HttpGet(this.url.toString());
        try
        {
            HttpResponse response = getClient().execute(host, request, credContext);
            
            // response status
            StatusLine status = response.getStatusLine();
            // A non-200 reply is only logged, and the listener keeps its previous location. Its
            // body is consumed so that the connection is released.
            if(status.getStatusCode() != HttpStatus.SC_OK){
                ArtisanDebug.e("problem getting geocoding: " + status.getStatusCode());
                EntityUtils.consume(response.getEntity());
            }
            else {
                // A 200 reply without an entity leaves the listener untouched.
                if (response.getEntity() != null) {
                    InputStream instream = response.getEntity().getContent();
                    // convertStreamToString closes the stream once it has read it.
                    String result = convertStreamToString(instream); 
                    ArtisanLocation location = parseLocation(result);
                    // A body missing any expected field comes back as a location constructed with
                    // false. Only a location passing isValid replaces the listener's last
                    // location.
                    if (location.isValid()) {
                        listener.setLastLocation(location);
                    }
                }
            }
        }
        catch(ClientProtocolException e){
            // Protocol and network failures end the run quietly, and the listener keeps whatever
            // location it already had.
            ArtisanDebug.d("ClientProtocolException getting geoip");
        }
        catch(IOException e){
            ArtisanDebug.d("IOException getting geoip");
        }
    }

    /**
     * Current time in UTC millis since the epoch, as Location.setTime takes it.
     */
    private long getTime() {
        Calendar c = Calendar.getInstance(); 
        return c.getTimeInMillis();
    }

    private ArtisanLocation parseLocation(String result) {
        try {
            ArtisanLocation location = new ArtisanLocation();
            JSONObject json = new JSONObject(result);
            // Expects a body shaped like {"content":{"city":{...}}}; any missing key or wrong
            // value type throws JSONException, which is caught below.
            JSONObject city = json.getJSONObject("content").getJSONObject("city");
            location.setLatitude(city.getDouble("latitude"));
            location.setLongitude(city.getDouble("longitude"));

            // Accuracy is not read from the reply; every geo-IP location gets the fixed 40000.
            location.setAccuracy(40000);
            location.setCountry(city.getString("country_code2"));
            location.setAdministrativeArea(city.getString("region_name"));
            location.setLocality(city.getString("city_name"));
            // Longitude comes first: latitude 48.85 and longitude 2.35 give "2.35,48.85".
            location.setGeocoordinate(location.getLongitude() + "," + location.getLatitude());
            location.setTime(getTime());

            return location;
        }
        catch (JSONException e) {
            return new ArtisanLocation(false);
        }
    }
    
    /**
     * Decodes with the platform default charset and appends a newline after every line, so "a" and
     * "b" read as "a\nb\n". A read error is printed, and the text read so far is returned.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }     
        }
        return sb.toString();
    }

}
