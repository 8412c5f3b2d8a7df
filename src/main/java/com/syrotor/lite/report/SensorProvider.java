package com.syrotor.lite.report;

/**
 * Tells whether a sensor is supported and enabled and creates it.
 */
public interface SensorProvider {

	boolean isSupported();

	boolean isEnabled();

	Event createSensor();

	/**
	 * Class name of the sensor type that createSensor builds.
	 */
	String getSensorClassName();
}
