package com.syrotor.lite.measurements.app.progress;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Concrete implementation of the class {@code AlertReader}.
 * It uses all the methods of {@link AlertReader} class to get the current
 * alert message and alert title for android versions below API 17.
 *
 */
public final class WindowManagerImplStrategy extends AlertReader {
    /**
     * Gets the title and message of current alert view for android versions below API 17.
     *
     * @return true if such an alert is found at all, or false otherwise.
     *
     * @throws ClassNotFoundException In case of not found class.
     * @throws IllegalAccessException In case of illegal attempt to access a class.
     * @throws NoSuchFieldException In case of absence of requested field.
     * @throws NoSuchMethodException In case of absence of requested method.
     * @throws InvocationTargetException In case of exception thrown in the reflected method.
     */
    @Override
    public final boolean findAlert() throws
                                        ClassNotFoundException,
                                        IllegalAccessException,
                                        NoSuchFieldException,
                                        NoSuchMethodException,
                                        InvocationTargetException {
        // Attempt to get the current alert view from android.view.WindowManagerImpl class.
        Class r = Class.forName("android.view.WindowManagerImpl");
        Method getInstance = r.getMethod("getDefault");
        Object windowManagerImpl = getInstance.invoke(null, (Object[])null);
        // Attempt to get views from android.view.WindowManagerImpl object.
        Field f = windowManagerImpl.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        // If no window holds a progress view, the result is false and the texts are left
        // unchanged.
        View[] views = (View[]) f.get(windowManagerImpl);
        int id;
        boolean windowFound = false;
        // Checks if any of the views have text.
        for (View view : views) {
            id = android.R.id.progress;
            // Only the first window holding a progress view is read.
            if (null != view.findViewById(id)) {
                readTexts(view);

                windowFound = true;
                break;
            }
        }

        return windowFound;
    }
}
