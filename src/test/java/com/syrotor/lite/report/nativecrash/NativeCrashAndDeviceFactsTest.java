/*
 * Tests run the SDK under Robolectric through SdkHost. Each test prepares what the SDK reads at
 * start, such as crash folders under the files directory, a telephony permission or location
 * fixes, then calls AppRight.start and checks the JSON reports that the host's sendUntil,
 * awaitEvent and events return. Calling setUpHost and then AppRight.start again stands for a later
 * run of the app, so the second start reads whatever the first left on disk. The location tests
 * share slowMessageReport, which makes one performance report from a slow main-thread message and
 * then checks the location fields it carries.
 */
package com.syrotor.lite.report.nativecrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.syrotor.appright.AppRight;
import com.syrotor.appright.SdkHost;
import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.report.GeoPoint;
import com.syrotor.lite.system.interception.MethodInterceptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Native crash folders left by earlier processes, and the device and app facts that reach the
 * collector with the reports.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashAndDeviceFactsTest extends SdkHost {

    /**
     * Lays out one folder under the files directory with the four files the SDK reads, and returns
     * it so a test can check afterwards whether it was deleted. The id is Base64-encoded without
     * line breaks, yet the tests look reports up by the plain id, so the SDK must decode it.
     */
    private File crashFolder(String name, String json, String details, String metadata, String id) throws Exception {
        File folder = new File(app.getFilesDir(), name);
        folder.mkdirs();
        Files.write(new File(folder, "crash_json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "crash_details").toPath(), details.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "crash_metadata").toPath(), metadata.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "id").toPath(), Base64.encode(id.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return folder;
    }

    /**
     * A missing id fails the test with every received report in the message, rather than giving
     * null and failing later.
     */
    private static JSONObject byReportId(List<JSONObject> reports, String id) throws Exception {
        for (JSONObject report : reports) {
            if (id.equals(report.optString("report_id"))) {
                return report;
            }
        }
        throw new AssertionError("no report " + id + " in " + reports);
    }

    @Test
    public void crashFoldersOfEndedProcessesBecomeNativeCrashReports() throws Exception {
        // The stored crash_json brings its own package facts and a jstack. The checks below show
        // that jstack is kept, while details are rebuilt around the running app's package name.
        String stored = "{\"sdkVersion\":\"2.2.6.10\",\"timestamp\":\"2026-12-01T10:00:00+0000\",\"account_id\":\"account\","
                + "\"lifecycle_phase\":\"release\",\"PackageVersion\":\"1.0\",\"PackageSignatureHash\":7,"
                + "\"PackageName\":\"com.shop\",\"PackageVersionCode\":3,\"jstack\":[\"com.shop.Pay::run (Pay.java:9)\"]}";
        // One folder per case: full details, a single field ("9"), crash_json that is not JSON, a
        // process number the SDK leaves alone, empty details, and two fields ("6:x").
        File reported = crashFolder("nativecrash_999991_1", stored, "11:x:libpay.so:charge:0x10", "heap_total_memory:64\nroot:false", "native-1");
        File shortDetails = crashFolder("nativecrash_999992_1", "", "9", "", "native-2");
        File unreadable = crashFolder("nativecrash_999993_1", "{not json", "6:x:l:f:0x1", "", "native-3");
        File live = crashFolder("nativecrash_1_1", stored, "11:x:l:f:0x1", "", "native-4");
        File noDetails = crashFolder("nativecrash_999995_1", "", "", "", "native-6");
        File fewFields = crashFolder("nativecrash_999996_1", "", "6:x", "", "native-7");

        AppRight.start(app, "account");
        // The running process gets its own folder, named by folderName, and the cleanup of other
        // folders must leave it in place.
        File own = new File(app.getFilesDir(), Engine.getInstance().getAgent().getEventReporter().appState.getProcess().folderName());
        assertTrue(own.isDirectory());
        assertTrue(ShadowLog.getLogsForTag("NativeCrashSource").get(0).msg.contains("libcrashreports"));

        // Waits for four crash reports; the four checked below are native-1, native-2, native-6
        // and native-7.
        List<JSONObject> crashes = sendUntil("crash", 4);
        JSONObject crash = byReportId(crashes, "native-1");
        assertEquals("native", crash.getString("crash_type"));
        assertEquals("SIGSEGV", crash.getString("signal"));
        assertEquals(11, crash.getInt("signum"));
        // Worked example: details 11:x:libpay.so:charge:0x10 give signum 11, named SIGSEGV. The
        // last three fields become "libpay.so: charge+0x10", and the package is the running app's
        // rather than the stored com.shop.
        assertEquals("Native crash in " + app.getPackageName() + " ; Received signal SIGSEGV at libpay.so: charge+0x10", crash.getString("details"));
        assertEquals("com.shop.Pay::run (Pay.java:9)", crash.getJSONArray("jstack").getString(0));
        // crash_metadata holds key:value lines. A key that is absent from the file, such as
        // wifi_state, still appears, with the string null.
        assertEquals("64", crash.getJSONObject("metadata").getString("heap_total_memory"));
        assertEquals("null", crash.getJSONObject("metadata").getString("wifi_state"));
        JSONObject bare = byReportId(crashes, "native-2");
        // A single details field gives no signal, yet the report still gets the running app's
        // package name.
        assertFalse(bare.has("signal"));
        assertEquals(app.getPackageName(), bare.getString("PackageName"));
        assertFalse(byReportId(crashes, "native-6").has("signal"));
        // Two fields are enough for the signal: 6 is named SIGABRT.
        assertEquals("SIGABRT", byReportId(crashes, "native-7").getString("signal"));

        // Folders that were reported are deleted, and so are those with unusable details. The
        // folder with bad JSON is kept, as are the one under process number 1 and the current
        // process's own.
        assertFalse(reported.exists());
        assertFalse(shortDetails.exists());
        assertFalse(noDetails.exists() || fewFields.exists());
        assertTrue(unreadable.exists());
        assertTrue(live.exists());
        assertTrue(own.exists());

        // The next run reads the device metadata that this run writes at a crash, all of it even
        // when the network type can't be read.
        File written = crashFolder("nativecrash_999994_1", "", "9", "", "native-5");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Writes the running engine's device metadata into the new folder, as a crash would.
        // setUpHost and a second start then act as the next run, which turns this folder into
        // report native-5.
        Engine.getInstance().getAgent().getEventReporter().measurements.getMetadataWriter().writeCrashMetadata(written);
        setUpHost();
        AppRight.start(app, "account");
        JSONObject metadata = byReportId(sendUntil("crash", 1), "native-5").getJSONObject("metadata");
        // Both keys come from the written metadata, since this folder's crash_metadata was empty.
        assertEquals("false", metadata.getString("nfc_state"));
        assertTrue(metadata.has("runtime_version"));
    }

    @Test
    public void deviceInfoTravelsWithUploadsAndTheInstallationIsReportedOnce() throws Exception {
        // A bug report carries device_info built from the running app and OS, with the sdkVersion
        // this test expects, not the one stored in the crash folder above.
        AppRight.start(app, "account");
        AppRight.reportBug("with device info");
        AppRight.sendNow();
        JSONObject device = awaitEvent("bug").getJSONObject("device_info");
        assertEquals(app.getPackageName(), device.getString("PackageName"));
        assertEquals("2.2.6.11", device.getString("sdkVersion"));
        assertTrue(device.getString("OS").startsWith("Android"));
        // The first start also sends an install event with the package name.
        assertEquals(app.getPackageName(), awaitEvent("install").getString("PackageName"));

        // A second start over the same files is a later run of the same installation, so the check
        // below expects no install event.
        setUpHost();
        AppRight.start(app, "account");
        AppRight.reportBug("second start");
        AppRight.sendNow();
        awaitEvent("bug");
        assertTrue(events("install").isEmpty());
    }

    /**
     * Builds a fix with the given time. The stale-fix test dates one 600000 ms (ten minutes) back
     * to make it old.
     */
    private static Location fix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    /**
     * Posts a message that sleeps 300 ms, then an empty one, and pumps the main queue through
     * loopOnce. Each loopOnce takes a due message through the SDK's replacement of next, and the
     * loop ends once none is due. The 300 ms message is what the performance report is about.
     */
    private JSONObject slowMessageReport() throws Exception {
        AppRight.start(app, "account");
        Robolectric.buildActivity(Activity.class).setup();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> SystemClock.sleep(300));
        main.post(() -> { });
        while (MethodInterceptor.loopOnce()) {
            Thread.sleep(1);
        }
        return sendUntil("performance");
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void reportsCarryTheRoundedLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Worked example: the fix 32.08567, 34.78123 is reported as 32.09 and 34.78, rounded to
        // two decimal places.
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 32.08567, 34.78123, System.currentTimeMillis()));
        JSONObject performance = slowMessageReport();
        assertEquals(32.09, performance.getDouble("latitude"), 0);
        assertEquals(34.78, performance.getDouble("longitude"), 0);
    }

    @Test
    public void withoutALocationPermissionReportsCarryNoLocation() throws Exception {
        // Same provider and fix, but no location permission is granted, so the report leaves
        // latitude out.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 32.08567, 34.78123, System.currentTimeMillis()));
        assertFalse(slowMessageReport().has("latitude"));
    }

    @Test
    public void staleFixAsksForAFreshOneThatTheLocationStoreKeeps() throws Exception {
        // The network fix is 600000 ms old. The report still uses it (51.50735 rounds to 51.51),
        // but the location store keeps nothing yet, so getLastKnownLocation(-1, 0) is null.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 51.50735, -0.12776, System.currentTimeMillis() - 600000));
        assertEquals(51.51, slowMessageReport().getDouble("latitude"), 0);
        assertNull(Engine.getInstance().getAgent().getEventReporter().system.getModules().getLocationStore().getLastKnownLocation(-1, 0));

        // The fresh fix goes to the listener the SDK registered and reaches the store once the
        // main looper runs. 48.85661 is kept as 48.86, and the listener has been removed by then.
        shadowOf(locations()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.85661, 2.35222, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        GeoPoint kept = Engine.getInstance().getAgent().getEventReporter().system.getModules().getLocationStore().getLastKnownLocation(-1, 0);
        assertEquals(48.86, kept.getLatitude(), 0);
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
    }
}
