/*
 * A thin wrapper that asks DiagnosticsUtils to load a library with the system's context and SDK
 * version, and turns a false answer into UnsatisfiedLinkError, the same error System.loadLibrary
 * throws.
 */
package com.syrotor.lite.system;

import com.syrotor.javascript.DiagnosticsUtils;

/**
 * Loads the SDK's native libraries, which ship as assets named "<library>.s_".
 */
public class NativeLibraryLoader {
    private final SystemServices system;

    public NativeLibraryLoader(SystemServices system) {
        this.system = system;
    }

    public void loadLibrary(String library) {
        if (!DiagnosticsUtils.loadNativeLibrary(system.getContext(), library, system.getSdkVersion())) {
            throw new UnsatisfiedLinkError("native library " + library + " is not in this app");
        }
    }
}
