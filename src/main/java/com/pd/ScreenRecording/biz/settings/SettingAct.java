/*
 * Settings screen for the recording app: it shows permission status, stored recording choices,
 * free external storage, policy links, a feedback email entry and a store rating entry. Views are
 * bound once in onCreate, and initData then rebuilds row text, spans, click listeners and
 * permission state on every onResume, so the screen reflects changes made elsewhere. The frame and
 * countdown pickers write the chosen label through SPManager and echo it on the row. Analytics
 * events go through UMUtils as single-entry maps. Every literal string comes from decode over the
 * class's short table.
 */
package com.pd.ScreenRecording.biz.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.SDCardUtils;
import com.zenvivel.dtcommon.privacy.AgreementActivity;
import com.zenvivel.dtcommon.privacy.PrivacyPolicyActivity;
import com.zenvivel.dtcommon.utils.Utils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoicePicDialog;
import com.pd.ScreenRecording.widgets.itemviews.SettingItemView;

import java.util.HashMap;
import java.util.Map;

public class SettingAct extends BaseActivity {

    /**
     * Shared string table: each decode(start, end, key) call reads the half-open slice [start,
     * end) and XORs every entry with the key, so slices must stay within bounds and must not
     * overlap in meaning when entries are edited.
     */
    private static short[] encoded = {-7122, -7147, -7144, -7129, -7147, -7148, -7132, -7144, 16930, -25444, -16123, -16126,
            -16103, -16124, -16105, -16111, -16109, -10221, -10212, -10218, -10240, -10211, -10213, -10218, -10148,
            -10238, -10217, -10240, -10209, -10213, -10239, -10239, -10213, -10211, -10212, -10148, -10208, -10185,
            -10191, -10179, -10208, -10186, -10195, -10189, -10201, -10186, -10181, -10179, -13101, -13092, -13098,
            -13120, -13091, -13093, -13098, -13156, -13118, -13097, -13120, -13089, -13093, -13119, -13119, -13093,
            -13091, -13092, -13156, -13071, -13069, -13057, -13065, -13088, -13069, -19020, -23550, -25561, -27043,
            -23714, -18567, -24474, -28386, 18943, -28261, 21697, -17520, -22674, -18169, -29572, -19287, -27870,
            -23248, -22161, -5111, -5102, -5009, -5102, -5009, -5102, -5009, -22586, -22582, -22567, -22592, -22578,
            -22561, -22639, -22652, -22652, -22577, -22578, -22561, -22582, -22590, -22585, -22568, -22636, -22590,
            -22577, -22634, -32536, -32537, -32531, -32517, -32538, -32544, -32531, -32601, -32544, -32537, -32515,
            -32532, -32537, -32515, -32601, -32536, -32534, -32515, -32544, -32538, -32537, -32601, -32545, -32576,
            -32564, -32546, -23516, -23512, -23510, -23447, -23489, -23506, -23514, -23512, -23510, -23506, -23447,
            -23510, -23514, -23499, -23508, -23518, -23501, -13737, -13727, -13712, -13712, -13715, -13718, -13725,
            -13755, -13721, -13712, -9115, -9118, -9115, -9096, -9144, -9107, -9096, -9107, -9162, -9172, -11198,
            -29899, 23921, -19533, 17056, -17360, -17989, -32501, -17828, 20065, -24510, -11701, -11699, -29602, -32315,
            29626, -18032, -19213, -31949, 29489, -25976, 17109, -31053, -25179, 17942, -22463, 23802, -19751, -20054,
            30004, -32456, -17128, -19111, -24656, -24646, -16894, -19615, -31746, 28005, -32371, -18153, -32004,
            -30452, -26903, -22838, -17651, -18135, -20210, -27014, -28363, -18446, -18272, 22318, -16076, 23945, 23999,
            23982, 23982, 23987, 23988, 23997, 23963, 23993, 23982};

    /**
     * Built at class load from slice 236–246; initData logs with a separately decoded tag instead.
     */
    private static String TAG = decode(236, 246, 24026);

