/*
 * Executor task for sendJavascriptLater that hands a saved script event string to
 * appState.onJavascript.
 */
package com.syrotor.lite.events.sender;

final class JavascriptSendTask implements Runnable {
    private EventReporter reporter;
    private String stacktrace;

    JavascriptSendTask(EventReporter reporter, String stacktrace) {
        this.reporter = reporter;
        this.stacktrace = stacktrace;
    }

    @Override
    public final void run() {
        this.reporter.appState.onJavascript(this.stacktrace);
    }
}
