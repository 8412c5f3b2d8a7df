package com.syrotor.lite.measurements.app.release;

import com.syrotor.lite.threading.EventConsumer;

/**
 * Implementation of {@link EventConsumer}.
 *
 */
final class StopCallback implements EventConsumer {
    /**
     * Constructor. Creates new callback.
     *
     * @param host Host of the finalizer who owns
     * this callback.
     */
    StopCallback(ReleasableHost host) {}

    /* (non-Javadoc)
     * @see
     * com.syrotor.lite.threading.EventConsumer#consume(java.lang.
     * Object)
     */
    @Override
    public final void consume(Object event) {
        ((ReleaseListener)event).onRelease();
    }
}
