package com.syrotor.lite.threading;

/**
 * Factory interface for producing a value lazily.
 */
public interface Factory {
    /**
     * LazyValue calls create() under its lock until it returns non-null.
     */
    Object create();
}
