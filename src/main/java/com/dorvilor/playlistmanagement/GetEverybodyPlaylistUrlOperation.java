/*
 * Asks the API's everybody-playlist endpoint for the default playlist URL and, if a usable one
 * comes back, hands it to the playlist manager. run() only queues the request on the service's
 * Volley queue and returns at once; the work continues in the listeners. The nested success
 * listener filters the reply before calling handleGotDefaultPlaylistUrl. The error listener only
 * logs.
 */
package com.dorvilor.playlistmanagement;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvilor.network.JacksonJsonRequest;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;

public class GetEverybodyPlaylistUrlOperation implements Runnable {

    private IArtisanService service;

    public GetEverybodyPlaylistUrlOperation(IArtisanService service) {
        this.service = service;
    }

    public void run() {
        String getPlaylistURL = service.getArtisanAPI().getEverybodyPlaylistEndpoint();
        JacksonJsonRequest<EverybodyPlaylistUrl> jr = new JacksonJsonRequest<EverybodyPlaylistUrl>(
                Request.Method.GET,
                getPlaylistURL,
                null,
                getTypeReference(),
                new EverbodyPlaylistURLSuccessListener(),
                getErrorListener()
        );

        service.getRequestQueue().add(jr);
    }

    private Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Nothing is reported to the playlist manager here, so on a failed request the
                // manager is never called back.
                ArtisanDebug.e("Didn't get the everybody playlist url", volleyError);
            }
        };
    }


    private TypeReference<EverybodyPlaylistUrl> getTypeReference() {
        // The anonymous subclass keeps the generic type at runtime so Jackson knows to build an
        // EverybodyPlaylistUrl.
        return new TypeReference<EverybodyPlaylistUrl>() {};
    }

    public class EverbodyPlaylistURLSuccessListener implements Response.Listener<EverybodyPlaylistUrl> {

        @Override
        public void onResponse(EverybodyPlaylistUrl everybodyPlaylistUrl) {
            if (everybodyPlaylistUrl == null) {
                return;
            }

            String everybodyPlaylistURL = everybodyPlaylistUrl.getUrl();
            // An empty value or the literal text "null" is treated the same as no URL, and the
            // manager is not called.
            if (TextUtils.isEmpty(everybodyPlaylistURL) || "null".equals(everybodyPlaylistURL)) {
                return;
            }

            service.getPlaylistManager().handleGotDefaultPlaylistUrl(everybodyPlaylistURL);
        }
    }

}
