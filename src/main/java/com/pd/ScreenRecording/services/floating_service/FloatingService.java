/*
 * Shows a floating ball with a pop-up menu while the service runs, letting the user start, pause
 * or resume, and stop a screen recording, take a screenshot, or open the splash screen. Menu taps
 * and the Rcmd command events both call the same onClick methods. Those methods close the menu,
 * send an action to RecordingService through an intent, and report an analytics map. Recording
 * state comes back as Record events, whose handlers swap the menu between a ready list and a
 * started list and change icons. mFloatBallManager is built lazily by onCreate or show. Every
 * action, log and analytics string is produced by decode from the shared table.
 */
package com.pd.ScreenRecording.services.floating_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.SplashActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.event.record.RecordErrorEvent;
import com.pd.ScreenRecording.event.record.RecordPauseEvent;
import com.pd.ScreenRecording.event.record.RecordReadyEvent;
import com.pd.ScreenRecording.event.record.RecordResumeEvent;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdPauseEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdResumeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdScreenshotEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.event.setting.ShowFloatBallEvent;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.floaButton.CountDownAnimation;
import com.pd.ScreenRecording.widgets.floaButton.FloatBallManager;
import com.pd.ScreenRecording.widgets.floaButton.floatball.FloatBallCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.FloatMenuCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.MenuItem;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @desc 悬浮球和菜单栏
 */
