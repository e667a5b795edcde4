/*
 * Robolectric tests of the recordings list fragment, hosted alone in a plain AppCompatActivity.
 * They cover listing .mp4 files newest first, pull-to-refresh and the empty view, deletion after
 * confirmation, and GIF export with progress, cancel and failure. Fake recordings are empty files
 * whose duration and frames are registered with ShadowMediaMetadataRetriever, so the fragment's
 * metadata reads and frame grabs succeed without real video. Loading happens off the main thread,
 * so the checks wait with waitFor. title() lays the list out first so that rows exist as child
 * views.
 */
package com.pd.ScreenRecording.biz.main.list;

import static com.pd.ScreenRecording.RecordingHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;
import com.pd.ScreenRecording.widgets.dialog.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VideoListFragTest {
    /**
     * This is the same folder the fragment scans. It is emptied before each test so earlier files
     * never appear as rows.
     */
    private final File dir = new File(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH());
    private ActivityController<AppCompatActivity> host;
    private View root;

    @Before
    public void setUp() {
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        // host stays null in any test that never showed the list, so the null check is needed.
        if (host != null) host.pause().stop().destroy();
    }

    /** A recording of the given length (s) whose frames are solid colours, one each 100 ms. */
    private File video(String name, long lastModified, int seconds) throws IOException {
        // Example: seconds = 1 registers a duration of "1000" and 11 frames at 0, 100, …, 1000 ms.
        // addFrame takes microseconds, hence ms * 1000. Frames at multiples of 200 ms are red and
        // the rest blue, so neighbouring frames differ.
        File f = new File(dir, name + ".mp4");
        f.createNewFile();
        // The modification time decides the order, since the list shows the newest recording
        // first.
        f.setLastModified(lastModified);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        for (long ms = 0; ms <= seconds * 1000L; ms += 100) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(ms % 200 == 0 ? Color.RED : Color.BLUE);
            ShadowMediaMetadataRetriever.addFrame(f.getPath(), ms * 1000, frame);
        }
        return f;
    }

    private RecyclerView showList() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // commitNow attaches the fragment synchronously, so its views exist when this returns. A
        // second call replaces host with a new activity.
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, VideoListFrag.newInstance()).commitNow();
        root = host.get().findViewById(android.R.id.content);
        return root.findViewById(R.id.rv_fl);
    }

    private static BaseQuickAdapter<?, ?> adapter(RecyclerView list) {
        return (BaseQuickAdapter<?, ?>) list.getAdapter();
    }

    private <T extends Fragment> T shownDialog(Class<T> type) {
        // Dialogs are DialogFragments, so they are found among the fragment manager's fragments.
        // The first instance of the type is returned, or null if none is shown.
        for (Fragment f : host.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static String title(RecyclerView list, int row) {
        // A RecyclerView creates its row views only during layout. Measuring with 0 (unspecified)
        // and laying out at 320 × 2000 px binds the rows, so a child index equals the row index as
        // long as all rows fit.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_il_title)).getText().toString();
    }

    @Test
    public void listShowsRecordingsNewestFirstRefreshesOnPullAndShowsItsEmptyView() throws Exception {
        video("older", 1_000_000L, 2);
        video("newer", 2_000_000L, 65);
        // neither a .txt file nor an .mp4 with no readable duration may appear, so exactly the two
        // videos are expected.
        new File(dir, "notes.txt").createNewFile();
        new File(dir, "unreadable.mp4").createNewFile(); // no duration can be read: not listed
        RecyclerView list = showList();
        waitFor(() -> adapter(list).getData().size() == 2);
        assertEquals("newer", title(list, 0));
        assertEquals("older", title(list, 1));
        String duration = ((TextView) list.getChildAt(0).findViewById(R.id.tv_il_duration)).getText().toString();
        // 65 s shows as "1:05". endsWith allows any prefix the row puts before the time.
        assertTrue(duration, duration.endsWith("1:05"));
        ImageView cover = list.getChildAt(0).findViewById(R.id.iv_il_cover);
        // The cover is filled in asynchronously from a registered frame.
        waitFor(() -> cover.getDrawable() != null);

        video("newest", 3_000_000L, 1);
        // SwipeRefreshLayout has no public getter for its listener, so the private field is read
        // by reflection and onRefresh() is called as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.srl_fl))).onRefresh();
        waitFor(() -> adapter(list).getData().size() == 3);
        assertEquals("newest", title(list, 0));

        for (File f : dir.listFiles()) f.delete();
        // Resuming the fragment reloads the folder, which is now empty.
        host.pause().resume();
        waitFor(() -> adapter(list).getData().isEmpty());
        assertTrue(adapter(list).hasEmptyView());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheRow() throws Exception {
        File older = video("older", 1_000_000L, 2);
        File newer = video("newer", 2_000_000L, 2);
        RecyclerView list = showList();
        waitFor(() -> adapter(list).getData().size() == 2);
        // The call lays the list out so that getChildAt(0), the newer file, exists.
        title(list, 0);

        list.getChildAt(0).findViewById(R.id.iv_il_more).performClick();
        // idle() runs the fragment transaction that shows the confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DoubleChoiceDialog dialog = shownDialog(DoubleChoiceDialog.class);
        assertNotNull(dialog);
        assertTrue(newer.exists());
        // The right button confirms; the file stays in place until then, as checked just above.
        dialog.getView().findViewById(R.id.btn_dcd_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, adapter(list).getData().size());
        assertEquals("older", title(list, 0));
    }

    @Test
    public void gifIsWrittenWithProgressAndCancelStopsIt() throws Exception {
        // A 1 s video exports quickly, and the toast that names the GIF marks the end of the
        // export.
        video("short", 1_000_000L, 1);
        RecyclerView list = showList();
        waitFor(() -> adapter(list).getData().size() == 1);
        title(list, 0);
        File gifDir = new File(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH());
        gifDir.mkdirs();
        for (File f : gifDir.listFiles()) f.delete();

        list.getChildAt(0).findViewById(R.id.iv_il_gif).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null); // the toast that names the GIF
        File[] gifs = gifDir.listFiles();
        assertEquals(1, gifs.length);
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(gifs[0])) {
            in.read(head);
        }
        // A finished GIF starts with the six-byte "GIF89a" header.
        assertEquals("GIF89a", new String(head, "US-ASCII"));
        gifs[0].delete();
        // The toast is reset so that the null check at the end proves the cancelled export showed
        // no toast.
        ShadowToast.reset();

        // The 120 s video has the newest time, so it is row 0. Its export lasts long enough for
        // the cancel to land while progress is running.
        video("long", 2_000_000L, 120);
        RecyclerView longList = showList();
        waitFor(() -> adapter(longList).getData().size() == 2);
        title(longList, 0);
        longList.getChildAt(0).findViewById(R.id.iv_il_gif).performClick();
        waitFor(() -> shownDialog(ProgressDialog.class) != null && shownDialog(ProgressDialog.class).getView() != null);
        ProgressBar progress = shownDialog(ProgressDialog.class).getView().findViewById(R.id.pb_dp);
        waitFor(() -> progress.getProgress() > 0);
        shownDialog(ProgressDialog.class).getView().findViewById(R.id.iv_dp_close).performClick();
        waitFor(() -> gifDir.listFiles().length == 0); // the unfinished GIF is removed
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void gifOfAVideoWithoutFramesFailsAndLeavesNoFile() throws Exception {
        // This file has a duration, so it is listed, but it has no registered frames, so the GIF
        // export has nothing to grab.
        File broken = new File(dir, "broken.mp4");
        broken.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(broken.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        RecyclerView list = showList();
        waitFor(() -> adapter(list).getData().size() == 1);
        title(list, 0);
        File gifDir = new File(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH());
        gifDir.mkdirs();
        for (File f : gifDir.listFiles()) f.delete();

        list.getChildAt(0).findViewById(R.id.iv_il_gif).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null); // the failure toast
        assertEquals(0, gifDir.listFiles().length);
        // On failure the progress dialog must also go away.
        waitFor(() -> shownDialog(ProgressDialog.class) == null);
    }
}
