/*
 * Callback that PowerHookManager.executeBlock runs with the block's current data and the caller's
 * extra data.
 */
package com.dorvilor.powerhooks;

import java.util.Map;

public interface ArtisanBlock {
    public void execute(Map<String, String> currentData, Map<String, Object> extraData);
}
