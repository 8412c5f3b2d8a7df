/*
 * Runs forever on the watchdog thread, polling AnrSource for a main-thread message that has been
 * dispatching too long. Once the delay passes the suspicion point, it captures the pending message
 * and the main-thread stacks, waits 300, and fires only if the same dispatch is still running.
 * Broadcast-receiver messages must also exceed the longer broadcast threshold. A confirmed stall
 * is fired only when the app is in the foreground and the source is active. Every confirmed case,
 * whether fired or dropped, resets the dispatch time so the same stall is handled once.
 */
package com.syrotor.lite.measurements.app.anr;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Message;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.system.logging.LogLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Map;

/*
 * The watchdog thread for ANR event.
 */
final class AnrWatchdog implements Runnable {

    private AnrSource source;
    private int pollInterval;
    /**
     * If activityThreshold is 5000, suspicion starts once the delay passes 4700; the 300
     * confirmation pause then brings the stall to about 5000 before firing.
     */
    private final long suspicionThreshold;

    AnrWatchdog(AnrSource source) {
        this.source = source;
        this.suspicionThreshold = source.activityThreshold - 300L;
        pollInterval = 1000;
    }

    /**
     * An interrupt only ends the sleep early after printing the trace; the loop carries on.
     */
    private static void pause(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the enclosing instance (this$0) of the message's callback, calls its
     * getIntentReceiver, and tests the result against BroadcastReceiver. A null message or
     * callback, a missing field or method, or a null result all end in false.
     */
    private static boolean isBroadcastCallback(Message message) {
        try {
            Runnable callback = message.getCallback();
            if (callback != null) {
                Field field = callback.getClass().getDeclaredField("this$0");
                field.setAccessible(true);
                Object obj = field.get(callback);
                Method method = obj.getClass().getDeclaredMethod("getIntentReceiver");
                method.setAccessible(true);
                Class clazz = method.invoke(obj).getClass();
                return BroadcastReceiver.class.isAssignableFrom(clazz);
            }
        } catch (Exception ignore) {

        }
        return false;
    }

    /**
     * Find out if a broadcast intent
     */
    private static boolean isBroadcastIntent(Message msg) {
        // Treats msg.obj as ActivityThread$ReceiverData, reads its intent, loads the target
        // component's class by name and tests it against BroadcastReceiver. A null message, an obj
        // of another type, a null component or an unknown class all give false through the catch.
        try {
            Object obj = msg.obj;
            if (obj == null) return false;

            Class receiverDataClass = Class.forName("android.app.ActivityThread$ReceiverData");
            Field field = receiverDataClass.getDeclaredField("intent");
            field.setAccessible(true);
            Intent intent = (Intent) field.get(obj);
            String className = intent.getComponent().getClassName();
            Class clazz = Class.forName(className);
            return BroadcastReceiver.class.isAssignableFrom(clazz);

        } catch (Exception ignore) {
        }
        return false;
    }

    // implements Runnable
    @Override
    public final void run() {
        Message pending;
        Long time;
        Long dispTime;
        Map stacks;
        long delay;
        boolean atEnd;
        while (true) {
            // Any Throwable in an iteration is swallowed, so the watchdog thread never exits.
            try {
                pause(pollInterval);
                time = source.system.getCurrentTime();
                dispTime = source.getDispatchTime();
                // While idle, pollInterval keeps its last value, so after a fast phase it stays at
                // 100 until the next measurement resets it.
                if (dispTime == -1) {
                    atEnd = false;
                } else {
                    delay = time - dispTime;
                    // use a short polling interval when near ANR
                    pollInterval = delay >= 3700L ? 100 : 1000;
                    if (delay > suspicionThreshold) {

                        source.system.getLogger().log("AnrSourceNew", LogLevel.Debug, "We got a suspected ANR");
                        // The message and stacks are captured before the confirmation pause, so
                        // they show the stalled state.
                        pending = source.getPendingMessage();
                        stacks = DiagnosticsUtils.getThreadStacks(source.mainThreadId);

                        // Confirm whether this is ANR situation
                        pause(300);
                        // An unchanged time means the same dispatch is still running; -1 or a new
                        // start time means it finished, so nothing fires.
                        if (source.getDispatchTime() == dispTime) {
                            LinkedList threads = source.appState.getMessageMonitor().getSamples();

                            boolean isBroadcast = isBroadcastCallback(pending) || isBroadcastIntent(pending);
                            if (isBroadcast) {
                                atEnd = false;
                                // With broadcastThreshold 10000, a broadcast fires only once the
                                // delay exceeds 9700.
                                if (delay > source.broadcastThreshold - 300L) {
                                    // We got a within range ANR
                                    if (!source.appState.getUiMonitor().isInForeground()) {
                                        source.system.getLogger().log("AnrSourceNew", LogLevel.Debug,
                                                "Dropped ANR event because app was in background");
                                    } else if (source.isActive()) {
                                        source.fire(new AnrEvent(source, pending, stacks, threads, delay));
                                    } else {
                                        source.system.getLogger().log("AnrSourceNew", LogLevel.Basic, "Cancel fire ANR - Message queue might be down");
                                    }
                                    // Set after firing, a background drop or a cancel alike, so
                                    // the reset below stops repeat reports until a new message is
                                    // stamped.
                                    atEnd = true;
                                } else {
                                    // atEnd stays false, so polling continues and can fire later
                                    // once the delay passes the broadcast limit.
                                    source.system.getLogger().log("AnrSourceNew", LogLevel.Debug,
                                            "cancel ANR because it's of BroadcastReceiver");
                                }
                            } else {
                                // We got ANR
                                if (!source.appState.getUiMonitor().isInForeground()) {
                                    source.system.getLogger().log("AnrSourceNew", LogLevel.Debug,
                                            "Dropped ANR event because app was in background");
                                } else if (source.isActive()) {
                                    source.fire(new AnrEvent(source, pending, stacks, threads, delay));
                                } else {
                                    source.system.getLogger().log("AnrSourceNew", LogLevel.Basic, "Cancel fire ANR - Message queue might be down");
                                }
                                atEnd = true;
                            }
                        } else {
                            atEnd = false;
                        }
                    } else {
                        atEnd = false;
                    }
                }
                // Unconfirmed or not-yet-due cases keep the dispatch time so measurement
                // continues; handled cases clear it.
                if (!atEnd) continue;
                source.setDispatchTime(-1);
                continue;
            } catch (Throwable ignore) {
            }
        }
    }
}
