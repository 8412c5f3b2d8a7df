/*
 * Gathers a snapshot of device state for diagnostics: display size, density and rotation,
 * brightness settings, radio and connectivity states, Java and native heap figures, values read
 * through getprop, RAM fill from /proc/meminfo, battery state, root indicators and runtime
 * version. getMetadata builds a DeviceMetadata from the getters, writeCrashMetadata appends many
 * of the same values as key:value lines to a file, and getOrientation maps the current rotation.
 * Several radio getters check a permission first and return null when it is missing or a lookup
 * throws, so callers get a three-state Boolean rather than an exception. Battery values live in
 * static fields shared by all instances, and the constructor registers a receiver that holds this
 * collector.
 */
package com.syrotor.lite.measurements.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Locale;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;

public final class DeviceMetadataCollector implements DeviceMetadataProvider {
	private Context context;
	private SystemServices liteSystem;
	/**
	 * Fetched once from the application context; each display getter returns -1 or "unknown" when
	 * it is null instead of touching the display.
	 */
	private WindowManager windowManager;


	//Battery logic
	static int batteryLevel;
	/**
	 * Static, so every instance shares one battery level and charging flag; getBatteryState reads
	 * only these fields and never queries the battery itself.
	 */
	static boolean charging;

	public DeviceMetadataCollector(Context context, SystemServices services) {
		this.context = context;
		this.liteSystem = services;
		this.windowManager = (WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		// Register batteryReceiver to receive intent broadcasts of ACTION_BATTERY_CHANGED:
		IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery intent right away as well as later changes.
		context.registerReceiver(batteryReceiver, batteryIntentFilter);
	}

	/**
	 * Built in a field initializer with a reference to this collector; Java runs field
	 * initializers before the constructor body, so it is already non-null when the constructor
	 * registers it.
	 */
	private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);


	/**
	 * Checks the permission for this process id and the app's own uid; any state other than
	 * PERMISSION_GRANTED gives false.
	 */
	private synchronized boolean hasPermission(final String permission) {
		final int pid = android.os.Process.myPid();
		final int uid = this.context.getApplicationInfo().uid;

		int permState = this.context.getApplicationContext().checkPermission(permission, pid, uid);

		switch (permState) {
			case PackageManager.PERMISSION_GRANTED:
				return true;
			default:
				return false;
		}
	}


