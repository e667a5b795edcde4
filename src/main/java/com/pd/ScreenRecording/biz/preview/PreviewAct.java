/*
 * Shows a preview of one recorded video or screenshot whose file path and screenshot flag arrive
 * in the launch intent. It displays the duration and a thumbnail, and hides the play button for
 * screenshots. It also offers play, cut, save, confirmed delete and immediate delete. onCreate
 * runs initViews, which binds the views and wires every click listener, and then initData.
 * initData stores mFilePath and mIsScreenshot, which the click handlers later read. Intent keys,
 * log text and UI labels are rebuilt at run time: each is a slice of a short table XORed with a
 * per-call key.
 */
package com.pd.ScreenRecording.biz.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.AudioVideoUtils;
import com.pd.ScreenRecording.util.glide.GlideHelper;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;

import java.util.HashMap;
import java.util.Map;

public class PreviewAct extends BaseActivity {
    /**
     * Shared code table for this class's decryptString. A call with (start, end, key) XORs entries
     * start to end-1 with key, one char each, so (0, 16, ...) yields a 16-character string. Each
     * slice has its own key, so changing one entry changes only the string that covers that index.
     */
    static short[] encodedChars = new short[]{-12292, -12302, -12306, -12344, -12313, -12315, -12302, -12319, -12290, -12302, -12320, -12344, -12313, -12298, -12317, -12289, -13458, -13472, -13444, -13478, -13460, -13450, -13478, -13450, -13466, -13449, -13472, -13472, -13461, -13478, -13450, -13459, -13462, -13455, -14380, -14344, -14399, -14356, -14365, -14380, -14360, 18601, -27113, 23865, -26243, 27849, 30243, 21463, 25054, 19862, 28258, 26584, -23652, 13767, 16567, 25411, 23451, 26053, 13748, 13727, 13701, 13714, 13724, 13717, 13747, 13720, 13727, 13721, 13715, 13717, 13748, 13721, 13713, 13724, 13727, 13719, -9678, -9668, -9696, -9722, -9687, -9685, -9668, -9681, -9680, -9668, -9682, -9722, -9687, -9672, -9683, -9679, -13026, -13040, -13044, -13014, -13028, -13050, -13014, -13050, -13034, -13049, -13040, -13040, -13029, -13014, -13050, -13027, -13030, -13055, -16191, -16186, -16191, -16164, -16148, -16183, -16164, -16183, -16238, -16248, -16168, -16183, -16164, -16192, -16238, -16248, -12584, -12655, -12661, -12629, -12645, -12662, -12643, -12643, -12650, -12661, -12656, -12649, -12660, -12606, -12584, -13115, -13081, -13072, -13085, -13060, -13072, -13086, -13100, -13066, -13087, -10695, -10697, -10709, -10739, -10693, -10719, -10739, -10719, -10703, -10720, -10697, -10697, -10692, -10739, -10719, -10694, -10691, -10714, 23390, 23376, 23372, 23402, 23365, 23367, 23376, 23363, 23388, 23376, 23362, 23402, 23365, 23380, 23361, 23389, 21023, 21053, 21034, 21049, 21030, 21034, 21048, 21006, 21036, 21051};

    /**
     * Built once at class load from slice 185..195 of the table.
     */
    private static String TAG = decryptString(185, 195, 21071);
    private TextView mTvTitle;
    private ImageView mIvPlay;
    private TextView mTvTime;
    private Button mBtnCut;
    private Button mBtnDelete;
    private Button mBtnSave;
    private ImageView mIvDelete;
    private ImageView mIvScreenshot;

    /**
     * Both key strings are decoded at class load from their own slices of the table.
     */
    private static String KEY_PREVIEW_PATH = decryptString(169, 185, 23349);
    private static String KEY_IS_SCREENSHOT = decryptString(151, 169, -10670);
    /**
     * 预览的文件路径
     */
    private String mFilePath;
    /**
     * Set only when initData gets a non-empty path; it stays false otherwise. It is passed to
     * deleteFile together with the path.
     */
    private boolean mIsScreenshot;

