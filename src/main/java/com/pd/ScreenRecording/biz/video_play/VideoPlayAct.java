/*
 * Plays one video file, whose path comes in as an intent extra, with play and pause buttons, a
 * seek bar and a time label. actionStart launches the screen and reports a page visit through
 * UMUtils. onCreate hides the status bar, then initViews binds views and listeners, and initData
 * creates a main-thread Handler, reads the path and sets up the media in initVideo. initVideo then
 * clicks play on its own after 500 ms. ProgressRunnable updates the bar and label every 100 ms
 * until mIsComplete is set by pause or completion, and onDestroy cancels the timer and all pending
 * handler work.
 */
package com.pd.ScreenRecording.biz.video_play;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VideoPlayAct extends BaseActivity {

    /**
     * Static initializers run in textual order, so this table is filled before TAG,
     * INIT_VIDEO_TIME and KEY_VIDEO_PATH below decode their slices from it.
     */
    private static short[] $ = {-9830, -9836, -9848, -9810, -9849, -9832, -9835, -9836, -9826, -9810, -9855, -9840,
            -9851, -9831, -7425, -7484, -7483, -7428, -7483, -7486, -7442, -7485, -7446, -7475, -7486, -7477, -7435,
            -7479, 19867, -27867, 27194, 19093, 19093, 19103, 19093, 19093, 19082, 12208, -3475, -2858, -6783, 9249,
            -4043, 32049, -12386, -12400, -12404, -12374, -12413, -12388, -12399, -12400, -12390, -12374, -12411,
            -12396, -12415, -12387, 29128, -21483, 31321, -20915, -21740, -21717, -21722, -21721, -21715, -21742,
            -21714, -21725, -21701, -21757, -21727, -21706, -23461, -23484, -23479, -23480, -23486, -23539, -23474,
            -23486, -23488, -23459, -23487, -23480, -23463, -23480, -23529, -23539, -28233, -28233, -28227, -28233,
            -28233, 697, 695, 683, 653, 676, 699, 694, 695, 701, 653, 674, 691, 678, 698, 16968, 17015, 17018, 17019,
            17009, 16974, 17010, 17023, 16999, 16991, 17021, 17002};

    private static String TAG = $(109, 121, 16926);
    private GlMergeVideoView mVideoView;
    private ImageView mIvBack;
    private ImageView mIvPlay;
    private ImageView mIvPause;
    private TextView mTvTime;
    private SeekBar mSeekBar;

    private static String INIT_VIDEO_TIME = $(90, 95, -28281);
    private Handler mHandler;
    private ProgressRunnable mProgressRunnable;
    private String mVideoPath;
    private LinearLayout mLlSeekBar;
    private String mVideoName;
    private long mVideoDuration;
    /**
     * When true, ProgressRunnable stops rescheduling itself. Pause and completion set it; the play
     * button clears it.
     */
    private boolean mIsComplete;
    private Disposable mAutoPlayDisposable;
    private static String KEY_VIDEO_PATH = $(95, 109, 722);

    /**
     * initData reads the path back out of the intent extras. The page-count map is reported after
     * the activity has been asked to start.
     */
    public static void actionStart(Context context, String videoPath) {
        Intent intent = new Intent(context, VideoPlayAct.class);
        intent.putExtra($(0, 14, -9743), videoPath);
        context.startActivity(intent);

        Map<String, String> map = new HashMap<>();
        map.put($(14, 28, -7508), $(28, 30, -15808));
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_video_play;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.setStatusBarVisibility(this, false);
        // Must run before initData, because initVideo writes into the views found here.
        initViews();
        initData();
    }

    @Override
    protected void initViews() {
        mVideoView = findViewById(R.id.vv_avp);
        mIvBack = findViewById(R.id.iv_avp_back);
        mIvPlay = findViewById(R.id.iv_avp_play);
        mIvPause = findViewById(R.id.iv_avp_pause);
        mTvTime = findViewById(R.id.tv_avp_time);
        mSeekBar = findViewById(R.id.sb_avp);
        initClicks();
    }

    @Override
    protected void initData() {
        // Bound to the main looper so the polling runnable and the delayed finish touch views on
        // the UI thread.
        mHandler = new Handler(getMainLooper());
        mProgressRunnable = new ProgressRunnable();
        mVideoPath = getIntent().getStringExtra($(44, 58, -12299));
        initVideo();
    }

    private void initClicks() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // ProgressRunnable's setProgress also fires this callback, with fromUser false.
                // Filtering on fromUser stops the player from seeking back to the position it just
                // reported.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Shows a toast, then closes the screen one second later. onDestroy's
        // removeCallbacksAndMessages drops this finish if the activity is already going away.
        mVideoView.setOnErrorListener((mp, what) -> {
            ToastUtils.showShort($(58, 62, 9064));
            mHandler.postDelayed(this::finish, 1000);
        });
        mVideoView.setOnCompletionListener(mp -> {
            Log.d($(62, 74, -21694), $(74, 90, -23507));
            // The UI is flipped back to the play state only if the view reports it has stopped.
            // Setting mIsComplete ends the polling loop after its next run.
            if (!mVideoView.isPlaying()) {
                mIsComplete = true;
                mIvPlay.setVisibility(View.VISIBLE);
                mIvPause.setVisibility(View.GONE);
            }
        });
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsComplete = false;
                mVideoView.start();
                // Removing the runnable before posting it keeps repeated play clicks from stacking
                // two 100 ms polling loops.
                mHandler.removeCallbacks(mProgressRunnable);
                mHandler.post(mProgressRunnable);
                mIvPause.setVisibility(View.VISIBLE);
                mIvPlay.setVisibility(View.GONE);
            }
        });
        mIvPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing unless playing. Setting mIsComplete lets the running loop make one
                // last update and then stop.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mIsComplete = true;
                    mIvPlay.setVisibility(View.VISIBLE);
                    mIvPause.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initVideo() {
        mVideoView.setVolume(1);
        // The last segment after the one-character separator becomes the media id. A path without
        // the separator is used whole.
        String[] video = mVideoPath.split($(30, 31, 27157));
        mVideoName = video[video.length - 1];
        mVideoView.setMediaSource(new GlMediaItem.Builder().setMediaId(mVideoName).setMediaUri(Uri.parse(mVideoPath)).build());
        // The duration is looked up by the media id that was just registered.
        mVideoDuration = mVideoView.getDuration(mVideoName);
        String totalTime = TimeUtil.INSTANCE.getStringForTime(mVideoDuration);
        mTvTime.setText($(31, 37, 19109) + totalTime);
        // The seek bar range equals the duration, so progress, getCurrentPosition and seekTo all
        // share one unit.
        mSeekBar.setMax((int) mVideoDuration);
        mIsComplete = false;

        // Start playback automatically after a short delay
        mAutoPlayDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> mIvPlay.performClick(), throwable -> ToastUtils.showShort($(37, 44, 32016)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This forwards only the lifecycle call to the view. It does not touch mIsComplete, so the
        // polling loop is not stopped here.
        pauseVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
    }

    private void resumeVideo() {
        if (ObjectUtils.isNotEmpty(mVideoView)) {
            mVideoView.onResume();
        }
    }

    private void pauseVideo() {
        if (ObjectUtils.isNotEmpty(mVideoView)) {
            mVideoView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing the timer stops a pending auto-play click from reaching a destroyed activity.
        // The null token removes every callback, including the polling loop and any delayed
        // finish.
        if (mAutoPlayDisposable != null) {
            mAutoPlayDisposable.dispose();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    // Decodes a string stored XOR-encoded in the table above
    private static String $(int start, int end, int key) {
        // The result has end - start characters, and each is the table entry XOR key, cut to 16
        // bits. For example, $(109, 121, k) yields a 12-character string.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) ($[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * An inner class that reads the activity's view, duration and flag fields directly.
     */
    private class ProgressRunnable implements Runnable {
        private static short[] $ = {-22287};

        @Override
        public void run() {
            long currentPosition = mVideoView.getCurrentPosition();
            mSeekBar.setProgress((int) currentPosition);
            String totalTime = TimeUtil.INSTANCE.getStringForTime(mVideoDuration);
            // Builds current time, a one-character separator, then total time, all formatted by
            // TimeUtil.
            String currentTime = TimeUtil.INSTANCE.getStringForTime(currentPosition) + $(0, 1, -22306) + totalTime;
            mTvTime.setText(currentTime);
            if (!mIsComplete) {
                // At a 100 ms delay this gives about ten label and bar updates per second while
                // playing.
                mHandler.postDelayed(this, 100);
            }
        }

        // Decodes a string stored XOR-encoded in the table above
        private static String $(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) ($[start + index] ^ key);
            }
            return new String(chars);
        }
    }

}
