/*
 * Sorts by count, highest first, by swapping the arguments to Integer.compare: counts 5 and 2 put
 * the 5 first, and equal counts compare as equal.
 */
package com.syrotor.lite.measurements.app.network;

import java.util.Comparator;

/**
 * Orders connections by how often they were seen, most first.
 */
final class ConnectionComparator implements Comparator<Connection> {
    ConnectionComparator(NetworkConnectionMonitor monitor) {
    }

    @Override
    public int compare(Connection first, Connection second) {
        return Integer.compare(second.getCount(), first.getCount());
    }
}
