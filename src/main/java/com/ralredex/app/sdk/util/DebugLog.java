/*
 * Callers still evaluate and pass their arguments even though nothing is recorded.
 */
package com.ralredex.app.sdk.util;

// Logging is disabled: both methods intentionally do nothing.
public final class DebugLog {


    public static final void log(Object msg) {
    }

    public static final void logAll(Object... msg) {
    }
}
