/*
 * Tests usage, open-connection and background-CPU reports, driven through SdkHost. Traffic
 * counters come from ShadowTrafficStats, limits and intervals from setMetaData, and results from
 * the collector through sendUntil, awaitEvent and events. restart makes a later run of the app: it
 * waits until the earlier engine has saved its receive counter under LAST_NETWORK_RX, then calls
 * setUpHost and starts again. The new run reports only bytes beyond that base. The connection
 * tests keep a real socket open to the collector, so this process's uid owns a loopback connection
 * in /proc/net/tcp.
 */
package com.syrotor.lite.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrotor.appright.AppRight;
import com.syrotor.appright.SdkHost;

import busy.BusyWork;

import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Usage reports from the traffic counters and usage periods, too many open connections from this
 * machine's /proc, and high CPU in the background from real work.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageAndResourcesTest extends SdkHost {

    private SharedPreferences preferences() {
        return app.getSharedPreferences("appright_preferences", Context.MODE_PRIVATE);
    }

    /** Starts an engine as a new run of the app, once the earlier run kept its counters. */
    private void restart(long keptRx) throws Exception {
        // Polls every 20 ms for up to 5 s, because the earlier engine saves the counter on its own
        // schedule. The assertion that follows fails the test if the value never arrives.
        long end = System.currentTimeMillis() + 5000;
        while (preferences().getLong("LAST_NETWORK_RX", -1) != keptRx && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(keptRx, preferences().getLong("LAST_NETWORK_RX", -1));
        setUpHost();
        AppRight.start(app, "account");
    }

    private long networkAmount(JSONObject usage) throws Exception {
        // The first network entry's amount adds rx and tx: 50000 + 20000 gives 70000.
        return usage.getJSONArray("network").getJSONObject(0).getLong("amount");
    }

    @Test
    public void networkBytesAreReportedAndARestartReportsOnlyWhatIsNew() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(50000);
        ShadowTrafficStats.setTotalTxBytes(20000);
        AppRight.start(app, "account");
        assertEquals(70000, networkAmount(sendUntil("usage")));

        // Only rx rises, from 50000 to 80000, and the next run counts from the saved 50000. The
        // report is 80000 - 50000 = 30000, since tx has not moved.
        ShadowTrafficStats.setTotalRxBytes(80000);
        restart(50000);
        assertEquals(30000, networkAmount(sendUntil("usage")));
    }

    @Test
    public void smallRecentDeltaWaitsAndIsReportedOnceOldEnough() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(50000);
        ShadowTrafficStats.setTotalTxBytes(0);
        AppRight.start(app, "account");
        sendUntil("usage");

        // A rise of 1000 bytes (50000 to 51000) right after a restart is small and recent. It is
        // held back, so the bug report goes out with no usage report.
        ShadowTrafficStats.setTotalRxBytes(51000);
        restart(50000);
        AppRight.reportBug("after the start-up pull");
        AppRight.sendNow();
        awaitEvent("bug");
        assertTrue(events("usage").isEmpty());

        // With the waiting time set to 0, the next run reports the held 1000 bytes at once.
        // restart(50000) shows the saved base is still 50000, because the 1000 had not been
        // reported.
        setMetaData("USAGE_NETWORK_MAX_TIME_FOR_MIN_BW_SEC", "0");
        restart(50000);
        assertEquals(1000, networkAmount(sendUntil("usage")));
    }

    @Test
    public void zoneChangeClosesTheUsagePeriod() throws Exception {
        AppRight.start(app, "account");
        AppRight.startZone("checkout");
        // Starting a zone ends the usage period and sends one usage report with active time and
        // battery. Starting the same zone again sends none, so the count stays at one after a 300
        // ms wait.
        JSONObject usage = sendUntil("usage");
        assertTrue(usage.getJSONArray("applications").getJSONObject(0).getDouble("active_time") >= 0);
        assertTrue(usage.has("battery"));
        AppRight.startZone("checkout");
        AppRight.sendNow();
        Thread.sleep(300);
        assertEquals(1, events("usage").size());
    }

    /** The uid that owns this process's sockets in /proc/net/tcp. */
    private static int realUid() throws Exception {
        // The Uid: line of /proc/self/status lists the real uid first, which is what the kernel
        // puts on this JVM's sockets. Without such a line the method throws.
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) {
                return Integer.parseInt(line.split("\\s+")[1]);
            }
        }
        throw new IllegalStateException("no uid");
    }

    /**
     * Checks run every second over a two-second window, with the same percentage limit in the
     * foreground and the background. With the socket open through every check, 50 gives a report
     * and 101 gives none.
     */
    private void checkConnectionsEverySecond(String limitPercent) throws Exception {
        ShadowProcess.setUid(realUid());
        setMetaData("network_connections_check_interval_key", "1");
        setMetaData("network_connections_measure_uptime", "2");
        setMetaData("max_network_connections_foreground", limitPercent);
        setMetaData("max_network_connections_background", limitPercent);
    }

    @Test
    public void connectionsKeptOpenInEveryCheckAreReported() throws Exception {
        checkConnectionsEverySecond("50");
        try (Socket open = new Socket("127.0.0.1", URI.create(collector.url()).getPort())) {
            AppRight.start(app, "account");
            JSONObject connections = sendUntil("network_connections");
            assertTrue(connections.getJSONArray("connections").toString().contains("127.0.0.1"));
            assertEquals(connections.getInt("checks"), connections.getInt("checks_with_connections"));
        }
    }

    @Test
    public void connectionsUnderTheLimitGiveNoReport() throws Exception {
        checkConnectionsEverySecond("101");
        try (Socket open = new Socket("127.0.0.1", URI.create(collector.url()).getPort())) {
            AppRight.start(app, "account");
            // 3500 ms covers the two-second window and its one-second checks before the bug report
            // flushes what was queued.
            Thread.sleep(3500);
            AppRight.reportBug("after a window");
            AppRight.sendNow();
            awaitEvent("bug");
            assertTrue(events("network_connections").isEmpty());
        }
    }

    @Test
    public void highCpuInTheBackgroundIsReportedUpToTheQuantity() throws Exception {
        // Checks run every second over two seconds, an alert needs at least 30% load, and only one
        // event is allowed. The worker thread's name is what the top_loaded_threads check looks
        // for.
        setMetaData("background_cpu_check_interval", "1");
        setMetaData("background_cpu_measure_uptime", "2");
        setMetaData("background_cpu_alert_lower_limit", "30");
        setMetaData("background_cpu_events_quantity", "1");
        Thread busy = new Thread(new BusyWork(9000), "busy-worker");
        busy.start();
        AppRight.start(app, "account");
        JSONObject cpu = sendUntil("background_cpu");
        assertTrue(cpu.getDouble("cpuload") >= 30);
        assertTrue(cpu.getJSONArray("top_loaded_threads").toString(), cpu.getJSONArray("top_loaded_threads").toString().contains("busy-worker"));
        assertTrue(cpu.getJSONArray("stackTraces").toString().contains("Main Thread, State:"));
        // After the worker ends, a further send still leaves one background_cpu report, so the
        // quantity of 1 holds.
        busy.join();
        AppRight.sendNow();
        Thread.sleep(300);
        assertEquals(1, events("background_cpu").size());
    }

    @Test
    public void backgroundCpuUnderTheLimitIsNotReported() throws Exception {
        setMetaData("background_cpu_check_interval", "1");
        setMetaData("background_cpu_measure_uptime", "2");
        // A 99% limit with no busy thread is not reached, so the window passes with no
        // background_cpu report.
        setMetaData("background_cpu_alert_lower_limit", "99");
        AppRight.start(app, "account");
        Thread.sleep(3500);
        AppRight.reportBug("after a quiet window");
        AppRight.sendNow();
        awaitEvent("bug");
        assertTrue(events("background_cpu").isEmpty());
    }
}
