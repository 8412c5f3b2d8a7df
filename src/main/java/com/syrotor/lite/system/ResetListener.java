/*
 * The callback that ReportLifecycle.reset fires on each registered SystemStateListener.
 */
package com.syrotor.lite.system;

/**
 * Told when the user's state is reset, such as when the user class is cleared.
 */
public interface ResetListener {
    void onReset();
}
