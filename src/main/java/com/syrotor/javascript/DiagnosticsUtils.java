package com.syrotor.javascript;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.threading.ThreadSnapshot;
import com.syrotor.lite.threading.hashing.StringHasher;

/**
 * Diagnostics utils
 */
public class DiagnosticsUtils {

    /**
     * Uses the path as the display name too, so getName and getFileName start from the same
     * string.
     */
    DiagnosticsUtils(String path, String version, int versionCode) {
        this(path, path, version, versionCode);
    }

    DiagnosticsUtils(String path, String name, String version, int versionCode) {
        this.path = path;
        this.name = name;
        this.version = version;
        this.versionCode = versionCode;
    }

    /**
     * Get the id name of the view
     * @param viewId view id
     * @param systemServices system services
     * @param appState  app state
     * @return extracted id
     */
    public static String getViewIdName(int viewId, SystemServices systemServices, AppState appState) {
        // Never returns null: View.NO_ID, or an id with neither a registered name nor a resource
        // name, yields "".
        String name = null;

        if (viewId != View.NO_ID) {
            // Names registered in the app state take priority over resource names.
            name = appState.getViewIdRegistry().getResourceName(viewId);

            if (name == null) {
                String names;
                try {
                    names = systemServices.getContext().getResources().getResourceName(viewId);
                } catch (Resources.NotFoundException e) {
                    // No resource names the id, as for one from View.generateViewId().
                    names = null;
                }
                if (names != null) {
                    // Resource names look like "package:id/entry"; for "app:id/login" this keeps
                    // "login". Any other shape gives no name.
                    String[] parts = names.split(":id/");
                    if (parts.length == 2) {
                        name = parts[1];
                    } else {
                        name = null;
                    }
                } else {
                    name = null;
                }
            }

            if (name == null) {
                name = "";
            }
        } else {
            name = "";
        }

        return name;
    }

    /**
     * Get the name of the current running process
     * @param systemServices system services
     * @return process name
     */
    public static String getProcessName(SystemServices systemServices) {
        return getCurrentProcessName(systemServices);
    }

    /**
     * Returns "" when no running process matches the pid or the lookup throws; the caller then
     * substitutes a pid-based text.
     */
    private static String findProcessName(SystemServices systemServices, int pid, ActivityManager activityManager) {
        String procname = "";
        try {

            for  ( ActivityManager.RunningAppProcessInfo pi : activityManager.getRunningAppProcesses()) {
                if (pi.pid == pid) {
                    procname = "Process " + pi.processName + " started";
                    break;

                }
            }
        } catch (Throwable e) {

        }
        return procname;
    }


    /**
     * Format a stack trace element
     * @param frame stack trace element
     * @return string of trace frame in meaningful format
     */
    public static String formatStackFrame(StackTraceElement frame) {
        // Example output: "a.B::run (B.java:42)". A missing file name prints as "null", and native
        // frames carry a negative line number.
        return frame.getClassName() + "::" + frame.getMethodName() + " (" + frame.getFileName() + ":" + frame.getLineNumber() + ")";
    }

    /**
     * Convert given date to string
     * @param date date
     * @return string representation of the date
     */
    public static String formatTimestamp(Date date) {
        return formatIsoTimestamp(date);
    }

    /**
     * Precondition: trace is not empty, otherwise get(-1) throws. Each pair is (index, time of the
     * next sample minus this one's). The last sample's delay runs up to runtime, clamped at
     * zero: values 10, 25, 40 with runtime 100 give (0,15), (1,15), (2,60).
     */
    private static ArrayList<Pair<Integer, Long>> computeDelays(ArrayList<ThreadSnapshot> trace, long runtime) {
        ArrayList<Pair<Integer, Long>> result = new ArrayList<Pair<Integer, Long>>(trace.size());
        ThreadSnapshot ts;
        int maxidx = trace.size() - 1;
        for (int i = 0; i < maxidx; i++) {
            ts = trace.get(i);
            long delta = trace.get(i + 1).time - ts.time;
            result.add(new Pair<Integer, Long>(i, delta));
        }
        ts = trace.get(maxidx);
        runtime = Math.max(runtime, ts.time);
        result.add(new Pair<>(maxidx, runtime - ts.time));
        return result;
    }

