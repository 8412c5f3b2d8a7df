package com.syrotor.lite.measurements.app.progress;

import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * The base class of all the other strategy classes. It contains
 * some helper methods using Java reflection to read views and finds
 * the corresponding text elements in them by specific identifier values.
 *
 */
public abstract class AlertReader {
    /**
     * Strategy method to be implemented by the following classes.
     *
     * @return true if the specific strategy was successful or false otherwise.
     *
     * @throws ClassNotFoundException in case of not found class.
     * @throws IllegalAccessException in case of illegal attempt to access a class.
     * @throws NoSuchFieldException in case of absence of requested field.
     * @throws NoSuchMethodException in case of absence of requested method.
     * @throws InvocationTargetException in case of exception thrown in the reflected method.
     */
    public abstract boolean findAlert() throws
                                        ClassNotFoundException,
                                        IllegalAccessException,
                                        NoSuchFieldException,
                                        NoSuchMethodException,
                                        InvocationTargetException;

    /**
     * The field holding the title if the view has that type of text element.
     */
    private String title;
    /**
     * The field holding the message if the view has that type of text element.
     */
    protected String message = "";

    /**
     * Finds the alert message.
     *
     * @param view an instance of android.Views.View which references the android layout view.
     */
    private static String readMessage(View view) {
        // Returns null when the view has no message child or the read fails.
        String returnString = null;

        try {
            TextView messageView =
                    (TextView)(view.findViewById(android.R.id.message));
            if(null != messageView) {
                returnString = messageView.getText().toString();
            }
        } catch (Throwable t) {}

        return returnString;
    }

    /**
     * Finds the alert title.
     *
     * @param view an instance of android.Views.View which references the android layout view.
     */
    private static String readTitle(View view) {
        // The title id is not in the public resource class, so it is looked up by reflection. Any
        // failure yields null.
        String text = null;

        try {
            Class r =  Class.forName("com.android.internal.R$id");
            Field f = r.getField("alertTitle");
            
            int id = (Integer)f.get(null);
            TextView titleView = (TextView) view.findViewById(id);
            if (null != titleView) {
                text = titleView.getText().toString();
            }
       } catch (Throwable t) {}
                
        return text;
    }

    /**
     * Seeks for the title and the message using auxiliary methods for each purpose.
     */
    protected void readTexts(View view) {
        // The message is read only while empty or unread, so a value set earlier by a subclass
        // wins.
        if (message == null || message.isEmpty()) {
            this.message = readMessage(view);           
        }

        // Unlike the message, the title is replaced on every read, even with null.
        this.title = readTitle(view);
    }

    /**
     * Returns the title found by the last read.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Returns the message found so far.
     */
    public String getMessage() {
        return this.message;
    }
}
