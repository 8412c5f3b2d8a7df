package com.syrotor.lite.measurements.app.installation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;

/**
 * It collects interested information about who installed the particular app.
 *
 */
public class InstallationSourceProvider {

    /**
     * The android application context to take the information from.
     */
    private Context context = null;

    /**
     * The {@code SystemServices} instance used to retrieve system completed
     * informations from.
     */
    private SystemServices system = null;

    /**
     * An instance of class {@code AppState} to obtain it's information.
     */
    private AppState appState = null;

    /**
     * Constructor of {@link InstallationSourceProvider} class.
     *
     * @param context
     *            the android context of the application to do the
     *            work in.
     * @param system
     *            the {@link SystemServices} instance to retrieve
     *            completed system information from.
     * @param appState
     *            the application state instance.
     */
    public InstallationSourceProvider(Context context, 
                                      SystemServices system, 
                                      AppState appState) {
        this.context = context;
        this.system = system;
        this.appState = appState;

    }

    /**
     * Gets the application's official name.
     *
     * @param context
     *            the android context to do the specific work in.
     *
     * @return the Application label as String instance or an empty string
     *         in case of failure.
     */
    private String getAppLabel(Context context) {

        // Stays empty unless the application info is found.
        String packageDisplayName = "";
        PackageManager pm = context.getPackageManager();

        try {

            ApplicationInfo ai =
                pm.getApplicationInfo(context.getPackageName(), 0);

            // The label is converted with toString and then logged for debugging.
            if (ai != null) {
                packageDisplayName = pm.getApplicationLabel(ai).toString();
                system.getLogger().log(
                    "PackageInstallationSource",
                    LogLevel.Debug,
                    "found hosting application packageDisplayName: " +
                        packageDisplayName);
            }

        } catch (PackageManager.NameNotFoundException ex) {
            // A missing package is only logged at Basic level, and the empty label is still
            // returned.
            system.getLogger().log(                
                "PackageInstallationSource",
                LogLevel.Basic,
                "cannot find application info for package with name: "
                    + context.getPackageName(),
                ex);
        }

        return packageDisplayName;
    }

    /**
     * Creates the installation source of the current package.
     *
     * @return the source of installation of the current package as
     *         {@code InstallationSource} instance or null if there is no
     *         context.
     */
    public InstallationSource getInstallationSource() {

        // Without a context no label can be read, so null is returned instead of a partial record.
        if (context == null) {
            return null;
        }

        return new InstallationSource(system.getSdkVersion(),
            getAppLabel(context), "install", appState.getAppInfo());
    }
}
