/*
 * A BaseReport whose event name is chosen by the caller and whose JSON is the base report plus an
 * app_label field. The constructor passes the SDK version and package info into the base before
 * anything is built.
 */
package com.syrotor.lite.measurements.app.installation;

import com.syrotor.lite.measurements.app.AppPackageInfo;
import com.syrotor.lite.report.BaseReport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report of an installation of the app: its label and package, under the event name given.
 */
public final class InstallationSource extends BaseReport {
    private final String label;
    private final String event;

    /**
     * The constructor is package-private, so only this package creates these reports.
     */
    InstallationSource(String sdkVersion, String label, String event, AppPackageInfo packageInfo) {
        this.label = label;
        this.event = event;
        setSdkVersion(sdkVersion);
        setPackageInfo(packageInfo);
    }

    @Override
    public String getEventName() {
        return event;
    }

    @Override
    protected JSONObject buildJson(boolean encode) throws JSONException {
        JSONObject json = super.buildJson(encode);
        // The key is added after the base fields, so it would replace a base key of the same name.
        json.put("app_label", label);
        return json;
    }
}
