/*
 * Persists each report before announcing it. enqueue serializes the report to JSON, writes it as a
 * one-entry file, then records it under its identifier and tells the listeners. sendNow walks the
 * files in sorted order, uploads each entry through Transport, deletes a file once it is done, and
 * tells listeners about each uploaded report still in the active map. fileLock keeps a read from
 * overlapping a write, and lastWrite holds the clock reading of the last write.
 */
package com.syrotor.lite.system;

import com.syrotor.lite.report.ReportFileStore;
import com.syrotor.lite.report.Reportable;
import com.syrotor.lite.system.logging.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The report queue. Each queued report's JSON is kept in its own file of a ReportFileStore, so it
 * survives the process; sendNow uploads the queue and removes what was received. Listeners are
 * told when a report of this run enters the queue and when it leaves it.
 */
public class ReportLifecycle {
    private static final String TAG = ReportLifecycle.class.getName();
    private static final String PREFIX = "report";
    private final SystemServices system;
    private final ReportFileStore store;
    private final List<SystemStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Reports queued by this instance, keyed by identifier; a file left from an earlier run
     * uploads without listener calls, because its identifier is not here.
     */
    private final Map<String, Reportable> active = new ConcurrentHashMap<>();
    private final Object fileLock = new Object();
    /**
     * The clock reading of the last file write; it is only read and written under fileLock.
     */
    private long lastWrite;

    public ReportLifecycle(SystemServices system, File dir) {
        this.system = system;
        dir.mkdirs();
        this.store = new ReportFileStore(dir.getAbsolutePath());
    }

    public void register(SystemStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Keeps the report's JSON on disk, then tells the listeners that it is queued.
     */
    public void enqueue(Reportable report) {
        // The JSON is taken once, here, so changes made to the report after enqueue don't reach
        // the file.
        JSONObject json = report.toJson(false);
        ArrayList<String> one = new ArrayList<>();
        one.add(json.toString());
        // The store names a file by its millisecond, process and thread: one write a millisecond
        // gives each report its own file, in the order they came, and sendNow reads none half written.
        synchronized (fileLock) {
            while (System.currentTimeMillis() <= lastWrite) {
                Thread.yield();
            }
            store.writeLogFile(PREFIX, new Date(), one);
            lastWrite = System.currentTimeMillis();
        }
        // Two reports with the same identifier share one entry, so only the later of them can be
        // deactivated.
        active.put(json.optString("identifier"), report);
        for (SystemStateListener listener : listeners) {
            listener.onActivated(report);
        }
    }

    public void reset() {
        // Only the listeners hear of a reset; the queued files and the active map stay as they
        // are.
        for (SystemStateListener listener : listeners) {
            listener.onReset();
        }
    }

    /**
     * Uploads the queued reports, oldest first, when the transport may send now. A beacon send is
     * one asked for at once; it goes the same way. A report that fails to upload stays queued, with
     * those after it.
     */
    public synchronized void sendNow(boolean beacon) {
        if (!system.getTransport().canSend()) {
            system.getLogger().log(TAG, LogLevel.Basic, "no usable network, reports stay queued");
            return;
        }
        List<String> files = store.listFilesWithPrefix(PREFIX);
        // Paths are sorted as strings, so the upload order follows the store's file names.
        Collections.sort(files);
        for (String path : files) {
            List<String> reports;
            synchronized (fileLock) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
                    reports = (List<String>) in.readObject();
                } catch (Exception e) {
                    system.getLogger().log(TAG, LogLevel.Basic, "dropping unreadable report " + path, e);
                    // An unreadable file is deleted so that it cannot stop the files after it on
                    // every call.
                    new File(path).delete();
                    continue;
                }
            }
            List<String> sent = new ArrayList<>();
            for (String report : reports) {
                try {
                    JSONObject json = new JSONObject(report);
                    if (!system.getTransport().upload(json)) {
                        // A refused upload ends the whole pass: this file and all later ones stay
                        // on disk for the next sendNow.
                        return;
                    }
                    sent.add(json.optString("identifier"));
                } catch (org.json.JSONException e) {
                    // An entry that isn't valid JSON is skipped; its file is still deleted below.
                    system.getLogger().log(TAG, LogLevel.Basic, "dropping unreadable report " + path, e);
                }
            }
            // Reached only when every entry of the file was uploaded or skipped.
            new File(path).delete();
            for (String identifier : sent) {
                // remove makes each report deactivate at most once, even if a later pass meets its
                // identifier again.
                Reportable report = active.remove(identifier);
                if (report != null) {
                    for (SystemStateListener listener : listeners) {
                        listener.onDeactivated(report);
                    }
                }
            }
        }
    }
}
