package com.syrotor.lite.measurements.app.progress;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The concrete implementation of class {@code AlertReader} for API 18 and above.
 *
 *
 */
public final class ViewRootStrategy extends AlertReader {
    /**
     * It uses the {@link android.view.WindowManagerGlobal} class
     * to find all the views. Then it iterates over them and
     * illustrates where the alert messages can be found. It may contain both
     * instances of {@link android.widget.TextView} or instances of
     * {@link android.view.ViewGroup} with mixed textviews inside.
     *
     * @return true if an alert is shown, else return false.
     *
     * @throws ClassNotFoundException in case of not found class.
     * @throws IllegalAccessException in case of illegal attempt to access a class.
     * @throws NoSuchMethodException in case of absence of requested method.
     * @throws InvocationTargetException in case of exception thrown in the reflected method.
     */
    @Override
    public final boolean findAlert() throws
                                        ClassNotFoundException,
                                        IllegalAccessException,
                                        NoSuchMethodException,
                                        InvocationTargetException {
        // Window roots are reached by name through hidden methods, and reflection failures throw
        // to the caller.
        boolean windowFound = false;

        Class r = Class.forName("android.view.WindowManagerGlobal");

        Method getInstance = r.getMethod("getInstance");
        Object windowManagerGlobal =
                getInstance.invoke(null, (Object[]) null);

        Method getViewRootNames = r.getDeclaredMethod("getViewRootNames");
        String[] rootNames = (String[]) getViewRootNames
                .invoke(windowManagerGlobal, (Object[]) null);

        Method getRootView = r.getMethod("getRootView", String.class);
        View mView;
        for (String rootName : rootNames) {
            mView = (View) getRootView.invoke(windowManagerGlobal, rootName);

            int id = android.R.id.progress;
            // Only the first root containing a progress view is read.
            View progressBar = mView.findViewById(id);
            if (null != progressBar) {
                ViewGroup vg = (ViewGroup) progressBar.getParent();
                // Among the progress view's siblings, the last TextView supplies the message,
                // replacing any earlier one.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View viewChild = vg.getChildAt(i);
                    if (null != viewChild &&
                            viewChild instanceof TextView) {
                        message = ((TextView) viewChild).getText().toString();
                    }
                }

                // The message set above is non-empty only if that TextView had text; readTexts
                // then falls back to the standard message id.
                readTexts(mView);
                windowFound = true;
                break;
            }
        }
        return windowFound;
    }
}
