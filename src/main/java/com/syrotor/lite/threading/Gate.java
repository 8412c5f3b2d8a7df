package com.syrotor.lite.threading;

/**
 * A simple semaphore implementation
 */
public final class Gate {
    private final Object lock = new Object();
    private volatile boolean open;
    
    public Gate(boolean initiallyOpen) {
        open = initiallyOpen;
    }
    
    /**
     * Wait for the gate to open.
     * @throws InterruptedException
     */
    public final void await() throws InterruptedException {
        synchronized (lock) {
            // The flag is rechecked after every wakeup, so a spurious wakeup does not let a waiter
            // through a closed gate.
            while(!open)
            {
                lock.wait();
            }
        }
    }
    
    /**
     * Open the gate, allowing waiters to proceed.
     */
    public final void open() {
        synchronized (lock) {
            open = true;
            lock.notifyAll();
        }
    }
    
    /**
     * Close the gate. Subsequent waiters will block.
     */
    public final void close() {
        synchronized (lock) {
            // No notify is needed: closing releases nobody, and current waiters stay blocked.
            open = false;
        }
    }
}
