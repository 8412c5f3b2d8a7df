/*
 * Exposes error, marker, metadata, zone and timer reporting to web page script as bridge commands.
 * Each method carries @JavascriptInterface, which recent Android releases require before a method
 * can be called from JavaScript through addJavascriptInterface. Every method packs its string
 * arguments in order into a JSONArray and calls JsBridge.handleJsCommand with a fixed command name
 * and the one JellyBeanCallback owned by this object. JSONException is caught and printed, so
 * script callers never see it.
 */
package com.syrotor.javascript;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JellyBeanWebViewAPI {
    /**
     * Private and built with this instance, so each API object answers its commands through its
     * own callback that can refer back to it.
     */
    private JellyBeanCallback callback = new JellyBeanCallback(this);
    Context mContext;

    /**
     * Sent as "reportJsError" with message, url, line and stack at indexes 0 to 3; the two-string
     * overload below instead sends "reportAngularError".
     */
    @JavascriptInterface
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

    @JavascriptInterface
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

    /**
     * addAutoMarker takes only a message and no stack, while addMarker below sends message then
     * stack under its own command name.
     */
    @JavascriptInterface
    public void addAutoMarker(String message) {
        ArrayList<String> parms = new ArrayList();
        parms.add(message);
        try {
            JsBridge.handleJsCommand("addAutoMarker", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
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

    @JavascriptInterface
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
     * No arguments are needed, so an empty JSONArray is sent rather than null; clearUserClass,
     * clearUserMetadata and stopZone do the same.
     */
    @JavascriptInterface
    public void sendNow() {
        try {
            JsBridge.handleJsCommand("sendNow", new JSONArray(), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setUserClass(String name) {
        ArrayList<String> parms = new ArrayList();
        parms.add(name);
        try {
            JsBridge.handleJsCommand("setUserClass", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Key goes at index 0 and value at index 1; removeUserMetadata sends only the key.
     */
    @JavascriptInterface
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

    @JavascriptInterface
    public void clearUserClass() {
        try {
            JsBridge.handleJsCommand("clearUserClass", new JSONArray(), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void removeUserMetadata(String key) {
        ArrayList<String> parms = new ArrayList();
        parms.add(key);
        try {
            JsBridge.handleJsCommand("removeUserMetadata", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void clearUserMetadata() {
        try {
            JsBridge.handleJsCommand("clearUserMetadata", new JSONArray(), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order here is stack trace, message, section, the reverse of reportBug's message-then-stack,
     * so changing the adds changes what lands at each index.
     */
    @JavascriptInterface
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
     * All four values are sent as strings, e.g. an elapsed of "250" stays the text "250"; no
     * parsing happens here, and the url goes last at index 3.
     */
    @JavascriptInterface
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

    /**
     * Only the zone name is sent; stopZone sends no name at all.
     */
    @JavascriptInterface
    public void startZone(String name) {
        ArrayList<String> parms = new ArrayList();
        parms.add(name);
        try {
            JsBridge.handleJsCommand("startZone", new JSONArray(parms), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void stopZone() {
        try {
            JsBridge.handleJsCommand("stopZone", new JSONArray(), this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
