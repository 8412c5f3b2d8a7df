/*
 * Runs an example host app under Robolectric and prints what a collector reachable over HTTP
 * received from it. The test writes the collector URL into the app's package metadata and sets
 * Wi-Fi as the active connected network. It then builds ExampleActivity, whose onCreate starts the
 * SDK before any other call, sets user state, reports, and asks for an upload. After a fixed pause
 * the test reads the same URL back and prints one summary line per JSON report line.
 */
package com.syrotor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.syrotor.appright.AppRight;
import com.syrotor.appright.LifeCyclePhase;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * An example host app under Robolectric: its manifest names the collector (-Dcollector.url), the
 * device is on Wi-Fi, and its activity starts the SDK, makes a few calls and sends them. It then
 * prints what the collector received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    /**
     * All SDK work happens in onCreate, so building this activity in run() is what produces the
     * reports.
     */
    public static class ExampleActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AppRight.start(getApplication(), "example-account", LifeCyclePhase.DEVELOPMENT);
            // The user class, zone and metadata set before the bug and exception are what the
            // printout shows beside each report.
            AppRight.setUserClass("premium");
            AppRight.startZone("checkout");
            AppRight.putUserMetadata("plan", "yearly");
            AppRight.addMarker("checkout screen shown");
            AppRight.reportBug("coupon field ignores input");
            AppRight.reportException(new IllegalStateException("cart total is negative"));
            // Asks for an upload now instead of leaving the reports queued.
            AppRight.sendNow();
        }
    }

    @Test
    public void run() throws Exception {
        // The same URL is where reports go and what is read back, so the collector is expected to
        // answer a GET on it with what it received.
        String collectorUrl = System.getProperty("collector.url", "http://127.0.0.1:8787/reports");
        Context app = RuntimeEnvironment.getApplication();
        // what <meta-data android:name="collector_url" android:value="..."/> gives an app
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A fresh Bundle replaces any earlier metadata, so collector_url is the only key the app
        // finds; it must be set before the activity starts the SDK.
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("collector_url", collectorUrl);
        // The connected Wi-Fi entry is set both as the active network and under TYPE_WIFI, so
        // either lookup finds it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

        // setup() drives create through resume, so onCreate's SDK calls run here on the test
        // thread.
        Robolectric.buildActivity(ExampleActivity.class).setup();

        // A fixed three-second wait for the upload; reports that arrive later are missing from the
        // printout.
        Thread.sleep(3000);
        try (InputStream in = new URL(collectorUrl).openStream()) {
            System.out.println("The collector received:");
            // Each line must be one JSON object; an empty body splits into one empty string, which
            // JSONObject rejects with an exception.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                JSONObject report = new JSONObject(line);
                // optString gives an empty string for a missing key, but get("user_metadata")
                // throws if a report lacks that key.
                System.out.println(report.getString("event") + " \"" + report.optString("message") + "\" user_class="
                        + report.optString("user_class") + " zone=" + report.optString("zone")
                        + " user_metadata=" + report.get("user_metadata"));
            }
        }
    }
}
