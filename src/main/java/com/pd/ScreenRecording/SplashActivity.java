/*
 * Runs the launch screen: it builds a splash view whose click, success and failure callbacks all
 * lead to jumpWhenCanClick, then starts the splash task either at once or after the user accepts
 * the agreement dialog. showSplash posts a Handler task that waits for the ad SDK to report a
 * successful init before showing the view. canJumpImmediately is shared by the callbacks and
 * onResume/onPause, so navigation to MainAct only happens while the activity is resumed. Strings
 * come from slices of one XOR-keyed table.
 */
package com.pd.ScreenRecording;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvivel.dtcommon.privacy.AgreementDialog;
import com.zenvivel.switchmodel.SMADVTypeEnum;
import com.zenvivel.switchmodel.SMHolder;
import com.zenvivel.switchmodel.splash.SMSplashCallBack;
import com.zenvivel.switchmodel.splash.SplashViewBuilder;
import com.zenvivel.toutiaolibrary.TTManagerHolder;
import com.zenvivel.umlibrary.UMPostUtils;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.ADVConstant;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends FragmentActivity {
    /**
     * Table read only through decryptString; each call site passes its own index range and key, so
     * slices must stay within the array length.
     */
    private static short[] ENCRYPTED = {31835, 31809, 31841, 31810, 31838, 31827, 31809, 31834, -21788, -21817, -21797, -21802,
            -21820, -21793, -21770, -21804, -21821, -21794, -21823, -21794, -21821, -21810, -17169, -17204, -17200,
            -17187, -17201, -17196, -17155, -17185, -17208, -17195, -17206, -17195, -17208, -17211, -17252, -17163,
            -17169, -17252, -17165, -17158, -17158, 27697, 27697, 27710, 27709, 27705, 27697, 27709, 27707, 27710,
            24796, 24774, 24828, 24790, 24794, 24795, 22207, 22204, 22176, 22189, 22207, 22180, 28939, 28938, 28972,
            28934, 28938, 28939, 30287, 30277, 30280, 30298, 30273, 30326, 30298, 30273, 30278, 30302, 30326, 30272,
            30279, 30326, 30280, 30297, 30297, 30854, 30853, 30873, 30868, 30854, 30877, 30890, 30868, 30870, 30849,
            30876, 30851, 30876, 30849, 30860, 30890, 30870, 30855, 30864, 30868, 30849, 30864};

    private Handler mHandler;
    private FrameLayout mRelativeLayout;
    /**
     * isIcon comes from the launch intent, defaults to true and decides whether MainAct is started
     * or the screen just closes.
     */
    private boolean isShowed = false, isIcon = true;
    private Runnable runnable = null;
    /**
     * Number of retries made so far while the ad SDK has not finished init; reset only by a new
     * activity instance.
     */
    private int count = 0;

    /**
     * Two-step gate: a call to jumpWhenCanClick while false only sets it, and the next call while
     * true navigates; onPause clears it and onResume sets it.
     */
    public boolean canJumpImmediately = false;

    /**
     * Kept as a field because the delayed runnable reconfigures the same builder before showing
     * the splash.
     */
    private SplashViewBuilder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        mRelativeLayout = findViewById(R.id.container);

        // Created on the main thread in onCreate, so posted tasks and retries run on the UI
        // thread.
        mHandler = new Handler();
        initRunnable();

        builder = new SplashViewBuilder(this)
                //设置头条ID
                .setTtNativePosID(decryptString(43, 52, 27657))
                //设置腾讯ID
                .setTxNativePosID("").setCountDownDuration(2).setIsShowVip(false)
                .setViewGroup(mRelativeLayout)
                .setCallBack(new SMSplashCallBack() {
                    @Override
                    public void onVipClick() {
                    }

                    @Override
                    public void onShow() {

                    }

                    // Click, success and failure all go through the same gate, so whichever
                    // arrives while the gate is open ends the splash.
                    @Override
                    public void onClick() {
                        jumpWhenCanClick();
                    }

                    @Override
                    public void onSuccess() {
                        jumpWhenCanClick();
                    }

                    @Override
                    public void onFailed() {
                        jumpWhenCanClick();
                    }
                });

        // The view is only created here; showSplashView runs later from the runnable, after
        // consent and SDK init.
        SMHolder.Companion.getInstance().getSplash().createSplashView(builder);

        // Analytics events are sent only once consent is already stored, so a first launch before
        // consent sends none and leaves isIcon at its default of true.
        if (getIntent() != null && SPManager.INSTANCE.agreement()) {
            isIcon = getIntent().getBooleanExtra(decryptString(52, 58, 24757), true);
            Map<String, String> map = new HashMap<>();
            if (isIcon) {
                map.put(decryptString(58, 64, 22220), decryptString(52, 58, 24757));
            } else {
                map.put(decryptString(58, 64, 22220), decryptString(64, 70, 29029));
            }
            UMPostUtils.INSTANCE.onEventMap(this, decryptString(70, 87, 30249), map);
            UMPostUtils.INSTANCE.onEvent(this, decryptString(87, 109, 30965));
        }

        if (!SPManager.INSTANCE.agreement()) {
            AgreementDialog dialog = new AgreementDialog(this, getString(R.string.welcome_dialog_notice));
            dialog.setOkClick(new AgreementDialog.OnBtnClickListener() {
                @Override
                public void onOkClick() {
                    // Consent is saved and the app initialised before showSplash, so the splash
                    // task only starts after init.
                    SPManager.INSTANCE.setAgreement(true);
                    UMPostUtils.INSTANCE.submitPolicyGrant(getApplication(), true);

                    ((BaseApp) getApplication()).init();

                    showSplash();
                }

                @Override
                public void onUnOKClick() {

                }
            });
            // Shows the dialog 300 ms later; onDestroy removes this task if the activity ends
            // first.
            mHandler.postDelayed(() -> {
                dialog.show();
            }, 300);
        } else {
            showSplash();
        }
    }

    /**
     * 延迟启动开屏展示任务，只执行一次
     */
    private void showSplash() {
        // isShowed limits the splash task to one post, even if showSplash runs twice.
        if (!isShowed) {
            isShowed = true;
            mHandler.postDelayed(runnable, 300);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back is answered with false instead of going to super.onKeyDown, so the superclass's
        // back handling is not run for that key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 控制当前开屏页面是否可以跳转：不可跳转时只置位标志，可跳转时才进入主页面并关闭开屏页
     */
    private void jumpWhenCanClick() {
        if (canJumpImmediately) {
            if (isIcon) {
                Intent intent = new Intent(SplashActivity.this, MainAct.class);
                intent.putExtra(decryptString(0, 8, 31794), true);
                startActivity(intent);
            }
            // Finishes in both cases; when isIcon is false nothing new is started.
            finish();
        } else {
            canJumpImmediately = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A callback that arrived while paused left the flag true, so the jump it asked for
        // happens now on return.
        if (canJumpImmediately) {
            jumpWhenCanClick();
        }
        // Set after the check so the first resume never jumps by itself but lets the next callback
        // navigate at once.
        canJumpImmediately = true;
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        canJumpImmediately = false;
    }

    @Override
    protected void onDestroy() {
        // Clears the pending dialog show, the splash task and any retry so none runs after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 初始化开屏展示任务
     */
    private void initRunnable() {
        // Built once; retries re-post this same instance.
        if (runnable == null) {
            runnable = () -> {
                boolean isAdOpen = TTManagerHolder.getInitSuccess();
                if (isAdOpen) {
                    boolean spOpen = ADVConstant.INSTANCE.getSpOpen(getApplicationContext());
                    if (!spOpen) {
                        Log.e(decryptString(8, 22, -21833), decryptString(22, 43, -17220));
                    }
                    // With the switch off, no order is passed and the builder is put into
                    // logo-only mode.
                    SMADVTypeEnum[] spOrder = spOpen ? ADVConstant.INSTANCE.getSpOrder(getApplicationContext()) : null;
                    //是否只显示logo封面
                    builder.setOnlyShowLogoMode(!spOpen);
                    builder.setADVOrderArr(spOrder);
                    SMHolder.Companion.getInstance().getSplash().showSplashView();
                } else {
                    //尝试5次
                    if (count < 5) {
                        // The check runs at count 0 through 5, so six checks in all: about 300 ms
                        // plus 5 × 500 ms before giving up.
                        count++;
                        mHandler.postDelayed(runnable, 500);
                    } else {
                        // Setting the flag first makes the call below navigate right away, even if
                        // the activity is not resumed.
                        canJumpImmediately = true;
                        jumpWhenCanClick();
                    }
                }
            };
        }
    }

    /**
     * Returns end - start chars, each the table entry at start + index XOR key, cast to char; (43,
     * 52) yields nine chars.
     */
    private static String decryptString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCRYPTED[start + index] ^ key);
        }
        return new String(chars);
    }
}
