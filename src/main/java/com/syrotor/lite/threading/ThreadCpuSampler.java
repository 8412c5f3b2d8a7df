package com.syrotor.lite.threading;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.report.cpu.ThreadLoad;
import com.syrotor.lite.system.SystemServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Samples the CPU load of the application's threads in jiffies (kernel timer ticks).
 * 
 * The jiffies of each thread are summed across samples and divided by the number of samples
 * to get the average jiffies, which is used to find the most loaded threads.
 */
public class ThreadCpuSampler implements EventRegistry {
	/**
	 * Guards only the swap of mEventSinks. Lists are copied on every change and never changed
	 * after publication, so fire() can iterate its snapshot without the lock.
	 */
	private final Object mCallbacksLock = new Object();
	protected List mEventSinks = new ArrayList();

	/**
	 * Divides each summed jiffy delta by sampleCount * interval, in place. For example, 120
	 * jiffies over 3 samples at interval 2 gives 20. An interval of 0 counts as 1, and entries
	 * with sampleCount 0 keep their raw sum. Returns the same list.
	 */
	private static List<ThreadLoad> calculateTheAverageJiffies(List<ThreadLoad> threadsCPUSamples, int mCheckInterval) {
		if (mCheckInterval == 0) {
			mCheckInterval = 1;
		}
		for (ThreadLoad mSample : threadsCPUSamples) {
			if (mSample.sampleCount != 0) {
				mSample.averageJiffies = mSample.averageJiffies / (mSample.sampleCount * mCheckInterval);
			}
		}
		return threadsCPUSamples;
	}

	/**
	 * iterate over a list of suspected CPU threads and over a list of
	 * application threads and see if the application has such a thread --> if
	 * so return a sample for each thread
	 * 
	 * @param stackKeys
	 *            a structure that contains the name and the CPU load of
	 *            suspected CPU intensive threads in the application
	 * @return a List<ThreadLoad> with a sample for each thread
	 */
	private static List<ThreadLoad> getApplicationThreadsCPUSamples(Map<String, Double> stackKeys, String packageName,
			long mainThreadId) {
		LinkedList<ThreadLoad> list = new LinkedList<ThreadLoad>();
		// Stack traces of all live threads, taken once and shared by every suspected name.
		Map<Thread, StackTraceElement[]> applicationStackTraces = Thread.getAllStackTraces();

		for (Map.Entry<String, Double> stackEntry : stackKeys.entrySet()) {
			searchThreadInStack(list, stackEntry, applicationStackTraces, packageName,
					mainThreadId);
		}

		return list;

	}

	/**
	 * Merges currentSamples into jiffySamples by thread name, changing and returning jiffySamples.
	 * Names not seen before are appended as new entries.
	 */
	public static List<ThreadLoad> getThreadsCPUJiffies(List<ThreadLoad> currentSamples, List<ThreadLoad> jiffySamples) {
		for (ThreadLoad currentSample : currentSamples) {
			if (!searchSameThreadData(jiffySamples, currentSample)) {
				jiffySamples.add(currentSample);
			}
		}
		return jiffySamples;
	}

	/**
	 * Matches the threads suspected of high CPU load with the threads of the application process.
	 * 
	 * @param state
	 *            AppState
	 * @return list of samples, one per matched thread, or an empty list if there are no suspected threads.
	 */
	public static List<ThreadLoad> getThreadsSamples(final AppState state) {
		final Map<String, Double> stackToCheck = state.getCpuMonitor().getSuspectedThreads();
		if (stackToCheck == null) {
			// no suspected threads to check
			return new LinkedList<ThreadLoad>();
		} else {
			return getApplicationThreadsCPUSamples(stackToCheck, state.getContext().getPackageName(),
					state.getMainThreadId());
		}
	}

	/**
	 * Computes the average jiffies of each thread, sorts the threads by CPU load
	 * and keeps at most loadedThreadsQuant of the most loaded ones.
	 * 
	 * @return List<ThreadLoad>
	 */
	public static List<ThreadLoad> getTopLoadedThreads(List<ThreadLoad> threadSamples, int loadedThreadsQuant,
			int sampleCount, final SystemServices systemServices) {
		List<ThreadLoad> mDataList;
		if (threadSamples.size() == 0) {
			mDataList = new ArrayList<ThreadLoad>();
		} else {

			// The averages are written into threadSamples itself, so the caller's samples change.
			mDataList = calculateTheAverageJiffies(threadSamples, sampleCount);

			Collections.sort(mDataList, new CpuLoadComparator());

			// The result is a view on threadSamples, not a copy. A negative quota makes subList
			// throw, and the whole sorted list is then returned.
			if (mDataList.size() > loadedThreadsQuant) {
				try {
					mDataList = mDataList.subList(0, loadedThreadsQuant);
				} catch (Exception e) {
				}
			}
		}

		return mDataList;
	}

	private static boolean isMainThread(final long threadId, final String stackThreadName,
			String packageName, long mainThreadId) {
		// The id must equal the main thread id and the suspected name must be contained in the
		// package name.
		return mainThreadId == threadId && packageName.contains(stackThreadName);
	}

