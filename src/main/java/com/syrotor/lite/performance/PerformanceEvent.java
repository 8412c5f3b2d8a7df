/*
 * Holds one slow-message report and turns it into JSON for upload. SlownessSensor builds it with
 * timing figures. It then calls setMessage, addStackTraces, addStackTraceArray and setStuck before
 * it enqueues the event. buildJson reads all of that state back and hashes stack frames when
 * anonymize is true. The location is read from the measurements source once, at construction.
 * messageType starts as Other and is replaced by the message context's default label or by
 * setMessage. getGroupingKey builds a plain concatenated string from the message and the inherited
 * device and package fields.
 */
package com.syrotor.lite.performance;

import android.location.Location;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.messages.EventContext;
import com.syrotor.lite.measurements.app.messages.MessageEventData;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.GeoPoint;
import com.syrotor.lite.report.event.base.BaseEvent;
import com.syrotor.lite.threading.hashing.StringHasher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PerformanceEvent extends BaseEvent {

	/**
	 * Set only through setStuck and written by buildJson as the string "true" or "false" under
	 * stuck_code.
	 */
	private boolean stuck;

	// formatted stack frames of the slow message
	private ArrayList stackTrace;

	private MessageEventData message = null;
	
	private Long maxQueuedTime = 0L;

	private Long averageQueuedTime = 0L;

	private int countEvents = 0;
	
	private Long maxDelayMilliSec = 0L;

	private Long averageDelayMilliSec = 0L;

	private long startTime = 0;
        
    /**
     * setMessage only ever chooses one of these two labels, but the constructor may store any
     * default label of the message context instead.
     */
    private static String activityMessageType = "Activity";
    private static String otherMessageType = "Other";
    private String messageType = otherMessageType;

    /**
     * Thread samples merged in by addStackTraceArray; buildJson serializes them as
     * stacktrace_array, relative to referenceTime.
     */
    private ArrayList stackTraceArray = new ArrayList();

    private long referenceTime;

	public PerformanceEvent(MessageEventData message, Long maxQueuedTime,
			Long averageQueuedTime, int countEvents, Long maxDelayMilliSec,
			Long averageDelayMilliSec, long startTime, MeasurementsSource measurements,
			AppState appState, long referenceTime) {
        super(appState, measurements);

		stackTrace = new ArrayList();
		
        Location currentLocation = measurements.getLocationProvider().getLocation();

		// A null location leaves the inherited location field as the base class set it.
		if (currentLocation != null) {
			this.location = new GeoPoint(
					currentLocation.getLatitude(), currentLocation
					.getLongitude());
		}

		this.message = message;
		this.maxQueuedTime = maxQueuedTime;
		this.averageQueuedTime = averageQueuedTime;
		// Always stored as 1, whatever countEvents is passed; the sensor passes 1 as well.
		this.countEvents = 1;
		this.maxDelayMilliSec = maxDelayMilliSec;
		this.averageDelayMilliSec = averageDelayMilliSec;
		this.startTime = startTime;
        this.referenceTime = referenceTime;

        // Both checks are needed because the constructor accepts a null message and a message may
        // have no context.
        if ((message != null) &&(message.getContext() != null)) {
            messageType = message.getContext().getDefaultLabel();
        }
	}

    /**
     * Does nothing when the event was built with a null message. A null messageType keeps the
     * current type. "Activity" selects Activity and any other non-null value selects Other; for
     * example, "Service" gives "Other".
     */
    public final void setMessage(EventContext context,
                                 final String messageType) {
        if (this.message != null) {
            this.message.setContext(context);
            if (messageType != null) {
                if (messageType.equals("Activity")) {
                    this.messageType = PerformanceEvent.activityMessageType;
                }
                else {
                    this.messageType = PerformanceEvent.otherMessageType;
                }
            }
        }
    }

	/**
	 * Appends and never replaces, so the sensor's two calls give the message's frames followed by
	 * the recorded ones. Null input is a no-op.
	 */
	public final void addStackTraces(StackTraceElement[] stackTraceElements) {
        if (stackTraceElements != null) {
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                stackTrace.add(DiagnosticsUtils.formatStackFrame(stackTraceElement));
            }
        }
    }

    @Override
    public final JSONObject buildJson(
            boolean anonymize) throws JSONException {
        JSONObject json = super.buildJson(anonymize);

        // Without a message, neither message nor additional_info appears in the output.
        if (message != null) {
            json.put("message", this.message.toJson(anonymize));
            if (this.message.getContext() != null) {
                json.put("additional_info",
                        this.message.getContext().getLocalizedContextName(anonymize));
            }
            else {
                json.put("additional_info", "");
            }
        }

        json.put("maxQueuedTime", maxQueuedTime);
        json.put("averageQueuedTime", averageQueuedTime);
        json.put("count_events", countEvents);
        json.put("average_delay_milli_sec", averageDelayMilliSec);
        json.put("max_delay_milli_sec", maxDelayMilliSec);
        json.put(
                "starttime",
                DiagnosticsUtils
                        .formatTimeMillis(startTime));
        json.put("message_type", this.messageType);
        json.put("stuck_code", stuck ? "true" : "false");
        // The constructor makes stackTrace non-null, so the check below passes and this plain-list
        // value is overwritten by the JSONArray.
        json.put("stacktrace", stackTrace);

        if (stackTrace != null) {
            JSONArray json1 = new JSONArray();
            for (Iterator j = stackTrace.iterator(); j.hasNext();) {
                String element = (String) j
                        .next();

                // Each formatted frame is passed to StringHasher on its own, so the array keeps
                // one entry per frame in its original order.
                if (anonymize) {
                    json1.put(StringHasher.hash(element));
                }
                else {
                    json1.put(element);
                }
            }
            json.put("stacktrace", json1);
        }

        JSONArray array_json = DiagnosticsUtils.buildStackSamplesJson(anonymize, stackTraceArray, referenceTime, -1);
        // When the helper returns null, the stacktrace_array key is omitted entirely.
        if (array_json != null) {
            json.put("stacktrace_array", array_json);
        }

        return json;
	}

    /**
     * Hands the incoming samples to DiagnosticsUtils.filterDistinctStacks, with stackTraceArray as
     * the target list.
     */
    public final void addStackTraceArray(List list) {
        DiagnosticsUtils.filterDistinctStacks(list, stackTraceArray);
    }

    @Override
	public final String getEventType() {
		return "performance";
	}

	public final void setStuck(boolean stuck) {
		this.stuck = stuck;
	}

    @Override
	public final String getTitle() {
		return "Performance issue detected";
	}

	@Override
	public final int getPriority() {
		return 5;
	}

	/**
	 * Dereferences message, so it needs an event built with non-null message data. With a context,
	 * the key is just that context's toString. Otherwise it joins target, messageType, callback,
	 * object and what with no separators, then appends the usage and packageInfo fields when they
	 * are set. For example, target "A", type "Other" and what 3 start the key as "AOther3".
	 */
	public final String getGroupingKey() {
        String key = new String();

	    if (message.getContext() != null) {
			key = message.getContext().toString();
		} else {
			if (message.getTarget() != null) {
				key += message.getTarget();
			}

            key += this.messageType;

			if (message.getCallback() != null) {
				key += message.getCallback();
			}

			if (message.getContext() != null) {
				key += message.getContext().toString();
			}

			if (message.getObject() != null) {
				key += message.getObject();
			}

            key += message.getWhat();

			if (usage != null) {
				key = key + usage.getSessionId() + usage.getDeviceModel() + usage.getOsVersion() + usage.getCarrier()
						+ usage.getDeviceId() + usage.getNetworkType() + usage.getManufacturer() + usage.getCountry()
						+ usage.getLanguage() + usage.getScreenSize();
			}
			if (packageInfo != null) {
				key = key + packageInfo.getVersionCode() + packageInfo.getPackageVersion() + packageInfo.getSignatureHash()
						+ packageInfo.getPackageName() + packageInfo.getVirtualAppName() + packageInfo.getLifecyclePhase();
			}
		}

		return key;
	}
}
