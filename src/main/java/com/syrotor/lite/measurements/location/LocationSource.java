/*
 * Provides the device's last known location, rounded to two decimal places, for diagnostics.
 * Whether any location is given depends on a flag fixed in the constructor from the
 * location_disabled setting and the fine or coarse permission, and on the ADD_LOCATION_DATA
 * setting checked on each call. findBestLocation does the work: with fine permission it gathers
 * cached fixes from the GPS, network and passive providers and takes the first after sorting them
 * as LocationCandidate objects; with only coarse permission it uses the network provider alone.
 * getLocation also registers a network update listener when the cached fix is missing or older
 * than LOCATION_EXPIRATION_TIME_MILLIS, while getLastKnownLocation never does.
 */
package com.syrotor.lite.measurements.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class LocationSource implements LocationProvider {
	private Context context;
	private SystemServices liteSystem;
	private static String TAG = LocationSource.class.getName();

	/**
	 * Fixed at construction; stays false when the user setting disables location, and is not
	 * rechecked if permissions change later.
	 */
	private boolean hasLocationPermission = false;

	public LocationSource(SystemServices liteSystem, Context context) {
		this.liteSystem = liteSystem;
		this.context = context;

		if (this.liteSystem.getSettings().getBoolean("location_disabled") != true) { //Is location disabled by user?
			if (DiagnosticsUtils.hasPermission(this.context, ACCESS_FINE_LOCATION)) {
				hasLocationPermission = true; //Is location available by OS permissions?
			} else if (DiagnosticsUtils.hasPermission(this.context, ACCESS_COARSE_LOCATION)) {
				hasLocationPermission = true;
			}else
			{
				hasLocationPermission = false;
			}
		}
	}

	private static double roundCoordinate(double coordinate) {
		double precision = 2.0;
		final double scale = Math.pow(10, precision);

		// Scales by 10^2, rounds to the nearest whole number and scales back, keeping two decimals
		// (about 1 km of latitude): 52.5178 becomes 5251.78, rounds to 5252, and returns 52.52.
		return Math.round(coordinate * scale) / scale;
	}

	/**
	 * Changes the given Location in place and returns the same object; null passes through
	 * unchanged.
	 */
	private Location roundLocation(Location location) {

		try {
			if (location != null) {
				location.setLongitude(roundCoordinate(location.getLongitude()));
				location.setLatitude(roundCoordinate(location.getLatitude()));
			}
		} catch (Exception ex) {
			// the location is returned unrounded
		} finally {
			return location;
		}
	}

	private Location findBestLocation(boolean requestUpdateWhenNoLocationInCache){
		LocationManager locationManager;
		Location bestLocation = null;

		// Both gates return null before any system service is touched.
		if(!hasLocationPermission)
			return null;
		if(!liteSystem.getSettings().getBoolean("ADD_LOCATION_DATA"))
			return null;


		try {
			locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				return null;
			}

			if (DiagnosticsUtils.hasPermission(context.getApplicationContext(), ACCESS_FINE_LOCATION)) {
				liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestLastKnownLocation ACCESS_FINE_LOCATION available");

				List<LocationCandidate> locations = new ArrayList<LocationCandidate>();

				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Location tLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (tLocation != null) {
						liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestFineLocation gps "+tLocation.getTime());
						locations.add(new LocationCandidate(this,LocationManager.GPS_PROVIDER, tLocation));
					}
				}

				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					Location tLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (tLocation != null) {
						liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestFineLocation network "+tLocation.getTime());
						locations.add(new LocationCandidate(this,LocationManager.NETWORK_PROVIDER, tLocation));
					}
				}

				if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
					Location tLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					if (tLocation != null) {
						liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestFineLocation passive "+tLocation.getTime());
						locations.add(new LocationCandidate(this,LocationManager.PASSIVE_PROVIDER, tLocation));
					}
				}

				if (!locations.isEmpty()) {
					// The order comes from LocationCandidate's own comparison; the first element
					// after sorting is taken as the best fix.
					Collections.sort(locations);
					LocationCandidate taken = locations.get(0);
					liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestFineLocation taken is: "+taken.getProvider()+" - "+taken.getLocation().getLongitude()+" / "+taken.getLocation().getLatitude());
					bestLocation = taken.getLocation();
				}else{
					liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestFineLocation failed");
				}


			} else if (DiagnosticsUtils.hasPermission(context.getApplicationContext(), ACCESS_COARSE_LOCATION)) {
				liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestLastKnownLocation ACCESS_COARSE_LOCATION available");
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestCoarseLocation ACCESS_COARSE_LOCATION enabled");
					// With only coarse permission the network provider is the single source; its
					// cached fix is taken as is, even when null.
					bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (bestLocation!=null){
						liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestCoarseLocation network - "+bestLocation.getLongitude()+" / "+bestLocation.getLatitude());
					}
				}else{
					liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestCoarseLocation network - null");
					bestLocation = null;
				}

			} else {
				liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getBestLastKnownLocation NO provider is available");
				bestLocation = null;
			}

			if (bestLocation != null) {

				// Age is now minus the fix time in ms. With LOCATION_EXPIRATION_TIME_MILLIS at
				// 300000 and a fix 400000 ms old, an update is requested when
				// requestUpdateWhenNoLocationInCache is set; the stale fix is still returned for
				// this call.
				if((System.currentTimeMillis() - bestLocation.getTime()) >= liteSystem.getSettings().getLong("LOCATION_EXPIRATION_TIME_MILLIS") && requestUpdateWhenNoLocationInCache){
					liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - last know location was before "+((float)(System.currentTimeMillis() - bestLocation.getTime()))/1000+ " seconds , get new location update");
					if (DiagnosticsUtils.hasPermission(context.getApplicationContext(), ACCESS_COARSE_LOCATION) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						// Asks the network provider for updates at most every 600000 ms (10
						// minutes) with no distance filter, delivered on the main looper; the
						// listener receives this source, the LocationManager and the system
						// services.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000L, 0, new LocationUpdateListener(this,locationManager, this.liteSystem), context.getApplicationContext().getMainLooper());
					}else{
						liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* -  trying to update location but network provider is not enabled");
					}
				}else
				{
					liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* - getLastLocation latitude:"+bestLocation.getLatitude()+" longitude:"+bestLocation.getLongitude());
				}

			}
			else{
				// With no cached fix, an update is requested so that a later call can find one;
				// this call still returns null.
				if (DiagnosticsUtils.hasPermission(context.getApplicationContext(), ACCESS_COARSE_LOCATION) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && requestUpdateWhenNoLocationInCache) {
					liteSystem.getLogger().log(TAG, LogLevel.Debug,"*LocationSource* -  last known location return null, refreshing new current location for next request");
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000L, 0, new LocationUpdateListener(this,locationManager, this.liteSystem), context.getApplicationContext().getMainLooper());
				}
			}
		} catch (Exception e) {
			// whatever location was found so far is still returned
		}finally {

			//Round coordinates to 2 digits
			bestLocation = roundLocation(bestLocation);

			// Being in finally, this return also covers the early returns and any caught
			// exception, so whatever bestLocation holds is rounded and returned.
			return bestLocation;
		}
	}


	@Override
	public final Location getLocation() {
		// May register a location update listener as a side effect.
		return findBestLocation(true);
	}


	@Override
	public final Location getLastKnownLocation() {
		// Never requests updates; it only reads cached fixes.
		return findBestLocation(false);
	}
}
