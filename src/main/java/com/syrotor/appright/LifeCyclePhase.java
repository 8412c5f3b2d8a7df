/*
 * DEVELOPMENT and RELEASE are the only values; reports carry whichever one the app started with.
 */
package com.syrotor.appright;

/**
 * Phase of the app's life cycle, passed to start and written lowercased into every report.
 */
public enum LifeCyclePhase {
    DEVELOPMENT,
    RELEASE
}
