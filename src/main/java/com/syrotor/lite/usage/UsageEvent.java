/*
 * A usage report with up to three optional sections: network traffic, CPU (battery) and app time.
 * It can be built from sensor values or rebuilt from the JSON it writes. Sentinel values decide
 * what buildJson writes: a null networkUsage omits the network section, a cpuJiffies of -1 omits
 * battery, and an activeTime of -1 omits applications. The JSON constructor sets those three to
 * their sentinels first and reads only the first element of each array, so a section that was
 * absent stays absent on a round trip.
 */
package com.syrotor.lite.usage;

import android.location.Location;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppPackageInfo;
import com.syrotor.lite.measurements.app.usage.TrafficSnapshot;
import com.syrotor.lite.report.BaseReport;
import com.syrotor.lite.report.GeoPoint;
import com.syrotor.lite.threading.JsonFailureException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsageEvent extends BaseReport {
    /**
     * -1 omits the battery section; any other value, including 0, is written.
     */
    private double cpuJiffies = -1;
	private TrafficSnapshot networkUsage = null;
    /**
     * Holds the same object as the inherited packageInfo. buildJson reads package fields from it
     * in every section it writes.
     */
    private AppPackageInfo appInfo = null;

    /**
     * Seconds, as NetworkUsageSensor divides milliseconds by 1000; -1 omits the applications
     * section.
     */
    private double activeTime = -1;
    private double engagementTime = -1;
    /**
     * Written as start_time in the network section. startTime, by contrast, feeds the battery and
     * applications sections.
     */
    private long networkStartTime = 0;
    private long startTime = 0;
    private int usageCount = 0;

    private boolean inBackground = false; 

    /**
     * The two constructors differ only in the location type passed to the base class, and both set
     * packageInfo and appInfo to the same value.
     */
    public UsageEvent(
    		double cpuJiffies,
    		TrafficSnapshot networkUsage,
    		AppPackageInfo appInfo,
    		double activeTime,
    		double engagementTime,
    		long startTime,
    		long networkStartTime,
    		int usageCount,
    		boolean inBackground,
    		Location location,
    		String userClass,
    		String zone) {
        super(location);

        this.packageInfo = appInfo;

        this.cpuJiffies = cpuJiffies;
        this.networkUsage = networkUsage;
        this.appInfo = appInfo;
        this.activeTime = activeTime;
        this.engagementTime = engagementTime;
        this.networkStartTime = networkStartTime;
        this.startTime = startTime;
        this.usageCount = usageCount;
        this.inBackground = inBackground;
        this.userClass = userClass;
        this.zone = zone;
    }
    
    public UsageEvent(
    		double cpuJiffies,
    		TrafficSnapshot networkUsage,
    		AppPackageInfo appInfo,
    		double activeTime,
    		double engagementTime,
    		long startTime,
    		long networkStartTime,
    		int usageCount,
    		boolean inBackground,
    		GeoPoint location,
    		String userClass,
    		String zone) {
        super(location);

        this.packageInfo = appInfo;

        this.cpuJiffies = cpuJiffies;
        this.networkUsage = networkUsage;
        this.appInfo = appInfo;
        this.activeTime = activeTime;
        this.engagementTime = engagementTime;
        this.networkStartTime = networkStartTime;
        this.startTime = startTime;
        this.usageCount = usageCount;
        this.inBackground = inBackground;
        this.userClass = userClass;
        this.zone = zone;
    }

	/**
	 * A JSONException inside a section that is present is rethrown as JsonFailureException. Fields
	 * whose section is absent keep their declared defaults.
	 */
	public UsageEvent(JSONObject json) {
		super(json);
        cpuJiffies = -1;
        networkUsage = null;
		activeTime = -1;
		engagementTime = -1;

		try {
			// Set battery usage
			if (json.has("battery")) {
				JSONArray batteryArray = json.getJSONArray("battery");
				if (batteryArray != null && batteryArray.length() > 0) {
					JSONObject firstObject = batteryArray.getJSONObject(0);
					// The applications section below may overwrite this startTime when it is
					// present.
					this.startTime = firstObject.getLong("start_time");
					JSONObject mJ = firstObject.getJSONObject("ma");
					// getDouble throws when cpu_jiffies is missing, which fails the whole parse.
					this.cpuJiffies = mJ.getDouble("cpu_jiffies");
				}
			}

            // Set network usage
            if (json.has("network")) {
                JSONArray network = json.getJSONArray("network");
                if (network != null && network.length() > 0) {
                    JSONObject firstObject = network.getJSONObject(0);
                    // The stored total goes into rx with tx 0, so buildJson writes the same amount
                    // back as their sum; 700 stays 700.
                    this.networkUsage = new TrafficSnapshot(firstObject.optLong("amount"), 0);
                    this.networkStartTime = firstObject.optLong(
                            "start_time",
                            this.networkStartTime);
                    this.inBackground = firstObject.optBoolean(
                            "background",
                            this.inBackground);
                }

            }

            if (json.has("applications")) {
                JSONArray applications = json.getJSONArray("applications");
                if (applications != null && applications.length() > 0) {
                    JSONObject firstObject = applications.optJSONObject(0);
                    // Read as the seconds that buildJson writes: 12.7 comes back as 12.7. A missing
                    // value gives -1, which omits the section again.
                    this.activeTime = firstObject.optDouble("active_time", -1);
                    this.engagementTime = firstObject.optDouble("engagement_time", -1);
                    this.startTime = firstObject.optLong("start_time", this.startTime);
                    this.usageCount = firstObject.optInt("num_of_usage", this.usageCount);
                }
            }

            // Uses whatever the base class holds in packageInfo, so buildJson reads the same
            // package data.
            this.appInfo = packageInfo;

        } catch (JSONException e) {
            throw new JsonFailureException("Failed to parse JSON for usage event", e);
        }
    }

	public final void setCpuJiffies(double cpuJiffies) {
		this.cpuJiffies = cpuJiffies;
	}

	public final void setUsageCount(int usageCount) {
		this.usageCount = usageCount;
	}

	public final void setNetworkUsage(TrafficSnapshot networkUsage) {
		this.networkUsage = networkUsage;
	}

	public final void setActiveTime(double activeTime) {
		this.activeTime = activeTime;
	}

	public final void setEngagementTime(double engagementTime) {
		this.engagementTime = engagementTime;
	}
    
    @Override
    public final JSONObject buildJson(boolean anonymize) throws JSONException {
        JSONObject json = super.buildJson(anonymize);
        
        JSONArray network = new JSONArray();

        if (networkUsage != null) {
            JSONObject networkObject = new JSONObject();
            // Writes the total of tx and rx; 500 rx and 60 tx give 560.
            networkObject.put(
                    "amount",
                    networkUsage.getTxBytes()
                    + networkUsage.getRxBytes());
            networkObject.put(
                    "timestamp",
                    DiagnosticsUtils.formatTimeMillis(
                            timestamp));
            networkObject.put("roaming_provider", "local network");
            // endtime is the wall-clock time of serialization, so two builds of the same event
            // differ.
            networkObject.put(
                    "endtime",
                    System.currentTimeMillis());
            networkObject.put("lifecycle_phase", appInfo.getLifecyclePhase());
            networkObject.put("PackageSignatureHash", appInfo.getSignatureHash());
            networkObject.put("PackageName", appInfo.getPackageName());
            networkObject.put("PackageVersionCode", appInfo.getVersionCode());
            networkObject.put("PackageVersion", appInfo.getPackageVersion());
            networkObject.put("active_network_minutes", 1);
            networkObject.put("background", this.inBackground);
            networkObject.put("data", false);
            networkObject.put("roaming", false);
            networkObject.put("start_time", this.networkStartTime);
            
            // Coordinates appear only when the base class holds a location.
            if (location != null) {
                networkObject.put("latitude", location.getLatitude());
                networkObject.put("longitude", location.getLongitude());
            }

            network.put(networkObject);
            json.put("network", network);
        }

        JSONArray battery = new JSONArray();
        JSONArray apps = new JSONArray();

        // Compared exactly with the -1 set by collectNetworkUsage or the JSON constructor. Any
        // other value, even a negative one, writes the section.
        if (this.cpuJiffies != -1) {
            // Whenever a CPU section is present, these battery fields are written with the fixed
            // values shown.
            json.put("battery_drop_levels", 0);
            json.put("battery_drop_time_ms", 0);
            json.put("battery_health", "good");

            JSONObject batteryObject = new JSONObject();
            batteryObject.put(
                    "timestamp",
                    DiagnosticsUtils.formatTimeMillis(
                            timestamp));

            JSONObject ma = new JSONObject();
            ma.put("cpu_jiffies", this.cpuJiffies);
            ma.put("cpu", 0);
            ma.put("total", 0);
            ma.put("wifi", 0);

            batteryObject.put("ma", ma);
            batteryObject.put("lifecycle_phase", appInfo.getLifecyclePhase());
            batteryObject.put("start_time", this.startTime);
            batteryObject.put("PackageSignatureHash", appInfo.getSignatureHash());
            batteryObject.put("PackageName", appInfo.getPackageName());
            batteryObject.put("PackageVersionCode", appInfo.getVersionCode());
            batteryObject.put("PackageVersion", appInfo.getPackageVersion());

            if (location != null) {
                batteryObject.put("latitude", location.getLatitude());
                batteryObject.put("longitude", location.getLongitude());
            }

            battery.put(batteryObject);
            json.put("battery", battery);
        }

        // Only activeTime decides whether this section appears; engagementTime is written even
        // when it is -1.
        if (activeTime != -1) {
            JSONObject app = new JSONObject();
            app.put("active_time", this.activeTime);
            app.put("engagement_time", this.engagementTime);
            app.put(
                    "timestamp",
                    DiagnosticsUtils.formatTimeMillis(
                            timestamp));
            app.put("num_of_usage", this.usageCount);
            app.put("num_of_usage_wifi", 0);
            app.put("num_of_usage_data", 0);
            app.put("roaming", false);
            app.put("roaming_provider", "local network");
            app.put(
                    "endtime",
                    System.currentTimeMillis());
            app.put("lifecycle_phase", appInfo.getLifecyclePhase());
            app.put("PackageSignatureHash", appInfo.getSignatureHash());
            app.put("PackageName", appInfo.getPackageName());
            app.put("PackageVersionCode", appInfo.getVersionCode());
            app.put("PackageVersion", appInfo.getPackageVersion());
            // Both this section and the battery section write the same startTime.
            app.put("start_time", this.startTime);

            if (location != null) {
                app.put("latitude", location.getLatitude());
                app.put("longitude", location.getLongitude());
            }
            apps.put(app);
            json.put("applications", apps);
        }

        return json;

    }

    @Override
	public final String getEventName() {
		return "usage";
	}

	public final double getCpuJiffies() {
		return cpuJiffies;
	}

	public final double getActiveTime() {
		return activeTime;
	}

	public final double getEngagementDuration() {
		return engagementTime;
	}

	public final int getUsageCount() {
		return usageCount;
	}

	public final TrafficSnapshot getNetworkUsageValue() {
		return networkUsage;
	}

	public final double getEngagementTime() {
		return engagementTime;
	}

	public final long getNetworkStartTime() {
		return networkStartTime;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final boolean isInBackground() {
		return inBackground;
	}
}