    /**
     * Starting an activity from a non-Activity context, such as an application or service, needs
     * FLAG_ACTIVITY_NEW_TASK. Otherwise Android refuses the launch.
     */
    public static void actionStart(Context context, boolean isScreenShot, String path) {
        Intent intent = new Intent(context, PreviewAct.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Extra keys come from slices 0..16 and 16..34. The reader in initData decodes its keys
        // from other slices, 76..92 and 92..110.
        intent.putExtra(decryptString(0, 16, -12393), path);
        intent.putExtra(decryptString(16, 34, -13563), isScreenShot);
        context.startActivity(intent);


        // After the launch, a one-entry map built from two decoded strings is handed to
        // UMUtils.pagesNum.
        Map<String, String> map = new HashMap<String, String>();
        map.put(decryptString(34, 41, -14451), decryptString(41, 43, -14478));
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must come before initData, because initData writes into mTvTime, mIvScreenshot
        // and mIvPlay, which are null until bound.
        initViews();
        initData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mTvTitle = findViewById(R.id.tv_ap_title);
        mIvPlay = findViewById(R.id.iv_ap_play);
        mTvTime = findViewById(R.id.tv_ap_time);
        mIvScreenshot = findViewById(R.id.iv_ap_screenshot);
        mBtnCut = findViewById(R.id.btn_ap_cut);
        mBtnDelete = findViewById(R.id.btn_ap_delete);
        mBtnSave = findViewById(R.id.btn_ap_save);
        mIvDelete = findViewById(R.id.iv_ap_delete);

        // Called after every findViewById so that each listener attaches to a bound view.
        initClicks();
    }

    @Override
    protected void initData() {
        String filePath = getIntent().getStringExtra(decryptString(76, 92, -9639));
        // A missing flag defaults to false, so the file is treated as a video and the play button
        // is shown.
        boolean isScreenshot = getIntent().getBooleanExtra(decryptString(92, 110, -12939), false);
        // Debug log of the received path and flag, joined with two decoded text pieces.
        String msg = decryptString(110, 126, -16216) + filePath + decryptString(126, 141, -12552) + isScreenshot;
        Log.d(decryptString(141, 151, -13163), msg);

        // isNotEmpty is false for both null and "". In that case the activity finishes at once and
        // the fields keep their defaults.
        if (ObjectUtils.isNotEmpty(filePath)) {
            this.mFilePath = filePath;
            this.mIsScreenshot = isScreenshot;
            Long videoDuration = AudioVideoUtils.getVideoDuration(filePath);
            // An unreadable file shows a length of zero.
            mTvTime.setText(TimeUtil.INSTANCE.getStringForTime(videoDuration == null ? 0 : videoDuration));
            // The thumbnail is loaded into mIvScreenshot for both videos and screenshots; only the
            // play button depends on the flag.
            GlideHelper.loadVideoThumb(mIvScreenshot, filePath, 1L);
            // Both branches set visibility explicitly, so the result does not depend on the
            // layout's default.
            if(isScreenshot){
                mIvPlay.setVisibility(View.GONE);
            }
            else{
                mIvPlay.setVisibility(View.VISIBLE);
            }
        } else {
            finish();
        }
    }

    private void initClicks() {
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the stored path to the player and closes the preview.
                VideoPlayAct.actionStart(PreviewAct.this, mFilePath);
                finish();
            }
        });

        mBtnCut.setOnClickListener(new View.OnClickListener() {
            // This listener keeps its own table and its own decryptString, which shadows the outer
            // one. Indices 0..11 therefore refer to this array, not to the class table.
            private static short[] encodedChars = {-18319, -18306, -18309, -18319, -18311, -18313, -18314, -18382, -18319, -18329,
                    -18330};

            @Override
            public void onClick(View v) {
                // Cut only shows a short toast; no file is touched.
                ToastUtils.showShort(decryptString(0, 11, -18414));
            }

            // Same XOR loop as the outer method, run over this listener's 11-entry table.
            private static String decryptString(int start, int end, int key) {
                char[] buffer = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    buffer[i] = (char) (encodedChars[start + i] ^ key);
                }
                return new String(buffer);
            }
        });

        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button asks for confirmation first, whereas mIvDelete deletes at once.
                showDeleteConfirm();
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save writes nothing here. It opens MainAct with argument 1 and closes the
                // preview.
                MainAct.actionStart(PreviewAct.this, 1);
                finish();
            }
        });

        mIvDelete.setOnClickListener(new View.OnClickListener() {
            private static short[] encodedChars = {-16208, -12446, 2854};

            @Override
            public void onClick(View v) {
                // Shows a long toast, then deletes without confirmation. The boolean result of
                // deleteFile is ignored, and the main screen opens either way.
                ToastUtils.showLong(decryptString(0, 3, -25278));
                AVFileUtil.INSTANCE.deleteFile(PreviewAct.this, mFilePath,mIsScreenshot);
                MainAct.actionStart(PreviewAct.this, 1);
                finish();
            }

            private static String decryptString(int start, int end, int key) {
                char[] buffer = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    buffer[i] = (char) (encodedChars[start + i] ^ key);
                }
                return new String(buffer);
            }
        });
    }

    /**
     * The dialog has an emphasized positive button. Its title, content and both button labels are
     * decoded from slices 43..58 of the class table.
     */
    private void showDeleteConfirm() {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder()
                .setTitle(decryptString(43, 47, 3865))
                .setContent(decryptString(47, 54, 13816))
                .setPositiveEm(true)
                .setPositiveText(decryptString(54, 56, 14553))
                .setNegativeText(decryptString(56, 58, 2125))
                .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                    // Third private table. Slice 0..19 builds the log message prefix and 19..29
                    // builds the log tag.
                    private static short[] encodedChars = {-22894, -22903, -22898, -22890, -22875, -22908, -22899, -22908,
                            -22891, -22908, -22878, -22898, -22897, -22905, -22904, -22893, -22900, -22821, -22847, -32445,
                            -32415, -32394, -32411, -32390, -32394, -32412, -32430, -32400, -32409};

                    @Override
                    public void onClickPositive(DoubleChoiceDialog dialog) {
                        // Logs whether deletion succeeded, dismisses the dialog, then finishes
                        // even on failure. Unlike mIvDelete, this path returns to the previous
                        // screen instead of opening MainAct.
                        boolean isSuccess = AVFileUtil.INSTANCE.deleteFile(PreviewAct.this, mFilePath,mIsScreenshot);
                        String msg = decryptString(0, 19, -22815) + isSuccess;
                        Log.d(decryptString(19, 29, -32493), msg);
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onClickNegative(DoubleChoiceDialog dialog) {
                        // Negative only dismisses, so both the file and the preview stay.
                        dialog.dismiss();
                    }

                    private static String decryptString(int start, int end, int key) {
                        char[] buffer = new char[end - start];
                        for (int i = 0; i < end - start; i++) {
                            buffer[i] = (char) (encodedChars[start + i] ^ key);
                        }
                        return new String(buffer);
                    }
                });
        DoubleChoiceDialog dialog = builder.build();
        // The dialog is shown through the support fragment manager under a tag decoded from slice
        // 58..76.
        dialog.show(getSupportFragmentManager(), decryptString(58, 76, 13808));
    }

    /**
     * 这个方法将传入的两个索引位置之间的编码字符数组解密为原始字符串
     *
     * @param start 解密的起始索引
     * @param end 解密的结束索引
     * @param key 解密所使用的密钥
     * @return 解密后的原始字符串
     */
    private static String decryptString(int start, int end, int key) {
        // 创建一个新的字符数组用于存放解密后的字符，长度为结束索引与起始索引的差值
        char[] buffer = new char[end - start];

        // 遍历编码字符数组中从start到end之间的元素
        for (int i = 0; i < end - start; i++) {
            // 使用异或运算将编码字符转换为原始字符，并存入buffer中
            buffer[i] = (char) ((short) ((short) encodedChars[i + start] ^ key));
        }

        // 返回解密后的字符串
        return new String(buffer);
    }
}
