/*
 * Shows four permission rows (storage, audio, camera and overlay) with their granted state, and
 * lets the user tap a row to request a permission that is missing. onCreate calls initViews, which
 * binds views, sets titles and wires clicks, and then initData, which writes the current grant
 * state into each row. Runtime requests go through PermissionUtils, and their callbacks update the
 * row status. An overlay grant also starts FloatingService, with a mode chosen from an SPManager
 * setting. onActivityResult waits one second after request code 99 and then starts the service or
 * shows a toast. Labels, permission names and log text come from the shared decode table.
 */
package com.pd.ScreenRecording.biz.permission_details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.widgets.itemviews.PermissionItemView;

public class PermissionDetailsAct extends BaseActivity {

    /**
     * One table serves every decode call in this class. Each string is a [start, end) slice with
     * its own XOR key, so the offsets in the calls and the entries in this table must be changed
     * together.
     */
    private static short[] encoded = {-31480, -31478, -31483, -31441, -31463, -31478, -31460, -31452, -31459, -31474, -31463, -31481, -31478, -31470, -31464, -26959, -27004, -26989, -26996, -27000, -26990, -26990, -27000, -26994, -26993, -26971, -27004, -26987, -27008, -27000, -26995, -26990, -26976, -27006, -26987, -31891, -31878, -31890, -31894, -31878, -31892, -31893, -31928, -31882, -31887, -31877, -31888, -31896, -31921, -31878, -31891, -31886, -31882, -31892, -31892, -31882, -31888, -31887, -31963, -31937, -31895, -31882, -31895, -31888, -31963, -31937, -31892, -31889, -31878, -30032, -30041, -30029, -30025, -30041, -30031, -30026, -30059, -30037, -30036, -30042, -30035, -30027, -30062, -30041, -30032, -30033, -30037, -30031, -30031, -30037, -30035, -30036, -29960, -29982, -30033, -30037, -30025, -30037, -29982, -29965, -29965, -29982, -30031, -30030, -30041, -30549, -30534, -30536, -30544, -30534, -30532, -30530, -30495, -27364, -27373, -27367, -27377, -27374, -27372, -27367, -27309, -27378, -27368, -27383, -27383, -27372, -27373, -27366, -27378, -27309, -27364, -27362, -27383, -27372, -27374, -27373, -27309, -27344, -27332, -27341, -27332, -27334, -27336, -27358, -27342, -27349, -27336, -27345, -27343, -27332, -27356, -27358, -27347, -27336, -27345, -27344, -27340, -27346, -27346, -27340, -27342, -27341, -26277, -26292, -26280, -26276, -26292, -26278, -26275, -26242, -26304, -26297, -26291, -26298, -26274, -26247, -26292, -26277, -26300, -26304, -26278, -26278, -26304, -26298, -26297, -26349, -26359, -26337, -26361, -26343, -26364, -29532, -29533, -29514, -29531, -29533, -29551, -29509, -29512, -29514, -29533, -29506, -29511, -29520, -29547, -29514, -29509, -29509, -29564, -29518, -29531, -29535, -29506, -29516, -29518, -29459, -29449, -22801, -22822, -22835, -22830, -22826, -22836, -22836, -22826, -22832, -22831, -22789, -22822, -22837, -22818, -22826, -22829, -22836, -22786, -22820, -22837, -32757, -32767, -32766, -32756, -32743, -32718, -32753, -32756, -32767, -32767, -32718, -32738, -32763, -32766, -32742, -24441, -24435, -24434, -24448, -24427, -24386, -24445, -24448, -24435, -24435, -24386, -24439, -24440, -24443, -24444, -6469, -6468, -6489, -6470, -6487, -6481, -6483, -12794, -12791, -12797, -12779, -12792, -12786, -12797, -12727, -12777, -12798, -12779, -12790, -12786, -12780, -12780, -12786, -12792, -12791, -12727, -12747, -12766, -12764, -12760, -12747, -12765, -12744, -12762, -12750, -12765, -12754, -12760, -9869, -9860, -9866, -9888, -9859, -9861, -9866, -9924, -9886, -9865, -9888, -9857, -9861, -9887, -9887, -9861, -9859, -9860, -9924, -9903, -9901, -9889, -9897, -9920, -9901, 16066, 13618, 10967, 6900, 729, -3126, 2647, 5720, 993, 4038, -299, -26743, 13443, 3429, 1104, 7578, 2709, -7869, -4076, 16301, 2766, 4031, 14592, 11197, -7397, 5035, -7496, 11742, 12753, 9320, 10319, -9892, -20480, 4185, 7482, 14728, -14646, -10339, 4874, 9133, 10245, 6140, -9985, 6859, 11840, 10171, 6604, -5921, 3341, 4354, 1211, 2204, -1649, -28461, 13273, 2623, 778, 12511, 15344, 15762, 4273, 8676, 2930, 1534, 12496, 6590, 8160, 64, 4098, 15294, 156, 4820, 10408, 14252, 11344, 12383, 9702, 10689, -10030, -20082, 4740, 11106, 8791, 4482, 6829, 11822, 9196, 4457, 11765, 11659, -9684, 15710, -5350, 1496, -2869, 2651, 4048, -8467, -8470, -8463, -8468, -8449, -8455, -8453, -15975, -15978, -15972, -15990, -15977, -15983, -15972, -15914, -15992, -15971, -15990, -15979, -15983, -15989, -15989, -15983, -15977, -15978, -15914, -15958, -15939, -15941, -15945, -15958, -15940, -15961, -15943, -15955, -15940, -15951, -15945, -5075, -5086, -5080, -5058, -5085, -5083, -5080, -5022, -5060, -5079, -5058, -5087, -5083, -5057, -5057, -5083, -5085, -5086, -5022, -5105, -5107, -5119, -5111, -5090, -5107, -26892, -26943, -26922, -26935, -26931, -26921, -26921, -26931, -26933, -26934, -26912, -26943, -26928, -26939, -26931, -26936, -26921, -26907, -26937, -26928, -25883, -25884, -25909, -25879, -25858, -25885, -25860, -25885, -25858, -25869, -25896, -25873, -25863, -25857, -25882, -25858, -25936, -25942, 23434, 23487, 23464, 23479, 23475, 23465, 23465, 23475, 23477, 23476, 23454, 23487, 23470, 23483, 23475, 23478, 23465, 23451, 23481, 23470};

