package com.syrotor.lite.system;

import com.syrotor.javascript.DiagnosticsUtils;

/**
 * Loads the SDK's native libraries, which ship as assets named "<library>.s_".
 */
public class ScriptRunner {
    private final SystemServices system;

    public ScriptRunner(SystemServices system) {
        this.system = system;
    }

    public void loadLibrary(String library) {
        if (!DiagnosticsUtils.loadNativeLibrary(system.getContext(), library, system.getAppKey())) {
            throw new UnsatisfiedLinkError("native library " + library + " is not in this app");
        }
    }
}
