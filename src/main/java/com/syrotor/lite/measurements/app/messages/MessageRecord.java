/*
 * One entry on the monitor's event queue, holding a record type, an optional message, an uptime,
 * an int code and a thread id. Instances come from a singly linked free list guarded by POOL_LOCK:
 * obtain pops a pooled record or allocates a new one, and recycle clears a record and pushes it
 * back while fewer than 500 are pooled.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

public final class MessageRecord {

    private final static int MAX_POOL_SIZE = 500;
    private final static Object POOL_LOCK = new Object();
    /**
     * Head of the free list; sPoolSize counts its entries.
     */
    private static MessageRecord sPool;
    private static int sPoolSize = 0;

    /**
     * Links pooled records and is null while a record is in use.
     */
    private MessageRecord next;

    private EventType type = EventType.NONE;
    private Message message;
    private long uptime = 0;
    private int code = 0;
    private long threadId = 0;

    private MessageRecord(Message message, EventType type, long eventTime, long uptime, int code, long threadId,
                                                    String target, String callback, String something
    ) {
        initialize(message, type, eventTime, uptime, code, threadId, target, callback, something);
    }

    public final long getUptime() {
        return uptime;
    }

    public final EventType getType() {
        return type;
    }

    public final Message getMessage() {
        return message;
    }

    public final int getCode() {
        return code;
    }

    public final long getThreadId() {
        return threadId;
    }

    /**
     * Returns a new MessageRecord from the global pool. Allows us to avoid allocating new objects in some cases.
     */
    public static MessageRecord obtain(Message message, EventType type, long eventTime, long uptime, int code, long threadId,
                                                    String target, String callback, String something
    ) {
        synchronized (POOL_LOCK) {
            if (sPool != null) {
                MessageRecord m = sPool;
                sPool = m.next;
                m.next = null;
                sPoolSize--;
                // Every stored field is overwritten, so a reused record carries nothing from its
                // earlier use.
                m.initialize(message, type, 0, uptime, code, threadId, null, null, null);
                return m;
            }
        }

        return new MessageRecord(message, type, 0, uptime, code, threadId, null, null, null);
    }

    private void initialize(Message message, EventType type, long eventTime, long uptime, int code, long threadId,
                                                    String target, String callback, String something
    ) {
        this.message = message;
        this.type = type;
        this.uptime = uptime;
        this.code = code;
        this.threadId = threadId;
    }

    /**
     * Return a MessageRecord instance to the pool.
     */
    public final void recycle() {
        synchronized (POOL_LOCK) {
            // Once 500 records are pooled, any further recycled record is not kept and is left to
            // the garbage collector.
            if (sPoolSize < MAX_POOL_SIZE) {
                initialize(null, EventType.NONE, 0, 0, 0, 0, null, null, null);
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }
}
