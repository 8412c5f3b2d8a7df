/*
 * The listener that ReportLifecycle registers: onActivated runs after a report's file is written,
 * and onDeactivated runs after that file is deleted following the upload.
 */
package com.syrotor.lite.system;

import com.syrotor.lite.report.Reportable;

/**
 * Told by the report lifecycle when a report enters the queue, when it leaves it (uploaded), and
 * when the user's state is reset.
 */
public interface SystemStateListener extends ResetListener {
    void onActivated(Reportable report);

    void onDeactivated(Reportable report);
}
