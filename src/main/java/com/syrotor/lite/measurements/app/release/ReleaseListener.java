package com.syrotor.lite.measurements.app.release;

/**
 * Listener of {@link ReleasableHost}.
 * NOTE: must be implemented be desired behaviour, that is customization point.
 *
 */
public interface ReleaseListener {
    /**
     * Called when the weak reference finalizer of the host has run.
     */
    void onRelease();

    /**
     * Called when the soft reference finalizer of the host has run.
     */
    void onClear();
}