    /**
     * Rows filled in initData; mSivMaxTime and mSivScreenOff are populated but then hidden via
     * hideLayout.
     */
    private SettingItemView mSivPermission, mSivFrame, mSivMaxTime, mSivCountDown, mSivScreenOff, mSivStorageLocation, mSivStorage;
    private RelativeLayout mRlFeedback, mRlAppraise;
    private ImageView mIvBack;
    /**
     * mTvAppVersion and mTvVersion are bound to the same view id, and only mTvVersion is written.
     */
    private TextView mTvPolicy, mTvAppVersion, mTvVersion;

    @Override
    protected int getLayoutId() {
        return R.layout.act_settings;
    }

    /**
     * Starts the screen and then reports one page-visit event whose key and value are both decoded
     * from slices 0–8 and 8–10.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SettingAct.class);
        context.startActivity(intent);
        Map<String, String> map = new HashMap<>();
        map.put(decode(0, 8, -7043), decode(8, 10, -12807));
        UMUtils.getInstance(context).pagesNum(map);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must happen here, before onResume runs initData, because initData dereferences
        // every field without null checks.
        initViews();
    }


    @Override
    protected void onDestroy() {
        // Only delegates; the activity holds no resources of its own to release.
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-running initData on each resume refreshes the permission icon after the user returns
        // from PermissionDetailsAct or the overlay settings screen, and reloads stored values and
        // free space.
        initData();
    }

    @Override
    protected void initViews() {
        mSivPermission = findViewById(R.id.siv_as_permission);
        mSivFrame = findViewById(R.id.siv_as_frame);
        mSivMaxTime = findViewById(R.id.siv_as_max_time);
        mSivCountDown = findViewById(R.id.siv_as_countdown);
        mSivScreenOff = findViewById(R.id.siv_as_screenoff);
        mSivStorageLocation = findViewById(R.id.siv_as_location);
        mSivStorage = findViewById(R.id.siv_as_storage);
        mRlFeedback = findViewById(R.id.rl_as_feedback);
        mRlAppraise = findViewById(R.id.rl_as_appraise);
        mTvPolicy = findViewById(R.id.tv_as_policy2);
        mTvAppVersion = findViewById(R.id.tv_as_app_version);
        mIvBack = findViewById(R.id.iv_as_back);
        mTvVersion = findViewById(R.id.tv_as_app_version);
    }

    @Override
    protected void initData() {
        // Debug trace marking each initData run; tag and message are decoded from slices 162–172
        // and 172–182.
        Log.d(decode(162, 172, -13820), decode(172, 182, -9204));

        // A one-character decoded prefix (slice 182–183) is joined with the installed version
        // name.
        mTvVersion.setText(decode(182, 183, -11212) + AppUtils.getAppVersionName());

        mSivPermission.setTitle(decode(183, 189, -11024));
        mSivPermission.showSwitch(false);
        mSivPermission.setRightTextMore("");
        // Provisional icon state; checkPermissions below overwrites the second flag with the real
        // grant result.
        mSivPermission.showPermissionIcon(true, true);
        mSivPermission.showMoreIcon(true);
        mSivPermission.showTopDivider(true);

        mSivFrame.setTitle(decode(189, 193, -8404));
        mSivFrame.showSwitch(false);
        mSivFrame.showMoreIcon(true);
        // Placeholder text only; initSP runs later in initData and replaces it with the stored
        // frame setting.
        mSivFrame.setRightTextMore(decode(193, 196, -11655));
        mSivFrame.showPermissionIcon(false, false);
        mSivFrame.showMoreIcon(true);
        mSivFrame.showTopDivider(true);

        mSivMaxTime.setTitle(decode(196, 202, -6459));
        mSivMaxTime.showSwitch(false);
        mSivMaxTime.showMoreIcon(true);
        // Overwritten by initSP like the frame row, even though this row is hidden two lines
        // below.
        mSivMaxTime.setRightTextMore(decode(202, 205, -11131));
        mSivMaxTime.showTopDivider(true);
        // hideLayout receives the row's own RelativeLayout params, so the row must sit inside a
        // RelativeLayout or the cast throws ClassCastException.
        mSivMaxTime.hideLayout((RelativeLayout.LayoutParams) mSivMaxTime.getLayoutParams());

        mSivCountDown.setTitle(decode(205, 210, -12873));
        // Placeholder replaced by the stored countdown value in initSP.
        mSivCountDown.setRightTextMore(decode(210, 212, -7975));
        mSivCountDown.showMoreIcon(true);
        mSivCountDown.showTopDivider(true);
        mSivCountDown.showBottomDivider(true);

        mSivScreenOff.setTitle(decode(212, 219, -7849));
        mSivScreenOff.showTopDivider(true);
        mSivScreenOff.setRightText(decode(219, 223, -6510));
        // Hidden the same way as the max-time row, so its text and divider settings have no
        // visible effect.
        mSivScreenOff.hideLayout((RelativeLayout.LayoutParams) mSivScreenOff.getLayoutParams());

        mSivStorageLocation.setTitle(decode(223, 227, -9820));
        // Static text with no more-icon; this row gets no click listener in initClicks.
        mSivStorageLocation.setRightText(decode(227, 231, -14346));
        mSivStorageLocation.showMoreIcon(false);
        mSivStorageLocation.showTopDivider(true);

        mSivStorage.setTitle(decode(231, 235, -15654));
        // Cleared here and filled with the free-space figure at the end of initData.
        mSivStorage.setRightText("");
        mSivStorage.showMoreIcon(false);
        mSivStorage.showTopDivider(true);
        mSivStorage.showBottomDivider(true);

        // Order matters: initSP must follow the placeholder setRightTextMore calls above so stored
        // values win, and checkPermissions must follow the provisional icon setup.
        initSpan();

        initClicks();

        initSP();

        checkPermissions();

        // free external storage in GB
        long availableExternalSize = SDCardUtils.getExternalAvailableSize() / 1024 / 1024;
        // Integer division truncates at each step, e.g. 5,905,580,032 bytes → 5,632 MiB → 5 GiB
        // rather than 5.5.
        availableExternalSize /= 1024;
        // A one-character decoded suffix (slice 235–236) is appended to the whole-number figure.
        mSivStorage.setRightText(availableExternalSize + decode(235, 236, -16013));
    }

    /**
     * Sets the permission row's status icon to "granted" only when three named runtime permissions
     * and the overlay permission all pass; any single failure shows the not-granted state.
     */
    private void checkPermissions() {
        boolean p_w_r_s = PermissionUtils.isGranted(decode(10, 17, -16042));
        boolean p_read_s = PermissionUtils.isGranted(decode(17, 48, -10126));
        boolean p_r_p_s = PermissionUtils.isGranted(decode(48, 73, -13134));
        boolean p_d_o_s;
        // Overlay access has no runtime grant below API 23 (M), so older devices count it as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            p_d_o_s = PermissionUtils.isGrantedDrawOverlays();
        } else {
            p_d_o_s = true;
        }
        if (p_w_r_s && p_read_s && p_r_p_s && p_d_o_s) {
            mSivPermission.showPermissionIcon(true,true);
        } else {
            mSivPermission.showPermissionIcon(true,false);
        }
    }

    /**
     * Reads the frame, max-time and countdown strings from the SPManager singleton and shows them
     * verbatim; the pickers store the displayed label itself, so no mapping is needed on the way
     * back.
     */
    private void initSP() {
        String frame = SPManager.INSTANCE.frameSetting();
        mSivFrame.setRightTextMore(frame);
        String maxRecordTime = SPManager.INSTANCE.maxRecordTime();
        mSivMaxTime.setRightTextMore(maxRecordTime);
        String countdown = SPManager.INSTANCE.countdown();
        mSivCountDown.setRightTextMore(countdown);
    }

    /**
     * Called from initData on each resume; setOnClickListener replaces any earlier listener, so
     * repeated calls do not stack handlers.
     */
    private void initClicks() {
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mRlFeedback.setOnClickListener(new View.OnClickListener() {
            // Nested classes keep their own tables; the nearest declaration of encoded shadows the
            // outer one, so indices here refer only to this array.
            private static short[] encoded = {-27468, -27465, -27465, -27466, -27472, -27469, -27471, -27463, -27420,
                    -27420, -27420, -27502, -27421, -27424, -27420, -27396, -27471, -27459, -27457, -8560, 13918, -5038,
                    9751};

            @Override
            public void onClick(View view) {
                // Both email arguments are decoded from this listener's table (slices 0–19 and
                // 19–23), not from the activity's table.
                Utils.INSTANCE.sendEmail(SettingAct.this, decode(0, 19, -27438), decode(19, 23, -16481));
            }

            // Decodes a string from the encoded table.
            private static String decode(int start, int end, int key) {
                // Shadowing means this reads the anonymous class's own encoded array; a negative
                // length throws NegativeArraySizeException and an end past the array throws
                // ArrayIndexOutOfBoundsException.
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });
        mRlAppraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the static store-rating helper, which can also be called without an
                // activity.
                navToMarketRate(SettingAct.this);
            }
        });
        mSivFrame.setOnClickListener(new View.OnClickListener() {
            private static short[] encoded = {-27025, -27031, -27073, -27095, -27094, -30315, -30320, -30266, -30256,
                    -30253, -31464, -31460, -31414, -31396, -31393, -26650, -26651, -26701, -26715, -26714, -14033, 7291,
                    -18327, -18322, -18371, -18389, -18392, -30175, -30173, -30091, -30109, -30112, -11790, -5467, 7832,
                    -3909};

            @Override
            public void onClick(View view) {
                // Six picker labels decoded from this listener's table; the selected label is what
                // gets persisted.
                String[] strings = {decode(0, 5, -27047), decode(5, 10, -30304), decode(10, 15, -31444),
                        decode(15, 22, -26667), decode(22, 27, -18341), decode(27, 32, -30189)};
                XPopup.Builder builder = new XPopup.Builder(SettingAct.this);
                // Centered list dialog whose title comes from slice 32–36; the selection callback
                // runs after the user taps an entry.
                builder.asCenterList(decode(32, 36, -28715), strings,
                        new OnSelectListener() {
                            private static short[] encoded = {5179, 5178, 5127, 5169, 5176, 5169, 5175, 5152, 5230,
                                    5236, 5156, 5179, 5159, 5230, 5236, 3504, 3556, 3573, 3560, 3556, 3498, 3504, 6617,
                                    6639, 6654, 6654, 6627, 6628, 6637, 6603, 6633, 6654, 11583, 11533, 11520, 11531,
                                    11574, 11533, 11536, 11573, 11520, 11532, 11583, 11533, 11532};

                            @Override
                            public void onSelect(int i, String s) {
                                // Local TAG shadows the activity's static TAG for this log line
                                // only.
                                String TAG = decode(22, 32, 6538);
                                Log.d(TAG, decode(0, 15, 5204) + i + decode(15, 22, 3472) + s);
                                // Persist first, then update the row, so a later onResume reads
                                // back the same value through initSP.
                                SPManager.INSTANCE.setFrameSetting(s);
                                mSivFrame.setRightTextMore(s);
                                Map<String, String> map = new HashMap<>();
                                // Analytics event whose single entry maps a decoded key to the
                                // chosen label.
                                map.put(decode(32, 45, 11621), s);
                                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(map);
                            }

                            // Decodes a string from the encoded table.
                            private static String decode(int start, int end, int key) {
                                char[] chars = new char[end - start];
                                for (int index = 0; index < end - start; index++) {
                                    chars[index] = (char) (encoded[start + index] ^ key);
                                }
                                return new String(chars);
                            }
                        }).show();
            }

            // Decodes a string from the encoded table.
            private static String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });
        mSivCountDown.setOnClickListener(new View.OnClickListener() {
            private static short[] encoded = {-5766, 11748, -31838, -1469, -31428, -805, -30306, -30305, -3971, -13625,
                    4468, -221, 2968, -6725};

            @Override
            public void onClick(View view) {
                // Four countdown labels; index 0 is the only choice allowed without overlay
                // permission.
                String[] strings = {decode(0, 2, -18423), decode(2, 4, -31855), decode(4, 6, -31479),
                        decode(6, 9, -30289)};
                XPopup.Builder builder = new XPopup.Builder(SettingAct.this);
                // Title comes from slice 9–14 of this listener's table.
                builder.asCenterList(decode(9, 14, -25899), strings,
                        new OnSelectListener() {
                            private static short[] encoded = {5062, 5063, 5114, 5068, 5061, 5068, 5066, 5085, 5011,
                                    5001, 5081, 5062, 5082, 5011, 5001, 11603, 11527, 11542, 11531, 11527, 11593, 11603,
                                    10656, 10646, 10631, 10631, 10650, 10653, 10644, 10674, 10640, 10631, 5938, 5931,
                                    5944, 5935, 5937, 5948, 5924, 5890, 5934, 5944, 5929, 5929, 5940, 5939, 5946, 7521,
                                    7492, 7498, 7535, 7500, 7542, 7501, 7500, 7541, 7488, 7500, 7551, 7501, 7500};

                            @Override
                            public void onSelect(int i, String s) {
                                String TAG = decode(22, 32, 10739);
                                Log.d(TAG, decode(0, 15, 5033) + i + decode(15, 22, 11635) + s);
                                // Any non-first choice needs overlay permission; without it the
                                // dialog is shown and the choice is not saved, so the user must
                                // pick again after granting.
                                if (!PermissionUtils.isGrantedDrawOverlays() && i != 0){
                                    new DoubleChoicePicDialog.Builder()
                                            .setTitle(SettingAct.this.getResources().getString(R.string.permission_dialog_pic_title))
                                            .setContent(SettingAct.this.getResources().getString(R.string.permission_dialog_pic_content))
                                            .setPositiveEm(true)
                                            .setPositiveText(SettingAct.this.getResources().getString(R.string.permission_dialog_positive))
                                            .setNegativeText(SettingAct.this.getResources().getString(R.string.permission_dialog_negative))
                                            .setListener(new DoubleChoicePicDialog.ButtonClickListener() {
                                                @Override
                                                public void onClickPositive(DoubleChoicePicDialog dialog) {
                                                    // The callback only logs the outcome; the row and
                                                    // icon refresh happen through onResume when the user
                                                    // returns.
                                                    PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
                                                        private static short[] encoded = {16924, 16938, 16955, 16955,
                                                                16934, 16929, 16936, 16910, 16940, 16955, 19927, 19926,
                                                                19964, 19933, 19926, 19921, 19933, 19932, 19842, 19864,
                                                                -6668, -6718, -6701, -6701, -6706, -6711, -6720, -6682,
                                                                -6716, -6701, -5090, -5089, -5066, -5117, -5104, -5089,
                                                                -5115, -5100, -5099, -5045, -5039};

                                                        @Override
                                                        public void onGranted() {
                                                            Log.d(decode(20, 30, -6745), decode(30, 41, -5007));
                                                        }

                                                        @Override
                                                        public void onDenied() {
                                                            Log.d(decode(0, 10, 16975), decode(10, 20, 19896));
                                                        }

                                                        // Decodes a string from the encoded table.
                                                        private static String decode(int start, int end, int key) {
                                                            char[] chars = new char[end - start];
                                                            for (int index = 0; index < end - start; index++) {
                                                                chars[index] = (char) (encoded[start + index] ^ key);
                                                            }
                                                            return new String(chars);
                                                        }
                                                    });
                                                    // Dismissed right after launching the request, so
                                                    // the dialog is gone whether the user grants or
                                                    // denies.
                                                    dialog.dismiss();
                                                }

                                                @Override
                                                public void onClickNegative(DoubleChoicePicDialog dialog) {
                                                    // Declining leaves the stored countdown unchanged.
                                                    dialog.dismiss();
                                                }
                                            })
                                            .build()
                                            .show(getSupportFragmentManager(), decode(32, 47, 5981));
                                } else {
                                    // Reached when overlay permission is granted or the first
                                    // option is chosen; mirrors the frame picker's
                                    // save-then-display order.
                                    SPManager.INSTANCE.setCountdown(s);
                                    mSivCountDown.setRightTextMore(s);
                                }
                                // Reported in both branches, so the event records the tapped label
                                // even when it was not saved.
                                Map<String, String> map = new HashMap<>();
                                map.put(decode(47, 61, 7461), s);
                                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(map);
                            }

                            // Decodes a string from the encoded table.
                            private static String decode(int start, int end, int key) {
                                char[] chars = new char[end - start];
                                for (int index = 0; index < end - start; index++) {
                                    chars[index] = (char) (encoded[start + index] ^ key);
                                }
                                return new String(chars);
                            }
                        }).show();
            }

            // Decodes a string from the encoded table.
            private static String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });
        // Opens the detailed permission screen; returning triggers onResume and re-evaluates the
        // icon.
        mSivPermission.setOnClickListener((v)->PermissionDetailsAct.actionStart(SettingAct.this));
    }

    private void initSpan() {
        // The decoded text is 19 characters (slice 73–92), so the span ranges below, which reach
        // index 14, fit inside it.
        SpannableString spannableString = new SpannableString(decode(73, 92, -15791));
        // Color.parseColor throws IllegalArgumentException if the decoded string is not a color it
        // recognises.
        String color = decode(92, 99, -5078);
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor(color));
        // Separate span objects per range are required, because setting the same span instance
        // twice only moves it to the new range.
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(Color.parseColor(color));
        UnderlineSpan underlineSpan1 = new UnderlineSpan();
        UnderlineSpan underlineSpan2 = new UnderlineSpan();
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Characters 5–9 of the policy text open the agreement screen.
                startActivity(new Intent(SettingAct.this, AgreementActivity.class));
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Characters 10–14 open the privacy policy screen.
                startActivity(new Intent(SettingAct.this, PrivacyPolicyActivity.class));
            }
        };
        // Ranges are half-open [5,9) and [10,14); each gets click, color and underline spans so
        // the two links look and act alike.
        spannableString.setSpan(clickableSpan1, 5, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(clickableSpan2, 10, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(colorSpan1, 5, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(colorSpan2, 10, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(underlineSpan1, 5, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(underlineSpan2, 10, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mTvPolicy.setText(spannableString);
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans, and
        // the links would not respond.
        mTvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void navToMarketRate(Context context) {
        // Target URI is a decoded prefix followed by this app's package name, so each build points
        // at its own listing.
        Uri uri = Uri.parse(decode(99, 119, -22613) + context.getPackageName());
        Intent it = new Intent(decode(119, 145, -32631), uri);
        boolean isXiaomi = RomUtils.isXiaomi();
        if (isXiaomi) {
            // On Xiaomi ROMs the intent is pinned to one decoded package; elsewhere the system
            // chooses the handler.
            it.setPackage(decode(145, 162, -23481));
        }
        // Required because context may be a non-Activity Context, which cannot start an activity
        // without a new task.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no installed app resolves the intent, startActivity throws ActivityNotFoundException,
        // and this method does not catch it.
        context.startActivity(it);
    }

    // Decodes a string from the encoded table.
    private static String decode(int start, int end, int key) {
        // Each short is sign-extended to int, XORed with the key, and cast to char, which keeps
        // the low 16 bits; the result has exactly end − start characters.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
}
