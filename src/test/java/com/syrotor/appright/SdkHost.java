/*
 * Prepares the host for every SDK test and gives tests helpers to read the disk queue and the
 * collector. setUpHost runs before each test and may be called again mid-test for a fresh start.
 * It clears the engine singleton by reflection, marks the app as background, starts a collector on
 * a free port, writes its URL into meta-data and reports connected Wi-Fi. tearDownHost stops the
 * collector and puts back the default crash handler. The await helpers poll until a deadline, and
 * event lists keep the collector's arrival order.
 */
package com.syrotor.appright;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.measurements.app.ui.UiConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import collector.Collector;

/**
 * The host's part in tests: a collector on a free loopback port, its address in the app's
 * manifest meta-data, a connected Wi-Fi network, and no engine or foreground state left from an
 * earlier test.
 */
public abstract class SdkHost {
    protected Application app;
    protected Collector collector;
    /**
     * The default crash handler at the latest setUpHost, put back after the test because start
     * replaces it.
     */
    private Thread.UncaughtExceptionHandler handlerBefore;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        // The engine is a static singleton, so without this a test would find the engine of the
        // test before.
        Field instance = Engine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UiConfig.inForeground = false;
        // Port 0 lets the system choose a free port, and url() then includes it.
        collector = Collector.start(0, Files.createTempFile("collector", ".jsonl"));
        setMetaData("collector_url", collector.url());
        setNetwork(true, true);
    }

    @After
    public void tearDownHost() {
        collector.stop();
        // Restores the handler seen at the latest setUpHost. In a test that calls setUpHost twice,
        // that is the handler in place at the second call.
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    protected void setMetaData(String key, String value) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The package info may have no meta-data bundle yet.
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString(key, value);
    }

    /**
     * A connected Wi-Fi network, a connected mobile one, or none.
     */
    protected void setNetwork(boolean connected, boolean wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        // The active network is connected or not, of type Wi-Fi or mobile.
        NetworkInfo active = ShadowNetworkInfo.newInstance(detail, type, 0, true, state);
        // The Wi-Fi entry is connected only when the active network is connected Wi-Fi. A mobile
        // network leaves Wi-Fi disconnected, which is how tests give mobile only.
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? detail : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? state : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(active);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
    }

    /**
     * How many reports of that event wait in the engine's queue on disk.
     */
    protected int queued(String event) throws Exception {
        int count = 0;
        // Each queued report is one file in appright_reports under app files. A missing folder
        // counts as zero.
        File[] files = new File(app.getFilesDir(), "appright_reports").listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                // A file counts once when its text holds the event key with no spaces around the
                // colon, so the count relies on compact JSON.
                count += new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"event\":\"" + event + "\"") ? 1 : 0;
            } catch (NoSuchFileException uploaded) {
                // Sent and deleted since the listing: no longer queued.
            }
        }
        return count;
    }

    /**
     * Waits up to five seconds for a report of each event to wait in the queue.
     */
    protected void awaitQueued(String... events) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        for (String event : events) {
            // The five seconds are shared across all events, not given to each. A timeout ends the
            // wait without failing the test.
            while (queued(event) == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    /**
     * The reports of that event the collector holds now, in the order they came.
     */
    protected List<JSONObject> events(String event) throws Exception {
        List<JSONObject> reports = new ArrayList<>();
        for (String line : collector.reports()) {
            JSONObject report = new JSONObject(line);
            // getString throws when a report has no event key, which fails the test.
            if (event.equals(report.getString("event"))) {
                reports.add(report);
            }
        }
        return reports;
    }

    /**
     * Waits up to ten seconds for the collector to hold count reports of that event.
     */
    protected List<JSONObject> awaitEvents(String event, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms and reads the collector's reports afresh each time.
        while (events(event).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<JSONObject> reports = events(event);
        if (reports.size() < count) {
            // The failure message lists every report the collector holds, to show what did arrive.
            throw new AssertionError(count + " " + event + " reports expected in " + collector.reports());
        }
        return reports;
    }

    protected JSONObject awaitEvent(String event) throws Exception {
        return awaitEvents(event, 1).get(0);
    }

    /**
     * Sends the queue every 200 ms, for up to fifteen seconds, until the collector holds count
     * reports of that event that sensors queued by themselves.
     */
    protected List<JSONObject> sendUntil(String event, int count) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (events(event).size() < count && System.currentTimeMillis() < end) {
            // Sends are repeated because reports that sensors queue later only go out on a new
            // send.
            AppRight.sendNow();
            Thread.sleep(200);
        }
        // This final call allows up to ten more seconds and throws if count is still not reached.
        return awaitEvents(event, count);
    }

    protected JSONObject sendUntil(String event) throws Exception {
        return sendUntil(event, 1).get(0);
    }
}
