/*
 * Opens the video player and the compress screen from a plain AppCompatActivity, capturing the
 * intent each actionStart fires and replaying it through Robolectric. video() writes a 2048-byte
 * clip into the screen-record directory. The player tests wait for playback to start on its own,
 * then check that the time label stops updating once the player is destroyed. The compress test
 * reads the original size label.
 */
package com.pd.ScreenRecording.biz.video_play;

import static com.pd.ScreenRecording.RecordingHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.video_compress.VideoCompressAct;
import com.pd.ScreenRecording.util.file.AVFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** The player and the compress screen open on the path their actionStart is given. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The screen the player or compress screen is opened from. */
    private final Activity from = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private File video() throws IOException {
        new File(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH()).mkdirs();
        File f = new File(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH(), "clip.mp4");
        // 2048 zero bytes make a known size: 2048 / 1024 = 2.00 KB.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        return f;
    }

    /**
     * Checks the captured intent's target before building, so a wrong target fails on the class
     * name rather than later.
     */
    private <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void playerOpensOnThePathAndStartsPlaying() throws IOException {
        VideoPlayAct.actionStart(from, video().getPath());
        VideoPlayAct player = open(VideoPlayAct.class);
        assertFalse(player.isFinishing());
        // waitFor polls until the pause icon appears, which marks that playback has begun.
        waitFor(() -> player.findViewById(R.id.iv_avp_pause).getVisibility() == View.VISIBLE); // auto-start after 500 ms
        assertEquals(View.GONE, player.findViewById(R.id.iv_avp_play).getVisibility());
    }

    @Test
    public void playerClosedWhilePlayingStopsRefreshingItsTime() throws IOException {
        VideoPlayAct.actionStart(from, video().getPath());
        ActivityController<VideoPlayAct> player = Robolectric.buildActivity(VideoPlayAct.class, shadowOf(from).getNextStartedActivity()).setup();
        waitFor(() -> player.get().findViewById(R.id.iv_avp_pause).getVisibility() == View.VISIBLE);
        player.pause().stop().destroy();
        TextView time = player.get().findViewById(R.id.tv_avp_time);
        // The label is cleared, then a second of looper time runs; any refresh still posted would
        // write a time back into it.
        time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", time.getText().toString());
    }

    @Test
    public void compressScreenOpensOnThePathWithItsSize() throws IOException {
        VideoCompressAct.actionStart(from, video().getPath());
        VideoCompressAct compress = open(VideoCompressAct.class);
        assertFalse(compress.isFinishing());
        String size = ((TextView) compress.findViewById(R.id.tv_avc_origin_size)).getText().toString();
        // endsWith allows text before the size, and the full label is the failure message.
        assertTrue(size, size.endsWith("2.00KB"));
    }
}
