/*
 * Builds the fields shared by every report and turns them into a JSONObject, or reads them back
 * from one. Each constructor first sets the same defaults (no SDK version, empty user class and
 * zone, no location and a fresh random UUID identifier) and then fills fields from an Android
 * Location, a GeoPoint or JSON. Subclasses override buildJson(boolean) by calling super first and
 * then adding their own keys. toJson(boolean) and the no-argument buildJson both lead into that
 * method, and JSONException is rethrown as JsonFailureException. Subclasses supply getEventName
 * and may override getVersion, and these give the "event" and "version" keys.
 */
package com.syrotor.lite.report;

import android.location.Location;
import android.util.Base64;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppPackageInfo;
import com.syrotor.lite.threading.JsonBuilder;
import com.syrotor.lite.threading.JsonFailureException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseReport extends JsonBuilder implements Reportable, Serializable {
    private String sdkVersion;
    /**
     * Set once per object from a random UUID. The JSON constructor does not read "identifier"
     * back, so a report rebuilt from JSON gets a new value.
     */
    private String identifier;
    protected AppPackageInfo packageInfo;
    protected long timestamp;
    protected String userClass;
    protected String zone;
    protected GeoPoint location;

    protected BaseReport() {
        this.sdkVersion = null;
        this.userClass = "";
        this.zone = "";
        this.location = null;
        this.identifier = UUID.randomUUID().toString();
    }

    protected BaseReport(Location location) {
        this.sdkVersion = null;
        this.userClass = "";
        this.zone = "";
        this.location = null;
        this.identifier = UUID.randomUUID().toString();
        if (location != null) {
            this.location = new GeoPoint(location.getLatitude(), location.getLongitude());
        }

    }

    protected BaseReport(GeoPoint location) {
        this.sdkVersion = null;
        this.userClass = "";
        this.zone = "";
        this.location = null;
        this.identifier = UUID.randomUUID().toString();
        this.location = location;
    }

    /**
     * sdkVersion, timestamp and the six package keys must be present, or getString/get throw
     * JSONException, which is rethrown as JsonFailureException. A timestamp that does not parse
     * fails the same way through ParseException. user_class, zone, virtual_app_name and the
     * coordinates are optional.
     */
    protected BaseReport(JSONObject json) {
        this.sdkVersion = null;
        this.userClass = "";
        this.zone = "";
        this.location = null;
        this.identifier = UUID.randomUUID().toString();

        try {
            this.sdkVersion = json.getString("sdkVersion");
            this.timestamp = DiagnosticsUtils.parseIsoTimeMillis(json.getString("timestamp"));
            if (json.has("user_class")) {
                this.userClass = json.getString("user_class");
            } else {
                this.userClass = "";
            }

            if (json.has("zone")) {
                this.zone = json.getString("zone");
            } else {
                this.zone = "";
            }

            // numeric fields may be stored as Integer or Long
            this.packageInfo = new AppPackageInfo(
                    json.getString("account_id"),
                    json.getString("lifecycle_phase"),
                    json.getString("PackageVersion"),
                    json.get("PackageSignatureHash").getClass().getName().contains("Integer") ? ((Integer) json.get("PackageSignatureHash")).longValue() : ((Long) json.get("PackageSignatureHash")).longValue(),
                    json.getString("PackageName"),
                    json.get("PackageVersionCode").getClass().getName().contains("Integer") ? ((Integer) json.get("PackageVersionCode")).longValue() : ((Long) json.get("PackageVersionCode")).longValue(),
                    json.has("virtual_app_name") ? json.getString("virtual_app_name") : "");

            // Location is set only when both coordinates are present. A lone latitude or longitude
            // leaves it null.
            if (json.has("latitude") && json.has("longitude")) {
                this.location = new GeoPoint(json.getDouble("latitude"), json.getDouble("longitude"));
            }

        } catch (JSONException e) {
            throw new JsonFailureException("Failed reading JSON", e);
        } catch (ParseException e) {
            throw new JsonFailureException("Parsing Failed", e);
        }
    }

    /**
     * Returns false if either object is null or their lengths differ. Otherwise it walks the
     * expected keys and stops at the first mismatch. A key missing from actual makes actual.get
     * throw. A numeric value in actual is compared by number, so expected Long 5 against actual
     * Integer 5 gives getInt 5 == 5, which is true where Object.equals would be false.
     */
    protected static boolean jsonEquals(JSONObject expected, JSONObject actual) throws JSONException {
        if (expected != null && actual != null) {
            boolean equals = expected.length() == actual.length();
            if (equals) {
                Iterator keys = expected.keys();

                while (keys.hasNext() && equals) {
                    String key = (String) keys.next();
                    Object value = actual.get(key);
                    if (value instanceof Double) {
                        equals = expected.getDouble(key) == Double.parseDouble(value.toString());
                    } else if (value instanceof Integer) {
                        equals = expected.getInt(key) == Integer.parseInt(value.toString());
                    } else if (value instanceof Long) {
                        equals = expected.getLong(key) == Long.parseLong(value.toString());
                    } else {
                        equals = expected.get(key).equals(value);
                    }
                }
            }

            return equals;
        } else {
            return false;
        }
    }

    /**
     * Callers of Reportable get JSON through this method. Subclasses change the content only by
     * overriding buildJson(boolean).
     */
    @Override
    public final JSONObject toJson(boolean encode) {
        try {
            return this.buildJson(encode);
        } catch (JSONException e) {
            throw new JsonFailureException("Failed to get JSON", e);
        }
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setLocation(GeoPoint location) {
        this.location = location;
    }

    public final void setPackageInfo(AppPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public final void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    @Override
    protected final JSONObject buildJson() throws JSONException {
        return this.buildJson(false);
    }

    /**
     * A text value as the encoded JSON carries it: its UTF-8 bytes in base64, on one line.
     */
    protected static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * With encode set, only the "encoding" marker is added here. The base fields are written as
     * they are, and subclasses base64 their own text through base64(). sdkVersion is put even when
     * null, and Android's JSONObject.put then leaves the key out. The JSON constructor requires
     * that key, so such output cannot be read back.
     */
    protected JSONObject buildJson(boolean encode) throws JSONException {
        JSONObject json = new JSONObject();
        if (encode) {
            json.put("encoding", "base64");
        }

        // Package keys appear only when packageInfo was set. Without them the JSON constructor
        // would fail on account_id.
        if (this.packageInfo != null) {
            json.put("account_id", this.packageInfo.getAccountId());
            json.put("lifecycle_phase", this.packageInfo.getLifecyclePhase());
            json.put("PackageSignatureHash", this.packageInfo.getSignatureHash());
            json.put("PackageName", this.packageInfo.getPackageName());
            json.put("PackageVersionCode", this.packageInfo.getVersionCode());
            json.put("PackageVersion", this.packageInfo.getPackageVersion());
        }

        json.put("identifier", this.identifier);
        json.put("sdkVersion", this.sdkVersion);
        json.put("os", "Android");
        // The constructor reads this back with DiagnosticsUtils.parseIsoTimeMillis, so the two
        // helpers must stay matched.
        json.put("timestamp", DiagnosticsUtils.formatTimeMillis(this.timestamp));
        // User class and zone are written only when non-empty. The JSON constructor turns an
        // absent key back into "", so both empty and null come back as "".
        if (this.userClass != null && this.userClass.length() > 0) {
            json.put("user_class", this.userClass);
        }

        if (this.zone != null && this.zone.length() > 0) {
            json.put("zone", this.zone);
        }

        if (this.location != null) {
            json.put("latitude", this.location.getLatitude());
            json.put("longitude", this.location.getLongitude());
        }

        // The event name comes from the subclass. The version is 4 unless overridden, and
        // AnrReport returns 5.
        json.put("event", this.getEventName());
        json.put("version", this.getVersion());
        return json;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setUserClass(String userClass) {
        this.userClass = userClass;
    }

    public final String getUserClass() {
        return this.userClass;
    }

    public final String getZone() {
        return this.zone;
    }

    public final GeoPoint getLocation() {
        return this.location;
    }

    public final AppPackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    public final String getIdentifier() {
        return this.identifier;
    }

    @Override
    public boolean isFatal() {
        return false;
    }


    @Override
    public String getReportMessage() {
        return this.getEventName() + " malfunction reported";
    }

    @Override
    public boolean isSilent() {
        return false;
    }

    @Override
    public int getPriority() {
        return 10;
    }

    public int getVersion() {
        return 4;
    }
}
