/*
 * Runs the floating ball service on a RecordingHarness, which grants permissions, pumps the main
 * looper, answers the screen-capture consent, and exposes the ball, its opened menu, the overlays
 * and the recorder state. One test drives the menu through start, pause, resume and stop while
 * checking the ball icon and timer. Others toggle the ball with ShowFloatBallEvent, destroy the
 * service, deny the overlay permission and take a screenshot. tearDown hands cleanup to the
 * harness after every test.
 */
package com.pd.ScreenRecording.services.floating_service;

import static com.pd.ScreenRecording.RecordingHarness.shownRes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage.RecordingState;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.RecordingHarness;
import com.pd.ScreenRecording.SplashActivity;
import com.pd.ScreenRecording.event.setting.ShowFloatBallEvent;
import com.pd.ScreenRecording.sp.SPManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    /**
     * A fresh harness per test instance, so no recorder state carries over between tests.
     */
    private final RecordingHarness h = new RecordingHarness();

    @After
    public void tearDown() {
        h.tearDown();
    }

    private void startFloatingService() {
        h.app.startService(new Intent(h.app, FloatingService.class));
        // Pumping lets the service's posted start-up work run before anything is asserted.
        h.pump();
    }

    @Test
    public void floatMenuStartsPausesResumesAndStopsWhileTheBallFollowsTheRecorder() {
        h.grantAll();
        SPManager.INSTANCE.setShowFloatButton(true);
        startFloatingService();

        h.openMenu().get(0).performClick();
        // Item 0 of the idle menu starts recording; consent answers the capture permission screen
        // that follows.
        h.pump().consent();
        assertEquals(RecordingState.RECORDING, h.state());
        ImageView ballIcon = (ImageView) h.ball().getChildAt(0);
        TextView ballText = (TextView) h.ball().getChildAt(1);
        assertEquals(R.drawable.ic_float_record_bg_52dp, shownRes(ballIcon));
        // After 1600 ms of looper time the ball timer has reached 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("00:02", ballText.getText().toString());

        List<ImageView> menu = h.openMenu();
        // While recording, the menu has four items and item 0 pauses.
        assertEquals(4, menu.size());
        assertEquals(R.drawable.ic_float_record_button_pause_52dp, shownRes(menu.get(0)));
        menu.get(0).performClick();
        h.pump();
        assertEquals(RecordingState.PAUSED, h.state());

        menu = h.openMenu();
        assertEquals(R.drawable.ic_float_record_button_resume_52dp, shownRes(menu.get(0)));
        menu.get(0).performClick();
        h.pump();
        assertEquals(RecordingState.RECORDING, h.state());

        // Item 1 stops recording, after which the ball goes back to its idle icon with an empty
        // timer.
        h.openMenu().get(1).performClick();
        h.pump();
        assertEquals(RecordingState.STOPPED, h.state());
        assertEquals(R.mipmap.ic_record_button_new, shownRes(ballIcon));
        assertEquals("", ballText.getText().toString());
        List<ImageView> readyMenu = h.openMenu();
        // When stopped, the menu shrinks to three items.
        assertEquals(3, readyMenu.size());
        // Drains every activity launched so far, so the null check below sees only launches from
        // the next click.
        while (shadowOf(h.app).getNextStartedActivity() != null) {
            // the consent screens and the preview of the first recording
        }

        readyMenu.get(0).performClick();
        h.pump();
        assertNull("the projection is kept, so no consent is asked again", shadowOf(h.app).getNextStartedActivity());
        assertEquals(RecordingState.RECORDING, h.state());
    }

    @Test
    public void ballFollowsItsSettingAndHomeOpensTheSplash() {
        h.grantAll();
        SPManager.INSTANCE.setShowFloatButton(false);
        startFloatingService();
        assertNull(h.ball());

        EventBus.getDefault().post(ShowFloatBallEvent.newInstance(true));
        assertNotNull(h.ball());

        List<ImageView> menu = h.openMenu();
        // The last menu item opens the splash screen.
        menu.get(menu.size() - 1).performClick();
        Intent splash = shadowOf(h.app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The ball stays up and is the only overlay, so opening the splash closed the menu.
        assertTrue(h.ball() != null && h.overlays().size() == 1);

        EventBus.getDefault().post(ShowFloatBallEvent.newInstance(false));
        assertNull(h.ball());
    }

    @Test
    public void stoppedServiceTakesTheBallAndItsMenuOffTheScreen() {
        h.grantAll();
        SPManager.INSTANCE.setShowFloatButton(true);
        startFloatingService();
        h.openMenu();
        // Destroying the service directly stands for the system stopping it; both the ball and its
        // open menu must then be gone.
        h.floating.destroy();
        h.floating = null;
        assertTrue(h.overlays().isEmpty());
    }

    @Test
    public void withoutOverlayPermissionNothingIsShownAndNothingFails() {
        h.grantAll();
        // Set after grantAll so this single permission is turned back off.
        ShadowSettings.setCanDrawOverlays(false);
        SPManager.INSTANCE.setShowFloatButton(true);
        startFloatingService();
        EventBus.getDefault().post(ShowFloatBallEvent.newInstance(true));
        assertTrue(h.overlays().isEmpty());
    }

    @Test
    public void screenshotFromTheMenuHidesTheBallAndShowsItAgain() {
        h.grantAll();
        SPManager.INSTANCE.setShowFloatButton(true);
        startFloatingService();

        // In the idle menu, item 1 takes a screenshot.
        h.openMenu().get(1).performClick();
        h.pump().consent();
        // The ball is hidden during the capture and comes back after five seconds and a pump.
        assertNull(h.ball());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        h.pump();
        assertNotNull(h.ball());
    }
}
