/*
 * Drives the recording preview screen under Robolectric and checks what each of its controls does.
 * setUp puts an empty file in the screen-record directory and gives it a 75-second duration
 * through the shadow metadata retriever. openPreview launches the screen through its actionStart
 * intent. The first test clicks play, save and delete, then inspects the started intents, the file
 * and the dialog fragment. The second rotates the screen while the delete dialog is up and checks
 * that no dialog survives the rebuild.
 */
package com.pd.ScreenRecording.biz.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PreviewActTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File video;

    @Before
    public void setUp() throws IOException {
        // The directory is made first so createNewFile does not fail on a fresh test filesystem.
        new File(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH()).mkdirs();
        video = new File(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH(), "preview.mp4");
        video.createNewFile();
        // The file has no content, so the length the screen shows comes only from this shadow
        // entry.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
    }

    /** The preview as RecordingService opens it when a recording stops. */
    private PreviewAct openPreview() {
        // Called on the application, so the shadow records the intent instead of launching it, and
        // buildActivity replays that intent so the activity sees the same extras.
        PreviewAct.actionStart(app, false, video.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PreviewAct.class, intent).setup().get();
    }

    /**
     * Scans every extra because the key names are not known here; the match uses equals, so an
     * Integer 1 does not match a Long 1.
     */
    private static boolean carries(Intent intent, Object value) {
        for (String key : intent.getExtras().keySet()) {
            if (value.equals(intent.getExtras().get(key))) return true;
        }
        return false;
    }

    @Test
    public void previewShowsTheLengthPlaysSavesToTheListTabAndDeletes() {
        PreviewAct preview = openPreview();
        // 75000 ms is 75 s, which is 1 min 15 s and is shown as 01:15.
        assertEquals("01:15", ((TextView) preview.findViewById(R.id.tv_ap_time)).getText().toString());

        preview.findViewById(R.id.iv_ap_play).performClick();
        Intent play = shadowOf(preview).getNextStartedActivity();
        assertEquals(VideoPlayAct.class.getName(), play.getComponent().getClassName());
        assertTrue(carries(play, video.getPath()));
        // Play hands the path to the player and closes the preview.
        assertTrue(preview.isFinishing());

        preview = openPreview();
        preview.findViewById(R.id.btn_ap_save).performClick();
        Intent main = shadowOf(preview).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), main.getComponent().getClassName());
        assertTrue(carries(main, 1));
        // Saving leaves the recording on disk.
        assertTrue(video.exists());
        // No main screen is running (closed while recording): a new one opens on the list tab.
        ActivityController<MainAct> list = Robolectric.buildActivity(MainAct.class, main).setup();
        assertEquals(1, ((ViewPager2) list.get().findViewById(R.id.vp_am)).getCurrentItem());
        // The main screen is torn down so it does not stay alive into the delete step.
        list.pause().stop().destroy();

        preview = openPreview();
        preview.findViewById(R.id.btn_ap_delete).performClick();
        // Idling commits the dialog fragment transaction before the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        DoubleChoiceDialog dialog = null;
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            if (f instanceof DoubleChoiceDialog) dialog = (DoubleChoiceDialog) f;
        }
        assertNotNull(dialog);
        // The right button confirms the delete; the file goes and the preview closes.
        dialog.getView().findViewById(R.id.btn_dcd_right).performClick();
        assertFalse(video.exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void deleteDialogShownWhenTheScreenRotatesClosesInsteadOfStayingEmpty() {
        PreviewAct.actionStart(app, false, video.getPath());
        ActivityController<PreviewAct> preview = Robolectric.buildActivity(PreviewAct.class,
                shadowOf(app).getNextStartedActivity()).setup();
        preview.get().findViewById(R.id.btn_ap_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreate stands for a rotation; a dialog fragment left in the manager would be restored
        // here with nothing to act on.
        preview.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : preview.get().getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof DoubleChoiceDialog);
        }
        // The activity is destroyed so it does not outlive the test.
        preview.pause().stop().destroy();
    }
}
