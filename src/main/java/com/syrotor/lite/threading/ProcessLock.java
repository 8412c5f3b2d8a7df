package com.syrotor.lite.threading;

/**
 * A lock that synchronizes across multiple processes
 */
public interface ProcessLock {
    /**
     * Attempt the acquire the lock
     * @return true if the lock was successfully acquired
     */
    boolean tryAcquire();

    /**
     * Wait until the lock becomes available or until timeout is reached.

     * @return true if the lock is acquired
     */
    boolean acquireWithTimeout(int timeoutMillis);

    /**
     * Release the lock
     * @return true if the lock is released
     */
    boolean release();
}
