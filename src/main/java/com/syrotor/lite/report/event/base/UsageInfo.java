/*
 * Immutable snapshot of the session and device context, created only through the package-private
 * factory so that each event captures values at its own creation. The constructor reads the
 * session id from app state, along with Build fields, the default locale, display metrics and
 * system services, all at once. The getters only return the stored values.
 */
package com.syrotor.lite.report.event.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.syrotor.lite.measurements.app.AppState;

import java.util.Locale;

/**
 * The session and device an event happened in.
 */
public final class UsageInfo {
    private final String sessionId;
    private final String deviceModel;
    private final String osVersion;
    private final String carrier;
    private final String deviceId;
    private final String networkType;
    private final String manufacturer;
    private final String country;
    private final String language;
    private final String screenSize;

    private UsageInfo(AppState appState) {
        Context context = appState.getContext();
        // getSystemService may return null, and carrier then falls back to an empty string.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and networkType below
        // handles that case.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // The session id as app state reports it at this moment.
        this.sessionId = appState.getSessionId();
        this.deviceModel = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
        this.carrier = telephony == null ? "" : telephony.getNetworkOperatorName();
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With no active network the type is the literal none, otherwise the platform's type name.
        this.networkType = network == null ? "none" : network.getTypeName();
        this.manufacturer = Build.MANUFACTURER;
        // Country and language come from the default locale when the event is created.
        this.country = Locale.getDefault().getCountry();
        this.language = Locale.getDefault().getLanguage();
        // Width by height in pixels, e.g. 1080x2340. It follows the current display metrics, so
        // the two numbers swap when the screen is rotated.
        this.screenSize = display.widthPixels + "x" + display.heightPixels;
    }

    /**
     * Package-private, so only code in this package, such as BaseEvent, creates instances, and
     * every call builds a new snapshot.
     */
    static UsageInfo of(AppState appState) {
        return new UsageInfo(appState);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getScreenSize() {
        return screenSize;
    }
}
