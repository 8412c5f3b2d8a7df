/*
 * Holds the timings, sampled stack, extra samples and message of one main-thread message, drawing
 * instances from a shared pool. prefillPool pushes 200 blank traces, obtain removes one and sets
 * its timing fields, and recycle clears one and pushes it back. obtain returns null when the pool
 * is empty, and the monitor treats that as a reason to reset its queue. toEventData turns a
 * Message into a MessageEventData that records class names instead of the values themselves.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * MessageTrace class with timings, stacks and context info of a message.
 */
public final class MessageTrace {

	private static final int POOL_SIZE = 200;
	private static final Object POOL_LOCK = new Object();
	private long queueTime;
	private long startTime;
	private long endTime;
	private long sampleDuration;
	private StackTraceElement[] stackTrace;
	private boolean processed;
	/**
	 * Starts as an empty list; setExtras replaces it with the filtered samples.
	 */
	private List extras = new LinkedList();
	private Message message;
	private static LinkedList sPool = new LinkedList();

	/**
	 * Creates new MessageTrace.
	 */
	public MessageTrace(long queueTime, long startTime, long endTime, long sampleDuration,
			Message message) {
		this.setFields(message, queueTime, startTime, endTime, sampleDuration);
	}

	public static MessageTrace obtain(long queueTime, long startTime, long endTime,
			long sampleDuration, Message message) {
		MessageTrace mt = null;
		synchronized(POOL_LOCK) {
			// An empty pool yields null instead of a new instance, so traces in use never exceed
			// the number prefilled so far.
			if(sPool.size() == 0){
				mt = null;
			} else if (sPool.size() != 0) {
				mt = (MessageTrace) sPool.removeFirst();
				mt.setFields(message, queueTime, startTime, endTime,
						sampleDuration);
			}
		}
		return mt;
	}

	public static void prefillPool() {
		synchronized (POOL_LOCK) {
			for (int i = 0; i < POOL_SIZE; i++) {
				// Each call adds 200 more traces, whatever is already pooled.
				sPool.push(new MessageTrace(0, 0, 0, 0, null));
			}
		}
	}
	
	private void setFields(Message message, long queueTime,
			long startTime, long endTime, long sampleDuration) {
		this.message = message;
		this.queueTime = queueTime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sampleDuration = sampleDuration;
	}
	
	public static MessageEventData toEventData(Message message) {
		MessageEventData ed = null;
		if (message != null) {
			ed = new MessageEventData();
			ed.setArg1(message.arg1);
			ed.setArg2(message.arg2);
			ed.setWhat(message.what);
			if(message.getCallback() != null){
				// Only the callback's class is kept, such as "class com.example.Task" from
				// Class.toString, not the callback object.
				ed.setCallback(message.getCallback().getClass().toString());
			} else {
				ed.setCallback(null);
			}
			if(message.getTarget() != null){
				ed.setTarget(message.getTarget().getClass().toString());
			} else {
				ed.setTarget((String)null);
			}
			if(message.obj != null){
				ed.setObject(message.obj.getClass().toString());
			} else {
				ed.setObject(null);
			}
		}
		return ed;
	}
	
	public final void setSampleDuration(long sampleDuration) {
		this.sampleDuration = sampleDuration;
	}

	public final void setMessage(Message message) {
		this.message = message;
	}

	public final void setExtras(List extras) {
		this.extras = extras;
	}

	public final void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public final void setStackTrace(StackTraceElement[] stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * Returns MessageTrace to the pool.
	 */
	public final void recycle() {
		synchronized (POOL_LOCK) {
			this.setFields(null, 0, 0, 0, 0);
			// The extras list is cleared in place and stays attached to the trace.
			extras.clear();
			sPool.push(this);
		}
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * @return the queueTime
	 */
	public final long getQueueTime() {
		return queueTime;
	}
	
	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public final long getStartTime() {
		return startTime;
	}
	
	public final long getEndTime() {
		return endTime;
	}

	public final Message getMessage() {
		return message;
	}

	public final MessageEventData getEventData() {
		// Builds a new MessageEventData on every call.
		return message == null ? null : toEventData(message);
	}

	public final String getTargetName() {
		return "";
	}

	public final String getCallbackName() {
		return null;
	}

	public final String getObjectName() {
		return null;
	}

	public final List getExtras() {
		return extras;
	}

	public final StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public final boolean isProcessed() {
		return processed;
	}
	
	@Override
	public final Object clone() {
		return MessageTrace.obtain(queueTime, startTime, endTime, sampleDuration, message);
	}

}
