/*
 * An event registry that also names the folder holding crash data.
 */
package com.syrotor.lite.measurements.app.crash;

import com.syrotor.lite.threading.EventRegistry;

public interface CrashFolderProvider extends EventRegistry {

    String folderName();

}
