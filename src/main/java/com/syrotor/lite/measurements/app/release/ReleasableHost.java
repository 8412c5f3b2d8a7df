package com.syrotor.lite.measurements.app.release;

import com.syrotor.lite.threading.EventRegistry;
import com.syrotor.lite.threading.ThreadCpuSampler;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Host of finalizers and also implementation of {@link EventRegistry}.
 * The finalizers hosted by this object fire their events through it.
 *
 */
public final class ReleasableHost
        extends ThreadCpuSampler
        implements EventRegistry {

    /**
     * Constructor. Creates new releasable host.
     */
    public ReleasableHost() {
        /* Finalizers creation. */
        new WeakReference<>(new WeakReferenceFinalizer(this));
        new SoftReference<>(new SoftReferenceFinalizer(this));
    }
}
