package com.syrotor.lite.measurements.app.release;

import java.lang.ref.SoftReference;

/**
 * Describes soft reference finalizer instance.
 *
 */
public final class SoftReferenceFinalizer {
    /**
     * Soft reference instance.
     */
    private SoftReference reference;

    /**
     * Constructor. Creates new soft reference finalizer instance with
     * specified releasable host instance.
     *
     * @param host Host which references with current finalizer.
     */
    SoftReferenceFinalizer(ReleasableHost host) {
        reference = new SoftReference<>(host);
    }

    /**
     * <p>Runs when this finalizer is collected. If the host is still
     * referenced, a new finalizer is created for it.</p>
     *
     * <p>The host event handler then calls all the listeners
     * with {@link ReleaseListener#onClear {@code onClear()}} in them.</p>
     */
    @Override
    protected final void finalize() {
        try {
            if (reference.get() != null) {
                ReleasableHost host = (ReleasableHost)reference.get();
                // The new finalizer is held only by a reference object that is dropped at once, so
                // it is collectable again and re-arms the notification for a later collection.
                new SoftReference<>(new SoftReferenceFinalizer(host));
                host.fire(new ClearCallback(host));
            }
        } catch (Throwable t) {
        }
    }
}
