/*
 * Builds a DeviceInfo by combining the package details from AppState, the device id and SDK
 * version from SystemServices, and the gcpId and os strings fixed at construction. collect can be
 * called repeatedly, and each call reads fresh values from both sources.
 */
package com.syrotor.lite.measurements.app.deviceinfo;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.AppPackageInfo;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;

/**
 * {@link DeviceInfoSource} implementation which collects all relevant deviceInfo
 * of the running application which includes its name, version, SDK version,
 * packageName etc.
 * 
 */
public class DeviceInfoCollector implements DeviceInfoSource {

    private static final String TAG = DeviceInfoCollector.class.getName();

    private SystemServices system = null;
    private String gcpId = null;
    private String os = null;
    private AppState appState = null;

    public DeviceInfoCollector(
        SystemServices system, 
        AppState appState, 
        String gcpId, 
        String os) {

        this.system = system;
        this.gcpId = gcpId;
        this.os = os;
        this.appState = appState;
    }

    /* (non-Javadoc)
     * @see
     * com.syrotor.lite.measurements.app.deviceinfo.DeviceInfoSource#collect()
     */
    @Override
    public final DeviceInfo collect() {

        // Stays null if any step below throws, so callers of collect must handle a null result.
        DeviceInfo deviceInfo = null;

        try {

            AppPackageInfo packageInfo = appState.getAppInfo();

            deviceInfo = new DeviceInfo(
                gcpId,
                packageInfo.getPackageName(),
                packageInfo.getPackageVersion(),
                packageInfo.getSignatureHash(),
                os,
                system.getDeviceId(),
                system.getSdkVersion(),
                packageInfo.getVirtualAppName());
        }
        catch (Throwable t) {
            // Any Throwable, errors included, is logged at Basic level under this class's tag and
            // swallowed instead of rethrown.
            system.getLogger()
                .log(TAG, LogLevel.Basic, "failed to get dev info", t);
        }

        return deviceInfo;
    }
}
