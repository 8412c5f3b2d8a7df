package com.syrotor.lite.report;

import java.io.File;
import java.io.FilenameFilter;

/**
 This class is needed to signal to the File Store to
 exclude the files starting with the prefix
 */
final class ExcludePrefixFilter implements FilenameFilter {
    private String prefix;

    /**
     * Only the prefix is kept; the file store argument plays no part in matching.
     */
    ExcludePrefixFilter(ReportFileStore fileStore, String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // Case-sensitive test on the bare file name.
        return !name.startsWith(prefix);
    }
}
