package com.syrotor.lite.threading;

/**
 * Defines a conversion algorithm for taking one object from one domain and turning it into another object of (possibly)
 * a different domain.
 */
public interface Converter {
    /**
     * Takes and returns Object, so callers cast the result themselves.
     */
    Object convert(Object value);
}
