package com.syrotor.lite.report;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is needed to signal to the File Store to
 * catch all the files with this prefix
 */
final class PrefixFilter implements FilenameFilter{
    private String prefix;

    PrefixFilter(ReportFileStore fileStore, String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // Case-sensitive match on the bare file name, not its directory path.
        return name.startsWith(prefix);
    }
}
