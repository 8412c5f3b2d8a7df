/*
 * Replaces AsyncTask's executor. Its execute bypasses its own pool and forwards each command,
 * wrapped in a TrackedRunnable, to the saved original executor.
 */
package com.syrotor.lite.measurements.app.asynctask;

import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TrackingExecutor extends ThreadPoolExecutor {

    AsyncTaskHook hook;

    public TrackingExecutor(AsyncTaskHook hook) {
        // One thread and a queue of one only satisfy the superclass constructor; the overridden
        // execute never hands work to this pool.
        super(1, 1, 10L, TimeUnit.DAYS, new ArrayBlockingQueue(1));
        this.hook = hook;
    }

    // overrides Executor
    @Override
    public final void execute(Runnable command) {
        // Depends on hook.defaultExecutor having been set, which ExecutorInstaller does before it
        // installs this executor.
        hook.defaultExecutor.execute(new TrackedRunnable(this, command));
    }

    /**
     * Reads the synthetic this$0 field, the enclosing instance of an inner class, and returns it
     * only if it is an AsyncTask; any other case returns null.
     */
    final AsyncTask extractTask(Runnable command) {
        AsyncTask task = null;
        Field field;
        try {
            field = command.getClass().getDeclaredField("this$0");
        } catch (Exception ignored) {
            return task;
        }

        try {
            field.setAccessible(true);
            Object value = field.get(command);
            task = (value instanceof AsyncTask) ? (AsyncTask) value : null;
        } catch (Exception ignored) {
        }

        return task;
    }
}
