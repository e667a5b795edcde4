/*
 * Robolectric tests of the app's start-up path. They cover the defaults the application stores on
 * first launch, and the launcher gate that moves on to the splash screen even when its HTTP
 * request fails. They also cover the splash agreement dialog, which is stored once and then
 * skipped, and the full-video ad shown when the process returns from the background. The tests
 * share process-wide state: SPManager preferences, the SMHolder switches and the JVM proxy
 * properties. For that reason the switches are reset after every test, and the proxy properties
 * are cleared in a finally block.
 */
package com.pd.ScreenRecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import org.robolectric.RuntimeEnvironment;

import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.sp.SPManager;
import com.zenvivel.dtcommon.privacy.AgreementDialog;
import com.zenvivel.switchmodel.SMHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Start-up: first-launch defaults, the launch gate, splash and agreement, the hot-start ad. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void initUtilcode() {
        // What utilcode's provider does at start-up; Robolectric installs no manifest providers.
        com.blankj.utilcode.util.Utils.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void resetSwitches() {
        // SMHolder is reached through a singleton. Closing it and zeroing the hot-start interval
        // keeps the ad tests' settings from reaching the tests that run after them.
        SMHolder.Companion.getInstance().setOpen(false);
        SMHolder.Companion.getInstance().getHot().setInterval(0);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every message that falls due in that
        // span, so the splash delays and the ad's failure callback happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firstLaunchWritesRecordingDefaultsOnce() {
        // Nothing in this test writes these values: the application that Robolectric creates for
        // the test has already run its start-up before the body begins.
        assertTrue(SPManager.INSTANCE.lastUseTime() > 0);
        assertTrue(SPManager.INSTANCE.openMic());
        assertTrue(SPManager.INSTANCE.recordCanvas());
        assertFalse(SPManager.INSTANCE.showFloatButton());
        assertFalse(SPManager.INSTANCE.countdown().isEmpty());
        assertFalse(SPManager.INSTANCE.frameSetting().isEmpty());
        assertFalse(SPManager.INSTANCE.recordResolution().isEmpty());

        // A later launch keeps what the user chose.
        SPManager.INSTANCE.setOpenMic(false);
        ((BaseApp) RuntimeEnvironment.getApplication()).initSP();
        // A second initSP must leave the stored false in place, so the first-launch defaults
        // cannot overwrite a choice the user already made.
        assertFalse(SPManager.INSTANCE.openMic());
    }

    @Test
    public void launcherGoesOnToSplashWhenItsRequestFails() throws Exception {
        // The gate's HTTP goes to a loopback proxy that answers every request with 503.
        try (ServerSocket server = new ServerSocket(0)) {
            // The loop accepts one connection at a time, reads once (up to 4096 bytes, not a full
            // parse), answers 503 and closes. Errors are ignored, so the loop ends only when the
            // try-with-resources closes the server.
            Thread answer = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                        socket.getInputStream().read(new byte[4096]);
                        out.write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                    } catch (Exception ignored) {
                    }
                }
            });
            // As a daemon, the thread blocked in accept() cannot keep the JVM alive after the
            // test.
            answer.setDaemon(true);
            answer.start();
            String port = String.valueOf(server.getLocalPort());
            for (String scheme : new String[]{"http", "https"}) {
                // URL connections that use the standard system proxy properties now go to the
                // loopback server. For an https request, the proxy's 503 refuses the tunnel, so
                // that request fails as well.
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", port);
            }
            try {
                Application app = RuntimeEnvironment.getApplication();
                Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                // The manifest's launcher entry must be the gate activity, or the rest of the test
                // would check a different start.
                assertEquals(SActivity.class.getName(), launch.getComponent().getClassName());
                SActivity gate = Robolectric.buildActivity(SActivity.class, launch).setup().get();
                Intent next = null;
                // The request and its failure happen on other threads, so this loop waits in real
                // time, at most 100 × 50 ms = 5 s, until an activity has been started.
                for (int i = 0; i < 100 && next == null; i++) {
                    Thread.sleep(50);
                    next = shadowOf(app).getNextStartedActivity();
                }
                assertNotNull(next);
                assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
                assertTrue(gate.isFinishing());
                // Exactly one activity is started: the failure path must not also open something
                // else.
                assertNull(shadowOf(app).getNextStartedActivity());
            } finally {
                for (String scheme : new String[]{"http", "https"}) {
                    System.clearProperty(scheme + ".proxyHost");
                    System.clearProperty(scheme + ".proxyPort");
                }
            }
        }
    }

    @Test
    public void firstRunAgreementIsStoredAndLeadsToMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test fresh preferences, so no agreement is stored yet.
        assertFalse(SPManager.INSTANCE.agreement());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 300 ms of looper time is enough for the splash to put its dialog on screen.
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog);
        assertTrue(dialog.isShowing());

        // The OK button's id comes from the agreement library's own R class, not the app's.
        dialog.findViewById(com.zenvivel.dtcommon.R.id.btn_agreement_ok).performClick();
        assertTrue(SPManager.INSTANCE.agreement());
        // Once the agreement is stored, 3000 ms of looper time covers the splash's wait before it
        // opens the main screen.
        idle(3000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The next launch shows no agreement and goes straight on.
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(3000);
        // The latest dialog is still the first one, which shows that this second splash opened no
        // dialog of its own.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(instrumentedPackages = "com.pd.ScreenRecording.lifecycle") // its clock is the looper's
    public void returnFromBackgroundPastIntervalShowsFullVideoAdThatClosesOnFailure() {
        Application app = RuntimeEnvironment.getApplication();
        SMHolder.Companion.getInstance().setOpen(true);
        // With the ad switch open, the interval is compared with the time spent in the background.
        // The 61.5 s idled below is meant to exceed it.
        SMHolder.Companion.getInstance().getHot().setInterval(1);
        ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class).setup();
        // This drops the activities that MainAct's own setup started, so the next started activity
        // can only be the one triggered by the return.
        shadowOf(app).clearNextStartedActivities();
        // The process's own lifecycle, as lifecycle-process reports it: in front, to the back, in front.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        idle(61_500); // away over a minute: 61 whole seconds, past the interval of 1
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FullVideoActivity.class.getName(), next.getComponent().getClassName());
        // Android rejects an activity start from a non-activity Context unless NEW_TASK is set, so
        // this flag has to be present.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The ad stand-in has no ad: its failure closes the screen.
        FullVideoActivity ad = Robolectric.buildActivity(FullVideoActivity.class, next).setup().get();
        // The flag is set while the ad screen is running; 100 ms of looper time then lets the ad's
        // failure callback finish it.
        assertTrue(BaseApp.Companion.isFullVideoIng());
        idle(100);
        assertTrue(ad.isFinishing());
        main.destroy();
    }

    @Test
    public void returnFromBackgroundWithinIntervalShowsNoAd() {
        Application app = RuntimeEnvironment.getApplication();
        SMHolder.Companion.getInstance().setOpen(true);
        SMHolder.Companion.getInstance().getHot().setInterval(30);
        ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // The process's own lifecycle, as lifecycle-process reports it: in front, to the back, in front.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // STOP and START are sent with no idle in between, so no time passes and the interval of
        // 30 is not reached.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertNull(shadowOf(app).getNextStartedActivity());
        main.destroy();
    }
}
