/*
 * Reads CPU time as text from procfs and turns it into numbers: the process total from
 * /proc/self/stat, the device total from the first line of /proc/stat, and a per-thread breakdown
 * from each entry under /proc/self/task. The process and thread paths share one parser, jiffies.
 * No state is kept, so every call reads the files afresh and calls may come in any order.
 */
package com.syrotor.lite.measurements.app;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads CPU time from /proc: this process's, its threads', and the whole device's, in jiffies
 * (USER_HZ, 100 a second).
 */
public final class CpuMonitor {
    private static final double JIFFIES_PER_SECOND = 100.0;

    /**
     * The CPU time this process has used, in seconds.
     */
    public double getCpuUsage() {
        // Converts at the fixed rate of 100 a second, so 250 jiffies become 2.5 seconds.
        return getProcessCpuTime() / JIFFIES_PER_SECOND;
    }

    /**
     * The user and system time this process has used.
     */
    public double getProcessCpuTime() {
        try {
            // The file holds one line; trim drops the trailing newline before parsing, and a read
            // failure surfaces as UncheckedIOException.
            return jiffies(new String(Files.readAllBytes(new File("/proc/self/stat").toPath())).trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The time all CPUs of the device have spent in every state, idle included.
     */
    public double getTotalCpuTime() {
        String[] fields;
        try {
            // The first line is the total over all CPUs; after the split, field 0 is its label,
            // which the loop below skips.
            fields = Files.readAllLines(new File("/proc/stat").toPath()).get(0).trim().split("\\s+");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        double total = 0;
        for (int i = 1; i < fields.length; i++) {
            // A line such as "cpu 10 0 5 100" sums to 115.
            total += Double.parseDouble(fields[i]);
        }
        return total;
    }

    /**
     * User plus system time of a /proc stat line of a process or thread.
     */
    private static double jiffies(String stat) {
        // Parsing starts after the last ')' because a name may itself hold spaces or parentheses;
        // the +2 skips the ')' and the space, so fields[0] is the state field.
        String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        // Counting from the state field, indices 11 and 12 are utime and stime.
        return Double.parseDouble(fields[11]) + Double.parseDouble(fields[12]);
    }

    /**
     * Each thread of this process that has used CPU, by name, with its user and system time in
     * jiffies. Null when /proc cannot be read.
     */
    public Map<String, Double> getSuspectedThreads() {
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) {
            return null;
        }
        Map<String, Double> threads = new HashMap<>();
        for (File task : tasks) {
            try {
                String stat = new String(Files.readAllBytes(new File(task, "stat").toPath())).trim();
                String name = stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')'));
                double jiffies = jiffies(stat);
                // Threads with no CPU time are left out, and threads that share a name are summed:
                // two threads named worker with 3 and 4 jiffies give worker=7.
                if (jiffies > 0) {
                    Double known = threads.get(name);
                    threads.put(name, known == null ? jiffies : known + jiffies);
                }
            } catch (IOException | RuntimeException e) {
                // the thread ended while it was read
            }
        }
        return threads;
    }
}