public class FloatingService extends Service implements IRecordEvent {
    // XOR-encoded string table, read through decode()
    private static short[] ENCODED = {16775, 16781, 16782, 16768, 16789, 16830, 16771, 16768, 16781, 16781, 16830, 16777,
            16776, 16773, 16772, 23622, 23628, 23631, 23617, 23636, 23679, 23618, 23617, 23628, 23628, 23679, 23635,
            23624, 23631, 23639, 19820, 19819, 19820, 19825, 19783, 19824, 19825, 19825, 19818, 19819, 19775, 19749,
            19820, 19830, 19798, 19821, 19818, 19826, 19775, 19749, 25439, 25461, 25462, 25464, 25453, 25456, 25463,
            25470, 25418, 25468, 25451, 25455, 25456, 25466, 25468, 26077, 17567, 4467, 4452, 4450, 4462, 4467, 4453,
            4452, 4467, 4399, 4466, 4452, 4467, 4471, 4456, 4450, 4452, 4466, 4399, 4448, 4450, 4469, 4456, 4462, 4463,
            4399, 4467, 4452, 4466, 4468, 4460, 4452, 5783, 5802, 5814, 5785, 5802, 5779, 5802, 5775, 5814, 5809, 5816,
            5035, 5052, 5050, 5046, 5035, 5053, 5052, 5035, 5111, 5034, 5052, 5035, 5039, 5040, 5050, 5052, 5034, 5111,
            5048, 5050, 5037, 5040, 5046, 5047, 5111, 5033, 5048, 5036, 5034, 5052, 2702, 2741, 2746, 2688, 2749, 2746,
            2739, 2712, 2721, 2692, 2749, 2746, 2739, 13434, 13421, 13419, 13415, 13434, 13420, 13421, 13434, 13350,
            13435, 13421, 13434, 13438, 13409, 13419, 13421, 13435, 13350, 13417, 13419, 13436, 13409, 13415, 13414,
            13350, 13435, 13419, 13434, 13421, 13421, 13414, 13435, 13408, 13415, 13436, 8241, 8210, 8222, 8235, 8210,
            8213, 8220, 17499, 25881, -20003, -19977, -19980, -19974, -19985, -19982, -19979, -19972, -20024, -19970,
            -19991, -19987, -19982, -19976, -19970, -17877, -17879, -17858, -17885, -17883, -17884, -17808, -17814,
            -17879, -17882, -17885, -17879, -17887, -17873, -17874, -17814, -17863, -17858, -17877, -17864, -17858,
            -17814, -17885, -17858, -17873, -17881, -32123, -32110, -32108, -32104, -32123, -32109, -32110, -32123,
            -32039, -32124, -32110, -32123, -32127, -32098, -32108, -32110, -32124, -32039, -32106, -32108, -32125,
            -32098, -32104, -32103, -32039, -32124, -32125, -32106, -32123, -32125, -31157, -31135, -31127, -31149,
            -31128, -31127, -31156, -31115, -31152, -31127, -31122, -31129, -13596, -5210, 29288, 29311, 29305, 29301,
            29288, 29310, 29311, 29288, 29236, 29289, 29311, 29288, 29292, 29299, 29305, 29311, 29289, 29236, 29307,
            29305, 29294, 29299, 29301, 29300, 29236, 29289, 29294, 29301, 29290, 32102, 32091, 32092, 32085, 32104,
            32090, 32091, 32126, 32071, 32098, 32091, 32092, 32085, 4967, 12837, -22810, -22809, -22821, -22806, -22812,
            -22803, -22823, -22808, -22788, -22790, -22804, -22836, -22785, -22804, -22809, -22787, -22861, -22871,
            -23901, -23927, -23926, -23932, -23919, -23924, -23925, -23934, -23882, -23936, -23913, -23917, -23924,
            -23930, -23936, 25548, 25549, 25585, 25536, 25550, 25543, 25585, 25542, 25552, 25558, 25550, 25542, 25574,
            25557, 25542, 25549, 25559, 25497, 25475, 31001, 31027, 31024, 31038, 31019, 31030, 31025, 31032, 30988,
            31034, 31021, 31017, 31030, 31036, 31034, -27784, -27783, -27835, -27788, -27782, -27789, -27836, -27788,
            -27803, -27790, -27790, -27783, -27804, -27777, -27784, -27805, -27859, -27849, -32280, -32318, -32319,
            -32305, -32294, -32313, -32320, -32311, -32259, -32309, -32292, -32296, -32313, -32307, -32309, 8771, 8770,
            8830, 8783, 8769, 8776, 8831, 8792, 8781, 8798, 8792, 8809, 8794, 8777, 8770, 8792, 8726, 8716, 12262,
            12236, 12239, 12225, 12244, 12233, 12238, 12231, 12275, 12229, 12242, 12246, 12233, 12227, 12229, 21075,
            21074, 21102, 21087, 21073, 21080, 21103, 21064, 21075, 21068, 21113, 21066, 21081, 21074, 21064, 20998,
            21020, 18146, 18120, 18123, 18117, 18128, 18125, 18122, 18115, 18167, 18113, 18134, 18130, 18125, 18119,
            18113, 20984, 20985, 20933, 20978, 20980, 20984, 20965, 20979, 20946, 20965, 20965, 20984, 20965, 20946,
            20961, 20978, 20985, 20963, 20909, 20919, 26248, 26274, 26273, 26287, 26298, 26279, 26272, 26281, 26269,
            26283, 26300, 26296, 26279, 26285, 26283, 4318, 4319, 4323, 4308, 4306, 4318, 4291, 4309, 4321, 4304, 4292,
            4290, 4308, 4340, 4295, 4308, 4319, 4293, 4235, 4241, 4563, 4601, 4602, 4596, 4577, 4604, 4603, 4594, 4550,
            4592, 4583, 4579, 4604, 4598, 4592, 21966, -28336, 13896, 20393, 13520, 19767, 4719, 4718, 27532, 1263,
            1262, 1234, 1253, 1251, 1263, 1266, 1252, 1234, 1253, 1249, 1252, 1273, 1210, 1184, 13263, 13285, 13286,
            13288, 13309, 13280, 13287, 13294, 13274, 13292, 13307, 13311, 13280, 13290, 13292, -19103, -19104, -19108,
            -19093, -19091, -19103, -19076, -19094, -19108, -19093, -19075, -19077, -19101, -19093, -19125, -19080,
            -19093, -19104, -19078, -19148, -19154, -29668, -29642, -29643, -29637, -29650, -29645, -29644, -29635,
            -29687, -29633, -29656, -29652, -29645, -29639, -29633, -18169, -18170, -18118, -18163, -18165, -18169,
            -18150, -18164, -18117, -18148, -18167, -18150, -18148, -18131, -18146, -18163, -18170, -18148, -18094,
            -18104, -18019, -17993, -17996, -17990, -18001, -17998, -17995, -17988, -18040, -17986, -18007, -18003,
            -17998, -17992, -17986, 24337, 24336, 24364, 24347, 24349, 24337, 24332, 24346, 24365, 24330, 24337, 24334,
            24379, 24328, 24347, 24336, 24330, 24388, 24414, 30198, 30172, 30175, 30161, 30148, 30169, 30174, 30167,
            30179, 30165, 30146, 30150, 30169, 30163, 30165, 8448, 8458, 8457, 8455, 8466, 8505, 8452, 8455, 8458, 8458,
            8505, 8462, 8463, 8450, 8451, -5732, -5738, -5739, -5733, -5746, -5723, -5736, -5733, -5738, -5738, -5723,
            -5751, -5742, -5739, -5747, 24229, 24207, 24204, 24194, 24215, 24202, 24205, 24196, 24240, 24198, 24209,
            24213, 24202, 24192, 24198};

