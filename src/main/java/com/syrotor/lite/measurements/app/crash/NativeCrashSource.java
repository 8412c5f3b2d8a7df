/*
 * Sets up native crash capture for this process. The constructor creates a per-process folder
 * under the app's files dir, and on a device that is not an emulator, not rooted, not on an
 * unsupported ABI and not disabled, it loads the native library and passes it the folder path.
 * When backTraceJava runs, it collects the Java stack of the named thread and has the first event
 * sink build a JSON report. It appends that report to crash_json in the folder and then writes
 * device metadata there.
 */
package com.syrotor.lite.measurements.app.crash;

import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.threading.ThreadCpuSampler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class NativeCrashSource extends ThreadCpuSampler implements CrashFolderProvider {

    public static final String TAG = "NativeCrashSource";
    /**
     * Folder names take the form nativecrash_<pid>_<suffix>, so splitting on this separator puts
     * the pid at index 1.
     */
    public static final String DIR_NAME_SEPARATOR = "_";
    public static final int DIR_NAME_PROCESS_ID_INDEX = 1;
    private SystemServices mSystem;
    private MeasurementsSource mDevice;
    public String folderName;
    File filesDir = null;

    public NativeCrashSource(SystemServices systemServices, MeasurementsSource device) {
        mSystem = systemServices;
        // The name must exist before filesDir is built from it on the next line.
        folderName = buildFolderName();
        filesDir = new File(systemServices.getContext().getFilesDir(), folderName);
        // The result of mkdirs is ignored; a folder that already exists is fine.
        filesDir.mkdirs();
        mDevice = device;

        try {
            if (!device.isEmulator() && !device.isRooted() && !device.isUnsupportedAbi() && !device.isNativeCrashDisabled()) {
                systemServices.getNativeLibraryLoader().loadLibrary("libcrashreports");
                // Runs only after the library load succeeds, because this native method lives in
                // that library.
                setObjectNew(filesDir.getAbsolutePath());
            }
        } catch (Throwable e) {
            systemServices.getLogger().log(TAG, LogLevel.Basic, e.getMessage(), e);
        }

    }

    private String buildFolderName() {
        // With pid 1234 and a time of 1000000, 1000000 % 230286 is 78856, which gives
        // "nativecrash_1234_78856".
        return "nativecrash_" + String.valueOf(android.os.Process.myPid()) + "_" + String.valueOf(System.currentTimeMillis() % 230286L);
    }

    public static String getProcessIdFromFolder(String folderName) {
        String[] parts = folderName.split("_");
        // "nativecrash_1234_78856" gives "1234", and a name with no underscore gives "".
        return parts.length > 1 ? parts[1] : "";
    }

    private void writeMetaData() {
        try {
            mDevice.getMetadataWriter().writeCrashMetadata(filesDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public native int setObjectNew(String dirPath);

    public native void testCircle();

    public static native int doCrash(int code);

    /**
     * Takes the second space-separated token of id and drops its first and last characters, so
     * "1234 (main)" yields "main". An id with fewer than two tokens, or a token shorter than two
     * characters, throws.
     */
    private ArrayList getJStack(String id) {
        String name = id.split(" ")[1];
        name = name.substring(1, name.length() - 1);
        String appName = mSystem.getContext().getPackageName();
        Map<Thread, StackTraceElement[]> fullStack = Thread.getAllStackTraces();
        StackTraceElement[] ste = null;
        String target;
        // If the package name contains the extracted name, the main thread is searched for
        // instead.
        if (appName.contains(name)) {
            target = "main";
        } else {
            target = name;
        }

        // A break skips the update step, so ste keeps the matched stack; an exhausted loop leaves
        // it null. Matching uses containment, and the first hit in map order wins.
        for(Iterator iterator = fullStack.keySet().iterator(); iterator.hasNext(); ste = null) {
            Thread thread = (Thread)iterator.next();
            if (thread.getName().contains(target)) {
                ste = (StackTraceElement[])fullStack.get(thread);
                break;
            }
        }

        // No match falls back to the first thread whose name contains "main"; if there is still
        // none, the list returned is empty.
        if (ste == null) {
            for(Iterator iterator = fullStack.keySet().iterator(); iterator.hasNext(); ste = null) {
                Thread thread = (Thread)iterator.next();
                if (thread.getName().contains("main")) {
                    ste = (StackTraceElement[])fullStack.get(thread);
                    break;
                }
            }
        }

        ArrayList<String> ret = new ArrayList();
        if (ste != null) {
            StackTraceElement[] elements = ste;
            int length = ste.length;

            for(int i = 0; i < length; ++i) {
                StackTraceElement s = elements[i];
                // Each frame becomes a line such as "Cls::run (Cls.java:42)".
                ret.add(s.getClassName() + "::" + s.getMethodName() + " (" + s.getFileName() + ":" + s.getLineNumber() + ")");
            }
        }

        return ret;
    }

    protected void writeToFile(String json) {
        FileOutputStream stream = null;

        try {
            File file = new File(this.filesDir.getAbsolutePath(), "crash_json");
            // Append mode, so repeated reports add to the same crash_json file.
            stream = new FileOutputStream(file, true);
            stream.write(json.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    public void backTraceJava(String triggeredTid, String sPrevSignalHandler, boolean isThreadAttachedToJava) {
        this.mSystem.getLogger().log(TAG, LogLevel.Debug, "isThreadAttachedToJava = " + isThreadAttachedToJava);
        // A thread not attached to Java passes a null list to the report builder.
        ArrayList<String> contentLinesList = (ArrayList<String>) (isThreadAttachedToJava ? getJStack(triggeredTid) : null);
        // The cast assumes the first event sink is a CrashReportBuilder; otherwise it throws.
        String json = ((CrashReportBuilder) this.mEventSinks.get(0)).buildCrashReport(contentLinesList);
        this.mSystem.getLogger().log(TAG, LogLevel.Debug, "crash json: \n" + json);
        // The report is written before the metadata; a failure in either is only printed, not
        // thrown.
        this.writeToFile(json);
        this.writeMetaData();
    }

    @Override
    public String folderName() {
        return folderName;
    }
}
