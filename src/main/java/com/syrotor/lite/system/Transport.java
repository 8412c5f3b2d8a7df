/*
 * Sends one report per HTTP POST and feeds the reply back into the SDK. upload reads collector_url
 * on each call, adds a copy of the user metadata and the current device facts to the report, posts
 * it as UTF-8 JSON, and on a 2xx status reads the body and passes each named part to its handler.
 * ReportLifecycle.sendNow checks canSend first and stops its pass on the first false from upload.
 */
package com.syrotor.lite.system;

import android.content.Context;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.deviceinfo.DeviceInfo;
import com.syrotor.lite.measurements.app.deviceinfo.DeviceInfoSource;
import com.syrotor.lite.system.logging.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Uploads reports one by one to the collector named by the collector_url setting, with the user
 * metadata and the device facts of the moment. The parts of the collector's answer named after a registered handler go
 * to that handler.
 */
public class Transport {
    private static final String TAG = Transport.class.getName();
    private final SystemServices system;
    private final boolean uploadOnCellular;
    /**
     * Guarded by this object's lock, as the three metadata methods are.
     */
    private final JSONObject userMetadata = new JSONObject();
    private final Map<String, ResponseHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Null until setDeviceInfo runs, so uploads made before then carry no device_info.
     */
    private volatile DeviceInfoSource deviceInfo;

    public Transport(SystemServices system, boolean uploadOnCellular) {
        this.system = system;
        this.uploadOnCellular = uploadOnCellular;
    }

    /**
     * A connected network is needed; a mobile one only when the app allowed it at start.
     */
    public boolean canSend() {
        Context context = system.getContext();
        return DiagnosticsUtils.isNetworkAvailable(context)
                && (uploadOnCellular || DiagnosticsUtils.isWifiConnected(context));
    }

    public synchronized void putUserMetadata(String key, String value) throws org.json.JSONException {
        userMetadata.put(key, value);
    }

    public synchronized void removeUserMetadata(String key) {
        userMetadata.remove(key);
    }

    public synchronized void clearUserMetadata() {
        Iterator keys = userMetadata.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    /**
     * The source of the device facts that each upload carries.
     */
    public void setDeviceInfo(DeviceInfoSource deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The handler is given the part of each answer named after its kind of report.
     */
    public void registerHandler(String kind, ResponseHandler handler) {
        handlers.put(kind, handler);
    }

    /**
     * Posts one report with the user metadata of the moment; true when the collector took it.
     */
    public boolean upload(JSONObject report) {
        String address = system.getSettings().getString("collector_url");
        if (address == null || address.isEmpty()) {
            system.getLogger().log(TAG, LogLevel.Basic, "no collector_url set, nothing uploaded");
            return false;
        }
        try {
            synchronized (this) {
                // The round trip through text copies the metadata under the lock, so later changes
                // can't alter this report. The report object itself is changed here; sendNow
                // rebuilds it from the file on each pass.
                report.put("user_metadata", new JSONObject(userMetadata.toString()));
            }
            DeviceInfo device = deviceInfo == null ? null : deviceInfo.collect();
            if (device != null) {
                report.put("device_info", device.toJson());
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                // each report on a connection of its own: one kept open may be closed by the
                // collector meanwhile
                connection.setRequestProperty("Connection", "close");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(report.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Any status outside 200-299 counts as refused: 204 / 100 is 2 and passes, while
                // 404 / 100 is 4 and fails.
                if (status / 100 != 2) {
                    system.getLogger().log(TAG, LogLevel.Basic, "collector answered " + status);
                    return false;
                }
                // The answer is read and applied before true is returned, so a reply that can't be
                // read or parsed ends in the catch below and upload gives false.
                applySettings(readBody(connection));
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            system.getLogger().log(TAG, LogLevel.Basic, "upload failed", e);
            return false;
        }
    }

    private void applySettings(String body) throws org.json.JSONException {
        // A body that does not start with '{' gives an empty answer, and then no handler is
        // called.
        JSONObject answer = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        for (Map.Entry<String, ResponseHandler> handler : handlers.entrySet()) {
            // Each handler sees only the object under its own kind name; optJSONObject returns
            // null for an entry that isn't an object, so such entries are ignored.
            JSONObject part = answer.optJSONObject(handler.getKey());
            if (part != null) {
                handler.getValue().handle(part);
            }
        }
    }

    private static String readBody(HttpURLConnection connection) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
        }
        // Decoded as UTF-8 and trimmed, so leading whitespace does not defeat the '{' check in
        // applySettings.
        return body.toString("UTF-8").trim();
    }
}