    /**
     * Static fields initialise in textual order, so ENCODED is already filled when this and the
     * next decode calls run at class load.
     */
    private static String TAG = decode(734, 749, 24291);

    /**
     * Built once at class load from two slices of the table, each 15 entries long.
     */
    public static String FLOAT_BALL_SHOW = decode(719, 734, -5638);
    public static String FLOAT_BALL_HIDE = decode(704, 719, 8550);

    /**
     * If the service is not yet running, onCreate builds the ball before onStartCommand hands this
     * action to handleIntent.
     */
    public static void actionStart(Context context, String actionCode) {
        Intent intent = new Intent(context, FloatingService.class);
        intent.setAction(actionCode);
        context.startService(intent);
    }

    /**
     * Stays null until initButton runs, so the methods that touch the ball check it with
     * ObjectUtils first.
     */
    private FloatBallManager mFloatBallManager;

    /**
     * One instance of each is put into both menu lists, so the ready and started menus share the
     * same home and capture items.
     */
    private MenuItem mHomeItem;
    private MenuItem mCaptureItem;

    /**
     * Index 0 matters: in the ready list it is the start item, in the started list it is the pause
     * or resume item, and stop and the onRecord handlers change the icon found there.
     */
    private List<MenuItem> mReadyMenuItems = new ArrayList();
    private List<MenuItem> mStartMenuItems = new ArrayList();

    private boolean isPause;//是否暂停

