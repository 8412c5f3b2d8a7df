/*
 * Tracks how long progress bars in the current activity, and progress windows found by an
 * AlertReader, stay shown. It fires an event once an ended shown span lasted at least its
 * threshold. Activity and window callbacks drive refreshProgressBars, which keeps a
 * ProgressBarState per shown bar and reports bars that stop being shown. They also drive
 * checkWindowAlert, which times one progress window from first sighting to disappearance.
 * Thresholds come from settings and are updated live through onSettingChanged; events reach
 * ProgressListener instances through the inherited fire.
 */
package com.syrotor.lite.measurements.app.progress;

import android.app.Activity;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.activity.ActivityListener;
import com.syrotor.lite.measurements.app.ui.window.WindowListener;
import com.syrotor.lite.system.SettingsListener;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.threading.EventRegistry;
import com.syrotor.lite.threading.ThreadCpuSampler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The ProgressBarMonitor class monitors visible state of progress bars.
 * It raises a {@link AlertFiredEvent} if a certain progress bar is visible
 * too long or windows  {@link WindowAlertEvent} if a window with progress
 * bar is shown too long for current application.  Threshold value for
 * progress bars alerts are configured for each bar individually through the
 * "progress_bar_id_visible_alert_time" setting. The default threshold
 * value is configured through the "progress_bar_visible_alert_time_key"
 * setting.
 *
 *
 */
