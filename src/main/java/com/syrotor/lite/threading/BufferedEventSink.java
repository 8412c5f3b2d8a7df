package com.syrotor.lite.threading;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the accepted events and dispatches a copy of them to a consumer.
 */
public class BufferedEventSink implements EventSink {
    private final Object lock = new Object();
    private List events = new ArrayList();
    
    public final void dispatchTo(EventConsumer consumer) {
        final List eventsCopy;
        synchronized (lock) {
            // Consumers run on a copy outside the lock. Events accepted meanwhile wait for the
            // next dispatch. Each event is handed over once.
            eventsCopy = new ArrayList(events);
            events.clear();
        }
        Iterator iter = eventsCopy.iterator();
        while (iter.hasNext()) {
            consumer.consume(iter.next());
        }
    }
    
    @Override
    public final void accept(Object event) {
        synchronized (lock) {
            events.add(event);
        }
    }
}
