/*
 * Configures the SDK for the example host and registers what the host exposes to it. When the
 * manager starts, startArtisanManager points every SDK host at the static httpHost or wsHost,
 * turns on debug logs and sends analytics to httpHost plus "/analytics". It also registers one
 * power-hook variable, one power-hook block and one in-code experiment with two variants. The host
 * fields are read only when startArtisanManager runs, so whoever changes them must do so before
 * the service starts. The banner block copies its arguments into static fields, where callers
 * outside the service can read them.
 */
package com.dorvilor.example;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanService;

import java.util.Collections;
import java.util.Map;

/**
 * The host's ArtisanService subclass, named by the string resource artisan_service_name. Every
 * host option points at the local stand-in server.
 */
public class ExampleArtisanService extends ArtisanService {
    /**
     * Passed to manager.start. ExampleHost also uses it as the key when it sets the configuration
     * the server hands back.
     */
    public static final String APP_ID = "42";
    /** Set by whoever starts the stand-in server before the service is created. */
    public static String httpHost = "http://127.0.0.1:8080";
    public static String wsHost = "ws://127.0.0.1:8081";
    /** The data and the extra data the "banner" block was last run with. */
    public static Map<String, String> bannerShown;
    public static Map<String, Object> bannerExtra;

    @Override
    public void startArtisanManager(ArtisanManager manager) {
        ArtisanConfigOption options = new ArtisanConfigOption();
        // The API, message-API, reflector and static-content hosts all share the HTTP address.
        // Only the message host uses the websocket address.
        options.setApiHostPort(httpHost);
        options.setMessageHostPort(wsHost);
        options.setMessageAPIHostPort(httpHost);
        options.setReflectorHostPort(httpHost);
        options.setStaticContentHostPort(httpHost);
        options.setDebugLogs(true);
        ArtisanConfigOption.AnalyticsProperty analytics = new ArtisanConfigOption.AnalyticsProperty();
        analytics.setAnalyticsEnabled(true);
        analytics.setServerURL(httpHost + "/analytics");
        options.setAnalyticsProperty(analytics);
        manager.start(APP_ID, "1.0", options);
    }

    /** The host's power hooks: a greeting text and a banner block. */
    @Override
    public void registerPowerhooks() {
        PowerHookManager.registerVariable("greeting", "Greeting", "Hello");
        // The block's default data maps message to Welcome. The callback runs nothing itself; it
        // only records the data and extra maps of its latest run.
        PowerHookManager.registerBlock("banner", "Banner", Collections.singletonMap("message", "Welcome"),
                (data, extra) -> {
                    bannerShown = data;
                    bannerExtra = extra;
                });
    }

    /** The host's in-code experiment: a checkout flow with two variants. */
    @Override
    public void registerInCodeExperiments() {
        ArtisanExperimentManager.registerExperiment("checkout");
        // Only classic is added with the true flag; oneTap is added with the two-argument form.
        ArtisanExperimentManager.addVariantForExperiment("classic", "checkout", true);
        ArtisanExperimentManager.addVariantForExperiment("oneTap", "checkout");
    }
}