public class ProgressBarMonitor
    extends ThreadCpuSampler
    implements EventRegistry, 
               ActivityListener, 
               WindowListener, 
               SettingsListener {

    /**
     * Package-private so the event classes can read it at delivery; set by refreshProgressBars and
     * checkWindowAlert.
     */
    String currentActivityName;

    private final SystemServices system;

    /**
     * Start time of the progress window being timed; 0 means no window is being timed.
     */
    private long                                lastAlertTime;
    /**
     * Holds only bars that were shown at the last refresh; hidden or vanished bars are removed.
     */
    private Map<ProgressBar, ProgressBarState>  progressStates =
            new HashMap<ProgressBar, ProgressBarState>();
    /**
     * Per-bar thresholds keyed by the id name from DiagnosticsUtils.getViewIdName. alertTime is
     * the fallback for unlisted names and the only threshold used for windows.
     */
    private Map<String, Integer>                alertThresholds =
            new HashMap<String, Integer>();
    private int                                 alertTime;
    private final AlertReader                   strategy;
    private final AppState                      appState;

    /**
     * The class constructor.
     *
     * @param system a reference to system instance, which is
     *                   used to get settings and event support
     * @param appState a reference to application state, which is
     *                      used to track app flow and access activities
     */
    public ProgressBarMonitor(SystemServices system, AppState appState) {
        this.system  = system;
        this.appState = appState;

        this.appState.getActivityMonitor().register(this);
        this.appState.getForegroundMonitor().getWindowMonitor().register(this);

        alertTime = this.system.getSettings()
                        .getInt("progress_bar_visible_alert_time_key");

        parseThresholds(this.system.getSettings()
                .getString("progress_bar_id_visible_alert_time"));
        this.system.getSettings()
                .addListener("progress_bar_id_visible_alert_time", this);
        this.system.getSettings()
                .addListener("progress_bar_visible_alert_time_key", this);

        // Picks the reader by platform level: 18 and up, then 17, then older. strategy must be set
        // before the checkWindowAlert call below, which uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            strategy = new ViewRootStrategy();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            strategy = new WindowManagerGlobalStrategy();
        } else {
            strategy = new WindowManagerImplStrategy();
        }

        // Call manually at launch
        refreshProgressBars(false);
        checkWindowAlert(false);
    }

    /**
     * Fires AlertFiredEvent if a correspondent progress bar is visible too long.
     *
     * @param now Progress bar state change time.
     * @param state Progress bar state.
     * @param bar Progress bar.
     */
    private void maybeFireAlert(
        long now, ProgressBarState state, ProgressBar bar) {

        try {
            // Measured in the same unit as getCurrentTime and compared directly with the
            // threshold.
            long duration = now - state.getSince();
            String name = DiagnosticsUtils.getViewIdName(
                    bar.getId(), this.system, appState);
            int alertTimeTemp;

            // For thresholds {"spinner": 3000} and alertTime 5000, a bar named spinner shown for
            // 4000 fires, while any other bar shown for 4000 does not.
            if (alertThresholds.size() > 0) {
                Integer alertThreshold = alertThresholds.get(name);
                if (null != alertThreshold) {
                    alertTimeTemp = alertThreshold;
                } else {
                    alertTimeTemp = alertTime;
                }
            } else {
               alertTimeTemp = alertTime;
            }

            if (duration >= alertTimeTemp) {
                fire(
                        new AlertFiredEvent(
                                this,
                                bar,
                        	name,
                        	duration,
                        	state));
            }
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * The actual refreshing of the list of progressbars.
     *
     * @param reset will force to decide that all progressbars are not shown
     *        and fire appropriate events.
     */
    private void refreshProgressBars(boolean reset) {
        
        try {

            Activity activity = appState.getActivityMonitor().getCurrentActivity();
            // Without a current activity, the method returns with all states and the activity name
            // unchanged.
            if (activity == null) {
                // No current activity.
                return;
            }
            currentActivityName = activity.getClass().getName();

            // Collect bars.
            Set<ProgressBar> bars = DiagnosticsUtils.findViews(
                    (ViewGroup) activity.getWindow().getDecorView(),
                    ProgressBar.class);
            long now = system.getCurrentTime();

            // Check state change for previously known bars.
            try {
    
                // The first two stages have their own try, so a failure in one of them does not
                // skip the stages after it.
                for ( Map.Entry<ProgressBar, ProgressBarState> entry :
                    progressStates.entrySet() ) {
    
                    ProgressBar oldProgressBar = entry.getKey();
                    ProgressBarState state = entry.getValue();
    
                    boolean visible = state.isVisible();
                    boolean shown = oldProgressBar.isShown();
    
                    // A bar that was visible is reported when it is no longer shown, has left the
                    // view tree, or reset is set; reset is how onActivityStopped reports every
                    // shown bar.
                    if (visible && (!shown || (bars != null &&
                            !bars.contains(oldProgressBar)) || reset)) {
                        maybeFireAlert(now, state, oldProgressBar);
                    }
     
                    if (shown != visible) {
                        // since is updated only after maybeFireAlert has used the old value to
                        // compute the duration.
                        state.setSince(now);
                        state.setVisible(shown);
                    }
                }
            } catch (Throwable t) {
                // ignored
            }

            // Add new bars.
            try {

                long since = system.getCurrentTime();
                // Bars found but hidden are dropped from the map, and shown bars get a state
                // stamped with this pass's time. For example, a bar first seen at 1000 and hidden
                // at 7000 is reported above with 6000 and then removed here.
                for(ProgressBar newProgressBar: bars) {
                    boolean shown = newProgressBar.isShown();
                    if (!shown) {
                        progressStates.remove(newProgressBar);
                    } else {
                        if (progressStates.containsKey(newProgressBar)) {
                            
                            ProgressBarState state =
                                this.progressStates.get(newProgressBar);
    
                            if (state.isVisible() != shown) {
                                state.setVisible(shown);
                                state.setSince(since);
                            }
                        }
                        else {
                            ProgressBarState state =
                                new ProgressBarState(since, shown);
                            progressStates.put(newProgressBar, state);
                        }
                    }
                }
            } catch (Throwable t) {
                // ignored
            }

            // Remove lost bars.
            Iterator<Map.Entry<ProgressBar, ProgressBarState>> entries =
                    progressStates.entrySet().iterator();
            // Drops states for bars no longer in the activity's view tree; any that were visible
            // were already reported above.
            while (entries.hasNext()) {

                ProgressBar bar = entries.next().getKey();

                if (!bars.contains(bar)) {
                    entries.remove();
                }
            }
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Window alert check.
     */
    private void checkWindowAlert(boolean forceHide) {

        try {

            boolean viewAlertFound;
            if (forceHide) {
                viewAlertFound = false;
            } else {
                viewAlertFound = strategy.findAlert();
            }
            long now = system.getCurrentTime();

            // There are four cases. Found with no span starts timing. Found during a span changes
            // nothing. Not found during a span ends the span and fires if it lasted long enough.
            // Not found with no span does nothing. forceHide ends any span without calling the
            // reader.
            if (!viewAlertFound || lastAlertTime == 0) {
                if (viewAlertFound) {
                    lastAlertTime = now;
                } else if (lastAlertTime != 0) {
                    // A window seen at 2000 and gone at 9000, with alertTime 5000, gives 7000, so
                    // the event fires. Its title and message are those read at the last sighting,
                    // since findAlert reads texts only when it finds a window.
                    long duration = now - lastAlertTime;

                    if (duration >= alertTime) {
                        // With no current activity, the last known activity name is kept.
                        Activity activity = appState.getActivityMonitor().getCurrentActivity();
                        if (activity != null) {
                            currentActivityName = activity.getClass().getName();
                        }

                        fire(
                            new WindowAlertEvent(
                                this,
                                duration,
                                lastAlertTime,
                                strategy.getTitle(),
                                strategy.getMessage()));
                    }

                    // Reset even when the span was too short, so the next sighting starts a new
                    // span.
                    lastAlertTime = 0;
                }
            }
        } catch (Throwable t) {

            // Any failure, including one from the reader's reflection, drops the current span.
            lastAlertTime = 0;
        }
    }

    /**
     * Adds entries from a JSON object mapping names to numbers, e.g. {"loader": 3000}, parsing
     * each value from its string form. Existing keys are overwritten but never removed, and an
     * empty string leaves the map as is. A bad entry stops the loop, keeping the entries read
     * before it.
     */
    private void parseThresholds(String list) {

        if (!list.isEmpty()) {
            try {
                JSONObject json = new JSONObject(list);
                Iterator<String> itr = json.keys();

                while (itr.hasNext()) {
                    String key = itr.next();
                    Integer value = Integer.parseInt(json.get(key).toString());
                    alertThresholds.put(key, value);
                }

            } catch (Throwable t) {
                // ignored
            }
        }
    }

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.activity.ActivityListener#onActivityChanged(android.app.Activity)
     */
    @Override
    public final void onActivityChanged(Activity a) {
    };

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.activity.ActivityListener#onViewsChanged()
     */
    @Override
    public final void onViewsChanged() {
        refreshProgressBars(false);
    };

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.activity.ActivityListener#onKeyEvent(android.view.KeyEvent)
     */
    @Override
    public final void onKeyEvent(KeyEvent event) {
        return;
    };

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.activity.ActivityListener#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public final void onTouchEvent(MotionEvent event) {
        return;
    };

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.activity.ActivityListener#onActivityStarted(java.lang.String)
     */
    @Override
    public final void onActivityStarted(String name) {
        return;
    };

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.activity.ActivityListener#onActivityStopped(java.lang.String)
     */
    @Override
    public final void onActivityStopped(String name) {
        try {

            // The reset pass reports every shown bar before clear empties the map, so this order
            // matters; forceHide then closes any window span.
            refreshProgressBars(true);
            this.progressStates.clear();
            this.checkWindowAlert(true);
        } catch (Throwable t) {
            // ignored
        }
    };

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.activity.ActivityListener#onActivityResumed(java.lang.String)
     */
    @Override
    public final void onActivityResumed(String name) {
        // Runs the same two checks the constructor runs.
        refreshProgressBars(false);
        checkWindowAlert(false);
    };

    /* (non-Javadoc)
     * @see com.syrotor.lite.measurements.app.ui.window.WindowListener#onWindowsChanged()
     */
    @Override
    public final void onWindowsChanged() {
        checkWindowAlert(false);
    }

    /* (non-Javadoc)
     * @see com.syrotor.lite.system.SettingsListener#onSettingChanged
     * (java.lang.String, java.lang.Object)
     */
    @Override
    public final void onSettingChanged(String key, Object value) {
        try {
            
            if (null != key) {
                if (key.equals("progress_bar_visible_alert_time_key") 
                        && null != value && value instanceof Integer) {
            
                    // Non-Integer values are ignored, so alertTime keeps its previous value.
                    alertTime = (Integer) value;                
                }
                
                if (key.equals("progress_bar_id_visible_alert_time") 
                        && null != value) {
                    
                    // Merged into the existing map by parseThresholds rather than replacing it.
                    parseThresholds(value.toString());
                }
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /* (non-Javadoc)
     * @see com.syrotor.lite.threading.ThreadCpuSampler#unregister(java.lang
     * .Object)
     */
    @Override
    public void unregister(Object listener) {
        // The cast throws ClassCastException for a listener that is not a ProgressListener, before
        // anything is removed.
        super.unregister((ProgressListener) listener);

        try {
            // Once the last listener is gone, the monitor stops receiving window and activity
            // callbacks.
            if (mEventSinks.size() == 0) {
                this.appState.getForegroundMonitor().getWindowMonitor().unregister(this);
                this.appState.getActivityMonitor().unregister(this);
            }
        } catch (Exception ex) {
            // ignored
        }
    }
}
