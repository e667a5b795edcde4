/*
 * Drives the ScreenRecorderManage singleton through its states under Robolectric. Each test has a
 * fake AVC encoder, a listener that appends each callback to events as a string, and a fake
 * MediaProjection. It then advances the paused main looper with runFor so the countdown and timer
 * ticks fire. Checking recordStatus together with the exact event list proves the order and the
 * count of callbacks. tearDown stops recording and unregisters the listener because the manager
 * outlives each test.
 */
package com.bratalia.screenrecord.library.recorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bratalia.screenrecord.library.RecordUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderManageTest {
    /**
     * JUnit builds a new test instance per test, so this list starts empty each time, unlike the
     * singleton manager.
     */
    private final List<String> events = new ArrayList<>();
    private ScreenRecorderManage manage;
    private String path;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the manager an AVC encoder with surface input to configure, at 1920x1080 and with
        // no profile levels.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(RecordUtils.INSTANCE.getVIDEO_AVC(), 1920, 1080))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        manage = ScreenRecorderManage.Companion.getInstance();
        manage.init(app);
        manage.addRecordStatusCallBack("test", new RecordBack.RecordStatusCallbacks() {
            @Override public void onReady() { events.add("ready"); }
            @Override public void onRecordStart() { events.add("start"); }
            @Override public void onRecordPause() { events.add("pause"); }
            @Override public void onRecordResume() { events.add("resume"); }
            // Records the status seen inside the callback, which proves the state is already
            // STOPPED when onRecordStop fires.
            @Override public void onRecordStop() { events.add("stop " + manage.recordStatus()); }
            @Override public void onRecordTime(String time) { events.add(time); }
            @Override public void onError(Exception e) { events.add("error"); }
        });
        path = app.getCacheDir() + "/rec.mp4";
    }

    /**
     * Wraps a dynamic proxy of the hidden IMediaProjection interface in a real MediaProjection.
     * Boolean methods answer true, an int method with a single Integer argument echoes it, other
     * int methods return 0, and anything else returns null.
     */
    static MediaProjection projection() {
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return true;
                    if (type == int.class) return args != null && args.length == 1 && args[0] instanceof Integer ? args[0] : 0;
                    return null;
                });
        return new MediaProjection(RuntimeEnvironment.getApplication(), impl);
    }

    /**
     * The main looper is paused under Robolectric, so posted and delayed work only runs when this
     * advances the clock; runFor(0) runs only what is due now.
     */
    private static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After
    public void tearDown() {
        // Stops a recording a test left running; pauseAndResumeOnlyActInTheirState ends while
        // still recording.
        manage.stopRecording();
        manage.removeRecordStatusCallBack("test");
    }

    @Test
    public void recordsFromCountdownThroughPauseToStop() {
        manage.startRecording(path, 3, 0, 0, 0, false, projection());
        assertEquals(ScreenRecorderManage.RecordingState.READY, manage.recordStatus());
        // The second argument 3 acts as a three-second countdown. At 2900 ms only onReady has
        // fired, and the extra 100 ms crosses 3000 ms and starts recording.
        runFor(2900);
        assertEquals(List.of("ready"), events);

        runFor(100);
        assertEquals(ScreenRecorderManage.RecordingState.RECORDING, manage.recordStatus());
        runFor(1500);
        manage.pauseRecording();
        assertEquals(ScreenRecorderManage.RecordingState.PAUSED, manage.recordStatus());
        // No tick arrives during the 5000 ms pause. After resume the count continues at 00:03
        // instead of restarting, as the final list shows.
        runFor(5000);
        manage.resumeRecording();
        assertEquals(ScreenRecorderManage.RecordingState.RECORDING, manage.recordStatus());
        runFor(0);
        manage.stopRecording();
        assertEquals(ScreenRecorderManage.RecordingState.STOPPED, manage.recordStatus());
        assertEquals(List.of("ready", "start", "00:01", "00:02", "pause", "resume", "00:03", "stop STOPPED"), events);
    }

    @Test
    public void pauseAndResumeOnlyActInTheirState() {
        // With nothing started, pause and resume fire no callback. With countdown 0, one runFor(0)
        // reaches RECORDING, and a resume while recording is ignored.
        manage.pauseRecording();
        manage.resumeRecording();
        manage.startRecording(path, 0, 0, 0, 0, false, projection());
        runFor(0);
        manage.resumeRecording();
        assertEquals(ScreenRecorderManage.RecordingState.RECORDING, manage.recordStatus());
        assertEquals(List.of("ready", "start"), events);
    }

    @Test
    public void stopDuringCountdownCancelsTheStart() {
        manage.startRecording(path, 3, 0, 0, 0, false, projection());
        // Stopping during the countdown sets STOPPED at once. Running past the 3000 ms mark shows
        // the pending start was dropped, and no onRecordStop is reported either.
        manage.stopRecording();
        runFor(5000);
        assertEquals(ScreenRecorderManage.RecordingState.STOPPED, manage.recordStatus());
        assertEquals(List.of("ready"), events);
    }

    @Test
    public void missingProjectionIsReportedAsError() {
        // A null projection fires only onError, with no onReady, and the state ends STOPPED.
        manage.startRecording(path, 0, 0, 0, 0, false, null);
        runFor(1000);
        assertEquals(ScreenRecorderManage.RecordingState.STOPPED, manage.recordStatus());
        assertEquals(List.of("error"), events);
    }
}
