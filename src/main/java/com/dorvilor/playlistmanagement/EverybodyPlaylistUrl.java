/*
 * Jackson model for a JSON reply holding a single "url" string; unknown fields are ignored.
 */
package com.dorvilor.playlistmanagement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EverybodyPlaylistUrl {

    @JsonProperty("url")
    private String url;

    public String getUrl() {
        return url;
    }

}
