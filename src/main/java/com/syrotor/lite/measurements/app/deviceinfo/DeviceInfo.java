/*
 * Holds one snapshot of eight identifying values for a host app and device, set by the constructor
 * and never reassigned, since no method writes a field afterwards. isSameInfo compares two
 * snapshots field by field, and toJson turns one into a flat JSON object. Five getters expose part
 * of the fields, while deviceId, sdkVersion and virtualAppName are reachable only through
 * isSameInfo and toJson.
 */
package com.syrotor.lite.measurements.app.deviceinfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device information.
 *
 */
public final class DeviceInfo {

    private String hashedGcpid = null;

    private String packageName = null;

    private String packageVersion = null;

    private long packageSignatureHash = -1;

    private String os = null;

    private String deviceId = null;

    private String sdkVersion = null;
    
    private String virtualAppName = null;

    /**
     * The gcpid argument is stored in hashedGcpid exactly as given; no hashing happens here. The
     * -1 default of packageSignatureHash is always replaced by the argument.
     */
    public DeviceInfo(
        String gcpid, 
        String packageName_, 
        String packageVersion_, 
        long packageSignatureHash_,
        String os_, 
        String deviceId_, 
        String sdkVersion_, 
        String virtualAppName_) {

        hashedGcpid = gcpid;
        packageName = packageName_;
        packageVersion = packageVersion_;
        packageSignatureHash = packageSignatureHash_;
        os = os_;
        deviceId = deviceId_;
        sdkVersion = sdkVersion_;
        virtualAppName = virtualAppName_;
    }

    /**
     * Compares two DeviceInfo instaces. If both are intended to be the same
     * info and only appear as different instances, return true.
     * 
     */
    public static boolean isSameInfo(DeviceInfo info1, DeviceInfo info2) {
        // Every String field of info1 must be non-null, or its equals call throws
        // NullPointerException; a null argument throws as well. The signature hash is a primitive
        // and is compared with ==.
        return info1.hashedGcpid.equals(info2.hashedGcpid) &&
            info1.packageName.equals(info2.packageName) &&
            info1.packageVersion.equals(info2.packageVersion) &&
            info1.packageSignatureHash ==
                info2.packageSignatureHash &&
            info1.os.equals(info2.os) &&
            info1.sdkVersion.equals(info2.sdkVersion) &&
            info1.deviceId.equals(info2.deviceId) &&
            info1.virtualAppName.equals(info2.virtualAppName);
    }

    /**
     * Creates JSON representation.
     * 
     * @throws JSONException
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Keys mix naming styles and are emitted exactly as written. Under org.json's put, a null
        // value removes the key, so an unset field leaves no key rather than a JSON null.
        json.put("hashed_gcpid", hashedGcpid);
        json.put("PackageName", packageName);
        json.put("PackageVersion", packageVersion);
        json.put("PackageSignatureHash", packageSignatureHash);
        json.put("OS", os);
        json.put("deviceID", deviceId);
        json.put("sdkVersion", sdkVersion);
        json.put("virtual_app_name", virtualAppName);

        return json;
    }

    public final String getHashedGcpid() {
        return hashedGcpid;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getPackageVersion() {
        return packageVersion;
    }

    public final long getPackageSignatureHash() {
        return packageSignatureHash;
    }

    public final String getOs() {
        return os;
    }
}
