/*
 * Declares callbacks for a party that receives finished traces, raw and timed messages, and an
 * on/off switch.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

/**
 * MessageObserver interface
 */
public interface MessageObserver {
    public void onRecordReady(MessageTrace mt);
    public void setActive(boolean active);
    public void onMessage(Message m);
    public void onMessageTimed(Message m, long startTime);
}
