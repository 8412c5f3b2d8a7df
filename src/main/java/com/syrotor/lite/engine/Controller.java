/*
 * Turns API calls into work on the engine's parts: changes to the user class, zone and markers are
 * queued on the reporter's executor, while metadata, bug, exception and send calls act at once.
 * Every public call first checks started(), so a controller built with null parts does nothing.
 */
package com.syrotor.lite.engine;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.events.sender.EventReporter;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.system.logging.Logger;

import java.util.ArrayList;

/**
 * Carries out the API's calls on the running engine. The controller of an engine that has not
 * started does nothing.
 */
public final class Controller {
    /**
     * These three are null in the controller of an engine that has not started.
     */
    private final AppState appState;
    private final SystemServices system;
    private final EventReporter reporter;

    Controller(AppState appState, SystemServices system, EventReporter reporter) {
        this.appState = appState;
        this.system = system;
        this.reporter = reporter;
    }

    /**
     * Only the reporter is tested, because the idle controller is built with all three parts null.
     */
    private boolean started() {
        return reporter != null;
    }

    /**
     * Changes what later reports carry on the reporter's executor, where the events are built, so
     * that each report carries the state of the moment the app reported it.
     */
    private void inOrder(Runnable change) {
        // Changes are queued, not applied, so an event built before the change still carries the
        // earlier state.
        if (started()) {
            reporter.execute(change);
        }
    }

    /** Starts the zone. */
    public void startZone(String zone) {
        inOrder(() -> appState.setZone(zone));
    }

    /** Stops the zone. */
    public void stopZone() {
        // The empty string is also what AppState stores for a null zone, and the zone listeners
        // are still told of it.
        inOrder(() -> appState.setZone(""));
    }

    /** Sets the user class. */
    public void setUserClass(String userClass) {
        inOrder(() -> appState.setUserClass(userClass));
    }

    /** Clears the user class. */
    public void clearUserClass() {
        inOrder(() -> {
            appState.setUserClass("");
            // Clearing the user class also resets the system lifecycle, in the same queued step.
            system.getLifecycle().reset();
        });
    }

    /** Puts a user metadata entry. */
    public void putUserMetadata(String key, String value) {
        // Metadata goes straight to the transport, not through the executor, so it is not ordered
        // with queued zone or user class changes.
        if (started()) {
            try {
                system.getTransport().putUserMetadata(key, value);
            } catch (org.json.JSONException e) {
                // A JSONException is logged, not thrown, so the caller goes on.
                logError("bad metadata " + key, e);
            }
        }
    }

    /** Removes a user metadata entry. */
    public void removeUserMetadata(String key) {
        if (started()) {
            system.getTransport().removeUserMetadata(key);
        }
    }

    /** Clears the user metadata. */
    public void clearUserMetadata() {
        if (started()) {
            system.getTransport().clearUserMetadata();
        }
    }

    public void addMarker(String message, ArrayList frames) {
        // The time is read on the caller's thread before queueing, so the marker keeps the moment
        // of the call, not the moment the executor saves it.
        long now = DiagnosticsUtils.nowMillis();
        inOrder(() -> system.getModules().getMarkerStore().save(frames, message, now));
    }

    public void reportBug(String message, ArrayList frames) {
        if (started()) {
            reporter.sendBug(message, frames);
        }
    }

    public void reportException(Throwable error) {
        if (started()) {
            reporter.reportThrowable(error);
        }
    }

    public void reportCrash(Throwable error, Thread thread) {
        // The crash is handled on the executor after the changes queued before it.
        inOrder(() -> reporter.handleUncaught(error, thread));
    }

    /** Reports the kept script events, then uploads the queue, after the events reported before. */
    public void sendNow() {
        if (started()) {
            // The queue is flushed before pending events are sent; the two calls keep this order.
            reporter.flushQueue();
            reporter.sendPending();
        }
    }

    // The JavaScript bridge's names, on a started engine.

    public Logger getLogger() {
        return system.getLogger();
    }

    public EventReporter getEventReporter() {
        return reporter;
    }

    public void logError(String message, Throwable error) {
        // Logged at Basic level under the controller's class name as tag.
        system.getLogger().log(Controller.class.getName(), LogLevel.Basic, message, error);
    }
}
