package com.dorvilor.hybrid;

import android.app.Activity;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

/**
 * This is the XWalkView equivalent implementation of {@link ArtisanJavascriptBridge}, used
 * for interacting between javascript and native code with Artisan. Every call is forwarded to
 * {@link ArtisanJavascriptBridge}.
 */
public class ArtisanCrosswalkJavascriptBridge {
    private ArtisanJavascriptBridge javascriptBridge;

    /**
     * Private, so instances come only from addArtisanJavascriptInterfaceToWebView.
     */
    private ArtisanCrosswalkJavascriptBridge(Activity activity) {
        javascriptBridge = new ArtisanJavascriptBridge(activity);
    }

    /**
     * This method creates the ArtisanCrosswalkJavascriptBridge, and adds it as the "Artisan"
     * JavascriptInterface of the provided XWalkView.
     *
     * @param activity     The Activity that holds your XWalkView
     * @param crosswalkView The XWalkView that handles your web content
     */
    public static void addArtisanJavascriptInterfaceToWebView(Activity activity,
                                                              XWalkView crosswalkView) {
        ArtisanCrosswalkJavascriptBridge bridge = new ArtisanCrosswalkJavascriptBridge(activity);
        // "Artisan" is the name page scripts use to reach this object; changing it breaks the
        // calls made from JavaScript.
        crosswalkView.addJavascriptInterface(bridge, "Artisan");
    }

    // Javascript -> Artisan function calls

    @JavascriptInterface
    public void handleCallWithDictionaryArguments(String fn, String params) {
        javascriptBridge.handleCallWithDictionaryArguments(fn, params);
    }

    @JavascriptInterface
    public void handleCall(String fn, String params[]) {
        javascriptBridge.handleCall(fn, params);
    }

    @JavascriptInterface
    public String syncVersions(String version) {
        return javascriptBridge.syncVersions(version);
    }

    @JavascriptInterface
    public boolean cartIsNotEmpty() {
        return javascriptBridge.cartIsNotEmpty();
    }

    @JavascriptInterface
    public String getValueForHookById(String params[]) {
        return javascriptBridge.getValueForHookById(params);
    }

    @JavascriptInterface
    public boolean isCurrentVariant(String params[]) {
        return javascriptBridge.isCurrentVariant(params);
    }
}
