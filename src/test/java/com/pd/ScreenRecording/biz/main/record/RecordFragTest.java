package com.pd.ScreenRecording.biz.main.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.pd.ScreenRecording.RecordingHarness.shownRes;
import static com.pd.ScreenRecording.RecordingHarness.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage.RecordingState;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.RecordingHarness;
import com.pd.ScreenRecording.biz.preview.PreviewAct;
import com.pd.ScreenRecording.util.file.AVFileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecordFragTest {
    private final RecordingHarness h = new RecordingHarness();
    private ActivityController<AppCompatActivity> host;

    @After
    public void tearDown() {
        h.tearDown();
        if (host != null) host.pause().stop().destroy();
    }

    private View showRecordFrag() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, RecordFrag.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host.get().findViewById(android.R.id.content);
    }

    @Test
    public void recordButtonAsksConsentThenRecordsAndStopsIntoThePreview() {
        h.grantAll();
        View root = showRecordFrag();
        h.pump();
        View record = root.findViewById(R.id.iv_fr_record);
        View timer = root.findViewById(R.id.rl_fr_time);

        tap(record);
        h.pump().consent();

        assertEquals(RecordingState.RECORDING, h.state());
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(R.mipmap.ic_main_stop_btn, shownRes((ImageView) record));

        tap(record);
        h.pump();
        assertEquals(RecordingState.STOPPED, h.state());
        assertEquals(View.GONE, timer.getVisibility());
        Intent preview = shadowOf(h.app).getNextStartedActivity();
        assertEquals(PreviewAct.class.getName(), preview.getComponent().getClassName());
        boolean recordingPath = false;
        for (String key : preview.getExtras().keySet()) {
            Object value = preview.getExtras().get(key);
            recordingPath |= value instanceof String && ((String) value).startsWith(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH());
        }
        assertTrue(recordingPath);
    }
}
