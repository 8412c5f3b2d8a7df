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
    private String deviceIdentifier = null;
    private AppState appInfo = null;

    public DeviceInfoCollector(
        SystemServices system, 
        AppState appConfig, 
        String gcpId, 
        String deviceIdentifier) {

        this.system = system;
        this.gcpId = gcpId;
        this.deviceIdentifier = deviceIdentifier;
        this.appInfo = appConfig;
    }

    /* (non-Javadoc)
     * @see
     * com.syrotor.lite.measurements.app.deviceinfo.DeviceInfoSource#collect()
     */
    @Override
    public final DeviceInfo collect() {

        DeviceInfo deviceInfo = null;

        try {

            AppPackageInfo classAndSig = appInfo.getAppInfo();

            deviceInfo = new DeviceInfo(
                gcpId,
                classAndSig.getPackageName(),
                classAndSig.getPackageVersion(),
                classAndSig.getSignatureHash(),
                deviceIdentifier,
                system.getDeviceId(),
                system.getSdkVersion(),
                classAndSig.getVirtualAppName());
        }
        catch (Throwable t) {
            system.getLogger()
                .log(TAG, LogLevel.Basic, "failed to get dev info", t);
        }

        return deviceInfo;
    }
}
