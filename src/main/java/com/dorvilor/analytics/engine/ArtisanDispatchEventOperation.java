/*
 * A Runnable, submitted to the service executor by the tracker, that uploads every stored
 * analytics event plus a fresh tracer event and then deletes the events it sent. It first takes
 * the dispatch lock from the analytics manager, and skips the run in edit mode. It then builds a
 * JSON document of the events, gzips it into a one-part multipart body, and posts it through the
 * Volley request queue. The thread blocks on a RequestFuture until the reply arrives. A non-null
 * playlist URL taken from the reply starts a playlist fetch. The unlockDispatch call at the end of
 * run is reached on success and after each of the three caught exceptions.
 */
package com.dorvilor.analytics.engine;

import com.android.volley.toolbox.RequestFuture;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.dao.IAnalyticsDao;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.GZIPCompressor;
import com.dorvilor.utils.SystemInfo;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtisanDispatchEventOperation implements Runnable {

  private IAnalyticsDao analyticsDao;
  private String url;
  private IArtisanService service;

  /**
   * This dispatch operation uses the service to retrieve all analytics
   * and sends it to the server.
   */
  public ArtisanDispatchEventOperation(String url, IArtisanService service) {
    this.service = service;
    this.url = url;
    // The DAO is looked up once, when the operation is built, and reused for both the read and the
    // delete.
    this.analyticsDao = service.getAnalyticsManager().getAnalyticsDao();
  }


  /**
   * Determines if you should dispatch. Don't dispatch if you're in edit
   * mode of the designer.
   */
  private boolean shouldDispatch() {
    // In edit mode, lockDispatch is never called because the || short-circuits, so no lock is
    // taken and run does nothing. If lockDispatch returns false, run also skips the upload.
    if (service.getState().isEditMode() ||
        !service.getAnalyticsManager().lockDispatch()) {
      return false;
    }
    return true;
  }

  /**
   * Run command for sending data to the server
   */
  @Override
  public void run() {
    RequestFuture<String> uploadFuture;
    AnalyticsUploadRequest uploadRequest;

    if (shouldDispatch()) {
      try {
        List<AnalyticsEvent> analyticsEvents = analyticsDao.getALLAnalyticsEvent();
        // The tracer is added even when no events are stored, so every dispatch posts at least one
        // event. The tracer also stays in the list that is passed to deleteAnalytics.
        analyticsEvents.add(buildTracer());
        uploadFuture = RequestFuture.newFuture();
        uploadRequest = buildUpload(analyticsEvents, uploadFuture);
        ArtisanDebug.d("", "****** Dispatching analytics events to artisan server ******");
        service.getRequestQueue().add(uploadRequest);
        // Blocks this executor thread until Volley delivers a reply. An HTTP or network error from
        // the shared future arrives here as an ExecutionException.
        String playlistURL = uploadFuture.get();
        if (playlistURL != null) {
          ArtisanDebug.d("", "Playlist URL from the analytics sever: " + playlistURL);
          service.getPlaylistManager().fetchNewPlayList(playlistURL);
        } else {
          service.getAnalyticsManager().unlockDispatch();
        }
        // Stored events are deleted only after a reply has arrived. If any of the caught
        // exceptions is thrown earlier, the events stay in the database and are sent again on the
        // next dispatch.
        analyticsDao.deleteAnalytics(analyticsEvents);
        service.getAnalyticsManager().getAnalyticsLog().setDbCount();
        ArtisanDebug.d("", "Successfully sent analytics events to server");
      } catch (InterruptedException e) {
        ArtisanDebug.e("interupted with sending analytics upload " + e.getMessage());
      } catch (ExecutionException e) {
        ArtisanDebug.e("Failed to send analytics events to server " + e.getMessage());
      } catch (ArtisanException e) {
        ArtisanDebug.d(e.getMessage());
      }

      service.getAnalyticsManager().unlockDispatch();
    }
  }


  /**
   * Create a tracer event to send to the server.
   */
  public AnalyticsEvent buildTracer() {
    // Each tracer gets the current session and a new list holding the manager's analytics
    // variables, so later changes to that list do not change the tracer.
    AnalyticsEvent tracer = new AnalyticsEvent("TRACER", "TRACER");
    tracer.setSession(service.getSession());
    List<AnalyticsVariable> tracerVariables = new ArrayList<>();
    tracerVariables.addAll(service.getAnalyticsManager().getAnalyticsVariables());
    tracer.setAnalyticsVariables(tracerVariables);
    return tracer;
  }


  /**
   * This builds the upload to send to the service.
   */
  private AnalyticsUploadRequest buildUpload(List<AnalyticsEvent> analyticsEvents, RequestFuture<String> future) {
    // The same future serves as both the success listener and the error listener, so run's get()
    // sees either outcome.
    AnalyticsUploadRequest uploadRequest = new AnalyticsUploadRequest(url, future, future);
    Optional<String> jsonBody = getEventListJson(analyticsEvents);
    if (!jsonBody.isPresent()) {
      // Thrown as an ArtisanException, which run catches; the stored events are then left in
      // place.
      throw new ArtisanException("Failed to construct AnalyticsEvent Json object");
    }
    ArtisanDebug.d("", "Analytic Events Json object = " + jsonBody);
    // The same boundary string has to appear in the body written by compressAndFormatData and in
    // both content-type values set below.
    String boundary = "thisIsMyFileBoundary";
    try {
      uploadRequest.setBody(compressAndFormatData(jsonBody.get(), boundary));
    } catch (IOException ex) {
      throw new ArtisanException("Unable to compress analytics data for sending to Artisan");
    }
    uploadRequest.setContentType(String.format("multipart/form-data; boundary=%s", boundary));
    uploadRequest.addHeader("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
    uploadRequest.addHeader("Content-Encoding", "gzip");
    uploadRequest.addHeader("X-ARTISAN-DEVICEID", service.getSystemInfo().getDeviceId());
    uploadRequest.addHeader("X-ARTISAN-APPID", service.getConfiguration().getAppID());
    return uploadRequest;
  }


  /**
   * Convert a pojo to a json object.
   */
  private <T> Optional<JSONObject> getVariableJsonObjectFromModel(T arAnalyticsVariable) {
    JSONObject variable = new JSONObject();
    try {
      // A wrong type, or a null scope, source or type, throws an exception here. That exception is
      // caught and returned as absent, and buildVariablesJson then leaves the variable out.
      AnalyticsVariable cv = (AnalyticsVariable) arAnalyticsVariable;
      variable.put("name", cv.getName());
      variable.put("scope", cv.getScope().toString());
      variable.put("value", cv.getValue());
      // Source and type are sent in lower case, while scope is sent exactly as its toString gives
      // it.
      variable.put("source", cv.getSource().toString().toLowerCase());
      variable.put("type", cv.getType().toString().toLowerCase());
    } catch (Exception exception) {
      exception.printStackTrace();
      return Optional.absent();
    }
    return Optional.of(variable);
  }


  /**
   * Puts the value into the json object, or JSON null if the value is null.
   */
  private void putValueOrNullIn(JSONObject jsonObject, String key, String value) throws JSONException {
    // With org.json, putting a plain null removes the key, so JSONObject.NULL is used to keep the
    // key present with a JSON null value.
    jsonObject.put(key, (value != null) ? value : JSONObject.NULL);
  }


  /**
   * This will create the root node of your json object
   */
  public Optional<String> getEventListJson(List<AnalyticsEvent> analyticsEvents) {
    try {
      JSONArray events = new JSONArray();
      SystemInfo systemInfo = service.getSystemInfo();

      for (AnalyticsEvent analyticsEvent : analyticsEvents) {
        JSONObject eventJson = buildEventJson(systemInfo, analyticsEvent);
        events.put(eventJson);
      }
      JSONObject rootNode = new JSONObject();
      rootNode.put("events", events);
      return Optional.of(rootNode.toString());
    } catch (Exception e) {
      ArtisanDebug.e("", "Error while creating analytics json request model");
      return Optional.absent();
    }
  }


  /**
   * This will build the event node of your json object
   */
  private JSONObject buildEventJson(SystemInfo arSystemInfo, AnalyticsEvent analyticsEvent) throws JSONException {
    JSONObject eventNode = new JSONObject();
    putValueOrNullIn(eventNode, "category", analyticsEvent.getCategory());
    putValueOrNullIn(eventNode, "action", analyticsEvent.getAction());
    putValueOrNullIn(eventNode, "appId", service.getConfiguration().getAppID());
    putValueOrNullIn(eventNode, "control", analyticsEvent.getControl());
    putValueOrNullIn(eventNode, "controlEvent", analyticsEvent.getControlEvent());
    putValueOrNullIn(eventNode, "label", analyticsEvent.getLabel());
    eventNode.put("variables", buildVariablesJson(analyticsEvent.getAnalyticsVariables()));
    Session arAppSession = analyticsEvent.getSession();
    // Every event is sent with submitted set to 0.
    eventNode.put("submitted", 0);

    JSONObject submitterJsonObject = new JSONObject();
    submitterJsonObject.put("deviceId", arSystemInfo.getDeviceId());
    // An event with no session is still sent, with an empty string as its sessionId.
    if (arAppSession != null) {
      submitterJsonObject.put("sessionId", analyticsEvent.getSession().getSessionId());
    } else {
      submitterJsonObject.put("sessionId", "");
    }
    eventNode.put("submitter", submitterJsonObject);
    // The event timestamp is divided by ArtisanConstants.ONE_SECOND to fill the timestamp_s field.
    eventNode.put("timestamp_s", analyticsEvent.getTimeStamp() / ArtisanConstants.ONE_SECOND);
    eventNode.put("type", analyticsEvent.getType());
    putValueOrNullIn(eventNode, "location", analyticsEvent.getLocation());
    eventNode.put("versionNumber", service.getConfiguration().getVersion());
    return eventNode;
  }


  /**
   * This will build the variable node of your json object
   */
  private JSONArray buildVariablesJson(List<AnalyticsVariable> eventVariables) throws JSONException {
    JSONArray variables = new JSONArray();
    // A null variable list gives an empty array, so every event node has a "variables" key.
    if (eventVariables != null) {
      for (AnalyticsVariable analyticsVariable : eventVariables) {
        Optional<JSONObject> variable = getVariableJsonObjectFromModel(analyticsVariable);
        if (variable.isPresent()) {
          variables.put(variable.get());
        }
      }
      return variables;
    } else {
      return variables;
    }
  }


  /**
   * Compresses the data and wraps it in a multipart form body for sending to the server.
   */
  private byte[] compressAndFormatData(String uncompressedString, String boundary) throws IOException {
    // The whole JSON document is compressed as one block before it is wrapped in the form part.
    byte[] compressedData = GZIPCompressor.compress(uncompressedString);
    byte[] outputBuffer;
    String text;

    // The layout is "--boundary", CRLF, two header lines, a blank line, the gzip bytes, CRLF, and
    // then "--boundary--" with CRLF. All the framing text is plain ASCII.
    outputBuffer = String.format("--%s\r\n", boundary).getBytes();

    text = String.format("Content-Disposition: form-data; "
        + "name=\"%s\"; filename=\"analytics.gzip\"\r\n", "analytics");
    outputBuffer = concatenateByteArrays(outputBuffer, text.getBytes());

    text = "Content-Type: application/gzip\r\n\r\n";
    outputBuffer = concatenateByteArrays(outputBuffer, text.getBytes());

    // write data

    outputBuffer = concatenateByteArrays(outputBuffer, compressedData);
    // This CRLF ends the binary data, so the closing boundary starts on its own line as multipart
    // requires.
    text = "\r\n";
    outputBuffer = concatenateByteArrays(outputBuffer, text.getBytes());
    text = String.format("--%s--\r\n", boundary);
    outputBuffer = concatenateByteArrays(outputBuffer, text.getBytes());

    return outputBuffer;
  }


  /**
   * Concatenate byte arrays.
   *
   * @param a byte[] containing the first array.
   * @param b byte[] containing the second array.
   *
   * @return Byte[] containing {a + b}, in that order.
   */
  byte[] concatenateByteArrays(byte[] a, byte[] b) {
    // Each call allocates a new array. For example, a 3-byte a and a 2-byte b give 5 bytes, with b
    // starting at index 3.
    byte[] result = new byte[a.length + b.length];
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
}
