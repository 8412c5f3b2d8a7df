/*
 * Snapshot of device state, captured once in the constructor into an insertion-ordered map under
 * fixed snake_case keys. Callers never see that map: toMap hands out a fresh copy on every call,
 * so changes to a copy never reach the snapshot. Values are stored as given, without conversion or
 * checks.
 */
package com.syrotor.lite.measurements.device;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's state at one moment, under the keys that crash reports carry it by.
 */
public final class DeviceMetadata {
    /**
     * A LinkedHashMap keeps the constructor's key order, but toMap copies into a plain HashMap, so
     * that order does not reach callers.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The boxed Boolean parameters may be null. A null value is still stored under its key, so the
     * key is present with a null value. Primitive parameters are autoboxed, and the memory figures
     * arrive already formatted as strings.
     */
    public DeviceMetadata(
            boolean airplaneMode,
            String brightnessMode,
            int brightnessValue,
            Boolean dataState,
            int displayDensity,
            int displayWidth,
            int displayHeight,
            String displayOrientation,
            Boolean gpsState,
            String heapAllocatedMemory,
            String heapFreeMemory,
            String heapGrowthMemory,
            String heapMaxMemory,
            String heapSizeMemory,
            String heapStartMemory,
            String heapTotalMemory,
            String nativeHeapAllocatedMemory,
            String nativeHeapFreeMemory,
            String nativeHeapMemory,
            boolean nfcState,
            Boolean tetheringState,
            Boolean wifiState,
            Boolean bluetoothState,
            String operatorCode,
            boolean root,
            String batteryState,
            String ramState,
            String networkType,
            String runtimeVersion) {
        // Each key is put exactly once, so the map always holds these 29 entries and never fewer,
        // even when some values are null.
        values.put("airplane_mode", airplaneMode);
        values.put("brightness_mode", brightnessMode);
        values.put("brightness_value", brightnessValue);
        values.put("data_state", dataState);
        values.put("display_density", displayDensity);
        values.put("display_width", displayWidth);
        values.put("display_height", displayHeight);
        values.put("display_orientation", displayOrientation);
        values.put("gps_state", gpsState);
        values.put("heap_allocated_memory", heapAllocatedMemory);
        values.put("heap_free_memory", heapFreeMemory);
        values.put("heap_growth_memory", heapGrowthMemory);
        values.put("heap_max_memory", heapMaxMemory);
        values.put("heap_size_memory", heapSizeMemory);
        values.put("heap_start_memory", heapStartMemory);
        values.put("heap_total_memory", heapTotalMemory);
        values.put("native_heap_allocated_memory", nativeHeapAllocatedMemory);
        values.put("native_heap_free_memory", nativeHeapFreeMemory);
        values.put("native_heap_memory", nativeHeapMemory);
        values.put("nfc_state", nfcState);
        values.put("tethering_state", tetheringState);
        values.put("wifi_state", wifiState);
        values.put("bluetooth_state", bluetoothState);
        values.put("operator_code", operatorCode);
        values.put("root", root);
        values.put("battery_state", batteryState);
        values.put("ram_state", ramState);
        values.put("network_type", networkType);
        values.put("runtime_version", runtimeVersion);
    }

    /**
     * Builds a new HashMap on every call, so callers may change it freely. Its iteration order is
     * not defined, unlike the map it copies.
     */
    public HashMap toMap() {
        return new HashMap<>(values);
    }
}
