/*
 * Orders the detail of a log line, from basic through functionality to debug.
 */
package com.syrotor.lite.system.logging;

/**
 * Detail level of an SDK log line.
 */
public enum LogLevel {
    Basic,
    Functionality,
    Debug
}
