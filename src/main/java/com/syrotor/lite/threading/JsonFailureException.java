/*
 * Unchecked wrapper that carries a message and the exception that caused it.
 */
package com.syrotor.lite.threading;

public final class JsonFailureException extends RuntimeException {
    public JsonFailureException(String message, Exception e) {
        super(message, e);
    }
}
