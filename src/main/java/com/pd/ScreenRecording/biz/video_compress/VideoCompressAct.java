/*
 * Shows a chosen video in a GL preview, lets the user pick a size level and a bitrate, and
 * re-encodes the video into a new file. actionStart puts the path in the intent; onCreate runs
 * initViews and then initData, which calls initVideo to load the media and fill the labels, then
 * wires the buttons and seek bars. The seek bar listeners write mSelectedResolution and
 * mSelectedBitrate, which executeCompress reads when save is tapped to build a GlMediaItem for
 * MediaKit.setFilter, reporting back through one registered GlFilterListener. While the video
 * plays, ProgressRunnable reposts itself on mHandler to keep the duration bar and time label
 * current.
 */
package com.pd.ScreenRecording.biz.video_compress;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.FileSizeUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.ProgressDialog;
import com.bratalia.screenrecord.library.RecordUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCompressAct extends BaseActivity {
    /**
     * Character table for the static decode: each call takes the slice from start up to end and
     * XORs every entry with the key. Changing an entry changes every string cut from that slice,
     * and every range used below must stay inside the array.
     */
    private static short[] ENCODED = {-10227, -10237, -10209, -10183, -10224, -10225, -10238, -10237, -10231, -10183, -10218,
            -10233, -10222, -10226, -14473, -14516, -14515, -14476, -14515, -14518, -14467, -14523, -14473, -14511,
            -14517, -14467, -14527, 18923, -26795, 1131, 1131, 1131, 1131, 1084, 1119, 1119, 1084, 1142, 1142, 1084,
            1114, 1114, 1084, 1151, 1151, 1084, 1121, 1121, 9303, 9236, 9225, 9293, -21822, -17515, 28815, 23597, 27945,
            9673, 9675, 9686, 9694, 9675, 9692, 9674, 9674, 9693, 9680, 9688, 9685, 9686, 9694, 30949, 30955, 30967,
            30929, 30968, 30951, 30954, 30955, 30945, 30929, 30974, 30959, 30970, 30950, 29280, 26902, 26902, 26908,
            26902, 26902, 26889, 15279, 5901, 14953, 26654, 26628, 6792, 13866, 7437, 18745, 18723, 29321, 29318,
            -30440, -30440, -30446, -30440, -30440, 4647, 4649, 4661, 4627, 4666, 4645, 4648, 4649, 4643, 4627, 4668,
            4653, 4664, 4644, 19160, 19175, 19178, 19179, 19169, 19149, 19169, 19171, 19198, 19196, 19179, 19197, 19197,
            19151, 19181, 19194};
    /**
     * These fields are initialised in textual order after ENCODED, so the table is already set
     * when decode runs; moving them above ENCODED would make decode read a null array during class
     * initialisation.
     */
    private static String KEY_VIDEO_PATH = decode(109, 123, 4684);
    private static String INIT_VIDEO_TIME = decode(104, 109, -30424);
    private static String TAG = decode(123, 139, 19086);
    private ImageView mIvBack;
    private TextView mTvSave;
    private GlMergeVideoView mVideoView;
    private SeekBar mSeekBarDuration;
    private SeekBar mSeekBarResolution;
    private SeekBar mSeekBarBitRate;
    private ImageView mIvPlay;
    private TextView mTvTime;
    private TextView mTvOriginSize;
    private TextView mTvCompressSize;
    private TextView mTvBitrate;

    private String mVideoPath;
    private String mVideoName;
    private long mDuration;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mIsPlaying;
    /**
     * Raw position of the resolution seek bar; the default 0 maps to size level 3 in
     * getVideoConfig.
     */
    private int mSelectedResolution;
    /**
     * Default of 2 * 1000 * 1000 = 2,000,000, which is also the value the bitrate seek bar returns
     * to at position 0.
     */
    private long mSelectedBitrate = 2 * 1000 * 1000;

    private Handler mHandler;
    /**
     * A single instance, so removeCallbacks can drop a pending post before a new one and two
     * update loops never run at once.
     */
    private ProgressRunnable mProgressRunnable = new ProgressRunnable();
    /**
     * Kept so the listener can be unregistered from MediaKit on the next save or in onDestroy.
     */
    private GlFilterListener mRenderListener;

    public static void actionStart(Context context, String path) {
        Intent intent = new Intent(context, VideoCompressAct.class);
        // initVideo reads the path back with decode(71, 85, 30862), so both calls have to yield
        // the same extra key.
        intent.putExtra(decode(0, 14, -10138), path);
        context.startActivity(intent);

        Map<String, String> map = new HashMap<>();
        map.put(decode(14, 27, -14556), decode(27, 29, -14800));
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_video_compress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running MediaKit job and unregisters the listener, so completion callbacks
        // do not touch the dialog or handler of a destroyed activity.
        MediaKit.instance(getApplicationContext()).cancel();
        if (mRenderListener != null) {
            MediaKit.instance(getApplicationContext()).removeRenderListener(mRenderListener);
            mRenderListener = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing through performClick runs the same listener as a tap, so the play icon is reset
        // along with playback.
        if (mVideoView.isPlaying()) {
            mIvPlay.performClick();
        }
        mVideoView.onPause();
    }

    @Override
    protected void initViews() {
        mIvBack = findViewById(R.id.iv_avc_back);
        mTvSave = findViewById(R.id.tv_avc_save);
        mVideoView = findViewById(R.id.vv_avc);
        mIvPlay = findViewById(R.id.iv_avc_play);
        mTvTime = findViewById(R.id.tv_avc_time);
        mSeekBarDuration = findViewById(R.id.sb_avc_duration);
        mSeekBarResolution = findViewById(R.id.sb_avc_resolution);
        mSeekBarBitRate = findViewById(R.id.sb_avc_bit);
        mTvOriginSize = findViewById(R.id.tv_avc_origin_size);
        mTvCompressSize = findViewById(R.id.tv_avc_compress_size);
        mTvBitrate = findViewById(R.id.tv_avc_bitrate);
    }

    @Override
    protected void initData() {
        initVideo();
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save stays disabled for 1000 ms to drop repeated taps; mHandler is set later in
                // initData, but a click can only arrive after initData returns.
                mTvSave.setClickable(false);
                executeCompress();
                mHandler.postDelayed(() -> mTvSave.setClickable(true), 1000);
            }
        });

        // Main-looper handler that runs the progress loop and moves MediaKit completion work onto
        // the UI thread.
        mHandler = new Handler(getMainLooper());
        mIvPlay.setImageResource(R.drawable.ic_edit_play_24dp);
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mIsPlaying = true;
                    mVideoView.pause();
                    mIvPlay.setImageResource(R.drawable.ic_edit_play_24dp);
                } else {
                    mIsPlaying = false;
                    mVideoView.start();
                    mIvPlay.setImageResource(R.drawable.ic_edit_pause_24dp);
                    // Removing before posting keeps repeated starts from stacking several copies
                    // of the progress runnable.
                    mHandler.removeCallbacks(mProgressRunnable);
                    mHandler.post(mProgressRunnable);
                }
            }
        });

        mSeekBarDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each anonymous class below carries its own table and its own decode, which hides the
            // outer static one, so a decode call inside these classes reads the local table.
            private final short[] encoded = {11759, 11758, 11728, 11762, 11759, 11751, 11762, 11749, 11763, 11763, 11715,
                    11752, 11745, 11758, 11751, 11749, 11748, 11706, 11680, 15778, 15773, 15760, 15761, 15771, 15799,
                    15771, 15769, 15748, 15750, 15761, 15751, 15751, 15797, 15767, 15744};

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Logs every change, including the ones ProgressRunnable makes with setProgress;
                // only user drags seek the video.
                Log.d(decode(19, 35, 15860), decode(0, 19, 11648) + progress);
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once more on release so the video lands on the final thumb position.
                mVideoView.seekTo(seekBar.getProgress());
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });

        mSeekBarResolution.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only the raw position is stored here; getVideoConfig turns it into a size
                    // level when saving.
                    mSelectedResolution = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBarBitRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private final short[] encoded = {30425, 23163, 29020, 9576, 9586, 4045, 4034};

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Position p gives 2,000,000 + p, so p = 500000 gives 2,500,000 and p = 0
                    // gives the 2,000,000 floor.
                    if (progress == 0) {
                        mSelectedBitrate = 2 * 1000 * 1000;
                    } else {
                        mSelectedBitrate = 2 * 1000 * 1000 + progress;
                    }

                    // The estimate is recomputed from duration, source path and the new bitrate,
                    // so the labels follow only user drags.
                    mTvCompressSize.setText(decode(0, 5, 9554) + FileSizeUtil.INSTANCE.calcVideoSize(mDuration, mVideoPath, mSelectedBitrate) + decode(5, 7, 3968));
                    mTvBitrate.setText(FileSizeUtil.INSTANCE.FormetFileSize(mSelectedBitrate));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });
    }

    private void initVideo() {
        mVideoView.setOnCompletionListener(new GlMergeVideoView.OnCompletionListener() {
            @Override
            public void onCompletion(GlMergeVideoView glMergeVideoView) {
                mIvPlay.setImageResource(R.drawable.ic_edit_play_24dp);
                mIsPlaying = false;
            }
        });
        mVideoView.setOnErrorListener(new GlMergeVideoView.OnErrorListener() {
            private final short[] encoded = {-1358, 10095, -3805, 9527, -22477};

            @Override
            public void onError(GlMergeVideoView glMergeVideoView, int i) {
                ToastUtils.showShort(decode(0, 5, -22510));
                // Shows a short message, then closes the screen after 1000 ms, posted on the view
                // itself.
                mVideoView.postDelayed(() -> finish(), 1000);
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });

        // If the intent carries no path, getStringExtra returns null and the split on the next
        // line throws.
        mVideoPath = getIntent().getStringExtra(decode(71, 85, 30862));
        String[] split = mVideoPath.split(decode(85, 86, 29263));
        // The last segment of the split path becomes the media id; the preview lookups and the
        // compress item use this same id.
        mVideoName = split[split.length - 1];
        GlMediaItem item = new GlMediaItem(mVideoName, Uri.parse(mVideoPath), null, null, null, null);
        mVideoView.setMediaSource(item);
        // Duration, width and height are looked up by media id, so they are read only after
        // setMediaSource has been given the item.
        mDuration = mVideoView.getDuration(mVideoName);
        mVideoWidth = mVideoView.getWidth(mVideoName);
        mVideoHeight = mVideoView.getHeight(mVideoName);

        // The bar's max is the duration cast to int, so bar positions share units with
        // getCurrentPosition and seekTo.
        mSeekBarDuration.setMax((int) mDuration);
        String duration = TimeUtil.INSTANCE.getStringForTime(mDuration);
        mTvTime.setText(decode(86, 92, 26918) + duration);

        String orginSize = FileSizeUtil.INSTANCE.getAutoFileOrFilesSize(mVideoPath);
        mTvOriginSize.setText(decode(92, 97, 26660) + orginSize);

        // Uses the default 2,000,000 bitrate until the user moves the bitrate seek bar.
        mTvCompressSize.setText(decode(97, 102, 18691) + FileSizeUtil.INSTANCE.calcVideoSize(mDuration, mVideoPath, mSelectedBitrate) + decode(102, 104, 29380));
        String bitrate = FileSizeUtil.INSTANCE.FormetFileSize(mSelectedBitrate);
        mTvBitrate.setText(bitrate);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Routes the back key through the back icon's listener so both exits end the same way.
            mIvBack.performClick();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each run copies the playback position to the bar and the label as position, separator, total
     * duration; it reposts after 100 ms only while the view reports playing, so the loop stops on
     * pause or completion and the play button restarts it.
     */
    private class ProgressRunnable implements Runnable {
        private final short[] encoded = {-20950};

        @Override
        public void run() {
            long currentPosition = mVideoView.getCurrentPosition();
            mSeekBarDuration.setProgress((int) currentPosition);
            String duration = TimeUtil.INSTANCE.getStringForTime(mDuration);
            String time = TimeUtil.INSTANCE.getStringForTime(currentPosition) + decode(0, 1, -20987) + duration;
            mTvTime.setText(time);

            if (mVideoView.isPlaying()) {
                mHandler.postDelayed(this, 100);
            }
        }

        private String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encoded[start + index] ^ key);
            }
            return new String(chars);
        }
    }

    private void executeCompress() {
        // Builds the output name from the current time in a decoded pattern plus a decoded suffix,
        // under AVFileUtil's recording directory.
        DateFormat df = new SimpleDateFormat(decode(29, 48, 1042));
        Date date = Calendar.getInstance().getTime();
        String fileName = AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH() + df.format(date) + decode(48, 52, 9337);

        ProgressDialog progressDialog = ProgressDialog.newInstance(decode(52, 57, 8964), null);
        progressDialog.show(getSupportFragmentManager(), decode(57, 71, 9657));

        // onProgress is ignored; onCanceled and onFailed close the dialog; onCompleted moves its
        // dismiss, toast and indexFile work onto mHandler.
        GlFilterListener listener = new GlFilterListener() {
            private final short[] encoded = {-31025, -26728, 23682, 28704, 22072, -32212, 3891, 3881, -12693, -8388, 5158,
                    14468, 7201, 9661, 18327, 18317};

            @Override
            public void onProgress(double amount) {
            }

            @Override
            public void onCanceled() {
                progressDialog.dismiss();
            }

            @Override
            public void onCompleted() {
                mHandler.post(() -> {
                    progressDialog.dismiss();
                    ToastUtils.showShort(decode(8, 16, 18349) + fileName);
                    AVFileUtil.INSTANCE.indexFile(VideoCompressAct.this, fileName);
                });
                // Both posts go to the same main-looper handler, so the dismiss, toast and
                // indexing run before the delayed finish.
                mHandler.postDelayed(() -> finish(), 1000);
            }

            @Override
            public void onFailed(Exception e) {
                progressDialog.dismiss();
                // The toast is posted to the main thread because the failure callback may come
                // from another thread.
                mHandler.post(() -> ToastUtils.showShort(decode(0, 8, 3849) + e.getLocalizedMessage()));
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        };
        // Only the latest save's listener stays registered, so an earlier dialog gets no further
        // callbacks.
        if (mRenderListener != null) {
            MediaKit.instance(BaseApp.Companion.getContext()).removeRenderListener(mRenderListener);
        }
        mRenderListener = listener;
        MediaKit.instance(BaseApp.Companion.getContext()).addRenderListener(listener);

        // Uses the same media id and URI as the preview, with a config built from the chosen level
        // and bitrate.
        GlMediaItem item = new GlMediaItem.Builder()
                .setMediaId(mVideoName)
                .setMediaUri(Uri.parse(mVideoPath))
                .setConfig(getVideoConfig(mVideoWidth, mVideoHeight, mSelectedResolution, (int) mSelectedBitrate))
                .build();

        List<GlMediaItem> mediaList = new ArrayList<>();
        mediaList.add(item);
        // Starts the job with a one-item list and the output path; its result comes back only
        // through the registered listener.
        MediaKit.instance(BaseApp.Companion.getContext()).setFilter(mediaList, fileName);
    }

    private GlFilterConfig getVideoConfig(int sourceWidth, int sourceHeight, int progress, int bitrate) {
        // Capabilities of the AVC encoder from RecordUtils, passed on so getWidthAndHeight can fit
        // the output size to them.
        MediaCodecInfo.VideoCapabilities videoCapabilities = RecordUtils.INSTANCE.getVideoCapabilities(RecordUtils.INSTANCE.getCodecInfo(RecordUtils.INSTANCE.getVIDEO_AVC()));

        // Maps the resolution seek bar position to the size level expected by RecordUtils
        int sizeLevel;
        switch (progress) {
            case 0:
                sizeLevel = 3;
                break;
            case 1:
                sizeLevel = 2;
                break;
            case 2:
                sizeLevel = 1;
                break;
            // Any position outside 0 to 2, including 3 or a negative value, falls through to level
            // 0.
            default:
                sizeLevel = 0;
                break;
        }

        // The returned array is read as width at index 0 and height at index 1, then used with the
        // chosen bitrate.
        Integer[] wh = RecordUtils.INSTANCE.getWidthAndHeight(sizeLevel, sourceWidth, sourceHeight, videoCapabilities);
        int width = wh[0];
        int height = wh[1];

        return new GlFilterConfig.Builder()
                .setCompress(width, height, bitrate)
                .build();
    }

    // Decodes an XOR-obfuscated string from the ENCODED table
    private static String decode(int start, int end, int key) {
        // Needs start ≤ end and end ≤ ENCODED.length; a negative length or an out-of-range index
        // throws.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }
}
