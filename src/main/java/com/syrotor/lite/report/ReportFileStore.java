package com.syrotor.lite.report;

import com.syrotor.lite.threading.JsonFailureException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File Store stores serialized event lists as files in a directory
 */
public final class ReportFileStore {
    /**
     * Directory that holds the serialized files. Every path built here is this value, then "/",
     * then a file name.
     */
    private String dir;

    /**
     * Constructor
     *
     * @param dir used for serialize/deserialize events
     */
    public ReportFileStore(String dir) {
        this.dir = dir;
    }

    /**
     * Gets the first file in dir whose name does not start with the prefix
     *
     * @param prefix exclude
     * @return first file, or null when there is none
     */
    public final String firstFileExcluding(String prefix) {
        ArrayList result = new ArrayList();
        // Returns the absolute path of the first match in listFiles order, and that order is not
        // specified. A missing directory or no match gives null.
        File[] files = new File(dir).listFiles(new ExcludePrefixFilter(this, prefix));
        return files == null || files.length == 0 ? null : files[0].getAbsolutePath();
    }

    /**
     * Writes file to dir
     *
     * @param prefix     prefix of filename
     * @param timestamp  time of the log
     * @param collection list to serialize
     */
    public final void writeLogFile(String prefix, Date timestamp, ArrayList collection) {
        try {
            String timestampStr = String.format(Locale.US, "%tY_%tm_%td_%tH_%tM_%tS", timestamp, timestamp, timestamp, timestamp, timestamp, timestamp);
            // The name joins prefix, wall-clock millis, process id and thread id with underscores.
            // Writes from different processes or threads in the same millisecond therefore get
            // different names, and listFilesWithPrefix finds them again by the same prefix.
            // The whole list is written as one serialized object. Its elements must be
            // Serializable, or writeObject throws an IOException that is rethrown below, after
            // the file is closed.
            try (FileOutputStream out = new FileOutputStream(this.dir + "/" + prefix + "_" + System.currentTimeMillis() + "_" + android.os.Process.myPid() + "_" + android.os.Process.myTid());
                 ObjectOutputStream os = new ObjectOutputStream(out)) {
                os.writeObject(collection);
                os.flush();
            }
        } catch (FileNotFoundException e) {
            throw new JsonFailureException(String.format("Failed to open log file %s for writing", prefix), e);
        } catch (IOException e) {
            throw new JsonFailureException(String.format("Failed to open log file %s for writing", prefix), e);
        }
    }

    /**
     * Retrieves all files with a specific prefix
     *
     * @param prefix of filename
     * @return list of file
     */
    public final List listFilesWithPrefix(String prefix) {
        ArrayList result = new ArrayList();
        // Paths come back absolute and in listFiles order, without sorting. A missing directory
        // gives an empty list.
        File[] files = new File(dir).listFiles(new PrefixFilter(this, prefix));
        for (File file : files == null ? new File[0] : files) {
            result.add(file.getAbsolutePath());
        }
        return result;
    }
}
