/*
 * Turns calls from web page script into named bridge commands: each public method copies its
 * string arguments, in parameter order, into a JSONArray and hands it with a fixed command name to
 * JsBridge.handleJsCommand. All commands share the one IceCreamCallback created for this instance.
 * A JSONException is caught and its stack trace printed, so no method throws it to the caller, and
 * every method returns void. These methods carry no JavascriptInterface annotation, unlike
 * JellyBeanWebViewAPI, which sends the same command names with the same argument orders.
 */
package com.syrotor.javascript;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class IceCreamWebViewAPI {
    Context mContext;
    /**
     * Built in the field initializer with this instance, so the callback holds a reference back to
     * the API object that issued the command.
     */
    IceCreamCallback callback = new IceCreamCallback(this);

    /**
     * The four-argument form sends "reportJsError" with message, url, line and stack in that
     * order; the line number arrives as a string and is passed on unparsed.
     */
    public void onError(String msg, String url, String line, String stack) {
        ArrayList<String> parms = new ArrayList();
        parms.add(msg);
        parms.add(url);
        parms.add(line);
        parms.add(stack);
        try {
            JsBridge.handleJsCommand("reportJsError", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two-argument form is sent as "reportAngularError", not "reportJsError", so which
     * overload is called decides the command name.
     */
    public void onError(String msg, String stack) {
        ArrayList<String> parms = new ArrayList();
        parms.add(msg);
        parms.add(stack);
        try {
            JsBridge.handleJsCommand("reportAngularError", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addAutoMarker(String message) {
        ArrayList<String> parms = new ArrayList();
        parms.add(message);
        try {
            JsBridge.handleJsCommand("addAutoMarker", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addMarker(String message, String stack) {
        ArrayList<String> parms = new ArrayList();
        parms.add(message);
        parms.add(stack);
        try {
            JsBridge.handleJsCommand("addMarker", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reportBug(String msg, String stack) {
        ArrayList<String> parms = new ArrayList();
        parms.add(msg);
        parms.add(stack);
        try {
            JsBridge.handleJsCommand("reportBug", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Commands without arguments still send an empty JSONArray rather than null, as
     * clearUserClass, clearUserMetadata and stopZone do too.
     */
    public void sendNow() {
        try {
            JsBridge.handleJsCommand("sendNow", new JSONArray(), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUserClass(String name) {
        ArrayList<String> parms = new ArrayList();
        parms.add(name);
        try {
            JsBridge.handleJsCommand("setUserClass", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putUserMetadata(String key, String value) {
        ArrayList<String> parms = new ArrayList();
        parms.add(key);
        parms.add(value);
        try {
            JsBridge.handleJsCommand("putUserMetadata", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearUserClass() {
        try {
            JsBridge.handleJsCommand("clearUserClass", new JSONArray(), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeUserMetadata(String key) {
        ArrayList<String> parms = new ArrayList();
        parms.add(key);
        try {
            JsBridge.handleJsCommand("removeUserMetadata", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearUserMetadata() {
        try {
            JsBridge.handleJsCommand("clearUserMetadata", new JSONArray(), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions are stack trace, then message, then section; this differs from the message-first
     * order of reportBug, so swapping the adds changes which value sits at each index.
     */
    public void reportException(String stackTrace, String errorMessage, String section) {
        ArrayList<String> parms = new ArrayList();
        parms.add(stackTrace);
        parms.add(errorMessage);
        parms.add(section);
        try {
            JsBridge.handleJsCommand("reportException", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elapsed and timeout stay strings, e.g. "1500" goes into the array as the text "1500", not
     * the number 1500; this method does not parse them.
     */
    public void reportTimer(String timerName, String elapsed, String timeout, String url) {
        ArrayList<String> parms = new ArrayList();
        parms.add(timerName);
        parms.add(elapsed);
        parms.add(timeout);
        parms.add(url);
        try {
            JsBridge.handleJsCommand("reportTimer", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void startZone(String name) {
        ArrayList<String> parms = new ArrayList();
        parms.add(name);
        try {
            JsBridge.handleJsCommand("startZone", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void stopZone() {
        try {
            JsBridge.handleJsCommand("stopZone", new JSONArray(), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
