/*
 * A value for one remote address. Equality and hash use only the address, so a set or map merges
 * connections with the same address whatever their state or uid. count starts at 1 for the
 * sighting that created it, and the TreeSet keeps check numbers sorted and free of duplicates.
 */
package com.syrotor.lite.measurements.app.network;

import java.util.Set;
import java.util.TreeSet;

/**
 * One of the app's TCP connections, by remote address, with how often it was seen and in which
 * checks.
 */
final class Connection {
    final String address;
    final String state;
    final String uid;
    private int count = 1;
    private final Set<Integer> snapshots = new TreeSet<>();

    Connection(String address, String state, String uid) {
        this.address = address;
        this.state = state;
        this.uid = uid;
    }

    int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    void incrementCount() {
        count++;
    }

    void markSnapshot(int snapshot) {
        snapshots.add(snapshot);
    }

    /**
     * The address, the count and the checks that saw it, as reports carry it.
     */
    @Override
    public String toString() {
        return address + " x" + count + " in checks " + snapshots;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Connection && ((Connection) other).address.equals(address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
