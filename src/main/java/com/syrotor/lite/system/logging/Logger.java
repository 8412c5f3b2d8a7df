/*
 * Sends each line to the Android log, then appends a timestamped copy to a file when the output
 * folder exists. The log, logException and single-tag write entry points all go through the
 * private write, which uses the info level without a throwable and the error level with one. warn
 * and error skip that choice and use their own Android level. append is synchronized, so lines
 * from several threads do not interleave in the file.
 */
package com.syrotor.lite.system.logging;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import com.syrotor.javascript.DiagnosticsUtils;

/**
 * Writes the SDK's log lines to the Android log and, when the output folder exists, appends them
 * to appright.log in that folder.
 */
public class Logger {
    private final File logFile;

    public Logger(String outputDir) {
        // A null folder leaves logFile null, and every append then does nothing.
        this.logFile = outputDir == null ? null : new File(outputDir, "appright.log");
    }

    public void log(String tag, LogLevel level, String message) {
        write(tag, level, message, null);
    }

    public void log(String tag, LogLevel level, String message, Throwable error) {
        write(tag, level, message, error);
    }

    public void logException(String tag, LogLevel level, String message, Throwable error) {
        write(tag, level, message, error);
    }

    public void warn(String tag, LogLevel level, String message) {
        Log.w(tag, message);
        append(tag, level, message, null);
    }

    public void error(String tag, LogLevel level, String message) {
        Log.e(tag, message);
        append(tag, level, message, null);
    }

    public void write(LogLevel level, String message) {
        write("appright", level, message, null);
    }

    private void write(String tag, LogLevel level, String message, Throwable error) {
        if (error == null) {
            Log.i(tag, message);
        } else {
            Log.e(tag, message, error);
        }
        append(tag, level, message, error);
    }

    private synchronized void append(String tag, LogLevel level, String message, Throwable error) {
        // The folder is checked on every call, not once. Lines start reaching the file as soon as
        // the folder is created and stop if it is removed.
        if (logFile == null || !logFile.getParentFile().isDirectory()) {
            return;
        }
        // The file is opened in append mode for each line and closed after it. A line holds the
        // time, level, tag and message, then the throwable's text after a dash when there is one.
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(DiagnosticsUtils.nowIsoTimestamp() + " " + level + " " + tag + ": " + message
                    + (error == null ? "" : " - " + error) + "\n");
        } catch (IOException e) {
            // A write failure goes only to the Android log, so a logging call never throws to its
            // caller.
            Log.w(tag, "cannot write " + logFile, e);
        }
    }
}
