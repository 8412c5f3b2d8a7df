/*
 * Tests the rules that uploads rest on, using the SdkHost collector. A failed upload keeps the
 * report on disk, and queued bugs arrive in report order. Mobile data is used only when start
 * allowed it. A crash forces at most one send within ten minutes, after which sendNow is needed.
 */
package com.syrotor.appright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import collector.Collector;

/**
 * The rules that uploads rest on: what stays queued, which network may be used, how often a
 * forced send may go.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportQueueTest extends SdkHost {

    @Test
    public void failedUploadKeepsTheReportForTheNextSend() throws Exception {
        AppRight.start(app, "account");
        // The port is kept so the collector can be restarted at the address already in the
        // meta-data.
        int port = URI.create(collector.url()).getPort();
        collector.stop();
        AppRight.reportBug("kept");
        AppRight.sendNow();
        // A fixed wait lets the failing send finish before the queue is counted.
        Thread.sleep(500);
        assertEquals(1, queued("bug"));
        collector = Collector.start(port, Files.createTempFile("collector", ".jsonl"));
        AppRight.sendNow();
        assertEquals("kept", awaitEvent("bug").getString("message"));
        // The uploaded file may be deleted a little after the collector holds the report, so the
        // count waits briefly.
        Thread.sleep(100);
        assertEquals(0, queued("bug"));
    }

    @Test
    public void aBurstOfReportsArrivesWholeAndOldestFirst() throws Exception {
        // Offline, so all 100 bugs pile up and go out in one send.
        setNetwork(false, false);
        AppRight.start(app, "account");
        for (int i = 0; i < 100; i++) {
            AppRight.reportBug("B" + i);
        }
        setNetwork(true, true);
        AppRight.sendNow();
        List<JSONObject> bugs = awaitEvents("bug", 100);
        for (int i = 0; i < 100; i++) {
            assertEquals("B" + i, bugs.get(i).getString("message"));
        }
    }

    @Test
    public void mobileNetworkIsUsedOnlyWhenAllowedAtStart() throws Exception {
        setNetwork(true, false);
        // The last argument allows mobile data. With false, the bug must wait while only mobile is
        // connected.
        AppRight.start(app, "account", LifeCyclePhase.RELEASE, false);
        AppRight.reportBug("waits for wifi");
        AppRight.sendNow();
        Thread.sleep(500);
        assertTrue(events("bug").isEmpty());
        setNetwork(true, true);
        AppRight.sendNow();
        assertEquals(1, awaitEvents("bug", 1).size());

        // A second start on a fresh engine and collector, this time allowing mobile data.
        setUpHost();
        setNetwork(true, false);
        AppRight.start(app, "account", LifeCyclePhase.RELEASE, true);
        AppRight.reportBug("mobile allowed");
        AppRight.sendNow();
        assertEquals("mobile allowed", awaitEvent("bug").getString("message"));
    }

    @Test
    public void crashForcesASendAtMostEveryTenMinutes() throws Exception {
        AppRight.start(app, "account");
        AppRight.reportCrash(new IllegalStateException("first"));
        assertEquals(1, awaitEvents("crash", 1).size());
        // The second crash falls inside the ten-minute window, so it goes only on the sendNow
        // below.
        AppRight.reportCrash(new IllegalStateException("second"));
        Thread.sleep(500);
        assertEquals(1, events("crash").size());
        AppRight.sendNow();
        assertEquals(2, awaitEvents("crash", 2).size());
    }
}
