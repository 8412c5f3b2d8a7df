/*
 * Runs on the main thread to swap AsyncTask's executor field. It saves the current executor into
 * the hook first, then puts a TrackingExecutor in its place.
 */
package com.syrotor.lite.measurements.app.asynctask;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

final class ExecutorInstaller implements Runnable {

    private Field executorField;
    private AsyncTaskHook hook;

    ExecutorInstaller(AsyncTaskHook hook, Field field) {
        this.hook = hook;
        executorField = field;
    }

    // implements Runnable
    @Override
    public final void run() {
        try {
            try {
                executorField.setAccessible(true);
                // The original must be saved before the swap, because TrackingExecutor forwards to
                // hook.defaultExecutor; if the read fails, the method returns and the field stays
                // untouched.
                hook.defaultExecutor = (Executor) executorField.get(null);
            } catch (IllegalAccessException ignored) {
                hook.system.logProperty("asyncTasks", "Failed to get async task executor value");
                return;
            }

            try {
                Executor tracking = new TrackingExecutor(hook);
                // If the write is refused, the failure is logged and the original executor stays
                // in place.
                executorField.set(null, tracking);
            } catch (IllegalAccessException ignored) {
                hook.system.logProperty("asyncTasks", "Failed to set async task executor value");
            }
        } catch (Exception ignored) {
        }
    }
}