    /**
     * Uses the last 20 entries, 528 to 547. Like every static decode call, it depends on encoded
     * being declared first.
     */
    private static String TAG = decode(528, 548, 23514);

    /**
     * Must match the code checked in onActivityResult. requestWindowPermission launches its
     * settings screen with this code.
     */
    private static final int WINDOW_PERMISSION_REQUEST_CODE = 99;

    private ImageView mIvBack;
    private TextView mTvTitle;
    private PermissionItemView mPivStorage, mPivAudio, mPivCamera, mPivOverlay;

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, PermissionDetailsAct.class);
        // Starting an activity from a Context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, for example from a service or the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_premission_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews has to run before initData, because initData calls setStatus on the rows found
        // here. With the order reversed, those fields would still be null.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
        mIvBack = findViewById(R.id.iv_header_back);
        mTvTitle = findViewById(R.id.tv_header_title);

        mPivStorage = findViewById(R.id.piv_apd_storage);
        mPivAudio = findViewById(R.id.piv_apd_audio);
        mPivCamera = findViewById(R.id.piv_apd_camera);
        mPivOverlay = findViewById(R.id.piv_apd_overlay);

        // Each row gets a title and a description, both decoded from adjacent slices of the table.
        mPivStorage.setTitles(decode(330, 336, 26010), decode(336, 353, 26757));
        mPivAudio.setTitles(decode(353, 357, 29928), decode(357, 373, 20236));
        mPivCamera.setTitles(decode(373, 378, 32399), decode(378, 395, 28639));
        mPivOverlay.setTitles(decode(395, 404, 20118), decode(404, 421, 20098));

        mTvTitle.setText(decode(421, 427, 25243));

        // Listeners are attached only after every row field is assigned, because the click
        // handlers and callbacks use those fields.
        initClicks();
    }

    private void initClicks() {
        mIvBack.setOnClickListener(v -> {
            finish();
        });

        mPivStorage.setOnClickListener(v -> {
            String access = decode(427, 434, -8514);
            // A row whose permission is already granted ignores taps, so no request dialog appears
            // again. Otherwise the result of the request sets the row to granted or denied.
            if (PermissionUtils.isGranted(access)) {
                return;
            }
            PermissionUtils.permission(access).callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    mPivStorage.setStatus(true);
                }

                @Override
                public void onDenied() {
                    mPivStorage.setStatus(false);
                }
            }).request();
        });

        mPivAudio.setOnClickListener(v -> {
            String access = decode(434, 465, -15880);
            if (PermissionUtils.isGranted(access)) {
                return;
            }
            PermissionUtils.permission(access).callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    mPivAudio.setStatus(true);
                }

                @Override
                public void onDenied() {
                    mPivAudio.setStatus(false);
                }
            }).request();
        });

        mPivCamera.setOnClickListener(v -> {
            String access = decode(465, 490, -5044);
            if (PermissionUtils.isGranted(access)) {
                return;
            }
            PermissionUtils.permission(access).callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    mPivCamera.setStatus(true);
                }

                @Override
                public void onDenied() {
                    mPivCamera.setStatus(false);
                }
            }).request();
        });

        mPivOverlay.setOnClickListener(v -> {
            boolean granted = true;
            // Below Android M, granted stays true and the tap returns at once. From M on, the
            // system overlay check decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = PermissionUtils.isGrantedDrawOverlays();
            }
            if (granted) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        mPivOverlay.setStatus(true);
                        // A new overlay grant also starts the floating service straight away, with
                        // the mode from the saved preference.
                        startFloatingBallService();
                    }

                    @Override
                    public void onDenied() {
                        mPivOverlay.setStatus(false);
                    }
                });
            }
        });
    }

    @Override
    protected void initData() {
        // These slices differ from the ones used in the click handlers. The state is read only
        // here, and initData is called from onCreate.
        boolean storageGranted = PermissionUtils.isGranted(decode(267, 274, -6424));
        boolean audioGranted = PermissionUtils.isGranted(decode(274, 305, -12697));
        boolean cameraGranted = PermissionUtils.isGranted(decode(305, 330, -9966));
        boolean overlayGranted = false;
        // Overlay permission is counted as granted below M, the same as in the overlay click
        // handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayGranted = PermissionUtils.isGrantedDrawOverlays();
        } else {
            overlayGranted = true;
        }

        mPivStorage.setStatus(storageGranted);
        mPivAudio.setStatus(audioGranted);
        mPivCamera.setStatus(cameraGranted);
        mPivOverlay.setStatus(overlayGranted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The log runs for every result, before the request code is filtered.
        Log.d(decode(490, 510, -26972), decode(510, 528, -25974));
        // Results for other request codes, and every result below M, are ignored.
        if (requestCode != WINDOW_PERMISSION_REQUEST_CODE || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // 延迟1s执行
        (new Handler()).postDelayed(new Runnable() {
            // The toast text has its own table, and decodeToast reads it with its own key.
            private final short[] toastEncoded = {7056, -13327, -1909, -2743, -7504, -156, 3703, -16106, 5378, -26618};

            public void run() {
                // The service starts when the overlay permission is reported as granted, and also
                // on Vivo devices below Android Q no matter what the check returns. Otherwise a
                // short toast is shown.
                if (checkWindowPermission() || (RomUtils.isVivo() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                    startFloatingBallService();
                } else {
                    ToastUtils.showShort(decodeToast(0, 10, -26585));
                }
            }

            // Uses the same XOR scheme as decode, over toastEncoded.
            private String decodeToast(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (toastEncoded[start + i] ^ key);
                }
                return new String(chars);
            }
        }, 1000L);
    }

    private void startFloatingBallService() {
        boolean show = SPManager.INSTANCE.showFloatButton();
        // The preference value is added to the log message. The same boolean then picks which of
        // two decoded mode strings goes to FloatingService.actionStart.
        String msg = decode(191, 217, -29481) + show;
        Log.d(decode(217, 237, -22849), msg);
        FloatingService.actionStart(this, show ? decode(237, 252, -32659) : decode(252, 267, -24351));
    }


    private void requestWindowPermission() {
        String msg = decode(15, 35, -26911);
        // Below M, on Vivo below Q, and on Xiaomi at R or later, it only logs. In every other case
        // it opens a settings screen for this package with request code 99, so the user's choice
        // comes back through onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 6.0以下
            Log.d(msg, decode(162, 191, -26327));
        } else if (RomUtils.isVivo() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.d(msg, decode(35, 69, -31969));
        } else if (RomUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d(msg, decode(69, 105, -30014));
        } else {
            // 通过 startActivityForResult 获得用户的选择结果
            Uri uri = Uri.parse(decode(105, 113, -30501) + getPackageName());
            String action = decode(113, 162, -27267);
            startActivityForResult(new Intent(action, uri), WINDOW_PERMISSION_REQUEST_CODE);
        }
    }

    private boolean checkWindowPermission() {
        // Below M this returns true on every ROM, whether or not the device matches one of the
        // listed ROMs. From M on, the reflective check decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (RomUtils.isXiaomi() || RomUtils.isHuawei() || RomUtils.isOppo() || RomUtils.isVivo()) {
                return true;
            }
            return true;
        } else {
            return checkSysWindowPermission();
        }
    }


    private boolean checkSysWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isOpen = false;
            try {
                // Looks up, by reflection, a static method on Settings that takes a Context, and
                // calls it with a null receiver and this activity. Any exception, such as a
                // missing method or a failed invoke, leaves isOpen false, so the permission counts
                // as not granted.
                isOpen = ((Boolean) Settings.class.getDeclaredMethod(decode(0, 15, -31381), Context.class)
                    .invoke(null, this)).booleanValue();
            } catch (Exception e) {
            }
            return isOpen;
        }
        // Below M there is no runtime overlay permission to check, so the answer is true.
        return true;
    }


    /**
     * Same scheme as VideoListModel.decode: each char is encoded[start + i] XOR key, and the
     * bounds must stay inside the table.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }
}
