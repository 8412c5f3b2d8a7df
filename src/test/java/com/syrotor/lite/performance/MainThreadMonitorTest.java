/*
 * Feeds messages through MethodInterceptor.loopOnce, which takes what was posted to the main
 * looper, and checks which ANR and performance reports reach the collector. Metadata sets the ANR
 * threshold before start, and an activity set up after start puts the app in the foreground.
 * SystemClock.sleep gives the slowness lengths, which are expected exactly as max_delay_milli_sec.
 * sleepReally's Thread.sleep spends wall time and pushes a message past the ANR threshold.
 */
package com.syrotor.lite.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syrotor.appright.AppRight;
import com.syrotor.appright.SdkHost;
import com.syrotor.lite.measurements.app.messages.MessageEventData;
import com.syrotor.lite.system.interception.MethodInterceptor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * ANR and slowness reports from main-thread messages that the host's looper takes through the
 * method hook.
 */
@RunWith(RobolectricTestRunner.class)
public class MainThreadMonitorTest extends SdkHost {

    private void startInForeground() {
        // The value must be in the metadata before start for the SDK to use it.
        setMetaData("ANR_MESSAGE_DELAY_THRESH_ACTIVITY", "1000");
        AppRight.start(app, "account");
        // Setting up an activity is what puts the app in the foreground; the background test
        // leaves this out.
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** Posts the work and a quiet message after it, and lets the main looper take both. */
    private void runOnMainLooper(Runnable work) throws Exception {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(work);
        // The empty message after the work keeps the work from being the last message taken.
        main.post(() -> { });
        // Repeats until loopOnce returns false.
        while (MethodInterceptor.loopOnce()) {
            Thread.sleep(1);
        }
        // Gives the monitor time to queue its reports before the test goes on.
        Thread.sleep(300);
    }

    @Test
    public void slowMessageGivesAPerformanceEvent() throws Exception {
        startInForeground();
        runOnMainLooper(() -> SystemClock.sleep(350));
        AppRight.addMarker("a plain marker after it");
        AppRight.sendNow();
        JSONObject performance = awaitEvent("performance");
        // The 350 ms message is reported exactly, with type "Other" for a plain Runnable.
        assertEquals(350, performance.getLong("max_delay_milli_sec"));
        assertEquals("Other", performance.getString("message_type"));
        // its upload ends without a crash of the sending thread
        Thread.sleep(300);
        // A second upload after the first; no crash report may follow.
        AppRight.sendNow();
        Thread.sleep(300);
        assertTrue(events("crash").isEmpty());
    }

    @Test
    public void messageRunningPastTheThresholdGivesAnAnr() throws Exception {
        startInForeground();
        // 2500 ms of wall time, past the 1000 ms threshold.
        runOnMainLooper(() -> sleepReally(2500));
        AppRight.sendNow();
        JSONObject anr = awaitEvent("anr");
        assertTrue(anr.getJSONObject("stacktrace").toString().contains("Main Thread"));
        // the looper idles past the threshold after the last message
        Thread.sleep(2500);
        AppRight.sendNow();
        Thread.sleep(300);
        // Exactly one anr: the idle time after the last message adds none.
        assertEquals(1, events("anr").size());
    }

    @Test
    public void slownessThresholdIsExclusiveAndAChangeFromTheCollectorAppliesToTheNextMessage() throws Exception {
        // a collector that answers with a new threshold for performance events
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back into collector_url.
        HttpServer answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answering.createContext("/", exchange -> {
            try {
                // Each request body is one JSON report; a JSONException is rethrown as
                // IOException, which the handler is allowed to throw.
                received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
            } catch (org.json.JSONException e) {
                throw new java.io.IOException(e);
            }
            // Every answer sets the performance threshold to 500.
            byte[] body = "{\"performance\":{\"ProcessingTime Threshold\":\"500\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        answering.start();
        setMetaData("collector_url", "http://127.0.0.1:" + answering.getAddress().getPort() + "/");
        startInForeground();
        // Since only one performance report arrives in all, this 200 ms message is expected to
        // give none.
        runOnMainLooper(() -> SystemClock.sleep(200));
        AppRight.reportBug("takes the new threshold");
        AppRight.sendNow();
        // Once the bug has been received, the answer with the new threshold has been returned, so
        // it applies to the messages below.
        await(received, "bug");
        runOnMainLooper(() -> SystemClock.sleep(450));
        // 450 ms is under the new 500 threshold and 501 ms is over it; only the 501 ms message is
        // reported.
        runOnMainLooper(() -> SystemClock.sleep(501));
        AppRight.sendNow();
        List<JSONObject> performance = await(received, "performance");
        // Leaves time for any late report before the server stops and the count is taken.
        Thread.sleep(300);
        answering.stop(0);
        assertEquals(1, performance.size());
        assertEquals(501, performance.get(0).getLong("max_delay_milli_sec"));
    }

    /** Waits up to ten seconds for a report of the event among those received. */
    private static List<JSONObject> await(List<JSONObject> received, String event) throws Exception {
        // Polls every 20 ms and rescans the whole list each time. It returns an empty list after
        // ten seconds instead of failing; CopyOnWriteArrayList lets the scan run while the server
        // thread adds.
        long end = System.currentTimeMillis() + 10000;
        List<JSONObject> found = new ArrayList<>();
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            found.clear();
            for (JSONObject report : received) {
                if (event.equals(report.getString("event"))) {
                    found.add(report);
                }
            }
        }
        return found;
    }

    @Test
    public void nothingIsReportedInTheBackground() throws Exception {
        setMetaData("ANR_MESSAGE_DELAY_THRESH_ACTIVITY", "1000");
        // No activity is set up, unlike startInForeground, so neither the ANR-length block nor the
        // slow part may be reported.
        AppRight.start(app, "account");
        runOnMainLooper(() -> {
            sleepReally(2500);
            SystemClock.sleep(300);
        });
        AppRight.reportBug("only this");
        AppRight.sendNow();
        awaitEvent("bug");
        Thread.sleep(300);
        assertTrue(events("anr").isEmpty() && events("performance").isEmpty());
    }

    @Test
    public void anrAfterACrashIsDropped() throws Exception {
        startInForeground();
        // The crash comes before the long message, and no anr is expected after it.
        AppRight.reportCrash(new IllegalStateException("crashed first"));
        runOnMainLooper(() -> sleepReally(2500));
        AppRight.sendNow();
        awaitEvent("crash");
        Thread.sleep(300);
        assertTrue(events("anr").isEmpty());
    }

    @Test
    public void messageThatIsAnAnrIsNotAlsoReportedAsSlow() throws Exception {
        startInForeground();
        runOnMainLooper(() -> {
            // The message is both past the ANR threshold and slow; only the anr is expected.
            sleepReally(2500);
            SystemClock.sleep(300);
        });
        AppRight.sendNow();
        awaitEvent("anr");
        Thread.sleep(300);
        assertTrue(events("performance").isEmpty());
    }

    @Test
    public void slowRecordWithoutAMessageKeepsItsDataAndAnEmptyObject() throws Exception {
        // the data SlownessSensor builds when a record holds no Message
        MessageEventData data = new MessageEventData("target", "callback", null, 5, 1, 2, null);
        // "what" keeps its value, and object is an empty string with toJson(false); with
        // toJson(true) the key is still present.
        assertEquals(5, data.toJson(false).getInt("what"));
        assertEquals("", data.toJson(false).getString("object"));
        assertTrue(data.toJson(true).has("object"));
    }

    /** Shaped like the framework's broadcast dispatcher: its Runnable's outer object has the receiver. */
    static final class Dispatcher {
        BroadcastReceiver getIntentReceiver() {
            return new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
        }

        /**
         * Args is an inner class, so each instance's outer object is a Dispatcher with
         * getIntentReceiver; this shape is expected to get the broadcast threshold.
         */
        final class Args implements Runnable {
            @Override
            public void run() {
                sleepReally(2500);
            }
        }
    }

    @Test
    public void broadcastRunsUnderItsOwnLongerThreshold() throws Exception {
        // 2.5 s is past this threshold for other messages
        setMetaData("ANR_MESSAGE_DELAY_THRESH_ACTIVITY", "2000");
        AppRight.start(app, "account");
        Robolectric.buildActivity(Activity.class).setup();
        // new Dispatcher().new Args() binds the Runnable to a Dispatcher. No anr is expected after
        // 2.5 s, so the broadcast threshold must lie above that.
        runOnMainLooper(new Dispatcher().new Args());
        AppRight.reportBug("no anr before this");
        AppRight.sendNow();
        awaitEvent("bug");
        Thread.sleep(300);
        assertTrue(events("anr").isEmpty());
    }

    /**
     * Lets a Runnable sleep in wall time without a checked exception; interruption becomes an
     * IllegalStateException.
     */
    private static void sleepReally(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
