/*
 * Checks automatic markers and too-long progress reports from a Robolectric activity. Each test
 * starts the SDK, sets up ShopActivity, and drives lifecycle steps, key and touch events, clicks
 * and window focus changes by hand. idle() drains the main looper so posted work runs before
 * checks. markers() reads the engine's marker store oldest first, and progress reports are read at
 * the collector through SdkHost's helpers. Metadata that changes thresholds or switches the sensor
 * off must be set before start.
 */
package com.syrotor.lite.report.markers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syrotor.appright.AppRight;
import com.syrotor.appright.SdkHost;
import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.system.storage.markers.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Automatic markers and progress shown too long, from a Robolectric activity.
 */
@RunWith(RobolectricTestRunner.class)
public class UiMonitoringTest extends SdkHost {

    /**
     * spinner carries android.R.id.progress, the key the per-id threshold map uses as "progress".
     * loader has no id, generated gets a run-time id, and pay's id is button1, whose name the
     * button marker shows.
     */
    public static class ShopActivity extends Activity {
        ProgressBar spinner;
        ProgressBar loader;
        ProgressBar generated;
        Button pay;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            spinner = new ProgressBar(this);
            spinner.setId(android.R.id.progress);
            loader = new ProgressBar(this);
            generated = new ProgressBar(this);
            generated.setId(View.generateViewId());
            pay = new Button(this);
            pay.setId(android.R.id.button1);
            pay.setText("Pay");
            layout.addView(spinner);
            layout.addView(loader);
            layout.addView(generated);
            layout.addView(pay);
            setContentView(layout);
        }
    }

    /**
     * The full class name, as it appears in activity markers and in progress reports.
     */
    private static final String SHOP = ShopActivity.class.getName();

    private ActivityController<ShopActivity> startWithActivity() {
        AppRight.start(app, "account");
        // setup() runs create through resume and visible; idling afterwards runs work posted
        // during those steps before markers are read.
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> markers() throws Exception {
        List<String> messages = new ArrayList<>();
        for (Object marker : Engine.getInstance().getAgent().getEventReporter().system.getModules().getMarkerStore().findMarkers(-1, 0L)) {
            // The store gives newest first; inserting at index 0 reverses that, so the list is
            // oldest first, as the lifecycle checks expect.
            messages.add(0, ((Marker) marker).toJson().getString("message"));
        }
        return messages;
    }

    private static void awaitMarker(String message) throws Exception {
        // Polls every 20 ms for up to five seconds for markers that arrive after the triggering
        // call returns, then fails with the full list as the message.
        long end = System.currentTimeMillis() + 5000;
        while (!markers().contains(message) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(markers().toString(), markers().contains(message));
    }

    @Test
    public void activityAndAppLifecycleGiveMarkersThatTravelWithReports() throws Exception {
        ActivityController<ShopActivity> controller = startWithActivity();
        // Neither the pause-resume round nor its second resume adds a marker of its own; five
        // markers in all are expected.
        controller.pause().resume();
        controller.pause().stop();
        List<String> markers = markers();
        assertEquals("App started", markers.get(0));
        assertEquals("App moved to foreground", markers.get(1));
        assertEquals("Activity " + SHOP + " started (orientation: portrait)", markers.get(2));
        assertEquals("Activity " + SHOP + " resumed", markers.get(3));
        assertEquals("App moved to background", markers.get(4));
        assertEquals(5, markers.size());
        AppRight.reportBug("with markers");
        AppRight.sendNow();
        // The bug carries all five markers.
        assertEquals(5, awaitEvent("bug").getJSONArray("markers").length());
    }

    @Test
    public void asyncTaskStartAndEndAreMarked() throws Exception {
        startWithActivity();
        // Checkout does nothing in the background; only its start and end are marked.
        new Checkout().execute();
        awaitMarker("AsyncTask " + Checkout.class.getName() + " started");
        awaitMarker("AsyncTask " + Checkout.class.getName() + " ended");
    }

    static class Checkout extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... nothing) {
            return null;
        }
    }

    @Test
    public void fatalReportIsMarked() throws Exception {
        startWithActivity();
        AppRight.reportCrash(new IllegalStateException("fatal"));
        // A fatal report also leaves a marker.
        awaitMarker("crash malfunction reported");
    }

    private static MotionEvent touch(int action, long downTime, float y) {
        // All events of one gesture share downTime, so they form one touch sequence at x 100.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 100, y, 0);
    }

    private static void scroll(View decor) {
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, 600));
        // Nine moves from y 550 to 150, 10 ms apart, then the up event at 100.
        for (int y = 550; y > 100; y -= 50) {
            SystemClock.sleep(10);
            decor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, down, y));
        }
        decor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down, 100));
    }

    @Test
    public void scrollingAfterAQuietGapIsMarkedOnce() throws Exception {
        View decor = startWithActivity().get().getWindow().getDecorView();
        scroll(decor);
        // The second scroll follows with no quiet gap, so only one "Activity Navigation" marker is
        // expected.
        scroll(decor);
        int navigation = 0;
        for (String marker : markers()) {
            navigation += marker.equals("Activity Navigation") ? 1 : 0;
        }
        assertEquals(1, navigation);
    }

    @Test
    public void backMenuSearchAndButtonPressesAreMarked() throws Exception {
        ShopActivity activity = startWithActivity().get();
        View decor = activity.getWindow().getDecorView();
        // Each key is sent down then up. KEYCODE_A must leave no marker, since Search, Back and
        // the button follow Menu directly.
        for (int key : new int[] {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_BACK}) {
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        activity.pay.performClick();
        List<String> markers = markers();
        int at = markers.indexOf("Menu pressed");
        assertEquals("Search pressed", markers.get(at + 1));
        assertEquals("Back pressed", markers.get(at + 2));
        // The button marker gives the view type, the id's entry name and the numeric id.
        assertEquals("Button Pressed. type: Button; name: button1; id: " + android.R.id.button1, markers.get(at + 3));
    }

    @Test
    public void activityCreatedBeforeStartIsWatchedFromItsStart() throws Exception {
        // The activity is created before the SDK starts, and the rest of its lifecycle runs after
        // start.
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).create();
        AppRight.start(app, "account");
        controller.start().postCreate(null).resume().visible();
        idle();
        // A key-up alone is enough for the menu marker.
        controller.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(markers().contains("Menu pressed"));
    }

    @Test
    public void alertDialogButtonPressIsMarked() throws Exception {
        ShopActivity activity = startWithActivity().get();
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Leave?").setPositiveButton("Leave", null).create();
        dialog.show();
        idle();
        // The activity window's focus loss is delivered by hand before the dialog button is
        // clicked.
        activity.getWindow().getCallback().onWindowFocusChanged(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMarker("Alert button pressed: Leave");
    }

    @Test
    public void switchedOffSensorSetsNoMarkers() throws Exception {
        // Switched off before start, so no automatic marker is set.
        setMetaData("ui_automatic_marker_sensor", "false");
        View decor = startWithActivity().get().getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertFalse(markers().contains("Menu pressed"));
    }

    @Test
    public void progressBarShownTooLongIsReportedAndItsIdThresholdWins() throws Exception {
        // The general threshold is 100 ms, but spinner's id "progress" gets 600000 ms. After 150
        // ms only loader and generated are reported, so two reports, both with an empty name.
        setMetaData("progress_bar_visible_alert_time_key", "100");
        setMetaData("progress_bar_id_visible_alert_time", "{\"progress\":600000}");
        ShopActivity activity = startWithActivity().get();
        // Wall time past the 100 ms threshold before all three bars are hidden.
        Thread.sleep(150);
        activity.spinner.setVisibility(View.GONE);
        activity.loader.setVisibility(View.GONE);
        activity.generated.setVisibility(View.GONE);
        idle();
        AppRight.sendNow();
        for (JSONObject progress : awaitEvents("progress", 2)) {
            assertEquals("progress_bar", progress.getString("kind"));
            assertEquals("", progress.getString("name"));
            assertEquals(SHOP, progress.getString("activity"));
            assertTrue(progress.getLong("visible_ms") >= 100);
        }
        // Waits so that a late third report would be counted.
        Thread.sleep(300);
        assertEquals(2, events("progress").size());
    }

    @Test
    public void progressWindowShownTooLongIsReported() throws Exception {
        setMetaData("progress_bar_visible_alert_time_key", "100");
        AppRight.start(app, "account");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
        ProgressDialog dialog = ProgressDialog.show(activity, "Paying", "Please wait");
        idle();
        // Focus goes from the activity to the dialog and comes back after the dismiss, bracketing
        // the time the progress window was shown.
        activity.getWindow().getCallback().onWindowFocusChanged(false);
        Thread.sleep(150);
        dialog.dismiss();
        idle();
        activity.getWindow().getCallback().onWindowFocusChanged(true);
        AppRight.sendNow();
        JSONObject progress = awaitEvent("progress");
        assertEquals("progress_window", progress.getString("kind"));
        // The report carries the dialog's message.
        assertEquals("Please wait", progress.getString("message"));
    }

    @Test
    public void progressWindowWithoutAMessageClosedBeforeItsActivityResumedIsReported() throws Exception {
        setMetaData("progress_bar_visible_alert_time_key", "100");
        AppRight.start(app, "account");
        // Created and started only, never resumed.
        Activity activity = Robolectric.buildActivity(Activity.class).create().start().get();
        Dialog loading = new Dialog(activity);
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setId(android.R.id.progress);
        // A plain Dialog whose content is only a progress bar, so it has no message.
        loading.setContentView(spinner);
        loading.show();
        idle();
        activity.getWindow().getCallback().onWindowFocusChanged(false);
        // a second window makes the monitor read the progress window again
        Dialog other = new Dialog(activity);
        other.show();
        idle();
        activity.getWindow().getCallback().onWindowFocusChanged(false);
        Thread.sleep(150);
        // Both dialogs close before focus comes back; the progress window is still expected to be
        // reported.
        other.dismiss();
        loading.dismiss();
        idle();
        activity.getWindow().getCallback().onWindowFocusChanged(true);
        AppRight.sendNow();
        assertEquals("progress_window", awaitEvent("progress").getString("kind"));
    }
}
