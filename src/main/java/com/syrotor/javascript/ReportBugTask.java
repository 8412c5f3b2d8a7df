/*
 * A bridge task that sends a bug report with the script stack as frames, then runs its delegate;
 * its frames helper is shared by the marker and exception tasks.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

import java.util.ArrayList;

/**
 * Reports a page's bug with the script's stack, one frame a line.
 */
final class ReportBugTask implements Runnable {
    private final String message;
    private final String stack;
    private final Runnable delegate;
    ReportBugTask(String message, String stack, Runnable delegate) {
        this.message = message;
        this.stack = stack;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // The message goes to the controller together with the frame list built from the stack.
        Engine.getInstance().getAgent().reportBug(message, frames(stack));
        delegate.run();
    }

    /**
     * A script stack as frames, one a line; an empty or missing stack gives none.
     */
    static ArrayList<StackTraceElement> frames(String stack) {
        ArrayList<StackTraceElement> frames = new ArrayList<>();
        if (stack != null) {
            // Blank lines are dropped and each kept line is trimmed; for example "a\n\n  b " gives
            // the two frames "a" and "b".
            for (String line : stack.split("\n")) {
                if (!line.trim().isEmpty()) {
                    // Each frame takes the class "javascript", the trimmed line as its method, no
                    // file and line -1, which StackTraceElement shows as an unknown line.
                    frames.add(new StackTraceElement("javascript", line.trim(), null, -1));
                }
            }
        }
        return frames;
    }
}
