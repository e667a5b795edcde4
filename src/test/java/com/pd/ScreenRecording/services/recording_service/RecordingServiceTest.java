/*
 * Drives RecordingService's notification buttons while FloatingService also runs, using a
 * RecordingHarness. notificationView inflates the notification's current RemoteViews into a new
 * view tree on every call, so each check sees what was posted last. click presses one button in
 * that tree, pumps the looper, and inflates the updated notification. One test walks start, pause,
 * resume and stop and checks the icons and labels. The other takes a screenshot, checks the ball
 * returns, then destroys the service and checks its receivers are gone.
 */
package com.pd.ScreenRecording.services.recording_service;

import static com.pd.ScreenRecording.RecordingHarness.shownRes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage.RecordingState;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.RecordingHarness;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.sp.SPManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
    private final RecordingHarness h = new RecordingHarness();

    @After
    public void tearDown() {
        h.tearDown();
    }

    /** The recording notification as the status bar shows it now. */
    private View notificationView() {
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification by the id the service posts it under.
        Notification n = shadowOf(nm).getNotification(0x04BE);
        // apply builds real views from the RemoteViews, so clicking them fires the notification's
        // pending intents.
        return n.contentView.apply(h.app, new FrameLayout(h.app));
    }

    private View click(int id) {
        // The clicked tree is dropped; the returned view is inflated again after the pump so it
        // shows the updated state.
        notificationView().findViewById(id).performClick();
        h.pump();
        return notificationView();
    }

    @Test
    public void notificationButtonsStartPauseResumeAndStopAndShowTheState() {
        h.grantAll();
        SPManager.INSTANCE.setShowFloatButton(true);
        h.app.startService(new Intent(h.app, FloatingService.class));
        h.app.startService(new Intent(h.app, RecordingService.class));
        h.pump();
        View idle = notificationView();
        // When idle, the recording icon is hidden and the stop button shows as disabled.
        assertEquals(View.GONE, idle.findViewById(R.id.iv_rvr_icon).getVisibility());
        assertEquals(R.mipmap.ic_stop_disabled, shownRes((ImageView) idle.findViewById(R.id.iv_rvr_stop)));

        // In the idle state the pause slot starts recording.
        click(R.id.rl_rvr_pause);
        h.consent();
        assertEquals(RecordingState.RECORDING, h.state());
        // 600 ms of looper time is enough for the timer to read 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View recording = notificationView();
        assertEquals("00:01", ((TextView) recording.findViewById(R.id.tv_rvr_time)).getText().toString());
        assertEquals(View.VISIBLE, recording.findViewById(R.id.iv_rvr_icon).getVisibility());
        assertEquals(R.mipmap.ic_pause, shownRes((ImageView) recording.findViewById(R.id.iv_rvr_pause)));
        assertEquals(R.mipmap.ic_stop, shownRes((ImageView) recording.findViewById(R.id.iv_rvr_stop)));

        View paused = click(R.id.rl_rvr_pause);
        assertEquals(RecordingState.PAUSED, h.state());
        assertEquals(R.mipmap.ic_play_noti, shownRes((ImageView) paused.findViewById(R.id.iv_rvr_pause)));

        View resumed = click(R.id.rl_rvr_pause);
        assertEquals(RecordingState.RECORDING, h.state());
        assertEquals(R.mipmap.ic_pause, shownRes((ImageView) resumed.findViewById(R.id.iv_rvr_pause)));

        View stopped = click(R.id.rl_rvr_stop);
        assertEquals(RecordingState.STOPPED, h.state());
        assertEquals(View.GONE, stopped.findViewById(R.id.iv_rvr_icon).getVisibility());
        assertEquals(R.mipmap.ic_stop_disabled, shownRes((ImageView) stopped.findViewById(R.id.iv_rvr_stop)));
        // After stop, the pause slot's label is back to the start text.
        assertEquals(h.app.getString(R.string.remote_view_record_start),
                ((TextView) stopped.findViewById(R.id.tv_rvr_pause)).getText().toString());
    }

    @Test
    public void notificationScreenshotEndsWithTheBallShownAgain() {
        h.grantAll();
        SPManager.INSTANCE.setShowFloatButton(true);
        h.app.startService(new Intent(h.app, FloatingService.class));
        h.app.startService(new Intent(h.app, RecordingService.class));
        h.pump();
        assertNotNull(h.ball());

        click(R.id.rl_rvr_screenshot);
        h.consent();
        assertNull(h.ball());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        h.pump();
        assertNotNull(h.ball());

        // No recording bound the float service, and the platform throws on unbinding such a
        // connection. The notification receiver goes with the service.
        shadowOf(h.app).setUnbindServiceShouldThrowIllegalArgument(true);
        // The service is destroyed directly and its reference cleared.
        h.recording.destroy();
        h.recording = null;
        // Matching on the name prefix also covers nested and anonymous receiver classes declared
        // inside RecordingService.
        assertTrue(shadowOf(h.app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver().getClass().getName().startsWith(RecordingService.class.getName())));
    }
}
