package com.ss.android.downloadlib.exception;

/** Runs a public entry point and reports what it throws instead of passing it to the host. */
public class ExceptionCatcher {
    public interface Callback<T> {
        T call();
    }

    /** The callback's result; when it throws, the throwable is reported and null is returned. */
    public static <T> T safeCall(Callback<T> callback) {
        try {
            return callback.call();
        } catch (Throwable t) {
            ExceptionReporter.getInstance().reportThrowable(false, t, "safeCall");
            return null;
        }
    }
}
