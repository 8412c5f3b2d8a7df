/*
 * Delivers native crashes left on disk by earlier processes, and builds JSON reports for a stack
 * trace passed in. Construction binds the sender to the current process and registers it with the
 * scheduler. process() takes a cross-process lock and walks the "nativecrash" folders, skipping
 * any that belong to this process or to a process still alive. For each remaining folder it
 * rebuilds a NativeCrashReport from crash_json, crash_details, crash_metadata and an id file, then
 * enqueues it on the lifecycle. The folder's files are deleted only after a successful enqueue.
 * process() unregisters the sender after a pass or when the lock is busy, and buildCrashReport
 * unregisters it as well.
 */
package com.syrotor.lite.report.nativecrash;

import android.util.Base64;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.crash.CrashReportBuilder;
import com.syrotor.lite.measurements.app.crash.NativeCrashSource;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseSensor;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.ReportFileStore;
import com.syrotor.lite.system.SystemListener;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.threading.ProcessLock;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NativeCrashSender extends BaseSensor implements Event, CrashReportBuilder, SystemListener {
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    private String logTag = this.getClass().getCanonicalName();

    public NativeCrashSender(AppState appState, SystemServices system, MeasurementsSource measurements) {
        super(appState, system, measurements);
        this.bindProcess(appState.getProcess());
        // The registration lasts until buildCrashReport or process() unregisters the sender.
        system.getScheduler().register(this, 10);
    }

    @Override
    public final String buildCrashReport(ArrayList stackTrace) {
        // The sender leaves the scheduler before building, as process() also does at its end.
        this.system.getScheduler().unregister(this);
        // Built from the live stack with an empty report id.
        NativeCrashReport report = new NativeCrashReport(stackTrace, this.measurements, this.appState);
        this.decorate(report);
        // The metadata window starts one hour back: 3600000 ms = 60 × 60 × 1000.
        long from = DiagnosticsUtils.nowMillis() - 3600000L;
        HashMap metadata = this.system.getModules().getMetadataSource().getMetadata(-1, from);
        // This constructor lists no required keys, so the map is sent without "null" placeholders.
        report.setMetadata(metadata);
        // Unsanitized: stack frames are not encoded in base64.
        return report.toJson(false).toString();
    }

    @Override
    public final void process() {

            // Each folder found here is read as at most one crash report.
            List ncFolders = (new ReportFileStore(this.appState.getBaseDir())).listFilesWithPrefix("nativecrash");
            // The lock on "/syrotor/nativecrash" keeps two processes from reading and deleting the
            // same folders at once; if another holder has it, no folder is read in this pass.
            ProcessLock l = this.system.openProcessLock(this.appState.getBaseDir(), "/syrotor/nativecrash");
            if (l.tryAcquire()) {
                try {
                    Iterator i = ncFolders.iterator();

                    // Labelled so that the inner do-while can end the whole scan once the folders
                    // run out; each pass of this loop handles one folder.
                    folders:
                    while(true) {
                        String folder;
                        RandomAccessFile jsonf=null;
                        RandomAccessFile detailsf=null;
                        RandomAccessFile metadataf=null;
                        File file=null;
                        // Turns true only after a successful enqueue, and it alone decides whether
                        // the folder is deleted.
                        boolean sent = false;

                        // skip folders of this process and of processes that are still running
                        do {
                            if (!i.hasNext()) {
                                break folders;
                            }

                            // The process id comes from NativeCrashSource.getProcessIdFromFolder
                            // on the folder name; an existing /proc/<pid> entry counts as alive,
                            // so that folder waits for a later pass.
                            folder = (String)i.next();
                        } while(folder.contains(this.appState.getProcess().folderName()) || (new File("/proc/" + NativeCrashSource.getProcessIdFromFolder(new File(folder).getName()))).exists());

                        ReportFileStore store = new ReportFileStore(folder);
                        // The empty prefix lists every file in the folder.
                        List others = store.listFilesWithPrefix("");
                        // A folder with no files is deleted and not reported.
                        boolean empty = others.size() == 0;
                        if (empty) {
                            new File(folder).delete();
                            continue;
                        }

                        try {
                            // Mode "rw" creates crash_json or crash_details when absent, so a
                            // missing file reads as empty instead of throwing.
                            jsonf = new RandomAccessFile(folder + "/crash_json", "rw");
                            detailsf = new RandomAccessFile(folder + "/crash_details", "rw");
                            String json = "";

                            // crash_json lines are joined with no separators into json. The branch
                            // below runs once, at end of file, and leaves the loop by break or by
                            // an exception.
                            while(true) {
                                String line = jsonf.readLine();
                                if (line == null) {
                                    // Only the first line of crash_details is used.
                                    String details = detailsf.readLine();
                                    // crash_metadata is optional; without it the map stays empty,
                                    // and a JSON-restored report still outputs every listed key as
                                    // "null".
                                    File mdFile = new File(folder + "/crash_metadata");
                                    HashMap metadata = new HashMap();
                                    if (mdFile.exists()) {
                                        metadataf = new RandomAccessFile(folder + "/crash_metadata", "rw");

                                        String mdLine;
                                        while((mdLine = metadataf.readLine()) != null) {
                                            // Each line is split on ":" and only parts 0 and 1 are
                                            // kept. For example, "ram_state:low:x" stores
                                            // ram_state → "low", and a line with no ":" is
                                            // dropped. A repeated key keeps its last value.
                                            String[] arr = mdLine.split(":");
                                            if (arr.length > 1) {
                                                metadata.put(arr[0], arr[1]);
                                            }
                                        }
                                    }

                                    ReportFileStore crashStore = new ReportFileStore(folder);
                                    // The id file is whatever firstFileExcluding returns for
                                    // "crash". It is read whole and Base64-decoded with NO_WRAP
                                    // into the report id, using the platform charset.
                                    String crashFilePath = crashStore.firstFileExcluding("crash");
                                    file = new File(crashFilePath);
                                    NativeCrashReport crashReport;
                                    // Fewer than 4 characters of joined text, such as an empty
                                    // crash_json, counts as no JSON: the report starts from an
                                    // empty stack and gets decorate(). Longer text is parsed as a
                                    // JSONObject and restored through the JSON constructor without
                                    // decorate().
                                    if (json.length() < 4) {
                                        byte[] fileData = new byte[(int)file.length()];
                                        DataInputStream stream = new DataInputStream(new FileInputStream(file));
                                        stream.readFully(fileData);
                                        stream.close();
                                        byte[] decoded = Base64.decode(fileData, Base64.NO_WRAP);
                                        String reportId = new String(decoded);
                                        crashReport = new NativeCrashReport(new ArrayList(), reportId, this.measurements, this.appState);
                                        this.decorate(crashReport);
                                    } else {
                                        JSONObject details1 = new JSONObject(json);
                                        byte[] fileData = new byte[(int)file.length()];
                                        DataInputStream stream = new DataInputStream(new FileInputStream(file));
                                        stream.readFully(fileData);
                                        stream.close();
                                        byte[] decoded = Base64.decode(fileData, Base64.NO_WRAP);
                                        String reportId = new String(decoded);
                                        crashReport = new NativeCrashReport(details1, reportId);
                                    }

                                    int signum = 0;
                                    // Details fields are split on ":": signal number at 0, library
                                    // at 2, function at 3, address at 4. Field 1 is not read. For
                                    // example, "11:x:libx.so:f:0x10" gives SIGSEGV in libx.so,
                                    // function f, address 0x10. A missing details line, or one of
                                    // length 1 or less, leaves all signal fields null, and a
                                    // missing field leaves its own field null.
                                    if (details != null && details.length() > 1) {
                                        // copyOf also cuts any parts past the fifth, so
                                        // "11:x:libx.so:f:0x10:extra" loses "extra".
                                        String[] detailParts = Arrays.copyOf(details.split(":"), 5);

                                        try {
                                            // A non-numeric first field is logged and leaves
                                            // signum at 0, which maps to "UNKNOWN".
                                            signum = Integer.parseInt(detailParts[0]);
                                        } catch (Exception e) {
                                            this.system.getLogger().log(this.logTag, LogLevel.Basic, e.getMessage());
                                        }

                                        String head_lib = detailParts[2];
                                        String head_func = detailParts[3];
                                        String head_addr = detailParts[4];
                                        String signal1;
                                        // Maps Linux signal numbers to names; 0, negative numbers
                                        // and any number without a case here become "UNKNOWN".
                                        switch(signum) {
                                            case 1:
                                                signal1 = "SIGHUP";
                                                break;
                                            case 2:
                                                signal1 = "SIGINT";
                                                break;
                                            case 3:
                                                signal1 = "SIGQUIT";
                                                break;
                                            case 4:
                                                signal1 = "SIGILL";
                                                break;
                                            case 6:
                                                signal1 = "SIGABRT";
                                                break;
                                            case 7:
                                                signal1 = "SIGBUS";
                                                break;
                                            case 8:
                                                signal1 = "SIGFPE";
                                                break;
                                            case 9:
                                                signal1 = "SIGKILL";
                                                break;
                                            case 10:
                                                signal1 = "SIGUSR1";
                                                break;
                                            case 11:
                                                signal1 = "SIGSEGV";
                                                break;
                                            case 12:
                                                signal1 = "SIGUSR2";
                                                break;
                                            case 13:
                                                signal1 = "SIGPIPE";
                                                break;
                                            case 14:
                                                signal1 = "SIGALRM";
                                                break;
                                            case 15:
                                                signal1 = "SIGTERM";
                                                break;
                                            case 16:
                                                signal1 = "SIGSTKFLT";
                                                break;
                                            case 17:
                                                signal1 = "SIGCHLD";
                                                break;
                                            case 18:
                                                signal1 = "SIGCONT";
                                                break;
                                            case 19:
                                                signal1 = "SIGSTOP";
                                                break;
                                            case 20:
                                                signal1 = "SIGTSTP";
                                                break;
                                            case 21:
                                                signal1 = "SIGTTIN";
                                                break;
                                            case 22:
                                                signal1 = "SIGTTOU";
                                                break;
                                            case 23:
                                                signal1 = "SIGURG";
                                                break;
                                            case 24:
                                                signal1 = "SIGXCPU";
                                                break;
                                            case 25:
                                                signal1 = "SIGXFSZ";
                                                break;
                                            case 26:
                                                signal1 = "SIGVTALRM";
                                                break;
                                            case 27:
                                                signal1 = "SIGPROF";
                                                break;
                                            case 28:
                                                signal1 = "SIGWINCH";
                                                break;
                                            case 29:
                                                signal1 = "SIGIO";
                                                break;
                                            case 30:
                                                signal1 = "SIGPWR";
                                                break;
                                            default:
                                                signal1 = "UNKNOWN";
                                        }

                                        // These public fields feed buildJson's signal entries and
                                        // its details line.
                                        crashReport.signal = signal1;
                                        crashReport.signalNumber = signum;
                                        crashReport.stackHeadAddress = head_addr;
                                        crashReport.stackHeadLib = head_lib;
                                        crashReport.stackHeadFunc = head_func;
                                    }

                                    try {

                                            // appName is the current context's package name, read
                                            // when the crash is sent.
                                            crashReport.appName = this.system.getContext().getPackageName();

                                        crashReport.setMetadata(metadata);
                                        // Enqueuing is the hand-off; an exception here leaves sent
                                        // false, so the folder's files remain for a later pass.
                                        this.system.getLifecycle().enqueue(crashReport);
                                        sent = true;
                                        break;
                                    } catch (Exception e) {
                                        break;
                                    }
                                }

                                json = json + line;
                            }
                        } catch (Exception e) {
                            // an unreadable or unsent crash stays on disk
                        } finally {
                            // Each handle closes on its own, so one failed close does not keep the
                            // others open; close failures are only logged.
                            if (metadataf != null) {
                                try {
                                    metadataf.close();
                                } catch (Exception e) {
                                    this.system.getLogger().log(this.logTag, LogLevel.Basic, e.getMessage());
                                }
                            }

                            if (jsonf != null) {
                                try {
                                    jsonf.close();
                                } catch (Exception e) {
                                    this.system.getLogger().log(this.logTag, LogLevel.Basic, e.getMessage());
                                }
                            }

                            if (detailsf != null) {
                                try {
                                    detailsf.close();
                                } catch (Exception e) {
                                    this.system.getLogger().log(this.logTag, LogLevel.Basic, e.getMessage());
                                }
                            }
                        }

                        // An unsent crash keeps all of its files, and none of the deletes below
                        // run for it.
                        if (!sent) {
                            continue;
                        }

                        // Deletes the id file, the three crash_ files and then the folder.
                        // File.delete on a directory succeeds only when it is empty, so any other
                        // file keeps the folder.
                        if (file != null) {
                            file.delete();
                        }

                        (new File(folder + "/crash_json")).delete();
                        File f = new File(folder + "/crash_details");
                        if (f.exists()) {
                            f.delete();
                        }

                        f = new File(folder + "/crash_metadata");
                        if (f.exists()) {
                            f.delete();
                        }

                        (new File(folder)).delete();
                    }
                } finally {
                    // Runs even when a folder throws outside the inner catch, so the lock is freed
                    // and the sender leaves the scheduler after every pass that got the lock.
                    l.release();
                    this.system.getScheduler().unregister(this);
                }
            } else {
                // With the lock held elsewhere, no folders are read, but this sender still
                // unregisters.
                this.system.getScheduler().unregister(this);
            }

    }
}
