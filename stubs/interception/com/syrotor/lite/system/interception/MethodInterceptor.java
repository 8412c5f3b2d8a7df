package com.syrotor.lite.system.interception;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.syrotor.lite.measurements.app.messages.MessageInterceptor;

import java.lang.reflect.Method;

/**
 * STAND-IN for the runtime method hook. On a device the SDK replaces MessageQueue.next with
 * MessageInterceptor.fakeNext through an ART hook in a native library that this repository does
 * not have. Here replaceMethod only records the replacement, and the host lets its main looper
 * take its next message through fakeNext, as the hooked next would, with loopOnce. Where a
 * device's next waits for a message, this one never blocks the host: with none due it gives null
 * at once, so the replacement still sees the last message end, and counts the looper as stopped
 * until the next one.
 */
public final class MethodInterceptor {
    private static volatile Method replacement;

    public boolean isEnabled() {
        return true;
    }

    /**
     * Nothing has to be prepared on this host.
     */
    public boolean needsPreparation() {
        return false;
    }

    public void prepare(Class looperClass) {
        throw new UnsupportedOperationException("nothing to prepare on this host");
    }

    /**
     * The original next, called on the queue that a hooked call came in on.
     */
    public Method getOriginalMethod(Class target, String name, Class replacementClass, String replacementName)
            throws NoSuchMethodException {
        return HookedQueue.class.getMethod(name);
    }

    public void replaceMethod(Class target, String name, Class replacementClass, String replacementName)
            throws NoSuchMethodException {
        Method method = replacementClass.getDeclaredMethod(replacementName);
        method.setAccessible(true);
        replacement = method;
    }

    /**
     * On the main thread: takes the main looper's next due message through the replacement of
     * next and dispatches it, as Looper.loop does. False when next is not replaced or no message
     * is due.
     */
    public static boolean loopOnce() throws Exception {
        if (replacement == null) {
            return false;
        }
        Message message = (Message) replacement.invoke(new HookedQueue(Looper.getMainLooper().getQueue()));
        if (message == null) {
            return false;
        }
        // Unlike Looper.loop, this dispatch calls no message-logging Printer set on the looper.
        message.getTarget().dispatchMessage(message);
        Method recycle = Message.class.getDeclaredMethod("recycleUnchecked");
        recycle.setAccessible(true);
        recycle.invoke(message);
        return true;
    }

    /**
     * The queue as the replacement sees it: its original next is the queue's own.
     */
    public static final class HookedQueue extends MessageInterceptor {
        private final MessageQueue queue;

        HookedQueue(MessageQueue queue) {
            this.queue = queue;
        }

        public Message next() throws Exception {
            if (queue.isIdle()) {
                return null;
            }
            Method next = MessageQueue.class.getDeclaredMethod("next");
            next.setAccessible(true);
            return (Message) next.invoke(queue);
        }
    }
}
