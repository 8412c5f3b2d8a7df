/*
 * Bridges the network connection monitor to the report queue: the constructor registers this
 * sensor as a listener, and each onTooManyConnections callback becomes one ConnectionsReport that
 * is given recent markers, decorated and enqueued.
 */
package com.syrotor.lite.report.network;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.network.ConnectionsListener;
import com.syrotor.lite.measurements.app.network.NetworkConnectionMonitor;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseSensor;
import com.syrotor.lite.system.SystemServices;

import java.util.List;

/**
 * Listens to the connection monitor and queues a report each time the app kept too many
 * connections open.
 */
public final class ConnectionsSensor extends BaseSensor implements ConnectionsListener {

    public ConnectionsSensor(AppState appState, SystemServices system, MeasurementsSource source, NetworkConnectionMonitor monitor) {
        super(appState, system, source);
        registerListener(monitor);
    }

    @Override
    public void onTooManyConnections(List connections, int checksWithConnections, int checks, boolean enoughUptime) {
        ConnectionsReport report = new ConnectionsReport(connections, checksWithConnections, checks, enoughUptime, appState, measurements);
        // Markers are looked up with a time one hour (3600000 ms) before now. The markers and
        // decorate must come before enqueue, which writes the report's JSON at once.
        report.setRecords(system.getModules().getMarkerStore().findMarkers(-1, Long.valueOf(DiagnosticsUtils.nowMillis() - 3600000)));
        decorate(report);
        system.getLifecycle().enqueue(report);
    }
}
