/*
 * Unpacks a Throwable's stack, class name and message on the executor thread and passes them to
 * EventReporter.sendException.
 */
package com.syrotor.lite.events.sender;

final class ExceptionTask implements Runnable {
    private Throwable e;
    private EventReporter reporter;

    ExceptionTask(EventReporter reporter, Throwable e) {
        this.reporter = reporter;
        this.e = e;
    }

    @Override
    public final void run() {
        this.reporter.sendException(this.e.getStackTrace(), this.e.getClass().getName(), this.e.getMessage());
    }
}
