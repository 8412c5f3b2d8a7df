package com.syrotor.lite.measurements.app.release;

import java.lang.ref.WeakReference;

/**
 * Describes weak reference finalizer instance.
 *
 */
public final class WeakReferenceFinalizer {

    /**
     * Foreign instance reference.
     */
    private WeakReference reference;
    
    
    /**
     * Constructor. Creates new weak reference finalizer instance with specified
     * releasable host instance.
     *
     * @param  host  Host which references with current finalizer.
     */
    WeakReferenceFinalizer(ReleasableHost host) {
        reference = new WeakReference<>(host);
    }

    /**
     * <p>Runs when this finalizer is collected. If the host is still
     * referenced, a new finalizer is created for it.</p>
     *
     * <p>The host event handler then calls all the listeners with
     * {@link ReleaseListener#onRelease onRelease()} in them.</p>
     */
    @Override
    protected final void finalize() {
        try {
            if (reference.get() != null) {
                ReleasableHost host = (ReleasableHost)reference.get();
                // The new finalizer is held only by a reference object that is dropped at once, so
                // it becomes collectable and fires again at a later collection.
                new WeakReference<>(new WeakReferenceFinalizer(host));
                host.fire(new StopCallback(host));
            }
        } catch (Throwable t) { }
    }
}
