/*
 * Logs a user in by posting a form with email, password and an optional app ID to the tokens
 * endpoint from an AsyncTask, then stores the session in the shared ArtisanState. When the JSON
 * reply has both user and token, the background task saves the token, user ID and roles. It then
 * switches on edit mode, sets QA mode from the roles and broadcasts the edit-mode event, and it
 * queues socket startup and analytics shutdown on the main thread. The caller's handler then gets
 * the parsed body and raw response in onPostExecute. logout clears the same state fields, and each
 * login call builds a fresh task.
 */
package com.dorvilor.authentication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.manager.UserRole;
import com.dorvilor.network.HTTPUtils;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.SystemInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthUtils {

    /**
     * Runs once per login: doInBackground does the request and the state updates off the main
     * thread, and onPostExecute hands the outcome to the handler.
     */
    private class AuthenticateUserTask extends AsyncTask<String, Void, JSONObject> {

        private ARAuthUtilsAuthenticationCompletedHandler mHandler;
        /**
         * Written in doInBackground as soon as execute returns and read in onPostExecute; it stays
         * null when the request throws before any reply, so the handler can tell no reply from a
         * reply without JSON.
         */
        private HttpResponse mResponse;
        private Context context;
        ArtisanBoundActivity bound;

        /**
         * bound must be non-null here, since its service is read in the constructor itself.
         */
        public AuthenticateUserTask(ARAuthUtilsAuthenticationCompletedHandler handler, ArtisanBoundActivity bound) {
            this.bound = bound;
            this.context = bound.getArtisanService().getApplicationContext();
            this.mHandler = handler;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Parameters arrive in the order authenticateWith passes them: user name first,
            // password second.
            String userName = params[0];
            String password = params[1];

            ArtisanConfiguration configuration = bound.getArtisanService().getConfiguration();

            // get the login URL (/api/VERSION/tokens.json)
            String urlString = bound.getArtisanService().getConfiguration().createAPIURL("/api/" + configuration.getApiVersion() + "/tokens.json");

            ArtisanDebug.d("ART", String.format("Hitting url:%s", urlString));

            // setup the client
            DefaultHttpClient client = new DefaultHttpClient();

            // setup the post
            HttpPost httpPost = new HttpPost(urlString);

            SystemInfo info = bound.getArtisanService().getSystemInfo();
            // set the standard headers
            HTTPUtils.addArtisanHeaders(httpPost, info);

            // Add the body type
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // setup the POST parameters
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("email", userName));
            nameValuePairs.add(new BasicNameValuePair("password", password));

            String appID = bound.getArtisanService().getConfiguration().getAppID();
            // app_id is added only for a non-null, non-empty ID; an empty string adds no field.
            if (appID != null && appID.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("app_id", appID));
            }

            // add the post parameters to the post
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                ArtisanDebug.e("", String.format("Exception in constructing Artisan Login Authentication Request:%s",
                        e.getLocalizedMessage()));
            }

            try {
                // try to get the response
                HttpResponse response = client.execute(httpPost);
                // Kept before parsing so the handler still receives the response when the body
                // turns out not to be JSON.
                mResponse = response;

                // Try to convert that to a json object
                JSONObject responseJSON = null;
                HttpEntity entity = response.getEntity();
                // A reply with no entity returns null without touching state, although mResponse
                // is already set.
                if (entity != null) {
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    responseJSON = new JSONObject(responseString);
                    // Parsing and the state changes run here on the background thread; only the
                    // socket and analytics work is posted to the main thread.
                    handleLoginJSON(responseJSON);
                }

                return responseJSON;

            } catch (ClientProtocolException e) {
                e.printStackTrace();

                ArtisanDebug.d("", String.format("Error logging in:%s", e.toString()));
            } catch (IOException e) {
                e.printStackTrace();

                ArtisanDebug.d("", String.format("Error logging in:%s", e.toString()));
            } catch (JSONException e) {
                e.printStackTrace();

                ArtisanDebug.d("", String.format("Error logging in:%s", e.toString()));
            }

            // Reached after any of the three caught exceptions; the handler then gets a null
            // result with whatever mResponse holds, e.g. null after a network failure, or the
            // response after a body that fails JSON parsing.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // A null handler is allowed and only skips the callback.
            if (mHandler != null) {
                mHandler.authenticationCompleted(result, mResponse);
            }
        }

        /**
         * State changes only when both user and token are present: getString throws for a missing
         * key, so a refused login's body jumps to the catch and leaves state as it was.
         */
        private void handleLoginJSON(JSONObject authJSON) {
            String userId;
            try {
                userId = authJSON.getString("user");
                final String token = authJSON.getString("token");
                // The roles list is empty when "roles" is absent or cannot be mapped.
                List<UserRole> userRoles = processUserRoles(authJSON);

                if (userId != null) {

                    // set access token
                    ArtisanState state = bound.getArtisanService().getState();

                    state.setAuthToken(token);

                    // set user id
                    state.setCanvasUserId(userId);
                    // The canvas receiver must be registered before the edit-mode broadcast it acts on.
                    bound.getArtisanService().registerCanvasManagerReceiver();
                    // Edit mode is switched on before ArtisanStartEditModeEvent is posted, so
                    // state already shows it when the event goes out.
                    state.setEditMode(true);
                    EventBus.post(new ArtisanStartEditModeEvent());

                    //Saving userRoles Information.
                    state.setUserRoles(userRoles);
                    // QA mode is computed from isUserQARole only after setUserRoles has stored the
                    // new roles.
                    state.setQaMode(state.isUserQARole());
                    // Socket startup and analytics deactivation are queued on the main looper
                    // instead of running on this background thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            // Setup the socket connection
                            bound.getArtisanService().getMessageManager().startupWebSocket();

                            bound.getArtisanService().getAnalyticsManager().deactivate();

                        }


                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A new task is built on each call because an AsyncTask instance can execute only once;
     * execute must be called from the main thread, and the user name and password become params[0]
     * and params[1].
     */
    public void authenticateWith(String userName, String password, ArtisanBoundActivity bound,
                                 ARAuthUtilsAuthenticationCompletedHandler completed) {
        AuthenticateUserTask authenticationTask = new AuthenticateUserTask(completed, bound);
        authenticationTask.execute(userName, password);
    }

    /**
     * Returns an empty list when "roles" is missing or not an array, or when Jackson cannot map
     * it, as ArtisanState takes no null roles. Otherwise it returns the parsed list.
     */
    private List<UserRole> processUserRoles(JSONObject authJSON) {

        List<UserRole> userRoles = null;

        try {
            // getJSONArray throws JSONException both when roles is absent and when it is not an
            // array; the first catch turns either case into an empty list.
            JSONArray roles = authJSON.getJSONArray("roles");

            TypeReference<List<UserRole>> ref = new TypeReference<List<UserRole>>() {
            };
            ObjectMapper defaultMapper = JacksonUtils.getDefaultMapper();
            // The org.json array is turned back into text so Jackson's default mapper can bind it
            // to a List of UserRole through the TypeReference.
            userRoles = defaultMapper.readValue(roles.toString(), ref);

        }
        catch (JSONException noRoles) {
            // this user doesn't have roles
            ArtisanDebug.d("There are no roles for this user");
            userRoles = new ArrayList<UserRole>();
        } catch (IOException invalidJSON) {
            ArtisanDebug.d("Error processing Json for user roles");
            userRoles = new ArrayList<UserRole>();
        }

        return userRoles;
    }

    /**
     * Resets on the given state the fields a successful login sets, plus the editing-screen flag,
     * with roles set to an empty list rather than null; it calls nothing on the service.
     */
    public static void logout(ArtisanState state) {
        state.setCanvasUserId(null);
        state.setAuthToken(null);
        state.setEditMode(false);
        state.setEditingScreen(false);
        state.setQaMode(false);
        state.setUserRoles(new ArrayList<UserRole>());
    }

    /**
     * Called on the main thread. result is the reply's JSON body, also when it is a refused
     * login's {"message":...}; it is null when no reply arrived or it has no JSON body, and
     * response is null if no reply arrived.
     */
    public interface ARAuthUtilsAuthenticationCompletedHandler {
        public void authenticationCompleted(JSONObject result, HttpResponse response);
    }
}
