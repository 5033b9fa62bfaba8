/*
 * Stand-in for Crosswalk's org.xwalk.core.XWalkView web view, which no registry serves. It renders
 * nothing; it keeps the objects added for page scripts under their names, so a caller can reach
 * them as a page's script would.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkView {
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    /** The object a page script reaches under this name, or null. */
    public Object getJavascriptInterface(String name) {
        return javascriptInterfaces.get(name);
    }
}