	private static boolean isSDKThread(StackTraceElement[] stackTraces) {
		// A null stack trace counts as an SDK thread, so such a thread is never picked by name.
		boolean isSdkThread = true;
		if (stackTraces != null) {
			for (StackTraceElement stackElement : stackTraces) {
				// One matching frame is enough to mark the whole thread as an SDK thread.
				if (DiagnosticsUtils.formatStackFrame(stackElement).contains("com.syrotor")
						|| DiagnosticsUtils.formatStackFrame(stackElement).contains(
								com.syrotor.lite.measurements.app.tasks.SdkTask.class.getSimpleName())) {
					return true;
				}
			}
			isSdkThread = false;
		}
		return isSdkThread;
	}

	/**
	 * Sorts the threads by CPU load and keeps the desiredThreads most loaded ones.
	 * 
	 * @return List<ThreadLoad>
	 */
	public static List<ThreadLoad> removeThreadsWithLowJiffies(final SystemServices systemServices,
			List<ThreadLoad> jiffySamples, int desiredThreads) {
		List<ThreadLoad> mDataList;
		if (jiffySamples.size() == 0) {
			mDataList = new ArrayList<ThreadLoad>();
		} else {

			Collections.sort(jiffySamples, new CpuLoadComparator());

			// Here a negative count yields an empty list. Otherwise the result is a view on
			// jiffySamples.
			if (jiffySamples.size() > desiredThreads) {
				try {
					mDataList = jiffySamples.subList(0, desiredThreads);
				} catch (Exception e) {
					mDataList = new ArrayList<ThreadLoad>();
				}
			} else {
				mDataList = jiffySamples;
			}
		}

		return mDataList;

	}

	/**
	 * If the same thread was already sampled, adds the jiffies since its last
	 * sample, counts the sample and returns true
	 * 
	 * @return true if a sample with the same thread name was found or else false
	 */
	private static boolean searchSameThreadData(List<ThreadLoad> threadsWithJiffies, ThreadLoad currentSample) {

		for (ThreadLoad sampledThread : threadsWithJiffies) {
			// Threads match by name only, so equally named threads share one entry. Example: last
			// total 500, now 620, adds 120 to the sum.
			if (currentSample.threadName.equals(sampledThread.threadName)) {
				// sum the diff between samples
				sampledThread.averageJiffies += currentSample.totalJiffies
						- sampledThread.totalJiffies;
				sampledThread.sampleCount++;
				sampledThread.totalJiffies = currentSample.totalJiffies;
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches a suspected CPU hog thread with the application's threads;
	 * if the thread is found, a ThreadLoad sample for it is added to jiffiesList.
	 */
	private static void searchThreadInStack(List<ThreadLoad> jiffiesList, Map.Entry<String, Double> stackKey,
			Map<Thread, StackTraceElement[]> applicationStackTraces, String packageName, long mainThreadId) {

		Thread stackThread = null;

		// pick the main thread, or a thread outside the SDK whose name
		// contains the suspected thread name
		for (Thread lThread : applicationStackTraces.keySet()) {
			// Map order decides the winner when several threads match; only the first is sampled.
			if (isMainThread(lThread.getId(), stackKey.getKey(), packageName, mainThreadId)
					|| shouldAddThreadSample(applicationStackTraces.get(lThread), stackKey.getKey(), lThread)) {
				stackThread = lThread;
				break;
			}
		}

		if (stackThread != null) {
			ThreadLoad mDataPoint = new ThreadLoad(stackThread.getName(), 0, 
					stackKey.getValue() , 0);
			jiffiesList.add(mDataPoint);
		}
	}

	private static boolean shouldAddThreadSample(final StackTraceElement[] stacktrace,
			final String stackThreadName, final Thread stackThread) {
		boolean isSdkThread = isSDKThread(stacktrace);
		if (isSdkThread) {
			return false;
		}

		return stackHaveThread(stackThreadName, stackThread.getName());
	}

	private static boolean stackHaveThread(final String threadName, final String stackThreadName) {
		String temp = stackThreadName;
		// Spaces are removed from the real thread name only, e.g. "Worker Pool 2" becomes
		// "WorkerPool2" and then matches "WorkerPool".
		if (stackThreadName.contains(" "))
			temp = stackThreadName.replace(" ", "");
		return temp.contains(threadName);
	}

	/**
	 * Takes the current list under the lock and calls handler outside it. Sinks registered during
	 * the loop are seen on the next fire().
	 */
	public void fire(EventConsumer handler) {
        final List mEventSinks;
        synchronized (mCallbacksLock) {
            mEventSinks = this.mEventSinks;
        }
        for (int i = 0; i < mEventSinks.size(); i++) {
            handler.consume(mEventSinks.get(i));
        }

	}

	@Override
	public void register(Object eventSink) {

        synchronized (mCallbacksLock) {
            // Copy-on-write: a fire() already running keeps iterating the old list.
            ArrayList copy = new ArrayList(mEventSinks);
            copy.add(eventSink);
            mEventSinks = copy;
        }
    
	}

	@Override
	public void unregister(Object eventSink) {
        synchronized (mCallbacksLock) {
            ArrayList copy = new ArrayList(mEventSinks);
            copy.remove(eventSink);
            mEventSinks = copy;
        }
    
	}
}