	private NetworkInfo getNetworkInfo(final int type) {

		// Null when ACCESS_NETWORK_STATE is missing or the lookup throws; because the return sits
		// in finally, a caught exception is only logged and never reaches the caller. The type
		// argument is a ConnectivityManager TYPE_* constant, here TYPE_WIFI or TYPE_MOBILE.
		if (hasPermission(ACCESS_NETWORK_STATE) != true)
			return null;

		NetworkInfo networkInfo = null;

		try {
			final ConnectivityManager cm =
					(ConnectivityManager) this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = cm.getNetworkInfo(type);

		} catch (Exception ex) {
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "error in getting network info. returning null", ex);
			networkInfo = null;
		} finally {
			return networkInfo;
		}
	}


	/**
	 * Runs the getprop shell command and returns only the first line of its output. An IOException
	 * from starting or reading yields "", while a process that prints nothing makes readLine
	 * return null, so callers can receive either. The process is destroyed after the reader has
	 * been closed.
	 */
	private String getSystemProperty(String name) {
		String r_val = "";

		try {
			Process p = Runtime.getRuntime().exec("getprop " + name);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				r_val = br.readLine();
			} finally {
				p.destroy();
			}
		} catch (IOException e) {
			liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Basic, "Failed to get propert value for " + name, e);
		}

		return r_val;
	}


	/**
	 * Returns the number on the first line of /proc/meminfo, or on the second when getAvailable is
	 * true; on Linux these are MemTotal and MemFree, in kB. The text after the first space is
	 * split on single spaces and the empty tokens left by the padding are skipped: for "MemTotal:
	 * 3891520 kB" several "" tokens come first, then "3891520", which is returned. An IOException
	 * gives "".
	 */
	private String readMemInfoField(boolean getAvailable) {
		String r_val = "";
		RandomAccessFile reader = null;

		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");

			String line = reader.readLine();
			if (getAvailable)
				line = reader.readLine();

			String arr[] = line.split(" ", 2);
			String numbers[] = arr[1].split(" ", 20);
			int i = 0;

			while (numbers[i].equals(""))
				i++;

			r_val = numbers[i];
		} catch (IOException e) {
			r_val = "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					reader = null;
				}
			}
		}

		return r_val;
	}

	private int getDisplayHeight() {
		return this.windowManager != null ? this.getDisplayMetrics().heightPixels : -1;
	}

	/**
	 * -1 stands for a missing setting; getBrightnessMode maps it to "unknown" and isAirplaneModeOn
	 * treats it as off.
	 */
	private int getIntSetting(final String name) {
		int settingsValue = -1;

		try {
			settingsValue = Settings.System.getInt(this.context.getContentResolver(), name);
		}
		catch (Settings.SettingNotFoundException sNfEx) {
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "error in getting Settings. returning -1", sNfEx);
		}

		return settingsValue;
	}

	private int getDisplayWidth() {
		return this.windowManager != null ? this.getDisplayMetrics().widthPixels : -1;
	}

	private int getDisplayDensity() {
		return this.windowManager != null ? this.getDisplayMetrics().densityDpi : -1;
	}

	private String getBrightnessMode() {
		String mode;

		switch (getIntSetting(Settings.System.SCREEN_BRIGHTNESS_MODE)) {
			case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
				mode = "automatic";
				break;
			case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
				mode = "manual";
				break;
			default:
				mode = "unknown";
		}

		return mode;
	}

	/**
	 * A rotation outside the four Surface constants, or a null window manager, leaves "unknown".
	 */
	private String getDisplayRotation() {
		String rotation = "unknown";

		if (this.windowManager != null) {
			switch (this.getRotation()) {
				case Surface.ROTATION_0:
					rotation = "rotation_0";
					break;

				case Surface.ROTATION_90:
					rotation = "rotation_90";
					break;

				case Surface.ROTATION_180:
					rotation = "rotation_180";
					break;

				case Surface.ROTATION_270:
					rotation = "rotation_270";
					break;
			}
		}

		return rotation;
	}


	/**
	 * Requires a non-null windowManager; getDisplayRotation checks this before calling.
	 */
	private int getRotation() {
		return this.windowManager.getDefaultDisplay().getRotation();
	}

	/**
	 * Three states: null without permission or on error, false when there is no connected Wi-Fi
	 * network, true when connected. ACCESS_NETWORK_STATE is also needed; without it
	 * getNetworkInfo returns null and the result is false.
	 */
	private Boolean isWifiEnabled() {
		Boolean isWifiEnabled = null;

		if (hasPermission(ACCESS_WIFI_STATE) != true)
			return null;

		try {
			final NetworkInfo networkInfo = this.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWifiEnabled = networkInfo != null ? networkInfo.isConnected() : false;
		} catch (Exception ex) {
			isWifiEnabled = null;
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "error in getting wifi state. setting wifi enabled to null", ex);
		} finally {
			return isWifiEnabled;
		}
	}

	/**
	 * Same three states as isWifiEnabled, for the mobile network: null without
	 * ACCESS_NETWORK_STATE or on error, otherwise whether the mobile network info reports
	 * connected.
	 */
	private Boolean isDataEnabled() {
		Boolean isDataEnabled = null;

		if (hasPermission(ACCESS_NETWORK_STATE) != true)
			return null;

		try {
			final NetworkInfo networkInfo = this.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			isDataEnabled = networkInfo != null ? networkInfo.isConnected() : false;
		} catch (Exception ex) {
			isDataEnabled = null;
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "error in getting data state. setting data enabled to null", ex);
		} finally {
			return isDataEnabled;
		}

	}

	/**
	 * Null without ACCESS_FINE_LOCATION or if the provider check throws; otherwise whether the GPS
	 * provider is switched on, which says nothing about whether a fix exists.
	 */
	private Boolean isGpsEnabled() {
		Boolean gpsEnabled = null;

		if (hasPermission(ACCESS_FINE_LOCATION) != true)
			return null;

		try {
			gpsEnabled = ((LocationManager)this.context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex) {
			gpsEnabled = null;
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "error in getting gps state. setting gps enabled to null", ex);
		}
		finally {
			return gpsEnabled;
		}
	}

	/**
	 * Null without the BLUETOOTH permission or when getting the default adapter throws; false
	 * covers both a device with no adapter (getDefaultAdapter returns null) and an adapter that is
	 * switched off.
	 */
	private Boolean isBluetoothEnabled() {
		BluetoothAdapter mBluetoothAdapter;
		Boolean isBTEnabled = null;

		if (hasPermission(Manifest.permission.BLUETOOTH) != true) {
			return null;
		}
		// Initializes Bluetooth adapter.
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		catch (Exception ex) {
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "cant get bluetooth state, setting to null" + ex.getMessage());
			isBTEnabled = null;
			return null;
		}


		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() == true) {
			isBTEnabled = true;
		}
		else {
			isBTEnabled = false;
		}

		return isBTEnabled;
	}

	private boolean isAirplaneModeOn() {
		// Reads the key through Settings.System.getInt; any value above 0 counts as on, and a
		// missing setting (-1) as off.
		return getIntSetting(Settings.Global.AIRPLANE_MODE_ON) > 0;
	}

	private boolean isNfcEnabled() {
		boolean nfcEnabled = false;

		try {
			// Returns a primitive and checks no permission: false when the SDK predates
			// GINGERBREAD_MR1 (adapter forced to null), when there is no adapter, when NFC is off,
			// or when any exception occurs.
			android.nfc.NfcAdapter mNfcAdapter = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ? null : android.nfc.NfcAdapter.getDefaultAdapter(context);
			if(mNfcAdapter != null)
				nfcEnabled = mNfcAdapter.isEnabled();
		} catch (Exception ex) {
			if(ex instanceof  UnsupportedOperationException)
				this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "this device does not support NFC",ex);
			else
				this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "error in getting NFC state. setting NFC enabled to false", ex);
		} finally {
			return nfcEnabled;
		}
	}

	/**
	 * Null without ACCESS_WIFI_STATE. Otherwise scans the declared methods of the runtime
	 * WifiManager class for ones named isWifiApEnabled and invokes each with no arguments; if none
	 * exists or every call fails, the result stays false. A SecurityException from the scan is
	 * logged and also gives false.
	 */
	private Boolean isTetheringEnabled() {
		boolean isTetheringEnabled = false;

		if (hasPermission(ACCESS_WIFI_STATE) != true)
			return null;

		try {
			WifiManager apManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			for (Method method : apManager.getClass().getDeclaredMethods()) {
				if (method.getName().equals("isWifiApEnabled")) {
					try {
						// A null result fails on unboxing, is caught just below, and leaves the
						// previous value.
						isTetheringEnabled = (Boolean) method.invoke(apManager);
					} catch (Exception ex) {
						// a failed reflective call leaves tethering reported as off
					}
				}
			}
		} catch (SecurityException ex) {
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "error in getting tethering state.", ex);
		}

		return isTetheringEnabled;
	}

	/**
	 * Converts bytes to mebibytes with one decimal; Locale.ENGLISH keeps the decimal point a dot
	 * whatever the device locale. For 268435456 bytes: 268435456 / 1024 / 1024 = 256.0, giving
	 * "256.0 MB".
	 */
	private static String formatMegabytes(long bytes) {
		return String.format(Locale.ENGLISH, "%.1f MB", (float) bytes / 1024.0f / 1024.0f);
	}

	private String getHeapTotalMemory() {
		return this.formatMegabytes(Runtime.getRuntime().totalMemory());
	}

	private String getHeapFreeMemory() {
		return this.formatMegabytes(Runtime.getRuntime().freeMemory());
	}

	private String getHeapMaxMemory() {
		return this.formatMegabytes(Runtime.getRuntime().maxMemory());
	}

	private String getHeapAllocatedMemory() {
		final Runtime runTime = Runtime.getRuntime();
		// Bytes in use in the current heap, total minus free: a 64 MB heap with 16 MB free reports
		// "48.0 MB".
		return this.formatMegabytes(runTime.totalMemory() - runTime.freeMemory());
	}


	/**
	 * Null only when getting the telephony service throws; otherwise the network operator string
	 * from TelephonyManager, which holds the MCC and MNC.
	 */
	private String getOperatorCode() {
		TelephonyManager tm = null;
		try {
			tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch (Exception ex) {
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "can't get operator code. " + ex.getMessage());
			return null;
		}

		String networkOperator = tm.getNetworkOperator();
		return networkOperator;
	}

	/**
	 * Reports true as soon as a file named su exists in any of the six listed directories;
	 * exists() checks presence only, not whether the file can run. An exception from the checks
	 * gives false.
	 */
	public boolean isRooted() {
		String binarys_path[] = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
				"/data/local/bin/", "/system/sd/xbin/"};
		boolean rooted = false;

		try {
			for (String binary : binarys_path) {
				File f = new File(binary + "su");
				if (f.exists()) {
					rooted = true;
					break;
				}
			}
		}
		catch (Exception ex) {
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "error in finding root available", ex);
			rooted = false;
		}
		finally {
			return rooted;
		}
	}

	/**
	 * Charging wins over level; otherwise the level thresholds are exclusive: 96 and up is "full",
	 * 81 to 95 "almost full", 41 to 80 "half full", and 40 or below "almost empty". A level of 90
	 * while not charging gives "almost full".
	 */
	private static String getBatteryState() {
		String batteryState;

		if(charging == true){
			batteryState = "charging";
		} else if( batteryLevel > 95 ){
			batteryState = "full";
		}
		else if( batteryLevel > 80 ){
			batteryState = "almost full";
		}
		else if( batteryLevel > 40 ){
			batteryState = "half full";
		}
		else {
			batteryState = "almost empty";
		}

		return batteryState;
	}

	private String getRamState() {
		String ramState;

		String ramTotal = readMemInfoField(false);
		String ramFree = readMemInfoField(true);

		// A failed read leaves an empty string, which is reported as "unknown" before any parsing.
		if( ramTotal == null || ramTotal.length() == 0 || ramTotal == null || ramFree.length() == 0){
			ramState = "unknown";
		}
		else {
			double total = Long.parseLong(ramTotal, 10);
			double free = Long.parseLong(ramFree, 10);

			// This is the used share, 1 minus free over total: with 4000000 kB total and 1000000
			// kB free it is 75, giving "half full". The thresholds match getBatteryState.
			double freePercent = (1 - (free/total))*100;

			if (freePercent > 95 ) {
				ramState = "full";
			}
			else if (freePercent > 80) {
				ramState = "almost full";
			}
			else if (freePercent > 40) {
				ramState = "half full";
			}
			else {
				ramState = "almost empty";
			}
		}

		return ramState;
	}

	private String getNetworkType() {
		String network = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Maps the current data network type to a label; any code not listed gives an empty
			// string, and an exception gives null.
			switch  (tm.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					network = "1xRTT";
					break;

				case TelephonyManager.NETWORK_TYPE_CDMA:
					network = "CDMA";
					break;

				case TelephonyManager.NETWORK_TYPE_EDGE:
					network = "EDGE";
					break;

				case TelephonyManager.NETWORK_TYPE_EHRPD:
					network = "eHRPD";
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					network = "EVDO rev. 0";
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					network = "EVDO rev. A";
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					network = "EVDO rev. B";
					break;

				case TelephonyManager.NETWORK_TYPE_GPRS:
					network = "GPRS";
					break;

				case TelephonyManager.NETWORK_TYPE_HSDPA:
					network = "HSDPA";
					break;

				case TelephonyManager.NETWORK_TYPE_HSPA:
					network = "HSPA";
					break;

				case TelephonyManager.NETWORK_TYPE_HSPAP:
					network = "HSPA+";
					break;

				case TelephonyManager.NETWORK_TYPE_HSUPA:
					network = "HSUPA";
					break;

				case TelephonyManager.NETWORK_TYPE_IDEN:
					network = "iDen";
					break;

				case TelephonyManager.NETWORK_TYPE_LTE:
					network = "LTE";
					break;

				case TelephonyManager.NETWORK_TYPE_UMTS:
					network = "UMTS";
					break;

				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					network = "Unknown";
					break;

				default:
					network = "";
					break;
			}
		}
		catch (Exception ex) {
			this.liteSystem.getLogger().log("DeviceMetaDataSource", LogLevel.Debug, "Can't get network type" + ex.getMessage());
			network = null;
		}
		finally {
			return network;
		}
	}

	private static String getRuntimeVersion() {
		String runtime = System.getProperty("java.vm.version");
		// Classes the runtime by the first digit of java.vm.version: 2 or more is labelled ART,
		// anything else Dalvik, followed by the full version. "2.1.0" gives "ART 2.1.0" and
		// "1.6.0" gives "Dalvik 1.6.0".
		return (Character.getNumericValue(runtime.charAt(0)) >= 2 ? "ART" : "Dalvik") + " " + runtime;
	}

	/**
	 * Returns a new DisplayMetrics each call, filled from the default display only when a window
	 * manager exists; otherwise its fields keep their defaults, which is why the display getters
	 * check windowManager themselves and return -1.
	 */
	private DisplayMetrics getDisplayMetrics() {
		final DisplayMetrics metrics = new DisplayMetrics();

		if (this.windowManager != null) {
			this.windowManager.getDefaultDisplay().getMetrics(metrics);
		}

		return metrics;
	}

	@Override
	public DeviceMetadata getMetadata() {
		DeviceMetadata deviceMetadata = null;

		// Null when there is no context or when any getter throws, since Throwable is caught;
		// there is no partial result. Arguments are evaluated left to right, so every getter runs
		// in this order on the calling thread, including three getprop processes.
		try {
			if (this.context == null) {
				deviceMetadata = null;
			}
			else {
				deviceMetadata = new DeviceMetadata(
						this.isAirplaneModeOn(),
						this.getBrightnessMode(),
						this.getIntSetting(Settings.System.SCREEN_BRIGHTNESS),
						this.isDataEnabled(),
						this.getDisplayDensity(),
						this.getDisplayWidth(),
						this.getDisplayHeight(),
						this.getDisplayRotation(),
						this.isGpsEnabled(),
						this.getHeapAllocatedMemory(),
						this.getHeapFreeMemory(),
						this.getSystemProperty("dalvik.vm.heapgrowthlimit"),
						this.getHeapMaxMemory(),
						this.getSystemProperty("dalvik.vm.heapsize"),
						this.getSystemProperty("dalvik.vm.heapstartsize"),
						this.getHeapTotalMemory(),
						this.formatMegabytes(Debug.getNativeHeapAllocatedSize()),
						this.formatMegabytes(Debug.getNativeHeapFreeSize()),
						this.formatMegabytes(Debug.getNativeHeapSize()),
						this.isNfcEnabled(),
						this.isTetheringEnabled(),
						this.isWifiEnabled(),
						this.isBluetoothEnabled(),
						this.getOperatorCode(),
						this.isRooted(),
						this.getBatteryState(),
						this.getRamState(),
						this.getNetworkType(),
						this.getRuntimeVersion()
				);
			}
		}
		catch (Throwable ex) {
			deviceMetadata = null;
		}

		return deviceMetadata;
	}

	@Override
	public void writeCrashMetadata(File fileDir) {
		// Opened in append mode, so each call adds another block of "key:value" lines to the
		// same crash_metadata file. A failure on any field stops writing at that point, and the
		// file is closed either way.
		try (FileOutputStream outputStream = new FileOutputStream(new File(fileDir.getAbsolutePath(), "crash_metadata"), true)) {

			outputStream.write("heap_total_memory:".getBytes());
			outputStream.write(this.getHeapTotalMemory().getBytes());
			outputStream.write('\n');

			outputStream.write("display_orientation:".getBytes());
			outputStream.write(this.getDisplayRotation().getBytes());
			outputStream.write('\n');

			outputStream.write("tethering_state:".getBytes());
			// String.valueOf turns a null three-state result into the text "null", so the key is
			// still written when a permission is missing.
			outputStream.write(String.valueOf(this.isTetheringEnabled()).getBytes());
			outputStream.write('\n');

			outputStream.write("bluetooth_state:".getBytes());
			outputStream.write(String.valueOf(this.isBluetoothEnabled()).getBytes());
			outputStream.write('\n');

			outputStream.write("native_heap_free_memory:".getBytes());
			outputStream.write(this.formatMegabytes(Debug.getNativeHeapFreeSize()).getBytes());
			outputStream.write('\n');

			outputStream.write("native_heap_memory:".getBytes());
			outputStream.write(this.formatMegabytes(Debug.getNativeHeapSize()).getBytes());
			outputStream.write('\n');

			outputStream.write("data_state:".getBytes());
			outputStream.write(String.valueOf(this.isDataEnabled()).getBytes());
			outputStream.write('\n');

			outputStream.write("heap_max_memory:".getBytes());
			outputStream.write(this.getHeapMaxMemory().getBytes());
			outputStream.write('\n');

			outputStream.write("heap_total_memory:".getBytes());
			outputStream.write(this.getHeapTotalMemory().getBytes());
			outputStream.write('\n');

			outputStream.write("gps_state:".getBytes());
			outputStream.write(String.valueOf(this.isGpsEnabled()).getBytes());
			outputStream.write('\n');

			outputStream.write("wifi_state:".getBytes());
			outputStream.write(String.valueOf(this.isWifiEnabled()).getBytes());
			outputStream.write('\n');

			outputStream.write("nfc_state:".getBytes());
			outputStream.write(String.valueOf(this.isNfcEnabled()).getBytes());
			outputStream.write('\n');

			outputStream.write("heap_free_memory:".getBytes());
			outputStream.write(this.getHeapFreeMemory().getBytes());
			outputStream.write('\n');

			outputStream.write("display_width:".getBytes());
			outputStream.write(String.valueOf(this.getDisplayWidth()).getBytes());
			outputStream.write('\n');

			outputStream.write("brightness_value:".getBytes());
			outputStream.write(String.valueOf(this.getIntSetting(Settings.System.SCREEN_BRIGHTNESS)).getBytes());
			outputStream.write('\n');

			outputStream.write("brightness_mode:".getBytes());
			outputStream.write(String.valueOf(this.getBrightnessMode()).getBytes());
			outputStream.write('\n');

			outputStream.write("display_density:".getBytes());
			outputStream.write(String.valueOf(this.getDisplayDensity()).getBytes());
			outputStream.write('\n');

			outputStream.write("heap_allocated_memory:".getBytes());
			outputStream.write(this.getHeapAllocatedMemory().getBytes());
			outputStream.write('\n');

			outputStream.write("airplane_mode:".getBytes());
			outputStream.write(String.valueOf(this.isAirplaneModeOn()).getBytes());
			outputStream.write('\n');

			outputStream.write("native_heap_allocated_memory:".getBytes());
			outputStream.write(this.formatMegabytes(Debug.getNativeHeapAllocatedSize()).getBytes());
			outputStream.write('\n');

			outputStream.write("display_height:".getBytes());
			outputStream.write(String.valueOf(this.getDisplayHeight()).getBytes());
			outputStream.write('\n');

			outputStream.write("operator_code:".getBytes());
			outputStream.write(this.getOperatorCode().getBytes());
			outputStream.write('\n');

			outputStream.write("root:".getBytes());
			outputStream.write(String.valueOf(this.isRooted()).getBytes());
			outputStream.write('\n');

			outputStream.write("battery_state:".getBytes());
			outputStream.write(this.getBatteryState().getBytes());
			outputStream.write('\n');

			outputStream.write("ram_state:".getBytes());
			outputStream.write(this.getRamState().getBytes());
			outputStream.write('\n');

			outputStream.write("network_type:".getBytes());
			outputStream.write(String.valueOf(this.getNetworkType()).getBytes());
			outputStream.write('\n');

			outputStream.write("runtime_version:".getBytes());
			outputStream.write(this.getRuntimeVersion().getBytes());
			outputStream.write('\n');

			outputStream.write("heap_start_memory:".getBytes());
			outputStream.write(this.getSystemProperty("dalvik.vm.heapstartsize").getBytes());
			outputStream.write('\n');

			outputStream.write("heap_growth_memory:".getBytes());
			outputStream.write(this.getSystemProperty("dalvik.vm.heapgrowthlimit").getBytes());
		}
		catch (Exception ex) {
			// printStackTrace writes only to standard error; the caller is not told that the file
			// may hold a partial block.
			ex.printStackTrace();
		}
	}

	@Override
	public Orientation getOrientation() {
		Orientation orientationValue;
		// Only rotation decides: 0 and 180 give PORTRAIT, while 90, 270 and any other value give
		// LANDSCAPE. getRotation is called directly here, so this needs a non-null windowManager.
		switch (this.getRotation()) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				orientationValue = Orientation.PORTRAIT;
				break;

			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
			default:
				orientationValue = Orientation.LANDSCAPE;
		}

		return orientationValue;
	}
}
