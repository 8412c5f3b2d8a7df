/*
 * One method that gathers a DeviceInfo each time it is called.
 */
package com.syrotor.lite.measurements.app.deviceinfo;

/**
 * Gives the device and app facts that travel with each upload.
 */
public interface DeviceInfoSource {
    DeviceInfo collect();
}
