/*
 * Turns a throwable or a message into a JSON payload with a message entry and a stack-trace entry,
 * then forwards it to the monitor returned by AdConfigHolder.getExceptionReporter(). Each public
 * path first checks a settings flag that defaults to 1, and does nothing when the flag holds any
 * other value. When printLog is true and the app is debuggable, the method throws WrappedException
 * instead of reporting, so nothing is forwarded in that case. The single instance lives in a
 * holder class.
 */
package com.ss.android.downloadlib.exception;

import android.text.TextUtils;

import com.ss.android.download.api.monitor.ExceptionMonitor;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.socialbase.appdownloader.env.EnvironmentDetector;

import org.json.JSONObject;

public class ExceptionReporter implements ExceptionMonitor {

    public static ExceptionReporter getInstance(){
        // The holder class is initialized on first access, and the JVM's class initialization
        // makes that thread-safe.
        return com.ss.android.downloadlib.exception.ExceptionReporter.Holder.INSTANCE;
    }

    @Override
    public void reportThrowable(Throwable throwable, String message) {
        reportThrowable(true, throwable, message);
    }

    public void reportThrowable(boolean printLog, Throwable throwable, String message) {
        if (isDisabled()) {
            return;
        }
        if (throwable == null){
            // Substituting a fresh Throwable ensures getMessage and the stack-trace string below
            // always have an object to work on.
            throwable = new Throwable();
        }
        if (printLog) {
            // If this throws, the rest of the method is skipped.
            throwIfDebug(throwable);
        }

        final JSONObject jsonData = new JSONObject();
        // A non-empty message wins; otherwise the throwable's own message is used, which may be
        // null.
        DisplayUtils.putSafely(jsonData, decrypt(30, 33, 910), TextUtils.isEmpty(message) ? throwable.getMessage() : message);
        final String stackTrace = android.util.Log.getStackTraceString(throwable);
        DisplayUtils.putSafely(jsonData, decrypt(33, 38, 23), stackTrace);
        AdConfigHolder.getExceptionReporter().reportThrowable(throwable, jsonData.toString());

    }

    public void reportMessage(String message) {
        reportMessage(true, message);
    }

    public void reportMessage(boolean printLog, String message) {
        if (isDisabled()) {
            return;
        }
        if (printLog) {
            throwIfDebug(new RuntimeException(message));
        }

        final JSONObject jsonData = new JSONObject();
        DisplayUtils.putSafely(jsonData, decrypt(22, 25, 6388), message);
        // A new Throwable records the current call path through this method, not an earlier
        // failure.
        final String stackTrace = getStackTrace(new Throwable());
        DisplayUtils.putSafely(jsonData, decrypt(25, 30, 4912), stackTrace);
        // No throwable is passed, so the JSON string carries all the information.
        AdConfigHolder.getExceptionReporter().reportThrowable(null, jsonData.toString());

    }

    public void logMessage(String message) {
        logMessage(true, message);
    }

    public void logMessage(boolean printLog, String message) {
        if (isDisabled()) {
            return;
        }
        if (printLog) {
            throwIfDebug(new RuntimeException(message));
        }

        final JSONObject jsonData = new JSONObject();
        // The body matches reportMessage; only the key slices differ.
        DisplayUtils.putSafely(jsonData, decrypt(14, 17, 2298), message);
        final String stackTrace = getStackTrace(new Throwable());
        DisplayUtils.putSafely(jsonData, decrypt(17, 22, 11019), stackTrace);
        AdConfigHolder.getExceptionReporter().reportThrowable(null, jsonData.toString());

    }

    private void throwIfDebug(Throwable t) {
        if (EnvironmentDetector.isDebuggable(AdConfigHolder.getContext())) {
            // WrappedException is thrown without a throws clause, so it must be unchecked and
            // propagates to the caller.
            throw new com.ss.android.downloadlib.exception.WrappedException(t);
        }
    }

    /**
     * Returns null instead of propagating if formatting the trace throws.
     */
    public static String getStackTrace(Throwable t) {
        try {
            return android.util.Log.getStackTraceString(t);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isDisabled() {
        // An absent key reads as 1, which keeps reporting on. Any other stored value disables
        // every report and log method.
        return AdConfigHolder.getSettings().optInt(decrypt(0, 14, 7745), 1) != 1;
    }

    private static class Holder {
        private static ExceptionReporter INSTANCE = new ExceptionReporter();
    }

    private static short[] encoded = {7716, 7727, 7712, 7715, 7725, 7716, 7710, 7724, 7726, 7727, 7720, 7733, 7726, 7731,
            2199, 2185, 2205, 11128, 11135, 11114, 11112, 11104, 6297, 6279, 6291, 4931, 4932, 4945, 4947, 4955, 995,
            1021, 1001, 100, 99, 118, 116, 124};

    /**
     * Uses the same XOR-per-character scheme over this class's own encoded array.
     */
    private static String decrypt(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) chars[i] = (char) (encoded[start + i] ^ key);
        return new String(chars);
    }
}
