package com.syrotor.lite.events.sender;

import com.syrotor.lite.threading.JsonFailureException;

/**
 * The beacon flag goes straight to sendNow. EventReporter passes on the flag that forceSend got.
 */
final class ForceSendTask implements Runnable {
    private boolean beacon;
    private EventReporter reporter;

    ForceSendTask(EventReporter reporter, boolean beacon) {
        this.reporter = reporter;
        this.beacon = beacon;
    }

    @Override
    public final void run() {
        try {
            this.reporter.system.getLifecycle().sendNow(this.beacon);
        } catch (Exception e) {
            // Any exception from sendNow is rethrown wrapped, which ends this thread with that
            // exception.
            throw new JsonFailureException("Exception in send now", e);
        }
    }
}
