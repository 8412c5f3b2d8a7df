/*
 * A scheduled check that the hook on next has returned at least one main-thread message; if it has
 * not, it turns interception off and queues a NONE record for the handler thread.
 */
package com.syrotor.lite.measurements.app.messages;

import com.syrotor.lite.system.ScheduledTask;
import com.syrotor.lite.system.logging.LogLevel;

final class InterceptionCheckTask implements ScheduledTask {

     private MessageQueueMonitor owner;

     InterceptionCheckTask(MessageQueueMonitor owner) {
          this.owner = owner;
     }

     @Override
     public final void run() {
         // Remove the task
         owner.system.getScheduler().cancel(this);

         if (owner.interceptedOnce) {
              owner.system.getLogger().log(MessageQueueMonitor.TAG, LogLevel.Debug,
                    "Interception check - OK");
              return;
         }

         owner.system.logProperty("Interception", "No Messages");
         owner.interceptionEnabled = false;

         owner.eventQueue.add(MessageRecord.obtain(null,
              EventType.NONE, 0, 0, 0, 0, null, null, null));
         // The count is raised and notify is called while holding queueSignal's lock, as
         // Object.notify requires, so the handler thread learns of the new record.
         synchronized (owner.queueSignal) {
              owner.pendingCount++;
              owner.queueSignal.notify();
         }
    }
}