    /**
     * Returns the binder made in onCreate, which is set before any client can bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private FloatingServiceBinder mBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new FloatingServiceBinder();

        // On a fresh service the manager is always null here, so the ball and both menus are built
        // before event registration.
        if (ObjectUtils.isEmpty(mFloatBallManager)) {
            initButton();
        }
        // Registering after initButton means events that touch mFloatBallManager never arrive
        // before it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops further event handlers from calling into the ball once it is
        // being hidden.
        EventBus.getDefault().unregister(this);
        hide();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request, including repeats while running, goes through handleIntent before
        // the default Service result is returned.
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {
        // A null intent or an empty action is ignored, so the ball keeps its current visibility.
        if (ObjectUtils.isNotEmpty(intent) && ObjectUtils.isNotEmpty(intent.getAction())) {
            String action = intent.getAction();
            // Two decoded action strings are matched: the first hides the ball and the second
            // shows it. Any other action does nothing.
            if (action.equals(decode(0, 15, 16865))) {
                hide();
            } else if (action.equals(decode(15, 30, 23584))) {
                show();
            }
        }
    }

    /**
     * 隐藏
     */
    private void hide() {
        // Does nothing when the ball was never built, which lets onDestroy call it
        // unconditionally.
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            mFloatBallManager.hide();
        }
    }

    /**
     * 显示
     */
    private void show() {
        // Showing builds the ball first if needed, so a show action always has a manager to act
        // on.
        if (ObjectUtils.isEmpty(mFloatBallManager)) {
            initButton();
        }
        mFloatBallManager.show();
    }

    /**
     * Returns the ball to its idle look: the default icon, no timer text, and the ready menu,
     * rebuilt with buildMenu because setMenu alone only swaps the list.
     */
    private void stop() {
        // The pause icon is restored on the started list so the next recording does not begin
        // showing a resume icon left by an earlier pause.
        mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
        mReadyMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_start_52dp);

        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            mFloatBallManager.setFloatBallIcon(getDrawable(R.mipmap.ic_record_button_new));
            mFloatBallManager.setFloatBallText("");
            mFloatBallManager.setMenu(mReadyMenuItems).buildMenu();
        }
    }

    /**
     * 初始化悬浮球
     */
    private void initButton() {
        // The ball is 40dp square, converted to pixels for the current density.
        int floatSize = SizeUtils.dp2px(40);
        int screenHeight = ScreenUtils.getAppScreenHeight();

        // Placed on the right edge at two thirds of the screen height plus 100 px; with a 1920 px
        // screen, 1920 * 2 / 3 + 100 = 1380.
        final FloatBallCfg rootViewCfg = new FloatBallCfg(floatSize, getDrawable(R.mipmap.ic_record_button_new), FloatBallCfg.Gravity.RIGHT_TOP, screenHeight * 2 / 3 + 100);
        rootViewCfg.setHideHalfLater(false);

        // The menu is 180dp wide and each item is 33dp, both converted to pixels.
        int menuWidth = SizeUtils.dp2px(180);
        int menuItemSize = SizeUtils.dp2px(33);
        final FloatMenuCfg menuCfg = new FloatMenuCfg(menuWidth, menuItemSize);

        // Built with the application context from BaseApp rather than the service itself.
        mFloatBallManager = new FloatBallManager(BaseApp.Companion.getContext(), rootViewCfg, menuCfg);
        // A tap on the ball only opens the menu. Every action is taken from the menu items.
        mFloatBallManager.setOnFloatBallClickListener(() -> {
            mFloatBallManager.showMenu();
        });

        // The home item closes the menu before launching the splash activity.
        mHomeItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View v) {
                if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
                    mFloatBallManager.closeMenu();
                    navToSplash();
                }
            }
        };
        // Checks the manager first because onClickScreenshot closes the menu without checking it.
        mCaptureItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View v) {
                if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
                    onClickScreenshot();
                }
            }
        };

        mHomeItem.setImageIcon(R.drawable.ic_float_record_button_home_52dp);
        mCaptureItem.setImageIcon(R.drawable.ic_float_screenshots_button_52dp);

        // These two calls add mCaptureItem and mHomeItem to the lists, so they must run after
        // those items are created above; otherwise the lists would hold nulls.
        initReadyMenuItems();
        initStartMenuItems();

        // The ready list is the first menu because no recording is running when the ball is built.
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            mFloatBallManager.setMenu(mReadyMenuItems).buildMenu();
        }

        // The saved preference decides whether the new ball starts visible or hidden, and the log
        // records that value.
        boolean showFloatButton = SPManager.INSTANCE.showFloatButton();
        Log.d(decode(50, 65, 25369), decode(30, 50, 19717) + showFloatButton);
        if (showFloatButton) {
            mFloatBallManager.show();
        } else {
            mFloatBallManager.hide();
        }

        new Handler(getMainLooper()).postDelayed(() -> {
        }, 1000);

    }

    /**
     * Ready menu order is start, capture, home, with start at index 0.
     */
    private void initReadyMenuItems() {
        MenuItem startItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View v) {
                onClickStart();
            }
        };
        startItem.setImageIcon(R.drawable.ic_float_record_button_start_52dp);
        mReadyMenuItems.add(startItem);
        mReadyMenuItems.add(mCaptureItem);
        mReadyMenuItems.add(mHomeItem);
    }

    /**
     * Started menu order is pause or resume, stop, capture, home. Its first item's icon switches
     * between pause and resume as the state changes.
     */
    private void initStartMenuItems() {
        MenuItem pauseItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View v) {
                onClickPauseOrResume();
            }
        };
        MenuItem stopItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View v) {
                onClickStop();
            }
        };
        pauseItem.setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
        stopItem.setImageIcon(R.drawable.ic_float_record_button_stop_52dp);

        mStartMenuItems.add(pauseItem);
        mStartMenuItems.add(stopItem);
        mStartMenuItems.add(mCaptureItem);
        mStartMenuItems.add(mHomeItem);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service context,
     * not from an Activity.
     */
    private void navToSplash() {
        Intent intent = new Intent(FloatingService.this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Subscribers with the default thread mode run on whichever thread posts the event. Each one
     * logs the event and calls the matching IRecordEvent method.
     */
    @Subscribe
    public void onRecordReady(RecordReadyEvent event) {
        Log.d(decode(584, 599, 13193), decode(569, 584, 1152) + event);
        onRecordReady();
    }

    @Subscribe
    public void onRecordStartEvent(RecordStartEvent event) {
        Log.d(decode(655, 670, -17957), decode(635, 655, -18072) + event);
        onRecordStart();
    }

    @Subscribe
    public void onRecordPauseEvent(RecordPauseEvent event) {
        Log.d(decode(545, 560, 4501), decode(525, 545, 4273) + event);
        onRecordPause();
    }

    @Subscribe
    public void onRecordResumeEvent(RecordResumeEvent event) {
        Log.d(decode(620, 635, -29606), decode(599, 620, -19186) + event);
        onRecordResume();
    }

    @Subscribe
    public void onRecordStopEvent(RecordStopEvent event) {
        Log.d(decode(689, 704, 30128), decode(670, 689, 24446) + event);
        onRecordStop();
    }

    /**
     * MAIN_ORDERED queues the timer text on the main thread in posting order without blocking the
     * poster. This handler does not check mFloatBallManager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRecordTimeEvent(RecordTimeEvent event) {
        mFloatBallManager.setFloatBallText(event.getText());
    }

    @Subscribe
    public void onRecordErrorEvent(RecordErrorEvent event) {
        Log.d(decode(510, 525, 26318), decode(490, 510, 20887) + event);
        onRecordError();
    }

    /**
     * The Rcmd events are commands posted from elsewhere, and they reuse the same click handlers
     * as the menu items.
     */
    @Subscribe
    public void onRcmdStartEvent(RcmdStartEvent event) {
        Log.d(decode(443, 458, 12192), decode(425, 443, 8748) + event);
        onClickStart();
    }

    @Subscribe
    public void onRcmdStopEvent(RcmdStopEvent event) {
        Log.d(decode(475, 490, 18084), decode(458, 475, 21052) + event);
        onClickStop();
    }

    @Subscribe
    public void onRcmdPauseEvent(RcmdPauseEvent event) {
        Log.d(decode(343, 358, -23835), decode(325, 343, -22903) + event);
        onClickPauseOrResume();
    }

    /**
     * Both pause and resume commands call one toggle that decides from the recorder status. A
     * resume command sent while recording is running will therefore pause it.
     */
    @Subscribe
    public void onRcmdResumeEvent(RcmdResumeEvent event) {
        Log.d(decode(377, 392, 31071), decode(358, 377, 25507) + event);
        onClickPauseOrResume();
    }

    @Subscribe
    public void onRcmdScreenshot(RcmdScreenshotEvent event) {
        Log.d(decode(410, 425, -32338), decode(392, 410, -27881) + event);
        onClickScreenshot();
    }


    /**
     * Turns the saved countdown setting into seconds, hides the ball during a countdown, and shows
     * it again at the end if the preference allows.
     */
    @Override
    public void onRecordReady() {
        // 1、获取悬浮球显示状态
        boolean showFloatButton = SPManager.INSTANCE.showFloatButton();
        // 2、获取录制倒计时时间
        String countdown = SPManager.INSTANCE.countdown();
        int countDownSecond = 0;
        // The first choice returns at once, so no countdown starts and the ball is left as it is.
        // A string matching none of the four choices leaves 0 and still calls startCountDown.
        if (countdown.equals(decode(560, 562, 1213))) {
            return;
        } else if (countdown.equals(decode(562, 564, 13947))) {
            countDownSecond = 3;
        } else if (countdown.equals(decode(564, 566, 13541))) {
            countDownSecond = 5;
        } else if (countdown.equals(decode(566, 569, 4702))) {
            countDownSecond = 10;
        }
        // 3、倒计时大于0时，隐藏悬浮球
        if (countDownSecond > 0) {
            hide();
        }

        // 4、开始倒计时
        CountDownAnimation.CountDownListener listener = new CountDownAnimation.CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownAnimation animation) {
                // 4.1、显示悬浮球
                if (showFloatButton) {
                    show();
                }
            }
        };
        // This call has no null check on the manager, unlike most other handlers.
        mFloatBallManager.startCountDown(countDownSecond, listener);
    }

    /**
     * Changes the ball to the recording icon, sets the first item back to pause, and rebuilds the
     * menu from the started list.
     */
    @Override
    public void onRecordStart() {
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            mFloatBallManager.setFloatBallIcon(getDrawable(R.drawable.ic_float_record_bg_52dp));
            mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
            mFloatBallManager.setMenu(mStartMenuItems).buildMenu();
        }
    }

    @Override
    public void onRecordPause() {
        // Only the icon of the first started item changes; the menu list itself is not swapped.
        mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_resume_52dp);
    }

    @Override
    public void onRecordResume() {
        mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
    }

    @Override
    public void onRecordStop() {
        stop();
    }

    /**
     * An error resets the ball to its idle state in the same way as a normal stop.
     */
    @Override
    public void onRecordError() {
        onRecordStop();
    }

    /**
     * Closes the menu, asks RecordingService for a screenshot by action string with both extra
     * arguments null, then sends one analytics key and value.
     */
    private void onClickScreenshot() {
        mFloatBallManager.closeMenu();
        RecordingService.actionStart(this, decode(152, 187, 13320), null, null);
        // 友盟统计事件
        Map<String, String> event = new HashMap<>();
        // 事件标签
        event.put(decode(187, 194, 8315), decode(194, 196, 13538));
        UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(event);
    }

    /**
     * Does nothing when the ball was never built. Otherwise it logs, closes the menu, sends the
     * start action, and reports analytics.
     */
    private void onClickStart() {
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            Log.d(decode(196, 211, -20069), decode(211, 237, -17846));
            mFloatBallManager.closeMenu();
            RecordingService.actionStart(this, decode(237, 267, -32009), null, null);
            // 友盟统计事件
            Map<String, String> event = new HashMap<>();
            // 事件标签
            event.put(decode(267, 279, -31232), decode(279, 281, -17827));
            UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(event);
        }
    }

    private void onClickStop() {
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            // When the recorder is already STOPPED this returns early, so the menu stays open and
            // neither an intent nor an analytics event is sent.
            boolean stop = ScreenRecorderManage.Companion.getInstance().recordStatus() == ScreenRecorderManage.RecordingState.STOPPED;
            if (stop) {
                return;
            }
            mFloatBallManager.closeMenu();
            RecordingService.actionStart(this, decode(281, 310, 29210), null, null);
            // 友盟统计事件
            Map<String, String> event = new HashMap<>();
            // 事件标签
            event.put(decode(310, 323, 32050), decode(323, 325, 25566));
            UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(event);
        }
    }

    private void onClickPauseOrResume() {
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            mFloatBallManager.closeMenu();
            // The status is read when the tap happens. The PAUSED branch and the other branch send
            // different actions and analytics keys, but both use eventValue.
            boolean paused = ScreenRecorderManage.Companion.getInstance().recordStatus() == ScreenRecorderManage.RecordingState.PAUSED;
            String eventValue = decode(65, 67, 5476);
            if (paused) {
                RecordingService.actionStart(this, decode(67, 98, 4353), null, null);
                // 友盟统计事件
                Map<String, String> event = new HashMap<>();
                // 事件标签
                event.put(decode(98, 109, 5855), eventValue);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(event);
            } else {
                RecordingService.actionStart(this, decode(109, 139, 5081), null, null);
                // 友盟统计事件
                Map<String, String> event = new HashMap<>();
                // 事件标签
                event.put(decode(139, 152, 2772), eventValue);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(event);
            }
        }
    }

    /**
     * The settings event shows or hides the existing ball directly and never calls initButton, so
     * it expects the ball to be built already.
     */
    @Subscribe
    public void onEventShowFloatBall(ShowFloatBallEvent event) {
        if (event.isShow()) {
            mFloatBallManager.show();
        } else {
            mFloatBallManager.hide();
        }
    }

    /**
     * Each output char is ENCODED[start + i] XOR key, cut to 16 bits. A short such as 5 with key 3
     * gives char 6, and negative entries are sign-extended before the XOR. The result has end -
     * start chars; start == end gives an empty string, and a range outside the table throws.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (ENCODED[start + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Bound clients get the running service instance through getService and call its public
     * methods directly.
     */
    public class FloatingServiceBinder extends Binder {
        public FloatingService getService() {
            return FloatingService.this;
        }
    }

}
