package com.syrotor.lite.measurements.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the CPU time of this process's threads from /proc.
 */
public final class CpuMonitor {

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
                String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
                double jiffies = Double.parseDouble(fields[11]) + Double.parseDouble(fields[12]);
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
