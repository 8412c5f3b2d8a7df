/*
 * Creates one MessageHolder per thread on first use, so threads firing at the same time never
 * overwrite one another's message.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * One MessageHolder per thread, reused for each event that thread fires.
 */
final class MessageHolderLocal extends ThreadLocal<MessageHolder> {
    MessageHolderLocal(MessageQueueMonitor monitor) {
    }

    @Override
    protected MessageHolder initialValue() {
        return new MessageHolder();
    }
}
