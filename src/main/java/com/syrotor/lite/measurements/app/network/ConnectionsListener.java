/*
 * One callback that carries a list of connections and the check counts, for judging whether the
 * app held connections open too often.
 */
package com.syrotor.lite.measurements.app.network;

import java.util.List;

/**
 * Told when the app kept network connections open in too many checks of a window: the
 * connections, the checks that saw any, all checks, and whether the app was in the foreground
 * for at least half the window.
 */
public interface ConnectionsListener {
    void onTooManyConnections(List connections, int checksWithConnections, int checks, boolean enoughUptime);
}
