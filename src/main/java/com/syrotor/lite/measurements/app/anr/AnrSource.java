/*
 * Tracks how long the current main-thread message has been dispatching and starts a daemon
 * watchdog thread that polls that time. MessageObserver callbacks drive the state: onMessageTimed
 * stamps a start time and keeps a copy of the message, and onMessage resets the time to -1,
 * meaning idle. The watchdog thread reads these fields while callbacks write them, so each shared
 * field has its own lock. setActive(false) also resets the time, so no ANR can be fired while the
 * source is inactive.
 */
package com.syrotor.lite.measurements.app.anr;

import android.os.Message;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.messages.MessageObserver;
import com.syrotor.lite.measurements.app.messages.MessageTrace;
import com.syrotor.lite.measurements.app.messages.interceptors.InterceptorChain;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.threading.EventRegistry;
import com.syrotor.lite.threading.ThreadCpuSampler;

public final class AnrSource extends ThreadCpuSampler implements EventRegistry, MessageObserver {

    /**
     * Each field has its own lock, so a watchdog read of one field never waits behind an update of
     * another.
     */
    private final Object timeLock = new Object();
    private final Object messageLock = new Object();
    private final Object activeLock = new Object();
    /**
     * Start time of the message currently being dispatched, or -1 when idle
     */
    private long dispatchTime;
    /**
     * A copy taken with Message.obtain, so it keeps the message's values even after the original
     * is recycled following dispatch.
     */
    private Message pendingMessage;
    /**
     * No lock guards this field; onMessageTimed clears it on each timed message, and AnrEvent
     * reads it at delivery.
     */
    MessageTrace pendingEvent;
    /**
     * Read once from settings; the watchdog subtracts 300 from each of these to get its trigger
     * points for ordinary and broadcast messages.
     */
    final long activityThreshold;
    final long broadcastThreshold;
    final long mainThreadId;
    final SystemServices system;
    final AppState appState;
    private boolean active = true;
    private InterceptorChain messageWatcher;

    public AnrSource(SystemServices system, AppState appState) {
        this.system = system;
        this.appState = appState;
        // -1 means no message is being dispatched, and the watchdog skips measuring while it
        // holds.
        dispatchTime = -1;
        activityThreshold = system.getSettings().getLong("ANR_MESSAGE_DELAY_THRESH_ACTIVITY");
        broadcastThreshold = system.getSettings().getLong("ANR_MESSAGE_DELAY_THRESH_BROADCAST");
        appState.getMessageMonitor().register(this);
        mainThreadId = appState.getMainThreadId();
        system.getLogger().log("AnrSourceNew", LogLevel.Basic, "AnrSource constructor: creating thread");
        // The thresholds and mainThreadId are assigned above because the AnrWatchdog constructor
        // reads activityThreshold and its loop reads mainThreadId as soon as the thread runs.
        Thread watchdog = new Thread(new AnrWatchdog(this));
        watchdog.setName("ANR Watchdog Thread");
        watchdog.setDaemon(true);
        watchdog.start();

        messageWatcher = new InterceptorChain(system, appState);
        messageWatcher.registerDefaults();
    }

    final Message getPendingMessage() {
        synchronized (messageLock) {
            return pendingMessage;
        }
    }

    void setDispatchTime(long time) {
        synchronized (timeLock) {
            dispatchTime = time;
        }
    }

    final long getDispatchTime() {
        synchronized (timeLock) {
            return dispatchTime;
        }
    }

    final boolean isActive() {
        synchronized (activeLock) {
            return active;
        }
    }

    // implements MessageObserver
    @Override
    public final void onMessage(Message msg) {
        // Marks the source idle, so the watchdog stops measuring the previous message.
        setDispatchTime(-1);
    }

    @Override
    public final void onMessageTimed(Message msg, long ignoredLongStart) {
        // The watchdog measures delay from this timestamp; it is stored even when msg is null, and
        // in that case the previous pending message stays.
        setDispatchTime(system.getCurrentTime());
        if (msg != null) {
            synchronized (messageLock) {
                pendingMessage = Message.obtain(msg);
            }
        }
        pendingEvent = null;
    }

    // implements MessageObserver
    @Override
    public final void onRecordReady(MessageTrace msgStat) {
    }

    /**
     * Active by default.
     * If messages are no longer being dispatched, set this to false so no more
     * ANR events will be fired.
     */
    @Override
    public final void setActive(boolean flag) {
        synchronized (activeLock) {
            active = flag;
        }
        // Deactivating also marks the source idle, so the watchdog's next poll sees -1 and
        // measures nothing.
        if (!flag) {
            setDispatchTime(-1);
        }
    }
}
