package com.syrotor.lite.measurements.app.anr;

import android.os.Message;

import com.syrotor.lite.measurements.app.messages.MessageEventData;
import com.syrotor.lite.measurements.app.messages.MessageTrace;

import java.util.List;
import java.util.Map;

/**
 * Listen for ANRs
 */
public interface AnrListener {

    /**
     * Called when ANR is generated
     */
    void onAnr(Message message, MessageEventData data, MessageTrace trace, Map stacks, List threads, long delay);
}
