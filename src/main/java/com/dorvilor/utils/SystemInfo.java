/*
 * Takes a one-time snapshot of device and app facts in the constructor and exposes them through
 * getters and setters. The sources are android.os.Build, the default Locale, the screen
 * configuration and the PackageManager. The device id is read from shared preferences under
 * "device_id". When that entry is missing, a new random UUID is created and stored, and
 * isFirstSession is set true, so only an instance that created the id reports a first session. If
 * the package lookup fails, the stack trace is printed and whichever of appVersion and appName had
 * not yet been set stays null.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

public class SystemInfo {

    // Could be tablet or phone
    private String tabletOrPhone;
    /**
     * One of these two values is stored in tabletOrPhone by the constructor, depending on
     * isTablet.
     */
    private static final String TABLET = "tablet";
    private static final String PHONE = "phone";

    private String brand;
    private String device;
    private String manufacturer;
    private String model;
    private String product;
    private String appVersion;
    private String appName;

    // Operating system version of the device
    private String androidOSVersion;

    // deviceId is a random UUID for the client DEVICE.
    // It is persisted in shared preferences across app invocations.
    private String deviceId;

    private String osName;

    private String language;

    /**
     * 
     * @return tabletOrPhone - Returns if the device is Tablet or Phone
     */
    public String tabletOrPhone() {
        return tabletOrPhone;
    }

    public void setTabletOrPhone(String tabletOrPhone) {
        this.tabletOrPhone = tabletOrPhone;
    }

    public SystemInfo(Context context){
        brand = Build.BRAND;
        device = Build.DEVICE;
        // Calling getDeviceId here may set isFirstSession; field initializers run before the
        // constructor body, so that field's false default cannot overwrite the change.
        deviceId = getDeviceId(context);
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        product = Build.PRODUCT;
        androidOSVersion = Build.VERSION.RELEASE;
        // A device reporting a large or extra-large screen size class gets "tablet"; smaller or
        // undefined size classes get "phone".
        tabletOrPhone = isTablet(context) ? TABLET : PHONE;
        osName = "Android";
        // Holds the language code of the default locale at construction time, for example "en". A
        // later locale change is not reflected here.
        language = Locale.getDefault().getLanguage();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appVersion = info.versionName;
            ApplicationInfo ai;

            // Looks up the application's own info by the package name just resolved, so the label
            // comes from the same package.
            ai = pm.getApplicationInfo(info.packageName, 0);

            // The label is converted to a String; when ai is null the name falls back to
            // "Unknown".
            appName = ai != null ? pm.getApplicationLabel(ai).toString() : "Unknown";
        } catch (PackageManager.NameNotFoundException e1) {
            // Only the stack trace is printed; the constructor still completes.
            e1.printStackTrace();
        }

    }

    /**
     * Instance initializers run before the constructor body, even though this field is declared
     * after the constructor.
     */
    private boolean isFirstSession = false;

    public boolean isFirstSession() {
        return isFirstSession;
    }

    /**
     * Keeps the same id across app runs while the preference entry exists; a missing entry means a
     * new id and a first session.
     */
    private String getDeviceId(Context context) {
        ArtisanSharedPreference artisanSharedPreference = new ArtisanSharedPreference(context);
        String deviceId = artisanSharedPreference.getStringFromSharedPreference("device_id", null);
        if (deviceId == null) {
            // Generate and persist a new random device ID.
            deviceId = UUID.randomUUID().toString();
            artisanSharedPreference.setStringOnSharedPreference("device_id", deviceId);
            isFirstSession = true;
        }
        return deviceId;
    }

    public String getLanguage() {
        return language;
    }

    public static boolean isTablet(Context context) {
        // Masks screenLayout down to its size class and compares it with LARGE. Size classes are
        // SMALL 1, NORMAL 2, LARGE 3 and XLARGE 4, so only 3 and 4 count as a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getAndroidOSVersion() {
        return androidOSVersion;
    }

    public void setAndroidOSVersion(String androidOSVersion) {
        this.androidOSVersion = androidOSVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    /**
     * Returns the same field as tabletOrPhone().
     */
    public String getTabletOrPhone() {
        return tabletOrPhone;
    }

    /**
     * The stored value is a String, returned under the CharSequence type.
     */
    public CharSequence getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

}
