/*
 * A bridge task that sends the page's stack, message and section to the event reporter's stack
 * report, then runs its delegate callback.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

/**
 * Reports a page's exception: its stack, its message, and the section it names as the exception.
 */
final class ReportExceptionTask implements Runnable {
    private final String stack;
    private final String message;
    private final String section;
    private final Runnable delegate;
    ReportExceptionTask(String stack, String message, String section, Runnable delegate) {
        this.stack = stack;
        this.message = message;
        this.section = section;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // reportStack takes an array, so the frame list is copied into one; a null or blank stack
        // gives an empty array.
        Engine.getInstance().getAgent().getEventReporter()
                .reportStack(section, message, ReportBugTask.frames(stack).toArray(new StackTraceElement[0]));
        delegate.run();
    }
}
