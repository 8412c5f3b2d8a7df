/*
 * Checks that NetworkConnectionMonitor counts only time spent in the foreground toward the uptime
 * that chooses the connection limit. The monitor is built from the running engine, so start must
 * come first. The 700 ms after onPause must not count, leaving 600 ms under the one-second half
 * window. A repeated hasEnoughUptime call must not count the same span twice.
 */
package com.syrotor.lite.measurements.app.network;

import static org.junit.Assert.assertFalse;

import com.syrotor.appright.AppRight;
import com.syrotor.appright.SdkHost;
import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.events.sender.EventReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The active time that decides between the foreground and the background connection limit.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionMonitorTest extends SdkHost {

    @Test
    public void onlyForegroundTimeCountsAndOnlyOnce() throws Exception {
        // half of a two-second window is enough uptime
        setMetaData("network_connections_measure_uptime", "2");
        AppRight.start(app, "account");
        EventReporter engine = Engine.getInstance().getAgent().getEventReporter();
        NetworkConnectionMonitor monitor = new NetworkConnectionMonitor(engine.system, engine.appState);
        monitor.onPause();
        Thread.sleep(700);
        monitor.onResume();
        Thread.sleep(600);
        // 600 ms in the foreground, asked by the monitor and then for its listener
        assertFalse(monitor.hasEnoughUptime());
        assertFalse(monitor.hasEnoughUptime());
    }
}
