/*
 * Each uncaught error is wrapped in an UncaughtThreadEvent and fired through the CrashHandler,
 * then passed to the handler that was installed before. Any Throwable thrown while firing is
 * swallowed, so the previous handler still runs.
 */
package com.syrotor.lite.measurements.app.crash;

/**
 * The default uncaught-exception handler while the SDK runs: the crash handler's listeners are
 * told first, then the handler that was there before runs.
 */
final class ChainedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final CrashHandler handler;
    private final Thread.UncaughtExceptionHandler previous;

    ChainedExceptionHandler(CrashHandler handler, Thread.UncaughtExceptionHandler previous) {
        this.handler = handler;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            handler.fire(new UncaughtThreadEvent(this, thread, error));
        } catch (Throwable ignore) {
            // reporting must not stop the previous handler
        }
        // With no previous handler, nothing else runs after the listeners are told.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
