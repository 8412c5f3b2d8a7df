/*
 * Runnable that asks the lifecycle, reached through the sender's core field, to send right away
 * with the beacon flag always true. Any exception it gets is wrapped in a JsonFailureException.
 */
package com.syrotor.lite.events.immediate;

import com.syrotor.lite.threading.JsonFailureException;

final class ImmediateSendTask implements Runnable {
    private ImmediateSender sender;

    ImmediateSendTask(ImmediateSender sender) {
        this.sender = sender;
    }

    @Override
    public final void run() {
        try {
            this.sender.core.getLifecycle().sendNow(true);
        } catch (Exception e) {
            throw new JsonFailureException("Exception in send now", e);
        }
    }
}
