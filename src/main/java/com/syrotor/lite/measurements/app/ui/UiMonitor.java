/*
 * Registered as the Application's lifecycle callbacks, it counts started activities to detect
 * foreground and background and keeps the resumed activity in its ActivityMonitor. The first time
 * it sees an activity, it replaces the window callback with a proxy and adds a global layout
 * listener. The proxy passes key, touch and focus calls to activity, key and gesture listeners.
 * Layout and focus changes lead to a reflective scan of window roots and to wrapping button
 * accessibility delegates, so clicks reach the button listeners. This class's own group holds the
 * lifecycle and app foreground listeners.
 */
package com.syrotor.lite.measurements.app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.activity.ActivityListener;
import com.syrotor.lite.measurements.app.activity.ActivityMonitor;
import com.syrotor.lite.measurements.app.ui.button.ButtonListener;
import com.syrotor.lite.measurements.app.ui.input.GestureListener;
import com.syrotor.lite.measurements.app.ui.input.KeyListener;
import com.syrotor.lite.measurements.app.ui.window.WindowListener;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.threading.ThreadCpuSampler;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows the app's activities the Android way: the Application's activity lifecycle callbacks,
 * each activity window's callback wrapped so that keys and touches are seen before the activity
 * gets them, layout changes of the current activity, and clicks on buttons through their
 * accessibility events. The app is in the foreground while one of its activities is started; the
 * LifecycleListeners and app ForegroundListeners registered here are told when that changes.
 */
public class UiMonitor extends ThreadCpuSampler implements Application.ActivityLifecycleCallbacks {
    private final SystemServices system;
    private final AppState appState;
    private final ActivityMonitor activityMonitor = new ActivityMonitor();
    private final ForegroundMonitor foregroundMonitor = new ForegroundMonitor();
    private final InputMonitor input = new InputMonitor();
    private final ThreadCpuSampler buttonEvents = new ThreadCpuSampler();
    /**
     * Created on the first touch because it needs the app context; only window callbacks use it.
     */
    private GestureDetector gestures;
    /**
     * True from the first onScroll of a gesture until its up or cancel, so scroll start fires once
     * per gesture.
     */
    private boolean scrolling;
    /**
     * The root names seen by the last checkWindows; a different list triggers a rescan and
     * onWindowsChanged.
     */
    private List<String> windows = new ArrayList<>();
    /**
     * Activities started but not yet stopped, guarded by this object's monitor and never below
     * zero.
     */
    private int started;
    /**
     * Activities whose windows are already wrapped. Weak keys let destroyed activities be
     * collected, and the set's own monitor guards it.
     */
    private final Set<Activity> watched = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public UiMonitor(SystemServices system, AppState appState) {
        this.system = system;
        this.appState = appState;
    }

    public synchronized boolean isInForeground() {
        return started > 0;
    }

    public ActivityMonitor getActivityMonitor() {
        return activityMonitor;
    }

    public ForegroundMonitor getForegroundMonitor() {
        return foregroundMonitor;
    }

    public InputMonitor getInput() {
        return input;
    }

    public ThreadCpuSampler getButtonEvents() {
        return buttonEvents;
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        // watch runs first, so the window is wrapped before any ActivityListener hears of the
        // activity.
        watch(activity);
        activityMonitor.fire(listener -> ((ActivityListener) listener).onActivityCreated(activity));
    }

