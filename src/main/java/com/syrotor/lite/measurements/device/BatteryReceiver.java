/*
 * Broadcast receiver that turns battery-change intents into two static values on
 * DeviceMetadataCollector: the level as a percentage and a charging flag. Each broadcast
 * overwrites both, so they always reflect the latest intent received.
 */
package com.syrotor.lite.measurements.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery's level, in percent, and whether it is charging, for the device metadata.
 */
final class BatteryReceiver extends BroadcastReceiver {
    BatteryReceiver(DeviceMetadataCollector collector) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing level extra reads as 0, and a missing scale as 100, which leaves the level
        // unchanged by the scaling below.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Scales to percent with integer division, e.g. level 150 of scale 200 gives 15000 / 200 =
        // 75. A zero or negative scale stores the raw level, which avoids dividing by zero.
        DeviceMetadataCollector.batteryLevel = scale > 0 ? level * 100 / scale : level;
        // A full battery counts as charging as well.
        DeviceMetadataCollector.charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
