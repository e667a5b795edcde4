/*
 * Helpers shared by the appdownloader tests. One is a polling wait that keeps the Robolectric main
 * looper running; the other is an event handler that records the module's reports as strings the
 * tests match.
 */
package com.ss.android.socialbase.appdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ss.android.socialbase.appdownloader.depend.AppDownloadEventHandler;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

final class TestSupport {
    /** Waits up to 10 s for cond, letting the main looper run the posted listener calls. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The limit is wall time. Each failed check idles the main looper and sleeps 5 ms before
        // checking again.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Idles once more even when the condition held at the first check, so callbacks posted
        // meanwhile run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A host event handler that records what the module tells it ("event:package"). */
    static final class RecordingHandler implements AppDownloadEventHandler {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Returned from isInstallEventEnabled, so a test can switch that answer on.
         */
        boolean intercept;

        @Override public void handleUrl(Context context, String url) {}
        @Override public void onDownloadEvent(int id, int event, String pkg, int status, long time) {
            // Recorded as event and package, e.g. event 1 for com.example.game gives
            // "1:com.example.game".
            events.add(event + ":" + pkg);
        }
        @Override public boolean checkCancel(int id, boolean autoInstall) { return false; }
        @Override public void onDownloadFailed(DownloadInfo info) {}
        @Override public void onPackageNameResolved(int id, int event, String expected, String actual, String extra) {
            events.add(event + ":" + expected + "!=" + actual);
        }
        @Override public boolean isInstallEventEnabled() { return intercept; }
    }
}
