/*
 * Collects every top-level key of the reply through the any-setter into a LinkedHashMap, so getMap
 * keeps the reply's key order.
 */
package com.dorvilor.messages.commands;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's reply to a power hook upload, whatever its keys, kept as a map.
 */
public class PowerHookUploadResponse {
    private final Map<String, Object> map = new LinkedHashMap<>();

    @JsonAnySetter
    public void set(String key, Object value) {
        map.put(key, value);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
