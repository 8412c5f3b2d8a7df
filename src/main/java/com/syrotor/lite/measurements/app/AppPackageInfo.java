/*
 * Keeps the app's account, lifecycle phase, package name, version name and code, signature hash
 * and virtual app name, read once through the package manager by of and then only read back. The
 * fields are final strings and longs, so an instance cannot change after construction.
 */
package com.syrotor.lite.measurements.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;

/**
 * The app's package facts and the account and phase it was started with, as reports carry them.
 */
public final class AppPackageInfo implements Serializable {
    private final String accountId;
    private final String lifecyclePhase;
    private final String packageVersion;
    /**
     * The hash of the first signing certificate, or 0 when there is none or the package is not
     * found.
     */
    private final long signatureHash;
    private final String packageName;
    private final long versionCode;
    private final String virtualAppName;

    public AppPackageInfo(String accountId, String lifecyclePhase, String packageVersion, long signatureHash,
                          String packageName, long versionCode, String virtualAppName) {
        this.accountId = accountId;
        this.lifecyclePhase = lifecyclePhase;
        this.packageVersion = packageVersion;
        this.signatureHash = signatureHash;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.virtualAppName = virtualAppName;
    }

    /**
     * Reads version and signing certificate from the package manager.
     */
    public static AppPackageInfo of(Context context, String accountId, String lifecyclePhase, String virtualAppName) {
        String name = context.getPackageName();
        try {
            // GET_SIGNATURES asks the package manager to fill info.signatures, which the hash line
            // reads.
            PackageInfo info = context.getPackageManager().getPackageInfo(name, PackageManager.GET_SIGNATURES);
            // Signature.hashCode gives an int that is widened to long; with a null or empty
            // signature array the hash is 0.
            long hash = info.signatures != null && info.signatures.length > 0 ? info.signatures[0].hashCode() : 0L;
            // A null version name is stored as an empty string, so getPackageVersion never returns
            // null from this path.
            return new AppPackageInfo(accountId, lifecyclePhase, info.versionName == null ? "" : info.versionName, hash, name,
                    info.getLongVersionCode(), virtualAppName);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package manager does not know the name, the version is empty and hash and
            // version code are 0, while the package name is kept.
            return new AppPackageInfo(accountId, lifecyclePhase, "", 0L, name, 0L, virtualAppName);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public String getLifecyclePhase() {
        return lifecyclePhase;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public long getSignatureHash() {
        return signatureHash;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVirtualAppName() {
        return virtualAppName;
    }
}
