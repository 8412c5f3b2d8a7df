/*
 * Swaps AsyncTask's static default executor for a TrackingExecutor so task start and finish can be
 * reported as events. The constructor finds the field by reflection, trying sDefaultExecutor first
 * and then sExecutor. It posts an ExecutorInstaller to the main looper to do the swap. If neither
 * field exists it logs and stops, and any other failure is swallowed.
 */
package com.syrotor.lite.measurements.app.asynctask;

import android.os.AsyncTask;
import android.os.Handler;

import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.threading.EventRegistry;
import com.syrotor.lite.threading.ThreadCpuSampler;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

/**
 * Hooks into AsyncTask's default executor and fires events when tasks start and finish.
 */
public final class AsyncTaskHook extends ThreadCpuSampler implements EventRegistry {

    /**
     * The executor found in the field before the swap, set by ExecutorInstaller; TrackingExecutor
     * forwards every command to it.
     */
    Executor defaultExecutor;
    SystemServices system;

    public AsyncTaskHook(SystemServices system) {
        this.system = system;
        try {
            Field field = null;

            try {
                field = AsyncTask.class.getDeclaredField("sDefaultExecutor");
            } catch (NoSuchFieldException ignored) {
            }

            try {
                if (field == null) {
                    field = AsyncTask.class.getDeclaredField("sExecutor");
                }
            } catch (NoSuchFieldException ignored) {
            }

            if (field == null) {
                system.logProperty("asyncTasks", "Failed to get async task executor field");
                return;
            }
            // The swap runs on the main thread, not on the constructing thread.
            Handler handler = new Handler(system.getContext().getMainLooper());
            handler.post(new ExecutorInstaller(this, field));
        } catch (Exception ignored) {
        }
    }
}
