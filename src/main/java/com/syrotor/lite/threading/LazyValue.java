package com.syrotor.lite.threading;

/**
 * Retains a value so that it can be retrieved lazily without a synchronization
 * block.
 */
public final class LazyValue {
    private volatile Object value;
    private Factory factory;
    private final Object lock = new Object();

    public LazyValue(Factory valueFactory) {
        this.factory = valueFactory;
    }

    /**
     * Returns the retained value, creating it on demand iff it is empty.
     * <p/>
     * Subsequent calls to get() return the value directly, bypassing the lock
     * and/or the factory, which is called only once.
     * <p/>
     * All calls to get() will share the same instance returned by the factory.
     *
     * @return The retained value
     */
    public final Object get() {
        // Double-checked creation: the factory runs only under the lock. A null result is not
        // kept, so the factory is called again on the next get().
        if (null == value) {
            synchronized (lock) {
                if (null == value) {
                    value = factory.create();
                }
            }
        }
        return value;
    }
}
