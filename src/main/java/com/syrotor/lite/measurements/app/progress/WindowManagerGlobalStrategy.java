package com.syrotor.lite.measurements.app.progress;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Concrete implementation of the class {@code AlertReader}.
 * It uses all the methods of {@link AlertReader} class to get the current
 * alert message and alert title for android API 17.
 *
 */
public final class WindowManagerGlobalStrategy extends AlertReader {
    @Override
    public final boolean findAlert() throws
                                        ClassNotFoundException,
                                        IllegalAccessException,
                                        NoSuchFieldException,
                                        NoSuchMethodException,
                                        InvocationTargetException {

        // Attempt to get the current alert view from
        // android.view.WindowManagerGLobal class.
        Class r = Class.forName("android.view.WindowManagerGlobal");
        Method getInstance = r.getMethod("getInstance");
        Object windowManagerGlobal = getInstance.invoke(null, (Object[]) null);
        // Attempt to get views from android.view.WindowManagerGlobal.
        Field f =
                r.getDeclaredField("mViews");
        f.setAccessible(true);
        View[] views = (View[]) f.get(windowManagerGlobal);
        int id;
        boolean windowFound = false;
        // Checks if any of that views have text.
        for (View mView : views) {
            id = android.R.id.progress;
            // Only the first window holding a progress view is read.
            if (null != mView.findViewById(id)) {
                readTexts(mView);

                windowFound = true;
                break;
            }
        }
        return windowFound;
    }
}
