/*
 * Forwards each public call to com.syrotor.lite.appright.AppRight, adding only small conversions
 * on the way. The marker and bug calls first capture a stack trace, naming this class and the
 * calling method to stackTraceAfter. Every start overload ends in the delegate's initialize, with
 * the lifecycle enum turned into its lowercase name. The private wrapped methods take arguments
 * already in the delegate's forms, such as a phase string and a boxed Boolean.
 */
package com.syrotor.appright;

import android.content.Context;

import java.util.ArrayList;

/**
 * Static facade that holds no state and forwards every call to
 * com.syrotor.lite.appright.AppRight, so only this class has to keep its public method names
 * stable.
 */
public class AppRight {
    public static void addMarker(String message) {
        // The class literal and the string "addMarker" identify this very method to
        // stackTraceAfter, so renaming the method means changing the string too; reportBug below
        // follows the same pattern with "reportBug".
        com.syrotor.lite.appright.AppRight.addMarker(message, com.syrotor.lite.appright.AppRight.stackTraceAfter(AppRight.class, "addMarker"));
    }

    public static void clearUserClass() {
        com.syrotor.lite.appright.AppRight.clearUserClass();
    }

    public static void clearUserMetadata() {
        com.syrotor.lite.appright.AppRight.clearUserMetadata();
    }

    public static void putUserMetadata(String key, String val) {
        com.syrotor.lite.appright.AppRight.putUserMetadata(key, val);
    }

    public static void removeUserMetadata(String key) {
        com.syrotor.lite.appright.AppRight.removeUserMetadata(key);
    }

    public static void reportBug(String message) {
        com.syrotor.lite.appright.AppRight.reportBug(message, com.syrotor.lite.appright.AppRight.stackTraceAfter(AppRight.class, "reportBug"));
    }

    public static void reportCrash(Throwable exception) {
        // The one-argument overload goes to reportThrowable, not reportCrash; only the overload
        // that also takes a Thread reaches the delegate's reportCrash.
        com.syrotor.lite.appright.AppRight.reportThrowable(exception);
    }

    public static void reportCrash(Throwable exception, Thread thread) {
        com.syrotor.lite.appright.AppRight.reportCrash(exception, thread);
    }

    public static void reportException(Throwable exception) {
        com.syrotor.lite.appright.AppRight.reportException(exception);
    }

    public static void sendNow() {
        com.syrotor.lite.appright.AppRight.sendNow();
    }

    public static void setUserClass(String userclass) {
        com.syrotor.lite.appright.AppRight.setUserClass(userclass);
    }

    public static void start(Context context, String accountId) {
        // Defaults to the RELEASE phase, external storage on and an empty virtual app name, and is
        // routed through the five-argument overload.
        start(context, accountId, LifeCyclePhase.RELEASE, true, "");
    }

    public static void start(Context context, String accountId, LifeCyclePhase lifecyclePhase) {
        // The enum becomes its lowercase name, e.g. RELEASE gives "release"; a null phase is
        // passed on as null instead of failing on name().
        com.syrotor.lite.appright.AppRight.initialize(context, accountId, lifecyclePhase == null ? null : lifecyclePhase.name().toLowerCase(), true, "");
    }

    public static void start(Context context, String accountId, LifeCyclePhase lifecyclePhase, boolean useExternalStorage) {
        com.syrotor.lite.appright.AppRight.initialize(context, accountId, lifecyclePhase == null ? null : lifecyclePhase.name().toLowerCase(), useExternalStorage, "");
    }

    public static void start(Context context, String accountId, LifeCyclePhase lifecyclePhase, boolean useExternalStorage, String virtualAppName) {
        com.syrotor.lite.appright.AppRight.initialize(context, accountId, lifecyclePhase == null ? null : lifecyclePhase.name().toLowerCase(), useExternalStorage, virtualAppName);
    }

    public static void startZone(String zoneName) {
        com.syrotor.lite.appright.AppRight.startZone(zoneName);
    }

    public static void stopZone() {
        com.syrotor.lite.appright.AppRight.stopZone();
    }

    private static ArrayList wrappedGetStackTraceBelowCurrent(Class clazz, String methodName) {
        return com.syrotor.lite.appright.AppRight.stackTraceAfter(clazz, methodName);
    }

    private static void wrappedAddMarker(String message, ArrayList stackTrace) {
        com.syrotor.lite.appright.AppRight.addMarker(message, stackTrace);
    }

    private static void wrappedReportBug(String message, ArrayList stackTrace) {
        com.syrotor.lite.appright.AppRight.reportBug(message, stackTrace);
    }

    private static void wrappedStart(Context context, String accountId, String lifecyclePhase, Boolean useExternalStorage, String virtualAppName) {
        // Unboxing means a null useExternalStorage throws NullPointerException here, before
        // initialize is reached.
        com.syrotor.lite.appright.AppRight.initialize(context, accountId, lifecyclePhase, useExternalStorage.booleanValue(), virtualAppName);
    }
}
