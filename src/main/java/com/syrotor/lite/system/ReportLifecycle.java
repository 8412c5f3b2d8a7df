package com.syrotor.lite.system;

import com.syrotor.lite.report.BaseReport;
import com.syrotor.lite.report.ReportFileStore;
import com.syrotor.lite.system.logging.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The report queue. Each queued report is kept in its own file of a ReportFileStore, so it
 * survives the process; sendNow uploads the queue and removes what was received.
 */
public class ReportLifecycle {
    private static final String TAG = ReportLifecycle.class.getName();
    private static final String PREFIX = "report";
    private final SystemServices system;
    private final ReportFileStore store;
    private final List<SystemStateListener> listeners = new CopyOnWriteArrayList<>();

    public ReportLifecycle(SystemServices system, File dir) {
        this.system = system;
        dir.mkdirs();
        this.store = new ReportFileStore(dir.getAbsolutePath());
    }

    public void register(SystemStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Keeps the report on disk, then tells the listeners that it is queued.
     */
    public void enqueue(BaseReport report) {
        ArrayList<BaseReport> one = new ArrayList<>();
        one.add(report);
        store.writeLogFile(PREFIX, new Date(), one);
        for (SystemStateListener listener : listeners) {
            listener.onActivated(report);
        }
    }

    public void report(BaseReport report) {
        enqueue(report);
    }

    public void submit(BaseReport report) {
        enqueue(report);
    }

    public void reset() {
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
            system.getStorage().log(TAG, LogLevel.Basic, "no usable network, reports stay queued");
            return;
        }
        List<String> files = store.listFilesWithPrefix(PREFIX);
        Collections.sort(files);
        for (String path : files) {
            List reports;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
                reports = (List) in.readObject();
            } catch (Exception e) {
                system.getStorage().log(TAG, LogLevel.Basic, "dropping unreadable report " + path, e);
                new File(path).delete();
                continue;
            }
            for (Object report : reports) {
                if (!system.getTransport().upload(((BaseReport) report).toJson(false))) {
                    return;
                }
            }
            new File(path).delete();
            for (Object report : reports) {
                for (SystemStateListener listener : listeners) {
                    listener.onDeactivated((BaseReport) report);
                }
            }
        }
    }
}
