/*
 * One method turns the stack frames into report text, and the default bindProcess hands this
 * builder to the provider's register method.
 */
package com.syrotor.lite.measurements.app.crash;

import java.util.ArrayList;

/**
 * Builds the crash JSON that a native crash leaves in its folder, from the crashing thread's Java
 * frames. The native crash source asks its first registered builder.
 */
public interface CrashReportBuilder {
    String buildCrashReport(ArrayList stackTrace);

    /**
     * Registers this builder with the process's native crash source.
     */
    default void bindProcess(CrashFolderProvider process) {
        process.register(this);
    }
}
