/*
 * Periodically samples the process's own network connections and reports when too many samples in
 * a measuring window contain any. Each scheduled run reads the connection table, keeps this app's
 * live entries, merges duplicates into one per-run list and appends it to connectionHistory. Once
 * measureUptime has passed since the last check, the share of non-empty samples is compared with a
 * foreground or background limit. Foreground callbacks feed activeTime, which picks the limit, and
 * a timestamp file in the app's files directory spaces out fired events.
 */
package com.syrotor.lite.measurements.app.network;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.ui.ForegroundListener;
import com.syrotor.lite.system.ScheduledTask;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.threading.EventRegistry;
import com.syrotor.lite.threading.ThreadCpuSampler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>The NetworkConnectionMonitor class monitors network connection status. It
 * raises a {@link ConnectionsEvent} if a too many opened connections are
 * detected.</p>
 *
 */
public class NetworkConnectionMonitor
        extends ThreadCpuSampler
        implements EventRegistry, ForegroundListener, ScheduledTask {


    private static final String LOG_TAG =
        NetworkConnectionMonitor.class.getName();


    /**
     * Connections whose address equals one of these strings are dropped by run before counting.
     */
    private static final String[] IGNORED_ADDRESSES =
        { "0.0.0.0", "-2.-2.-2.-2", "-1.-1.-1.-1" };


    private final SystemServices system;


    private final int checkInterval;
    private final int maxForegroundConnections;
    private final int maxBackgroundConnections;
    /**
     * Window length in milliseconds: the constructor multiplies the setting by 1000, so a setting
     * of 600 gives 600000 ms.
     */
    private final Long measureUptime;

    /**
     * One list per run, in run order; a list's index here is the snapshot number passed to
     * markSnapshot.
     */
    private final List connectionHistory;

    private final AppState appConfig;

    private long lastCheckTime;
    
    private long lastUpdateTime;
    
    /**
     * Foreground milliseconds counted in the current window; reset to 0 at the end of each check.
     */
    private long activeTime;

    private boolean isForeground = true;


    private final ConnectionReader
        connectionSource;


    private Comparator comparator = new ConnectionComparator(this);


    public
        NetworkConnectionMonitor(SystemServices system, AppState appInfo) {

        this.system = system;
        this.appConfig = appInfo;
        this.connectionSource = new ConnectionReader();

        this.checkInterval = system.getSettings()
            .getInt("network_connections_check_interval_key");

        this.maxBackgroundConnections = system.getSettings()
            .getInt("max_network_connections_background");

        this.maxForegroundConnections = system.getSettings()
            .getInt("max_network_connections_foreground");

        this.measureUptime = 1000L * system.getSettings()
            .getInt("network_connections_measure_uptime");

        // Schedule the periodic checks.
        this.system.getScheduler().schedule(this, checkInterval);
        this.appConfig.getForegroundMonitor().register(this);

        lastCheckTime = System.currentTimeMillis();
        lastUpdateTime = System.currentTimeMillis();
        connectionHistory = new LinkedList();
    }


    /**
     * Sums the counts of equal connections across all snapshots into one list. The first instance
     * seen is kept and gets each later snapshot index where an equal connection appears. Those
     * first instances are changed in place, so the history lists share the updated objects. For
     * example, snapshots [[A count 2], [A count 1, B]] give [A count 3, B].
     */
    private static List
        mergeConnections(List connections) {

        List result = new ArrayList();

        for (int i = 0; i < connections.size(); i++) {

            List sample = (List)connections.get(i);

            for (int ii = 0; ii < sample.size(); ii++) {

                Connection newItem =
                    (Connection)sample.get(ii);

                if (result.contains(newItem)) {

                    Connection resultItem = (Connection)result.get(
                        result.indexOf(newItem));

                    int totalCount = resultItem.getCount();
                    resultItem.setCount(totalCount + newItem.getCount());
                    resultItem.markSnapshot(i);
                }
                else {
                    result.add(newItem);
                }
            }
        }

        return result;
    }

    private static boolean
        containsAddress(String[] ignoredAddresses, String address) {

        boolean returnValue = false;
        for (String addressItem : ignoredAddresses) {
            if (addressItem.equals(address)) {
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }

    /**
     * Adds foreground time since lastUpdateTime and moves lastUpdateTime forward, so repeated
     * calls never count a span twice. Returns true once active time exceeds half the window, e.g.
     * above 300000 ms for a 600000 ms window.
     */
    final boolean hasEnoughUptime() {
        
        if (isForeground) {
            long now = system.getCurrentTime();
            activeTime += now - lastUpdateTime;
            lastUpdateTime = now;
        }
        return activeTime > measureUptime / 2;
    }

    private int
        countNonEmptySnapshots() {

        int result = 0;

        for (Object item : connectionHistory) {
            if (item != null && ((List) item).size() != 0) {
                result++;
            }
        }

        return result;
    }

    /**
     * Decides whether the event must be dropped. With no marker file, one is written and false is
     * returned. With a marker whose name, a time, is older than measureUptime, the marker is
     * replaced and false is returned. A newer marker gives true, so a fired event blocks further
     * ones until its marker ages past measureUptime.
     */
    private boolean semaphoreExists() {
 
        boolean result;

        try {
            
            result = false;
 
            File semaphoreDir =
                new File(system.getContext()
                    .getFilesDir()
                    .getPath() + "/AppRightNetConnections/");

            if (semaphoreDir.listFiles() == null || 
                semaphoreDir.listFiles().length <= 0) {
                writeSemaphore();
            } else {
                
                semaphoreDir =
                    new File(system.getContext()
                        .getFilesDir()
                        .getPath() + "/AppRightNetConnections/");
                
                boolean measureUptimeNotAfterSemaphoreCreationTimeStamp = false;
 
                if (semaphoreDir.listFiles().length != 0) {
                    // The first listed file's name must parse as a long; otherwise the
                    // NumberFormatException reaches the catch and the event is dropped.
                    Long semaphoreCreationTimeStamp = 
                        Long.valueOf(semaphoreDir.listFiles()[0].getName());
                    // True when the marker was created more than measureUptime before now, e.g.
                    // now 900000 and window 600000 give 300000, which exceeds a marker time of
                    // 200000.
                    measureUptimeNotAfterSemaphoreCreationTimeStamp = 
                        (system.getCurrentTime() - measureUptime > semaphoreCreationTimeStamp
                        );
                }
                
                if (measureUptimeNotAfterSemaphoreCreationTimeStamp) {
                    writeSemaphore();
                } else {
                    result = true;
                }
            }            

        } catch (Throwable t) {
            // If the check fails, the semaphore is reported as existing,
            // so the TooMuchConnections event is dropped.
            result = true;
        }

        return result;
    }

    /**
     * Keeps at most one marker by deleting the first existing file. The new file is named after
     * getCurrentTime().
     */
    private void writeSemaphore() throws IOException {
        File semaphoreDir = 
            new File(system.getContext()
                .getFilesDir()
                .getPath() + "/AppRightNetConnections/");
        
        semaphoreDir.mkdir();
        
        if (semaphoreDir.listFiles().length != 0) {
            semaphoreDir.listFiles()[0].delete();
            system.getLogger()
                .log(
                    LOG_TAG,
                    LogLevel.Debug,
                    "semaphoreFile deleted");
        }
        
        File semaphoreFile =
            new File(semaphoreDir, 
                String.valueOf(system.getCurrentTime()));
        
        // Created after the delete above, so a directory that held at most one marker still holds
        // exactly one.
        semaphoreFile.createNewFile();
    }
    
    /* (non-Javadoc)
     * @see
     * com.syrotor.lite.system.ScheduledTask#run()
     */
    @Override
    public final void run() {

        ArrayList connections = connectionSource.readConnections();
        List filtered = new ArrayList();

        // Connection list filter.
        int myUid = android.os.Process.myUid();

        for (Connection item : (ArrayList<Connection>) connections) {
            
            // Keeps only connections owned by this app's uid, whose state is not "08" and whose
            // address is not in the ignored list.
            if (Integer.valueOf(item.uid) == myUid &&
                !(item.state.equals("08")) &&
                !containsAddress(IGNORED_ADDRESSES, item.address)) {

                filtered.add(item);
            }
        }

        List connectionRegistry = new ArrayList();

        // Connection list merge.
        for (Connection connection : (List<Connection>) filtered) {

            // A duplicate within the same run raises the count of the first instance instead of
            // being added.
            if (connectionRegistry.contains(connection)) {
                Connection aggregateConnection =
                    (Connection)connectionRegistry
                        .get(connectionRegistry.indexOf(connection));

                aggregateConnection.incrementCount();
            }
            else {
                connectionRegistry.add(connection);
            }

            // connectionHistory.size() is the index this run's list will take, because the list is
            // appended right after the loop; every instance, duplicates included, is marked.
            connection.markSnapshot(connectionHistory.size());
        }

        connectionHistory.add(connectionRegistry);
  
        // Check if it's time to send a TooMuchConnections event.
        if ((System.currentTimeMillis() - lastCheckTime) > measureUptime) {
            
            // emptyConnections holds the count of non-empty snapshots, despite its name.
            int emptyConnections = countNonEmptySnapshots();
            int totalConnections = connectionHistory.size();
            // Percentage of snapshots with any connection, e.g. 6 of 10 gives 60; integer division
            // rounds down.
            int connectionThreshold =  totalConnections == 0 ? 
                    0 : (emptyConnections * 100) / totalConnections;
            // The foreground limit applies once hasEnoughUptime is true, otherwise the background
            // limit. The event path is taken when the percentage reaches or exceeds the limit,
            // e.g. 60 against a limit of 50.
            boolean disableSuspiciousConnections =
                connectionThreshold < (hasEnoughUptime() ?
                    maxForegroundConnections : maxBackgroundConnections);
            
            if (!disableSuspiciousConnections) {
                
                system.getLogger()
                    .log(
                        LOG_TAG,
                        LogLevel.Debug,
                        "sendTooMuchConnectionsMalfunction in process: " + 
                        android.os.Process.myPid());
                
                // When it returns false, semaphoreExists has already written or replaced the
                // marker.
                if (semaphoreExists()) {
                    system.getLogger()
                        .log(
                            LOG_TAG,
                            LogLevel.Debug,
                            "TooMuchConnectionsEventDropped");
                } else {
                    
                    List mergedConnectionHistory =
                        mergeConnections(connectionHistory);
                    
                    system.getLogger()
                        .log(
                            LOG_TAG,
                            LogLevel.Debug,
                            "sendTooMuchConnectionsMalfunction");
                    
                    Collections.sort(mergedConnectionHistory, comparator);
                    
                    fire(
                        new ConnectionsEvent(
                            this,
                            mergedConnectionHistory,
                            emptyConnections,
                            totalConnections));
                }

            }

            // Runs whether or not an event fired, so each window starts with an empty history and
            // zero active time.
            connectionHistory.clear();
            
            lastCheckTime = System.currentTimeMillis();
            activeTime = 0;
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.ui.ForegroundListener#onResume()
     */
    @Override
    public final void onResume() {
        // A foreground span starts here; the time in the background is not active time.
        if (!isForeground) {
            lastUpdateTime = system.getCurrentTime();
        }
        isForeground = true;
    }

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.ui.ForegroundListener#onPause()
     */
    @Override
    public final void onPause() {
        // Closes the foreground span; time spent in the background is not added, because onResume
        // moves lastUpdateTime before counting resumes.
        if (isForeground) {
            long now = system.getCurrentTime();
            activeTime += now - lastUpdateTime;
            lastUpdateTime = now;
        }
        isForeground = false;
    }

}
