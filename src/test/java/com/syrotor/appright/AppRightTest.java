/*
 * Tests the public AppRight calls end to end against the collector that SdkHost starts. A test
 * starts the SDK, makes calls, forces a send with sendNow and waits for what the collector
 * received. The tests cover start-up effects, rejected arguments and report fields such as phase,
 * account, user class, zone, markers and user metadata. They also cover a crash kept across a
 * restart and the immediate-send preference.
 */
package com.syrotor.appright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.syrotor.lite.engine.Engine;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The public API's jobs, each from the facade through the engine to the collector.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRightTest extends SdkHost {

    /**
     * The log folder under external storage, named by the app's package.
     */
    private File outputDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/AppRight/logs/" + app.getPackageName());
    }

    @Test
    public void startBringsUpTheEngineWithOutputFolderAndCrashHandler() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AppRight.start(app, "account-1");
        assertNotNull(Engine.getInstance());
        assertTrue(outputDir().isDirectory());
        // Only identity is checked: start must install some handler other than the one in place
        // before.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != before);
    }

    @Test
    public void startOverloadsCarryPhaseAndLeaveTheFolderWithoutExternalStorage() throws Exception {
        // With this overload and false, the output folder must not exist afterwards.
        AppRight.start(app, "account-2", LifeCyclePhase.DEVELOPMENT, false, "virtual");
        assertFalse(outputDir().exists());
        AppRight.reportBug("phase");
        setNetwork(true, true);
        AppRight.sendNow();
        JSONObject bug = awaitEvent("bug");
        assertEquals("development", bug.getString("lifecycle_phase"));
        assertEquals("account-2", bug.getString("account_id"));
        assertEquals(app.getPackageName(), bug.getString("PackageName"));
        // The SDK version string is fixed here, so this assertion must change whenever the version
        // does.
        assertEquals("2.2.6.11", bug.getString("sdkVersion"));
        assertTrue(bug.has("timestamp"));
    }

    @Test
    public void nullArgumentsStartNothingAndEarlyOrEmptyCallsDoNothing() throws Exception {
        // A null context, a null account and a null phase are each rejected, and each leaves at
        // least one appright_internal log line.
        AppRight.start(null, "account");
        AppRight.start(app, null);
        AppRight.start(app, "account", null);
        assertNull(Engine.getInstance());
        assertTrue(ShadowLog.getLogsForTag("appright_internal").size() >= 3);
        // Calls made before any successful start must not throw and must not create an engine.
        AppRight.startZone("zone");
        AppRight.setUserClass("class");
        AppRight.clearUserClass();
        AppRight.stopZone();
        AppRight.reportBug("before start");
        AppRight.sendNow();
        assertNull(Engine.getInstance());
        AppRight.start(app, "account", LifeCyclePhase.RELEASE);
        // After a real start, a null bug text, a null exception and a crash with a null thread
        // must send nothing.
        AppRight.reportBug(null);
        AppRight.reportException(null);
        AppRight.reportCrash(new Error("no thread"), null);
        AppRight.sendNow();
        // A fixed wait, since an absence cannot be awaited. It gives anything wrongly queued time
        // to reach the collector.
        Thread.sleep(300);
        assertTrue(events("bug").isEmpty() && events("exception").isEmpty() && events("crash").isEmpty());
    }

    @Test
    public void unknownPhaseIsLoggedAndStarts() {
        // This initialize takes the phase as text. An unknown phase must still start the engine
        // and appear in the first internal log line.
        com.syrotor.lite.appright.AppRight.initialize(app, "account", "beta", true, "");
        assertNotNull(Engine.getInstance());
        assertTrue(ShadowLog.getLogsForTag("appright_internal").get(0).msg.contains("beta"));
    }

    @Test
    public void markerWithItsFramesTravelsWithALaterReport() throws Exception {
        AppRight.start(app, "account");
        // The marker is set from this test method, so its first frame names the method.
        AppRight.addMarker("checkout opened");
        AppRight.reportBug("cart empty");
        AppRight.sendNow();
        // Index 0 is the newest marker, and only one was set.
        JSONObject marker = awaitEvent("bug").getJSONArray("markers").getJSONObject(0);
        assertEquals("checkout opened", marker.getString("message"));
        assertTrue(marker.getJSONArray("stacktrace").getString(0).contains("markerWithItsFramesTravelsWithALaterReport"));
    }

    @Test
    public void reportBugUploadsABugWithTheCallersFrames() throws Exception {
        AppRight.start(app, "account");
        AppRight.reportBug("cart empty");
        AppRight.sendNow();
        JSONObject bug = awaitEvent("bug");
        assertEquals("cart empty", bug.getString("message"));
        // The test method's name must stand between semicolons in the first frame, which pins that
        // frame text format.
        assertTrue(bug.getJSONArray("stacktrace").getString(0).contains(";reportBugUploadsABugWithTheCallersFrames;"));
    }

    @Test
    public void reportExceptionUploadsAnException() throws Exception {
        AppRight.start(app, "account");
        AppRight.reportException(new IllegalStateException("bad state"));
        AppRight.sendNow();
        JSONObject exception = awaitEvent("exception");
        assertEquals("java.lang.IllegalStateException", exception.getString("exception"));
        assertEquals("bad state", exception.getString("message"));
    }

    @Test
    public void reportCrashUploadsJavaCrashReportsFromBothOverloads() throws Exception {
        AppRight.start(app, "account");
        AppRight.reportCrash(new IllegalArgumentException("first"));
        AppRight.reportCrash(new NullPointerException("second"), Thread.currentThread());
        AppRight.sendNow();
        // The two crashes may arrive in either order, so the check for first accepts either
        // report.
        List<JSONObject> crashes = awaitEvents("crash", 2);
        assertEquals(2, crashes.size());
        for (JSONObject crash : crashes) {
            assertEquals("crash", crash.getString("event"));
            assertEquals("java", crash.getString("crash_type"));
        }
        assertTrue(crashes.get(0).getJSONArray("stacktrace").getString(0).contains("first")
                || crashes.get(1).getJSONArray("stacktrace").getString(0).contains("first"));
    }

    @Test
    public void userClassIsCarriedUntilCleared() throws Exception {
        AppRight.start(app, "account");
        AppRight.setUserClass("gold");
        AppRight.reportBug("one");
        AppRight.sendNow();
        assertEquals("gold", awaitEvent("bug").getString("user_class"));
        AppRight.clearUserClass();
        AppRight.reportBug("two");
        AppRight.sendNow();
        // Index 1 is the second bug, since events keeps arrival order.
        assertFalse(awaitEvents("bug", 2).get(1).has("user_class"));
    }

    @Test
    public void reportsCarryTheUserClassZoneAndMarkersOfTheirCall() throws Exception {
        AppRight.start(app, "account");
        AppRight.setUserClass("gold");
        AppRight.startZone("checkout");
        AppRight.reportBug("UC1");
        AppRight.setUserClass("platinum");
        AppRight.startZone("receipt");
        AppRight.reportException(new IllegalStateException("E1"));
        AppRight.addMarker("after E1");
        AppRight.clearUserClass();
        // Each report must keep the user class and zone in force when it was made, not those at
        // send time.
        AppRight.sendNow();
        JSONObject bug = awaitEvent("bug");
        assertEquals("gold", bug.getString("user_class"));
        assertEquals("checkout", bug.getString("zone"));
        JSONObject exception = awaitEvent("exception");
        assertEquals("platinum", exception.getString("user_class"));
        assertEquals("receipt", exception.getString("zone"));
        // A marker set after the exception must not appear among that exception's markers.
        assertFalse(exception.getJSONArray("markers").toString().contains("after E1"));
    }

    @Test
    public void userMetadataTravelsWithUploads() throws Exception {
        AppRight.start(app, "account");
        AppRight.putUserMetadata("plan", "pro");
        AppRight.putUserMetadata("region", "eu");
        // The key is removed before the report, so region must be absent.
        AppRight.removeUserMetadata("region");
        AppRight.reportBug("one");
        AppRight.sendNow();
        JSONObject metadata = awaitEvent("bug").getJSONObject("user_metadata");
        assertEquals("pro", metadata.getString("plan"));
        assertFalse(metadata.has("region"));
        AppRight.clearUserMetadata();
        AppRight.reportBug("two");
        AppRight.sendNow();
        // After clearing, user_metadata is still sent, as an empty object.
        assertEquals(0, awaitEvents("bug", 2).get(1).getJSONObject("user_metadata").length());
    }

    @Test
    public void zoneIsCarriedUntilStopped() throws Exception {
        AppRight.start(app, "account");
        AppRight.startZone("checkout");
        AppRight.reportBug("one");
        AppRight.sendNow();
        assertEquals("checkout", awaitEvent("bug").getString("zone"));
        AppRight.stopZone();
        AppRight.reportBug("two");
        AppRight.sendNow();
        assertFalse(awaitEvents("bug", 2).get(1).has("zone"));
    }

    @Test
    public void uncaughtCrashIsKeptBeforeThePreviousHandlerAndUploadedOnTheNextStart() throws Exception {
        final AtomicReference<Throwable> previous = new AtomicReference<>();
        // The handler set before start records what reaches it, to show that the SDK forwards the
        // crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous.set(error));
        // With no network, the crash can only wait in the disk queue.
        setNetwork(false, false);
        AppRight.start(app, "account");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        crashing.start();
        crashing.join();
        assertEquals("boom", previous.get().getMessage());
        // The crash is on disk by the time the earlier handler has run.
        assertEquals(1, queued("crash"));

        // Calling setUpHost again clears the engine and starts a new collector, while the queue
        // folder in app files stays. The next start must then upload the kept crash.
        setUpHost();
        AppRight.start(app, "account");
        JSONObject crash = awaitEvent("crash");
        assertEquals("worker", crash.getString("thread"));
        assertTrue(crash.getJSONArray("stacktrace").getString(0).contains("boom"));
    }

    @Test
    public void immediateDevicePreferenceSendsEachEventAtOnce() throws Exception {
        AppRight.start(app, "account");
        // The preference is written after start, so it must be read when the report is made, not
        // only at start.
        app.getSharedPreferences("appright_preferences", Context.MODE_PRIVATE).edit().putBoolean("IMMEDIATE_DEVICE", true).commit();
        AppRight.reportBug("sent at once");
        assertEquals("sent at once", awaitEvent("bug").getString("message"));
    }
}
