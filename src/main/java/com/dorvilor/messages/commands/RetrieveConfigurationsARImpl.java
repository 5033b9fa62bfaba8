/*
 * Uploads the app's registered power hook variables and blocks to the service's upload endpoint,
 * then relays the server's reply to the canvas as a callback to the triggering message. execute
 * serializes the payload, builds a POST request and adds it to the service's Volley request queue,
 * so the upload finishes asynchronously. On success, the inner listener passes the response map to
 * sendCallbackMessage; on failure, the error listener only logs. The original message travels
 * inside the success listener so the callback can refer to it.
 */
package com.dorvilor.messages.commands;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.network.JacksonJsonRequest;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.powerhooks.PowerHookUpload;
import com.dorvilor.powerhooks.PowerHookVariable;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public class RetrieveConfigurationsARImpl extends BaseExecutor {

    /**
     * Declared as a non-static inner class so it can call the enclosing executor's
     * sendCallbackMessage, which in turn uses that executor's service.
     */
    public class PowerHookUploadSuccessListener implements Response.Listener<PowerHookUploadResponse> {

        private ArtisanMessage originalMessage;

        public PowerHookUploadSuccessListener(ArtisanMessage originalMessage) {
            this.originalMessage = originalMessage;
        }

        public void onResponse(PowerHookUploadResponse response) {
            sendCallbackMessage(originalMessage,response.getMap());
        }

    }

    @Override
    public void execute(ArtisanMessage originalMessage) {

        try {

            String jsonToUpload = getPowerHookJson();

            JacksonJsonRequest<PowerHookUploadResponse> request = buildJsonRequest(originalMessage, jsonToUpload);

            getService().getRequestQueue().add(request);
        } catch (JsonProcessingException e) {
            // If serialization fails, nothing is queued and no callback is sent, so the canvas
            // gets no reply to this message.
            ArtisanDebug.e("JsonProcessingException while uploading powerhooks", e);
        }

    }

    private JacksonJsonRequest<PowerHookUploadResponse> buildJsonRequest(ArtisanMessage originalMessage, String jsonToUpload) {
        String url = getService().getArtisanAPI().getUploadPowerHooksEndpoint();
        PowerHookUploadSuccessListener successListener = new PowerHookUploadSuccessListener(originalMessage);
        PowerHookUploadErrorListener errorListener = new PowerHookUploadErrorListener();

        // The anonymous TypeReference subclass keeps the full generic response type available at
        // runtime for Jackson deserialization.
        JacksonJsonRequest<PowerHookUploadResponse> request = new JacksonJsonRequest<PowerHookUploadResponse>(
                Request.Method.POST, url, jsonToUpload,
                new TypeReference<PowerHookUploadResponse>() {
                }, successListener, errorListener);
        return request;
    }

    private String getPowerHookJson() throws JsonProcessingException {
        Map<String, PowerHookVariable> allVariables = PowerHookManager.getAllVariables();
        Map<String, PowerHookBlock> allBlocks = PowerHookManager.getAllBlocks();

        String appId = getService().getConfiguration().getAppID();
        String authToken = getService().getState().getAuthToken();
        String apiVersion = getService().getConfiguration().getApiVersion();
        // The payload bundles both hook maps with the app id and API version from configuration
        // and the auth token from service state.
        String jsonString =
                JacksonUtils.getDefaultMapper().writeValueAsString(
                        new PowerHookUpload(allVariables, allBlocks, appId, authToken, apiVersion));
        return jsonString;
    }

    public class PowerHookUploadErrorListener implements Response.ErrorListener {

        /**
         * Failures are only logged; no callback is sent for the original message.
         */
        public void onErrorResponse(VolleyError error) {
            ArtisanDebug.e("Error uploading PowerHooks to Artisan", error);
        }

    }

    private void sendCallbackMessage(ArtisanMessage originalMessage, Map<String, Object> map) {
        String canvasSocketId = getService().getState().getCanvasSocketId();
        String outboundMessage = OutboundMessageManager.buildCallbackMessage(originalMessage, map, canvasSocketId);
        getService().getMessageManager().sendMessage(outboundMessage);
    }
}
