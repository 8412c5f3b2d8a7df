/*
 * Replaces MessageQueue.next with a hook that records when each main-thread message starts and
 * ends, and passes those records to the MessageQueue Handler thread. nextMessage runs for every
 * looper: other threads just call the original next, while the main thread queues a DONE record
 * for the previous message, calls the original next and queues a NEXT record holding a copy of the
 * result. Records travel through eventQueue, with pendingCount and queueSignal signalling new
 * ones, and a sampler thread adds stack samples under historyLock. The static helpers turn records
 * into pooled MessageTrace objects and fire them to registered consumers.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.syrotor.lite.appright.AppRight;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.tracking.TrackedComponent;
import com.syrotor.lite.system.SettingsListener;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.interception.MethodInterceptor;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.threading.EventConsumer;
import com.syrotor.lite.threading.ThreadCpuSampler;
import com.syrotor.lite.threading.ThreadSnapshot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Event source - MessageQueue messages monitor.
 */
public class MessageQueueMonitor extends ThreadCpuSampler implements
		MessageSource, MessageProvider, SettingsListener {

	static final String TAG = MessageQueueMonitor.class.getName();
	/**
	 * Guards currentMessageHash, which nextMessage reads and sets and releaseEvents resets.
	 */
	private static Object STATE_LOCK = new Object();
	/**
	 * Guards swapping eventQueue and the enqueue steps in nextMessage, so a reset never replaces
	 * the queue while a record is being added.
	 */
	private static Object QUEUE_LOCK = new Object();
	volatile boolean dispatching;
	private Message pendingMessage;
	ConcurrentLinkedQueue eventQueue = null;
	boolean stacksPending;
	StackTraceElement[] mainStack;
	StackTraceElement[] sampledStack;
	boolean sampleFlag;
	MessageTrace currentRecord = null;
	/**
	 * Hash of the message most recently returned on the main thread, or -1 when none is open; a
	 * DONE record is queued only when it is not -1.
	 */
	private int currentMessageHash = -1;
	private float threshold;

	private Method nextMethod = null;
	boolean interceptedOnce = false;
	volatile boolean interceptionEnabled = true;

	/**
	 * Producers increment pendingCount and notify while holding this object's lock.
	 */
	Object queueSignal = new Object();
	int pendingCount = 0;
	private long mainThreadId = -1;
	private boolean interceptionReady = false;
	private Object[] noArgs = new Object[0];
	boolean pollStacks = false;
	private Thread samplerThread;
	Thread mainThread = null;
	private Thread handlerThread;
	/**
	 * Prebuilt events that notifyListeners reuses for every notification instead of creating new
	 * ones per call.
	 */
	private final FlagHolder processedEvent;
	private final FlagHolder unprocessedEvent;
	/**
	 * Thread-local holders that are filled and then passed to fire, so two threads never overwrite
	 * each other's payload.
	 */
	private ThreadLocal enqueueHolder;
	private ThreadLocal nextHolder;
	ThreadLocal processedHolder;
	final Object historyLock = new Object();
	LinkedList samples;
	SystemServices system;
	AppState appState;

	public MessageQueueMonitor(SystemServices sys, AppState state) {
		// Threads and holders are built even when interception is off, but the threads start only
		// after the hook is installed.
		samplerThread = new Thread(new StackSampler(this));
		handlerThread = new Thread(new WorkerLoop(this));
		processedEvent = new FlagHolder(this, true);
		unprocessedEvent = new FlagHolder(this, false);
		enqueueHolder = new MessageHolderLocal(this);
		nextHolder = new TimedMessageLocal(this);
		processedHolder = new ResultHolderLocal(this);
		samples = new LinkedList();

		system = sys;
		appState = state;

		if (appState.getInterceptor().isEnabled()) {
			sys.getLogger().log(TAG, LogLevel.Debug,
					"Created MessagesSource");
			try {
				mainThread = Looper.getMainLooper().getThread();
				mainThreadId = state.getMainThreadId();
				// Registering before installHook means fakeNext already has a provider the moment
				// next is replaced.
				MessageInterceptor.setListener(this);
				// Filled first because MessageTrace.obtain returns null on an empty pool, which
				// would make startTrace reset the queue at once.
				MessageTrace.prefillPool();
				interceptionReady = installHook();
				// If the hook fails, no thread is started and eventQueue stays null, so nothing is
				// recorded.
				if (!interceptionReady) {
					sys.logProperty("Interception", "Init failed");
					return;
				}
				
				pollStacks = sys.getSettings().getBoolean(
						"activate_stacktrace_polling");
				setThreshold(sys.getSettings().getInt(
						"gryph_stacks_threshold"));
				samplerThread.setName("Stack Sampler");
				samplerThread.start();
				// nextMessage enqueues only while eventQueue is non-null, so main-thread messages
				// before this point pass through unrecorded.
				eventQueue = new ConcurrentLinkedQueue();
				handlerThread.setName("MessageQueue Handler");
				handlerThread.start();
				sys.getScheduler()
						.schedule(new InterceptionCheckTask(this), 60);
				// Posting a message to the main looper gives the hooked next something to return,
				// so interceptedOnce can be set even if the app posts nothing before the check
				// task runs.
				Message dummy = new Message();
				dummy.what = 50;
				dummy.obj = "init";
				dummy.arg1 = 7;
				new Handler(Looper.getMainLooper()).sendMessage(dummy);
				
				sys.getSettings().addListener(
						"activate_stacktrace_polling", this);
				sys.getSettings().addListener(
						"gryph_stacks_threshold", this);

			} catch (Throwable t) {
				// initialization errors are ignored
			}
			sys.getLogger().log(TAG, LogLevel.Functionality,
					"Init main thread");

		}
	}

	private void setThreshold(int percent) {
		// For example, a setting of 30 becomes 0.3.
		threshold = ((float) percent) / 100;
	}

	private void resetQueue(MessageRecord exitMessage) {
		releaseEvents(exitMessage);
		// releaseEvents has already nulled the old queue; the new queue, the zeroed count and a
		// fresh signal object are then installed together under QUEUE_LOCK.
		ConcurrentLinkedQueue q = new ConcurrentLinkedQueue();
		synchronized (QUEUE_LOCK) {
			eventQueue = q;
			pendingCount = 0;
			queueSignal = new Object();
		}

	}

	static void release(MessageQueueMonitor monitor, MessageRecord exitMessage) {
		monitor.releaseEvents(exitMessage);
	}

	static void addSample(MessageQueueMonitor monitor, StackTraceElement[] stack, Thread.State state) {
		synchronized (monitor.historyLock) {
			monitor.samples.add(new ThreadSnapshot(System.currentTimeMillis(), stack, state));
		}
	}

	/**
	 * Drops the samples taken inside the library's own code while they stay under the threshold.
	 */
	private void filterSamples(LinkedList samples) {
		// A sample is marked for rejection when a frame contains syrotor but not the
		// TrackedComponent name. A sample with any AppRight frame is kept.
		int rejectCount = 0;
		Iterator targetIter;
		LinkedList list;
		int index;
		int numElements = samples.size();
		// reject follows list order, so the second pass through targetIter lines up index by index
		// with the first.
		boolean[] reject = new boolean[numElements];
		targetIter = samples.iterator();
		ThreadSnapshot data;

		rejectCount = 0;
		list = samples;
		data = null;
		index = 0;
		for (int j = 0; j < list.size(); j++) {
			data = (ThreadSnapshot)list.get(j);
			StackTraceElement[] samplerStack = data.stackTrace;
			boolean checkStack = false;

			// The scan stops at the first AppRight frame and keeps the sample, even if an earlier
			// frame had already set checkStack.
			for (StackTraceElement element : samplerStack) {
				if (element.toString().contains(AppRight.class.getName())) {
					checkStack = false;
					break;
				}

				if (element.toString().contains("syrotor")
						&& !element.toString().contains(TrackedComponent.class.getSimpleName())) {
					checkStack = true;
				}
			}
			if (checkStack) {
				reject[index] = true;
				rejectCount++;
			}
			index++;

		}

		// Samples are removed only while the rejected share stays below threshold: with 10
		// samples, 2 rejected and threshold 0.3, 0.2 is below 0.3 and both go, but with 4 rejected
		// none are removed. The rejectCount check also skips the division for an empty list.
		if (rejectCount > 0 && rejectCount/(float)numElements < threshold) {
			int i = 0;
			while (targetIter.hasNext()) {
				targetIter.next();
				if (reject[i]) {
					targetIter.remove();
				}
				i++;
			}
		}
	}

	static boolean disableInterception(MessageQueueMonitor monitor, boolean value) {
		monitor.interceptionEnabled = false;
		return false;
	}

	private void notifyListeners(boolean processed) {
		if (processed) {
			fire(processedEvent);
		} else {
			fire(unprocessedEvent);
		}
	}

	private void releaseEvents(MessageRecord exitMessage) {
		ConcurrentLinkedQueue pending = null;
		// Detaching the queue under the lock stops nextMessage from adding to it before its
		// records are recycled.
		synchronized (QUEUE_LOCK) {
			pending = eventQueue;
			eventQueue = null;
		}
		// Works on a toArray snapshot and also recycles each record's message, since NEXT records
		// carry a Message.obtain copy.
		for (Object event : pending.toArray()) {
			if (((MessageRecord)event).getMessage() != null) {
				((MessageRecord)event).getMessage().recycle();
			}
			((MessageRecord)event).recycle();

		}

		if (exitMessage != null) {
			exitMessage.recycle();
		}
		// Adds another batch of traces so startTrace can obtain traces again after the pool ran
		// out.
		MessageTrace.prefillPool();
		// Clearing the hash stops the next nextMessage call from queuing a DONE record for a
		// message from before the reset.
		synchronized (STATE_LOCK) {
			currentMessageHash = -1;
		}
		if (currentRecord != null) {
			if (currentRecord.getMessage() != null) {
				currentRecord.getMessage().recycle();
			}
			currentRecord = null;
		}

	}

	static void reset(MessageQueueMonitor monitor, MessageRecord exitMessage) {
		monitor.resetQueue(exitMessage);
	}

	static void notifyResult(MessageQueueMonitor monitor, boolean processed) {
		monitor.notifyListeners(processed);
	}

	static void startTrace(MessageQueueMonitor monitor, MessageRecord record) {
		// The record's uptime serves as both queue time and start time.
		MessageTrace trace = MessageTrace.obtain(record.getUptime(), 0, 0, 0, null);
		if (trace != null) {
			trace.setStartTime(record.getUptime());
			trace.setMessage(record.getMessage());
			monitor.currentRecord = trace;
			monitor.notifyListeners(true);
		} else {
			monitor.system.getLogger().warn(TAG, LogLevel.Functionality,
					"Messages are not processed - reached max - clearing");
			monitor.notifyListeners(false);
			monitor.resetQueue(null);
		}
	}

	private boolean installHook() {
		String model;
		String manufacturer;
		model = Build.MODEL;
		manufacturer = Build.MANUFACTURER;
		// On this one model and manufacturer pair the hook is not installed and the method reports
		// failure.
		if (model.equals("R8111") && manufacturer.equals("alps")) {
			system.getLogger().warn(TAG, LogLevel.Basic,
					"not hooking next() because of OPPO R8111");
			return false;
		}

		try {
			MethodInterceptor interceptor;
			Class messageQueue;
			Class looper;
			Class fakeNextMessageSource;
			interceptor = appState.getInterceptor();
			if (interceptor.needsPreparation()) {
				looper = Looper.class;
				interceptor.prepare(looper);
			}
			messageQueue = MessageQueue.class;
			fakeNextMessageSource = MessageInterceptor.class;
			// The original next is fetched before it is replaced, so nextMessage can still reach
			// the real queue through nextMethod.
			nextMethod = interceptor.getOriginalMethod(messageQueue, "next",
					fakeNextMessageSource, "fakeNext");

			interceptor.replaceMethod(messageQueue, "next", fakeNextMessageSource,
					"fakeNext");
		     // MessageQueue.next is not public, so reflective calls need access enabled.
		     nextMethod.setAccessible(true);
			return true;
		} catch (Exception e) {
			system.getLogger().logException(TAG, LogLevel.Basic,
					"Failed to switch next().", e);
		}

		return false;
	}

	static boolean requestStacks(MessageQueueMonitor monitor, boolean value) {
		// Tells finishTrace to attach stacks and samples to the current trace.
		monitor.stacksPending = true;
		return true;
	}

	final LinkedList takeSamples() {
		LinkedList samples;
		// Swaps in a fresh list under the lock, so the sampler keeps appending to the new list
		// while the old one is filtered outside the lock.
		synchronized (historyLock) {
			samples = this.samples;
			this.samples = new LinkedList();
		}
		filterSamples(samples);
		return samples;

	}

	static void finishTrace(MessageQueueMonitor monitor, MessageRecord record) {
		MessageTrace current = monitor.currentRecord;
		try {
			if (current != null) {
				monitor.currentRecord.setEndTime(record.getUptime());
				monitor.currentRecord.setSampleDuration(record.getThreadId());
				// Stacks are attached only on request, using the sampled stack or falling back to
				// mainStack; clearing stacksPending means the next message starts with no request.
				if (monitor.stacksPending) {
					monitor.currentRecord.setStackTrace(
							monitor.sampledStack == null ? monitor.mainStack : monitor.sampledStack);
					monitor.currentRecord.setExtras(monitor.takeSamples());
					monitor.currentRecord.setProcessed(monitor.sampleFlag);
					monitor.stacksPending = false;
				}
				((TraceHolder) monitor.processedHolder.get()).setTrace(monitor.currentRecord);
				monitor.fire((EventConsumer) monitor.processedHolder.get());
				if (monitor.currentRecord.getMessage() != null) {
					monitor.currentRecord.getMessage().recycle();
				}
				monitor.currentRecord.recycle();
			}
		} catch (Exception e) {
			monitor.system.getLogger().warn(TAG, LogLevel.Debug,
					"Failed to call notify processed message");
		}
	}

	static void clearSamples(MessageQueueMonitor monitor) {
		synchronized (monitor.historyLock) {
			monitor.samples.clear();
		}
	}

	@Override
	public final Message nextMessage(Object messageQueue) {
		long now;
		long threadId;
		now = SystemClock.uptimeMillis();
		threadId = Thread.currentThread().getId();
		Message nextMessage = null;
		// Threads other than the main thread get the original result with nothing recorded, and
		// any failure there returns null.
		if (threadId != mainThreadId) {
			try {
				nextMessage = (Message) nextMethod.invoke(messageQueue);
			} catch (Throwable e) {
				nextMessage = null;
			}
			return nextMessage;
		}

		{
			int currentHash;
			synchronized (STATE_LOCK) {
				currentHash = currentMessageHash;
			}

			// End the previous message
			if (currentHash != -1) {
				{
					synchronized (QUEUE_LOCK) {
						if (pendingMessage != null) {
							Message current = pendingMessage;
							setDispatching(true);
							try {
								((MessageHolder) enqueueHolder.get())
										.setMessage(current);
								fire((EventConsumer) enqueueHolder.get());
							} catch (Throwable e) {
							}
						}
						// The DONE uptime is taken before the original next blocks, so time spent
						// waiting for the next message is not counted toward the previous one.
						if (eventQueue != null) {
							MessageRecord record = MessageRecord.obtain(null,
									EventType.DONE, 0, now, currentHash,
									threadId, null, null, null);
							eventQueue.add(record);
							synchronized (queueSignal) {
								pendingCount++;
								queueSignal.notify();
							}
						}
					}
				}
			}

		}

		try {
			// This call may block until the main queue holds a message.
			nextMessage = (Message) nextMethod.invoke(messageQueue, noArgs);
		} catch (IllegalAccessException e) {
	          system.getLogger().warn(TAG, LogLevel.Basic,
	                  "Failed to call original next, method is not accessible");
			nextMessage = null;
		} catch (IllegalArgumentException e) {
	          system.getLogger().warn(TAG, LogLevel.Basic,
	                  "Failed to call original next, wrong arguments");
			nextMessage = null;
		} catch (InvocationTargetException e) {
	          system.getLogger().warn(TAG, LogLevel.Basic,
	                  "Failed to call original next, was thrown by the method");
			nextMessage = null;
		} catch (Throwable throwable) {
	          system.getLogger().warn(TAG, LogLevel.Basic,
	                  "Failed to call original next, other reasons");
			// A throwable with a cause is rethrown wrapped so it propagates out of next; without a
			// cause, null is returned.
			throwable = throwable.getCause();
			if (throwable != null)
				throw new RuntimeException(throwable);
			nextMessage = null;
		}

		try {
			if (nextMessage == null) {
			      system.getLogger().warn(TAG, LogLevel.Basic,
			              "original MessageQueue.next() returned null. what the fuck?");
				// A null result clears the open hash and sets the interception_is_disabled
				// setting.
				synchronized (STATE_LOCK) {
					currentMessageHash = -1;
				}
				system
						.getSettings()
						.set(
								"interception_is_disabled",
								Boolean.valueOf(true));
				nextMessage = null;
			} else {
				long now2 = System.currentTimeMillis();
				try {
					((TimedMessageHolder) nextHolder.get()).setMessageAt(
							nextMessage, now2);
					fire((EventConsumer) nextHolder.get());
				} catch (Throwable e) {
				}
				interceptedOnce = true;
				synchronized (QUEUE_LOCK) {
					if (eventQueue != null) {
						// The looper recycles the original message after dispatch, so a copy is
						// queued; it lives until releaseEvents or finishTrace recycles it.
						pendingMessage = Message.obtain(nextMessage);

						MessageRecord record = MessageRecord.obtain(
								pendingMessage, EventType.NEXT, 0,
								SystemClock.uptimeMillis(),
								nextMessage.hashCode(), threadId, null, null,
								null);
						eventQueue.add(record);
						synchronized (STATE_LOCK) {
							// Storing this hash is what makes the following call queue a DONE
							// record for this message.
							currentMessageHash = nextMessage.hashCode();
						}
						synchronized (queueSignal) {
							pendingCount++;
							queueSignal.notify();
						}
					}
				}
			}
		} catch (Throwable t) {
	          system.getLogger().warn(TAG, LogLevel.Basic,
	                  "Failed to call original next");
		}
		return nextMessage;
	}

	@Override
	public final LinkedList getSamples() {

		// Unlike takeSamples, it copies the list under the lock and leaves the stored samples in
		// place, so filtering affects only the copy.
		LinkedList samplesCopy;
		synchronized (historyLock) {
			int n = samples.size();
			samplesCopy = new LinkedList();
			for (int i = 0; i < n; i++) {
				samplesCopy.add(i, samples.get(i));
			}
		}
		filterSamples(samplesCopy);
		return samplesCopy;

	}

	@Override
	public final void onSettingChanged(String key, Object value) {
		if (key.equals("activate_stacktrace_polling")) {
			// The polling flag arrives as a string and is parsed; a threshold value is applied
			// only when it is an Integer and is otherwise ignored.
			pollStacks = Boolean.parseBoolean((String) value);
		} else if (key.equals("gryph_stacks_threshold")
				&& value instanceof Integer) {
			setThreshold(((Integer) value).intValue());
		}
	}

	public final void setDispatching(boolean dispatching) {
	    this.dispatching = dispatching;
	}
	
}