    /**
     * Convert long time milliseconds to date instance
     * @param time time milliseconds
     * @return date
     */
    public static Date toDate(long time) {
        return new Date(time);
    }

    /**
     * Parse iso 8601 format date string and make a date out of it
     * @param date date string
     * @return date instance
     * @throws ParseException
     */
    public static Date parseIsoDate(String date) throws ParseException {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Z expects offsets
        // like "+0200", the form formatIsoTimestamp writes, and Locale.US keeps the digits ASCII.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        return simpleDateFormat.parse(date);
    }

    /**
     * Add one day to given date
     * @param date date
     * @param days not used
     * @return new date
     */
    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance(Locale.ENGLISH);
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, 1);

        return c.getTime();
    }

    /**
     * Remove consecutive duplicates from list
     * @param list list
     * @return filtered list
     */
    public static List removeConsecutiveDuplicates(List list) {
        // A null list gives null. Each element is compared through equals with the last one kept,
        // so [a, a, b, a] becomes [a, b, a].
        List result = null;
        if (list == null) {
            result = null;
        } else {
            result = new LinkedList();
            for (Object e : list) {
                if (result.size() == 0) {
                    result.add(e);
                } else {
                    Object last = result.get(result.size() - 1);
                    if (!last.equals(e)) {
                        result.add(e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Find views
     * @param root viewgroup
     * @param type view type
     * @return set of views from root
     */
    public static Set findViews(ViewGroup root, Class type) {
        // The root itself is not tested. Matches include subclasses of type and descendants at any
        // depth.
        Set vs = new HashSet();
        collectViews(root, type, vs);
        return vs;
    }

    /**
     * Transforms the stackSamples to Json format.
     *
     * @param hashstacks a truth value indicating if the stack frames should be
     *                   replaced by their hash
     * @param stackSamples    the stack sample data collected
     * @param runTime    the runtime of the collection from stack sampling
     * @param topStackCount the number of stacks with the longest delays included in the result
     * @return the Json representation of the data
     * @throws JSONException
     */
    public static JSONArray buildStackSamplesJson(boolean hashstacks, ArrayList<ThreadSnapshot> stackSamples, long runTime, int topStackCount) throws JSONException {
        // Returns null, not an empty array, when there are no samples. computeDelays yields one
        // delay per sample, so delayCount equals the sample count.
        JSONArray stacks = null;
        if (stackSamples != null && !stackSamples.isEmpty()) {
            stacks = new JSONArray();

            // First compute the delays between stack samples. So that we can sort them and take top N to be included
            ArrayList<Pair<Integer, Long>> delays = computeDelays(stackSamples, runTime);
            final int delayCount = delays.size();
            // A non-positive count, or one covering every sample, keeps all samples in their
            // original order.
            if ((topStackCount <= 0) || (topStackCount >= delayCount)) {
                for (int i = 0; i < stackSamples.size(); i++) {
                    Pair<Integer, Long> elt = delays.get(i);
                    long firstTime = elt.second;
                    // Include all stacks
                    appendSampleJson(hashstacks, firstTime, stacks, i + 1, stackSamples.get(i));
                }
            } else {
                // Sort the delays array
                sortTopDelays(topStackCount, delays);
                // After sortTopDelays, the first topStackCount pairs hold the largest delays,
                // largest first. Each pair keeps its original sample index.
                for (int i = 0; i < topStackCount; i++) {
                    Pair<Integer, Long> elt = delays.get(i);
                    int idx = elt.first;
                    long firstTime = elt.second;
                    // Include the i-th top stack
                    appendSampleJson(hashstacks, firstTime, stacks, idx + 1, stackSamples.get(idx));
                }
            }
        }
        return stacks;
    }

    /**
     * Runs topStackCount bubble passes from the end, each carrying the largest remaining delay
     * forward, so only the leading topStackCount slots end up sorted. Delays 5, 9, 2, 7 with a
     * count of 2 become 9, 7, 5, 2. The strict comparison keeps equal delays in index order.
     */
    private static void sortTopDelays(int topStackCount, ArrayList<Pair<Integer, Long>> delays) {
        final int delayCount = delays.size();
        for (int i = 0; i < topStackCount; i++) {
            for (int j = delayCount - 1; j > 0; j--) {
                Pair<Integer, Long> elt1 = delays.get(j);
                Pair<Integer, Long> elt2 = delays.get(j - 1);
                if (elt1.second > elt2.second) {
                    delays.set(j, elt2);
                    delays.set(j - 1, elt1);
                }
            }
        }
    }


    /**
     * Convert map to json object
     * @param map map
     * @return json object
     * @throws JSONException
     */
    public static JSONObject mapToJson(Map map) throws JSONException {
        // A null map gives an empty object. Keys must be Strings and values Lists of Strings, or
        // the casts throw ClassCastException.
        JSONObject result = null;
        if (map == null) {
            result = new JSONObject();
        } else {
            Set keys = map.keySet();
            result = new JSONObject();
            for (Object k : keys) {
                result.put((String) k, toJsonArray((List) map.get(k)));
            }
        }
        return result;
    }

    private static void collectViews(ViewGroup root, Class type, Set vs) {
        // Depth first. A matching ViewGroup is still searched for matching children.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (type.isInstance(v))
                vs.add(v);
            if (v instanceof ViewGroup)
                collectViews((ViewGroup) v, type, vs);
        }
    }

    /**
     * Appends to result each snapshot that differs from the last snapshot kept, not merely from
     * the one before it. Stacks of different lengths always differ. Equal lengths are compared as
     * text on at most their top four frames, so two empty stacks count as equal. A null list
     * leaves result unchanged.
     */
    public static void filterDistinctStacks(List<ThreadSnapshot> allStacks, ArrayList<ThreadSnapshot> result) {
        if (allStacks != null) {
            StackTraceElement[] lastStack = null;

            for (ThreadSnapshot snapshot : allStacks) {
                final StackTraceElement[] stack = snapshot.stackTrace;

                boolean shouldAdd = false;
                if (lastStack != null) {
                    final boolean sameSize = (lastStack.length == stack.length);
                    if (sameSize) {
                        // Check only top 4 frames of the stack for uniqueness
                        final int limit = 4;
                        int len = (lastStack.length < 4) ? lastStack.length : limit;
                        boolean isDistinct = false;
                        for (int i = 0; i < limit && i < len; i++) {
                            if (!lastStack[i].toString().equals(stack[i].toString())) {
                                isDistinct = true;
                                break;
                            }
                        }
                        if (!isDistinct) {
                            // filter this stack
                            shouldAdd = false;
                        } else {
                            // a distinct stack
                            shouldAdd = true;
                        }
                    } else {
                        // different size, so it can't be the same stack
                        shouldAdd = true;
                    }
                } else {
                    // first item
                    shouldAdd = true;
                }
                if (shouldAdd) {
                    lastStack = snapshot.stackTrace;
                    result.add(snapshot);
                }
            }
        }
    }

    /**
     * Writes one object holding the 1-based sample index as "order", the frames (hashed when
     * hashstacks is set) as "stack", the thread state name and the delay.
     */
    private static void appendSampleJson(boolean hashstacks, long firstTime, JSONArray stacks, int idx, ThreadSnapshot sample)
            throws JSONException {
        final StackTraceElement[] stack = sample.stackTrace;
        JSONArray stack2 = new JSONArray();
        for (StackTraceElement e : stack) {
            final String item = formatStackFrame(e);
            if (hashstacks) {
                final String hash = StringHasher.hash(item);
                stack2.put(hash);
            } else {
                stack2.put(item);
            }
        }
        JSONObject jsonStack = new JSONObject();
        jsonStack.put("order", idx);
        jsonStack.put("stack", stack2);
        jsonStack.put("state", sample.state.name());
        jsonStack.put("delay", firstTime);
        stacks.put(jsonStack);
    }

    /**
     * Check if network is available
     *
     * @param ctx application context
     * @return true if available, otherwise false
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    /**
     * Check if there is a network in roaming mode
     * @param ctx context
     * @return true if roaming is active, otherwise false
     */
    public static boolean isRoaming(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.isNetworkRoaming();
    }

    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ni.isConnected();
    }


    /**
     * Check if the permission is granted
     *
     * @param context    context
     * @param permission permission to check
     * @return true if granted, otherwise false
     */
    public static boolean hasPermission(Context context, String permission) {
        // A null context or permission reports not granted instead of throwing.
        return context != null && permission != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Extracts the native library from the assets when needed, records its version and loads it
    public static boolean loadNativeLibrary(Context context, String libname, String version) {
        // The version is recorded only when extraction succeeded and the version is not empty.
        // Returns false without loading when extraction fails. Errors from System.load propagate.
        String path = extractNativeLibrary(context, libname, version);
        if (path != null) {
            int size = (version).length();
            if (size > 0) {
                writeNativeVersion(context, version, libname);
            }
        }
        if (path == null) {
            return false;
        } else {
            // System.load needs an absolute path, and a path under the files directory is one.
            System.load(path);
            return true;
        }
    }

    /**
     * Check if both dates fall on the same day
     * @param date first date
     * @param other second date
     * @return true if year, month and day of month are equal
     */
    public static boolean isSameDay(Date date, Date other) {
        // Fields are taken in the default time zone, so two instants close in time but on either
        // side of local midnight differ.
        return date.getYear() == other.getYear() && date.getMonth() == other.getMonth()
                && date.getDate() == other.getDate();
    }

    /**
     * Parse iso 8601 format date string into milliseconds
     * @param date date string
     * @return time milliseconds
     * @throws ParseException
     */
    public static long parseIsoTimeMillis(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date).getTime();
    }

    /**
     * Convert time milliseconds to string, 0 stays "0"
     * @param time time milliseconds
     * @return string representation of the time
     */
    public static String formatTimeMillis(long time) {
        // Zero is kept as "0" instead of becoming the epoch timestamp.
        return time == 0L ? "0" : formatIsoTimestamp(toDate(time));
    }

    public static synchronized long nowMillis() {
        Calendar c = Calendar.getInstance(Locale.ENGLISH);
        return c.getTimeInMillis();
    }

    public static String nowIsoTimestamp() {
        return formatIsoTimestamp(new Date());
    }

    private static String extractNativeLibrary(Context context, String libname, String ver) {

        java.io.File libfile = new File(context.getFilesDir(), libname + ".so");
        // Extract file if it doesn't exist, no version is given or a different version was recorded
        if (!libfile.exists()|| !readNativeVersion(context,libname).equals(ver) || ver.length()==0) {
            try {
                // The old file is removed before the asset "<libname>.s_" is copied over as
                // "<libname>.so". An empty version always reaches this point, so an unversioned
                // library is recopied on every load.
                if (libfile.exists()) libfile.delete();
                InputStream in = context.getAssets().open(libname+".s_");
                try {
                    OutputStream out = new FileOutputStream(libfile);
                    try {
                        byte buf[] = new byte[4096];
                        // read returns -1 at end of stream, which ends the copy.
                        for (int len = in.read(buf); len > 0; len = in.read(buf)) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Any I/O failure reports null, so the caller does not load.
                return null;
            }
        }
        return libfile.getPath();
    }

    private static File getNativeVersionFile(Context context, String libname) {
        return new File(context.getFilesDir(), "native_version_" + libname);
    }

    private static String readNativeVersion(Context context, String libname) {
        File vfile = getNativeVersionFile(context,libname);
        // A missing, empty or unreadable version file reads as "", which never matches a non-empty
        // version and so forces extraction.
        if (!vfile.exists()) return "";
        String nativeVersion="";
        try {
            Scanner scanner = new Scanner(vfile);
            try {
                nativeVersion = scanner.nextLine();
            } finally {
                scanner.close();
            }
        } catch (IOException|NoSuchElementException ex) {}
        return nativeVersion;
    }

    private static void writeNativeVersion(Context context, String ver, String libname) {
        File vfile = getNativeVersionFile(context, libname);
        // Write failures are ignored. The next load then finds no matching version and extracts
        // again.
        if (vfile.exists()) vfile.delete();
        try {
            Writer writer = new FileWriter(vfile);
            try {
                writer.write(ver);
            } finally {
                writer.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Builds a description of the current process
     */
    private static String getCurrentProcessName(SystemServices systemServices)
    {
        // Falls back to the pid when no process name is found, and to a fixed text if even that
        // lookup throws.
        String procname = "";
        try {
            int pid = android.os.Process.myPid();


            ActivityManager am = (ActivityManager) systemServices.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            procname=findProcessName(systemServices,pid,am);
            if (procname.isEmpty()) {
                procname = "Process pid-" + pid + " started";
            }
        } catch (Throwable e) {
            procname = "Process undefined";
        }
        return procname;
    }


    // Private static helping methods
    private static String formatIsoTimestamp(Date date) {
        // Uses the default time zone and a numeric offset without a colon, such as "+0200",
        // matching the Z pattern in parseIsoDate.
        return String.format(Locale.US, "%tY-%tm-%tdT%tH:%tM:%tS%tz", date, date, date, date, date, date, date);
    }

    /**
     * truncates the date into its day part. i.e it removes the time.
     *
     * @return a new instance of Date that represents the day (utc).
     */
    public static Date truncateToUtcDay(java.util.Date date) {

        // Midnight in UTC, whatever the device zone: 01:00 local at UTC+2 is 23:00 UTC, so the
        // result is the previous day's UTC midnight.
        Calendar c = Calendar.getInstance(Locale.ENGLISH);
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(date.getTime());

        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);

        Date result = new Date(c.getTimeInMillis());

        return result;

    }

    /**
     * truncates the date into its day part. i.e it removes the time.
     *
     * @return a new instance of Date that represents the day (local timezone).
     */
    public static Date truncateToLocalDay(java.util.Date date) {

        // Works on a copy without the milliseconds, so the caller's Date is left unchanged.
        // Fields are set in the default time zone.
        Date result = new java.util.Date(date.getTime() - Math.floorMod(date.getTime(), 1000L));

        result.setSeconds(0);
        result.setMinutes(0);
        result.setHours(0);

        return result;
    }

    private static JSONArray toJsonArray(List list) {
        // A null list gives an empty array. Non-String elements make the cast throw.
        JSONArray itemsArray=null;
        if (list == null) {
            itemsArray = new JSONArray();
        } else {
            itemsArray = new JSONArray();
            for (Object user : list) {
                String u = (String) user;
                itemsArray.put(u);
            }
        }
        return itemsArray;
    }

    /**
     * Keys read "<name>, State:<STATE>", with the main thread renamed and unnamed threads given
     * "Thread #<id>". Threads that end up with the same key share one list, their frames appended
     * one after another.
     */
    public static Map getThreadStacks(long mainThreadId) {
        Map result = new HashMap();
        Map tss = Thread.getAllStackTraces();
        Set threads = tss.keySet();
        for (Object o : threads) {
            Thread th = (Thread) o;
            String name = "";
            if (th == null) {
                name = "";
            } else {
                name = th.getName();
                if (th.getId() == mainThreadId) {
                    name = "Main Thread";
                }
                if (name == null || name.length() == 0) {
                    name = "Thread #" + th.getId();
                }
                name += ", State:" + th.getState().toString();
            }

            if (result.containsKey(name) == false) {
                result.put(name, new ArrayList());
            }
            List frames = (List) result.get(name);

            StackTraceElement[] stack = (StackTraceElement[]) tss.get(th);
            for (StackTraceElement frame : stack) {
                frames.add(formatStackFrame(frame));
            }

        }
        return result;
    }

    private String path;
    private String name;
    private String version;
    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        // Keeps the text after the last separator: "js/app.js" becomes "app.js". A path without a
        // separator is returned whole.
        return path.contains(File.separator) ?
                path.substring(path.lastIndexOf(File.separator)+1,path.length()):path;
    }
}