    /**
     * Watches the activity's window once; an activity created before the SDK started is watched
     * from its first started or resumed callback on.
     */
    private void watch(final Activity activity) {
        synchronized (watched) {
            // add returns false for an activity already in the set, so each window is wrapped
            // once, even though watch runs on create, start and resume.
            if (!watched.add(activity)) {
                return;
            }
        }
        final Window window = activity.getWindow();
        // The existing callback is captured before it is replaced; the proxy forwards every call
        // to it, so the activity still gets its events and the caller gets the activity's return
        // value.
        final Window.Callback callback = window.getCallback();
        // A dynamic proxy implements every Window.Callback method through one handler, so no
        // method has to be written out.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[] {Window.Callback.class}, (proxy, method, args) -> {
                    // onWindowCall runs before the real callback, so listeners see a key or touch
                    // before the activity handles it.
                    onWindowCall(method.getName(), args);
                    return method.invoke(callback, args);
                }));
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes of an activity that is not the resumed one are ignored.
                if (activityMonitor.getCurrentActivity() == activity) {
                    // Buttons added by the new layout are wrapped as ordinary buttons; buttons
                    // already wrapped are skipped.
                    watchButtons(window.getDecorView(), false);
                    activityMonitor.fire(listener -> ((ActivityListener) listener).onViewsChanged());
                    checkWindows();
                }
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        watch(activity);
        boolean toForeground;
        synchronized (this) {
            // The post-increment tests the old count, so only the step from 0 to 1 sends
            // foreground: starting A then B gives counts 1 and 2 and one onForeground.
            toForeground = started++ == 0;
        }
        UiConfig.inForeground = true;
        if (toForeground) {
            // A listener in this group may implement either interface or both, and it gets the
            // calls of each interface it implements.
            fire(listener -> {
                if (listener instanceof LifecycleListener) {
                    ((LifecycleListener) listener).onForeground();
                }
                if (listener instanceof com.syrotor.lite.measurements.app.ForegroundListener) {
                    ((com.syrotor.lite.measurements.app.ForegroundListener) listener).onForegroundStart();
                }
            });
        }
        final String name = activity.getClass().getName();
        activityMonitor.fire(listener -> ((ActivityListener) listener).onActivityStarted(name));
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        watch(activity);
        // Set before firing, so listeners that ask the monitor for the current activity already
        // get this one.
        activityMonitor.setCurrentActivity(activity);
        final String name = activity.getClass().getName();
        // onActivityChanged goes before onActivityResumed, and the ForegroundListeners hear last.
        activityMonitor.fire(listener -> ((ActivityListener) listener).onActivityChanged(activity));
        activityMonitor.fire(listener -> ((ActivityListener) listener).onActivityResumed(name));
        foregroundMonitor.fire(listener -> ((ForegroundListener) listener).onResume());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        final String name = activity.getClass().getName();
        // Pausing does not clear the current activity; it stays until another activity resumes or
        // it is destroyed.
        activityMonitor.fire(listener -> ((ActivityListener) listener).onActivityPaused(name));
        foregroundMonitor.fire(listener -> ((ForegroundListener) listener).onPause());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean toBackground;
        synchronized (this) {
            // Clamped at zero, so a stop with no counted start cannot drive the count negative.
            // With A and B started, stopping both gives 1, then 0, and one background event.
            started = Math.max(0, started - 1);
            toBackground = started == 0;
        }
        final String name = activity.getClass().getName();
        // ActivityListeners hear of the stop before the background events fire.
        activityMonitor.fire(listener -> ((ActivityListener) listener).onActivityStopped(name));
        if (toBackground) {
            UiConfig.inForeground = false;
            // The last foreground time is stored before any background listener runs.
            system.getModules().getPreferences().putLong("LAST_TIME_FORGROUND", system.getCurrentTime());
            fire(listener -> {
                if (listener instanceof LifecycleListener) {
                    ((LifecycleListener) listener).onBackground();
                }
                if (listener instanceof com.syrotor.lite.measurements.app.ForegroundListener) {
                    com.syrotor.lite.measurements.app.ForegroundListener usage = (com.syrotor.lite.measurements.app.ForegroundListener) listener;
                    // For each listener, snapshotUsage runs before collectNetworkUsage.
                    usage.snapshotUsage();
                    usage.collectNetworkUsage();
                }
            });
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // nothing to follow: the activity's state is the app's own
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only if the destroyed activity is still the current one, which drops the
        // monitor's reference to it.
        if (activityMonitor.getCurrentActivity() == activity) {
            activityMonitor.setCurrentActivity(null);
        }
    }

    /**
     * A call on an activity window's callback, before the activity takes it.
     */
    private void onWindowCall(String method, Object[] args) {
        // Dispatch is by method name, so the proxy's other calls pass straight through to the
        // activity.
        if (method.equals("dispatchKeyEvent")) {
            final KeyEvent key = (KeyEvent) args[0];
            activityMonitor.fire(listener -> ((ActivityListener) listener).onKeyEvent(key));
            // KeyListeners hear only the release, once per press, while ActivityListeners get both
            // down and up.
            if (key.getAction() == KeyEvent.ACTION_UP) {
                input.getKeyEvents().fire(listener -> ((KeyListener) listener).onKeyPressed(key.getKeyCode()));
            }
        } else if (method.equals("dispatchTouchEvent")) {
            final MotionEvent touch = (MotionEvent) args[0];
            activityMonitor.fire(listener -> ((ActivityListener) listener).onTouchEvent(touch));
            // Every touch goes to the ActivityListeners first, then feeds gesture tracking.
            followGesture(touch);
        } else if (method.equals("onWindowFocusChanged")) {
            // A focus change can mean that a dialog or another window appeared or went away.
            checkWindows();
        }
    }

    private void followGesture(MotionEvent touch) {
        if (gestures == null) {
            // Gesture callbacks run inside onTouchEvent, on the thread that dispatches the touch.
            gestures = new GestureDetector(appState.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent first, MotionEvent now, float dx, float dy) {
                    // onScroll repeats while the finger moves; the flag turns the repeats into one
                    // onScrollStart.
                    if (!scrolling) {
                        scrolling = true;
                        input.getGestureEvents().fire(listener -> ((GestureListener) listener).onScrollStart());
                    }
                    // The false return is never read here, because the result of onTouchEvent is
                    // ignored.
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent first, MotionEvent now, float vx, float vy) {
                    input.getGestureEvents().fire(listener -> ((GestureListener) listener).onScrollFling());
                    return false;
                }
            });
        }
        gestures.onTouchEvent(touch);
        int action = touch.getActionMasked();
        // The end is judged after the detector has seen the event, so a fling on the up event
        // fires onScrollFling before onScrollEnd. A gesture that never scrolled, such as a tap,
        // fires neither end call.
        if (scrolling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            scrolling = false;
            input.getGestureEvents().fire(listener -> {
                // UP means the finger lifted and gives onScrollEnd; CANCEL means the gesture was
                // taken away and gives onScrollStop.
                if (action == MotionEvent.ACTION_UP) {
                    ((GestureListener) listener).onScrollEnd();
                } else {
                    ((GestureListener) listener).onScrollStop();
                }
            });
        }
    }

    /**
     * Tells the window listeners when the app's windows are not the ones seen last, and watches
     * the buttons of the windows that are not the current activity's, such as alert dialogs.
     */
    private void checkWindows() {
        try {
            // WindowManagerGlobal is not public API, so it is reached by reflection. If a class or
            // method is missing, the ReflectiveOperationException is logged at debug level and the
            // scan is dropped.
            Class global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Method names = global.getDeclaredMethod("getViewRootNames");
            names.setAccessible(true);
            List<String> now = Arrays.asList((String[]) names.invoke(instance));
            // List equality compares names in order, so the same windows in a new order also count
            // as a change.
            if (now.equals(windows)) {
                return;
            }
            // Stored before the roots are scanned, so a failure later in this scan still leaves
            // the list marked as seen.
            windows = now;
            Activity current = activityMonitor.getCurrentActivity();
            for (String name : now) {
                View root = (View) global.getMethod("getRootView", String.class).invoke(instance, name);
                // The current activity's own window is left to its layout listener. Every other
                // root, or every root when no activity is resumed, has its buttons treated as
                // alert buttons.
                if (current == null || root != current.getWindow().getDecorView()) {
                    watchButtons(root, true);
                }
            }
            // Fired once per change, after all roots have been wrapped.
            foregroundMonitor.getWindowMonitor().fire(listener -> ((WindowListener) listener).onWindowsChanged());
        } catch (ReflectiveOperationException e) {
            system.getLogger().log(UiMonitor.class.getName(), com.syrotor.lite.system.logging.LogLevel.Debug, "windows not readable", e);
        }
    }

    /**
     * Has each button under the view tell the button listeners of its clicks.
     */
    private void watchButtons(View view, final boolean alert) {
        // Recurses into children first, so the whole tree below the view is covered.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                watchButtons(group.getChildAt(i), alert);
            }
        }
        // A view that already has a ButtonWatcher is skipped, so repeated layouts wrap each button
        // once and the alert flag from the first wrapping stays.
        if (!(view instanceof Button || view instanceof ImageButton) || view.getAccessibilityDelegate() instanceof ButtonWatcher) {
            return;
        }
        // The existing delegate, which may be null, is kept so that events can still go on to it.
        view.setAccessibilityDelegate(new ButtonWatcher(view.getAccessibilityDelegate(), alert));
    }

    /**
     * Passes a button's accessibility events on, and tells the button listeners of its clicks.
     */
    private final class ButtonWatcher extends View.AccessibilityDelegate {
        private final View.AccessibilityDelegate previous;
        private final boolean alert;

        ButtonWatcher(View.AccessibilityDelegate previous, boolean alert) {
            this.previous = previous;
            this.alert = alert;
        }

        @Override
        public void sendAccessibilityEvent(final View host, int eventType) {
            // Only clicks are reported, but every event type still goes on to the previous
            // delegate or the default.
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                // A Button is a TextView and reports its label; an ImageButton is not and reports
                // an empty string.
                final String text = host instanceof TextView ? ((TextView) host).getText().toString() : "";
                if (alert) {
                    buttonEvents.fire(listener -> ((ButtonListener) listener).onAlertButtonPressed(text));
                } else {
                    // Only ordinary buttons have their view id resolved to a name; alert buttons
                    // report their text alone.
                    final String name = DiagnosticsUtils.getViewIdName(host.getId(), system, appState);
                    buttonEvents.fire(listener -> ((ButtonListener) listener)
                            .onButtonPressed(host.getClass().getSimpleName(), name, host.getId()));
                }
            }
            if (previous != null) {
                previous.sendAccessibilityEvent(host, eventType);
            } else {
                // With no previous delegate, the default implementation sends the event, so
                // accessibility services still receive it.
                super.sendAccessibilityEvent(host, eventType);
            }
        }
    }
}
