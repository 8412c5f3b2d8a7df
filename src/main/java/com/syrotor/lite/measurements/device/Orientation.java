/*
 * Only two screen orientations are told apart.
 */
package com.syrotor.lite.measurements.device;

/**
 * The screen's orientation.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
