/*
 * Carries one too-many-connections report from NetworkConnectionMonitor to each registered
 * ConnectionsListener. The monitor builds it with the sorted, merged connection list and the
 * snapshot counts, and consume delivers it once per listener.
 */
package com.syrotor.lite.measurements.app.network;

import com.syrotor.lite.threading.EventConsumer;

import java.util.List;

/**
 * <p>The {@link EventConsumer} implementation used in firing of
 * {@link ConnectionsListener} notifications.</p>
 *
 *
 */
final class ConnectionsEvent 
       implements EventConsumer {
    
    private NetworkConnectionMonitor monitor;
    
    private List connections;
    /**
     * Number of snapshots that held at least one connection; totalCount is the number of snapshots
     * in the window.
     */
    private int connectionCount;
    private int totalCount;


    ConnectionsEvent(
            NetworkConnectionMonitor monitor,
            List connections,
            int connectionCount,
            int totalCount) {
        
        this.monitor = monitor;
        this.connections = connections;
        this.connectionCount = connectionCount;
        this.totalCount = totalCount;
    }

    /* (non-Javadoc)
     * @see com.syrotor.lite.threading.EventConsumer#consume(java.lang
     * .Object)
     */
    @Override
    public final void consume(Object event) {
                
        ConnectionsListener  target = (ConnectionsListener)event;
        
        // Uptime is read at delivery, not at creation, and each call also adds any foreground time
        // since the monitor's last update.
        boolean enoughUptime = monitor.hasEnoughUptime();
        target.onTooManyConnections(
                connections,
                connectionCount,
                totalCount,
                enoughUptime);
    }
}
