/*
 * A bridge task that passes a page timer's name, times and URL to the event reporter, then runs
 * its delegate callback.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

/**
 * Reports a page's timer: its name, elapsed time, timeout and the URL pattern it watched.
 */
final class ReportTimerTask implements Runnable {
    private final String name;
    private final int elapsed;
    private final int timeout;
    private final String url;
    private final Runnable delegate;
    /**
     * elapsed and timeout must not be null: unboxing them into the int fields throws
     * NullPointerException.
     */
    ReportTimerTask(String name, Integer elapsed, Integer timeout, String url, Runnable delegate) {
        this.name = name;
        this.elapsed = elapsed;
        this.timeout = timeout;
        this.url = url;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        Engine.getInstance().getAgent().getEventReporter().sendTimer(name, elapsed, timeout, url);
        delegate.run();
    }
}
