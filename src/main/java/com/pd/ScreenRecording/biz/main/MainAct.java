/*
 * Hosts a two-page ViewPager2, with the record page at position 0 and the list page at position 1.
 * Swiping is disabled, so the two tab images are the only way to change page; each real switch
 * swaps both icons and reports a UMUtils event. actionStart, onCreate and onNewIntent carry the
 * page index in an Intent extra. A result for request code 101 rechecks checkWindowPermission one
 * second later on mHandler, starts FloatingService, then runs the Xiaomi backstage-popup check,
 * deferring it to onResume through mPendingBackstageCheck when fragment state is already saved.
 * showHalfSplash loads a TT_FullVideo and shows it only while isShow is true.
 */
package com.pd.ScreenRecording.biz.main;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import api.fullvideo.FullVideo_API_TT;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.zenvivel.dtcommon.utils.DevicesUtils_MIUI;
import com.zenvivel.toutiaolibrary.TT_FullVideo;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.main.list.VideoListFrag;
import com.pd.ScreenRecording.biz.main.record.RecordFrag;
import com.pd.ScreenRecording.biz.settings.SettingAct;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.ADVConstant;
import com.pd.ScreenRecording.util.permission.PermissionUtils;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAct extends BaseActivity {

    /**
     * Only activity results carrying this code trigger the floating-service start and the
     * backstage check in onActivityResult.
     */
    private static final int WINDOW_PERMISSION_REQUEST_CODE = 101;
    /**
     * Source array for decryptString. TAG and KEY_PAGER_INDEX read it in their initializers, so it
     * must stay declared above them. Each anonymous listener below declares its own encodedChars,
     * which shadows this one inside that listener.
     */
    private static short[] encodedChars = new short[]{-14443,-14437,-14457,-14431,-14450,-14433,-14439,-14437,-14452,-14431,-14441,-14448,-14438,-14437,-14458,-9123,-9103,-9095,-9090,-9135,-9101,-9116,-9095,-9114,-9095,-9116,-9111,-15268,-15273,-15270,-15268,-15276,-15246,-15242,-15254,-15242,-15235,-15266,-15268,-15276,-15284,-15285,-15266,-15272,-15270,-15249,-15280,-15281,-15355,-15329,24565,18361,-21016,-18686,-22997,-31265,-29763,-18973,-12777,-12781,-12785,-12781,-12776,-12773,-12775,-12783,-12791,-12786,-12773,-12771,-12769,-28686,-28688,-28673,-28715,-28701,-28688,-28698,-28706,-28697,-28684,-28701,-28675,-28688,-28696,-28702,-25001,-24997,-24994,-24996,-24997,-25000,-24999,-24993,-24998,-29623,-29618,-29605,-29624,-29618,-29572,-29610,-29611,-29605,-29618,-29613,-29612,-29603,-29576,-29605,-29610,-29610,-29591,-29601,-29624,-29620,-29613,-29607,-29601,-29696,-29670,-26720,-26740,-26748,-26749,-26708,-26738,-26727,-26748,-26725,-26748,-26727,-26732,-27508,-27514,-27515,-27509,-27490,-27467,-27512,-27509,-27514,-27514,-27467,-27495,-27518,-27515,-27491,-27461,-27471,-27470,-27460,-27479,-27518,-27457,-27460,-27471,-27471,-27518,-27467,-27468,-27463,-27464,-27591,-27627,-27619,-27622,-27595,-27625,-27648,-27619,-27646,-27619,-27648,-27635,-28914,-28913,-28896,-28926,-28907,-28920,-28905,-28920,-28907,-28904,-28877,-28924,-28910,-28908,-28915,-28907,-28837,-28863,19001,18999,18987,18957,18978,18995,18997,18999,18976,18957,19003,19004,18998,18999,18986,7367,7369,7381,7411,7388,7373,7371,7369,7390,7411,7365,7362,7368,7369,7380,23640,23668,23676,23675,23636,23670,23649,23676,23651,23676,23649,23660};
    private ImageView mIvTab0,mIvTab1,mIvConfig;
    private static String TAG = decryptString(223,235,23573);
    private ViewPager2 mViewPager;
    /**
     * The methods here decode the extra key inline instead of using this field: actionStart from
     * slice 0 to 15, and onCreate and onNewIntent from 193 to 208. All of them must decode to the
     * same text, or getIntExtra falls back to 0.
     */
    public static String KEY_PAGER_INDEX = decryptString(208,223,7340);
    private DoubleChoiceDialog mBackstageDialog;
    private VPAdapter mAdapter;
    /**
     * True only between onResume and onPause. The cached-ready callback in showHalfSplash checks
     * it, so nothing is shown while the activity is in the background.
     */
    public boolean isShow = false;
    /**
     * Created during construction on the main thread, so it posts there. onDestroy clears it so
     * the delayed result check cannot run on a destroyed activity.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set when the backstage check would otherwise run after fragment state is saved. onResume
     * consumes it once and clears it before running the check.
     */
    private boolean mPendingBackstageCheck = false;

    /**
     * No NEW_TASK flag is added, so context should be an Activity. index selects the tab, both in a
     * new instance (onCreate) and in the running one (onNewIntent).
     */
    public static void actionStart(Context context, int index) {
        Intent intent = new Intent(context, MainAct.class);
        intent.putExtra(decryptString(0,15,-14338), index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        // Same extra as onNewIntent reads; the record tab (0) is already shown.
        int index = getIntent().getIntExtra(decryptString(193,208,19026),0);
        // Only index 1 needs a click, because page 0 is already current. Any other value,
        // including unknown ones, leaves page 0 shown.
        if (index == 1) {
            mIvTab1.performClick();
        }
        // Always passes 0, so a fresh launch loads the video whenever the config switch allows,
        // whatever index was requested.
        showHalfSplash(0);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int index = intent.getIntExtra(decryptString(193,208,19026),0);
        // Index 0 clicks tab 0, which returns early if page 0 is already current. Other values
        // change no page but still reach showHalfSplash, where only values of 0 or less load the
        // video.
        if(index == 0){
            mIvTab0.performClick();
        }else if (index == 1){
            mIvTab1.performClick();
        }
        showHalfSplash(index);
    }

    private static class VPAdapter extends FragmentStateAdapter {

        /**
         * Each adapter, and so each MainAct, holds its own two fragment objects. Positions map
         * directly: 0 is RecordFrag, 1 is VideoListFrag.
         */
        private List<Fragment> fragmentList = new ArrayList<>();
        {
            fragmentList.add(RecordFrag.newInstance());
            fragmentList.add(VideoListFrag.newInstance());
        }

        public VPAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the held instance rather than a new one. Position must be 0 or 1; any other
            // value makes the list throw IndexOutOfBoundsException.
            return fragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            // Always 2, fixed by the instance initializer.
            return fragmentList.size();
        }
    }

    @Override
    protected void initViews() {
        mIvConfig = findViewById(R.id.iv_am_config);
        mViewPager = findViewById(R.id.vp_am);
        mIvTab0 = findViewById(R.id.iv_am_tab0);
        mIvTab1 = findViewById(R.id.iv_am_tab1);
        // Listeners are attached right after the lookups, so initViews must run before initData or
        // any click.
        initClicks();
    }

    @Override
    protected void initData() {
        mAdapter = new VPAdapter(this);
        mViewPager.setAdapter(mAdapter);
        // With user swipes disabled, the page and the tab icons stay in step, because the icons
        // are updated only in the tab click handlers.
        mViewPager.setUserInputEnabled(false);
        // The callback only logs and calls super. decodeText(12,28,k) reads entries 12 through 27
        // of the callback's own array and yields 16 characters.
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            private static short[] encodedChars = {-11894,-11866,-11858,-11863,-11898,-11868,-11853,-11858,-11855,-11858,-11853,-11842,-13074,-13073,-13103,-13088,-13082,-13084,-13102,-13086,-13069,-13074,-13075,-13075,-13084,-13083,-13125,-13151,22002,21982,21974,21969,22014,21980,21963,21974,21961,21974,21963,21958,25514,25515,25493,25508,25506,25504,25494,25504,25513,25504,25510,25521,25504,25505,25599,25573};

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                Log.d(decodeText(0,12,-11833),decodeText(12,28,-13183));
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(decodeText(28,40,21951),decodeText(40,56,25541));

                super.onPageSelected(position);
            }

            private static String decodeText(int begin, int length, int key) {
                char[] ot = new char[length-begin];
                for (int i = 0; i < length - begin; i++) {
                    ot[i] = (char) (encodedChars[begin + i] ^ key);
                }
                return new String(ot);
            }
        });
    }

    private void initClicks() {
        mIvConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAct.actionStart(MainAct.this);
            }
        });

        mIvTab0.setOnClickListener(new View.OnClickListener() {
            private static short[] encodedChars = {-30547,-30572,-30533,-30583,-30584,-30536,-30588,6919,-14919};

            @Override
            public void onClick(View v) {
                // Returns early when page 0 is already current, so repeated clicks neither reset
                // the icons nor report another event. Passing false jumps to the page without
                // smooth scrolling.
                if(mViewPager.getCurrentItem() == 0)return;
                mViewPager.setCurrentItem(0,false);
                mIvTab0.setImageResource(R.mipmap.ic_tab_record_selected);
                mIvTab1.setImageResource(R.mipmap.ic_tab_list_unselected);

                // Each real switch reports a one-entry map through UMUtils, using the application
                // context rather than the activity.
                Map<String, String> map = new HashMap<>();
                map.put(decodeText(0,7,-30495),decodeText(7,9,-27428));
                UMUtils.getInstance(BaseApp.Companion.getContext()).pagesNum(map);
            }

            private static String decodeText(int begin, int length, int key) {
                char[] ot = new char[length-begin];
                for (int i = 0; i < length - begin; i++) {
                    ot[i] = (char) (encodedChars[begin + i] ^ key);
                }
                return new String(ot);
            }
        });

        mIvTab1.setOnClickListener(new View.OnClickListener() {
            private static short[] encodedChars = {-26759,-26814,-26813,-26758,-26813,-26812,-26778,-26813,-26801,-26776,-26813,-26805,-26811,-26765,-26801,13492,-5622};

            @Override
            public void onClick(View v) {
                // Mirrors tab 0 for page 1: an early return, a jump without scrolling, both icons
                // swapped, and one event reported.
                if(mViewPager.getCurrentItem() == 1)return;
                mViewPager.setCurrentItem(1,false);
                mIvTab0.setImageResource(R.mipmap.ic_tab_record_unselected);
                mIvTab1.setImageResource(R.mipmap.ic_tab_list_selected);

                Map<String, String> map = new HashMap<>();
                map.put(decodeText(0,15,-26838),decodeText(15,17,-17553));
                UMUtils.getInstance(BaseApp.Companion.getContext()).pagesNum(map);
            }

            private static String decodeText(int begin, int length, int key) {
                char[] ot = new char[length-begin];
                for (int i = 0; i < length - begin; i++) {
                    ot[i] = (char) (encodedChars[begin + i] ^ key);
                }
                return new String(ot);
            }
        });

    }

    /**
     * 检查系统弹窗权限
     */
    private boolean checkWindowPermission() {
        // Below API 23 both branches return true, so the ROM checks do not change the result. On
        // API 23 and above the answer comes from checkSysWindowPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (RomUtils.isXiaomi() || RomUtils.isHuawei() || RomUtils.isOppo() || RomUtils.isVivo()) {
                return true;
            } else {
                return true;
            }
        } else {
            return checkSysWindowPermission();
        }
    }

    /**
     * 检查系统弹窗权限(api >= 23)
     */
    private boolean checkSysWindowPermission() {
        // This repeats the caller's SDK test, so its true branch is reached only when the method
        // is called directly below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean result = false;
            try {
                Class clazz = Settings.class;
                // Looks up, by its decoded name, a static Settings method with a single Context
                // parameter, and invokes it with a null receiver. Any failure is swallowed: a
                // missing method, a thrown exception, or a null result failing to unbox. Each
                // leaves result false, so an error reads as not permitted.
                Method canDrawOverlays = clazz.getDeclaredMethod(decryptString(71,86,-28783), Context.class);
                result = (Boolean) canDrawOverlays.invoke(null, this);
            } catch (Exception e) {
            }
            return result;
        } else {
            return true;
        }
    }


    private void startFloatingBallService() {
        // Reads the stored float-button preference on every call and logs it. The value picks one
        // of two decoded actions for FloatingService.
        boolean mShowFlow = SPManager.INSTANCE.showFloatButton();
        Log.d(decryptString(121,133,-26643),decryptString(95,121,-29638)+mShowFlow);
        FloatingService.actionStart(this, mShowFlow ? decryptString(133,148,-27414)
                : decryptString(148,163,-27427));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(decryptString(163,175,-27532),decryptString(175,193,-28831));
        // Only request code 101 is handled. resultCode and data are ignored, and the permission
        // state is read again instead.
        if (requestCode == WINDOW_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above the check is posted 1000 ms later on mHandler. Below 23 the
                // service starts at once, and no backstage check follows.
                mHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Vivo below API 29 counts as granted whatever the check returns.
                                // Both branches start the floating service; the else branch only
                                // shows a short toast first.
                                if (checkWindowPermission() || (RomUtils.isVivo() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                                    startFloatingBallService();
                                } else {
                                    ToastUtils.showShort(decodeText(0,10,-19620));
                                  startFloatingBallService();
                                }
                                // If fragment state is already saved, the dialog-based check is
                                // deferred to onResume through mPendingBackstageCheck instead of
                                // using the fragment manager now.
                                if (getSupportFragmentManager().isStateSaved()) {
                                    mPendingBackstageCheck = true;
                                } else {
                                    checkMIUIBackstagePop();
                                }
                            }
                            private static short[] encodedChars = {12523,-8054,-11280,-8654,-13877,-11233,9484,-5523,15993,-19587};

                            private static String decodeText(int begin, int length, int key) {
                                char[] ot = new char[length-begin];
                                for (int i = 0; i < length - begin; i++) {
                                    ot[i] = (char) (encodedChars[begin + i] ^ key);
                                }
                                return new String(ot);
                            }
                        }, 1000);
            } else {
               startFloatingBallService();
            }
        }
    }


    /**
     * 检查小米后台弹窗权限，需引导用户手动打开
     */
    private void checkMIUIBackstagePop(){
        Log.d(decryptString(15,27,-9200),decryptString(27,50,-15297));
        // Only Xiaomi ROMs are checked; on others the method just logs. This PermissionUtils is
        // the app's own com.pd.ScreenRecording.util.permission class.
        if(RomUtils.isXiaomi()){
            boolean isCheck = PermissionUtils.checkBackstagePop(this);
            if(!isCheck){
                // Builds a new dialog on every failed check, replacing the previous reference. The
                // positive button opens the MIUI permission screen through DevicesUtils_MIUI, and
                // both buttons dismiss the dialog.
                mBackstageDialog = new DoubleChoiceDialog
                        .Builder()
                        .setTitle(decryptString(50,54,-12744))
                        .setContent(getResources().getString(R.string.miui_backstage_pop_notice))
                        .setPositiveEm(true)
                        .setPositiveText(decryptString(54,56,-8635))
                        .setNegativeText(decryptString(56,58,-10133))
                        .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                            @Override
                            public void onClickPositive(DoubleChoiceDialog instance) {
                                DevicesUtils_MIUI.openMiuiPermissionsActivity(MainAct.this);
                                instance.dismiss();
                            }

                            @Override
                            public void onClickNegative(DoubleChoiceDialog instance) {
                                instance.dismiss();
                            }
                        })
                        .build();
                mBackstageDialog.show(getSupportFragmentManager(),decryptString(58,71,-12678));
            }else{
                // When the check passes, any dialog left from an earlier failed check is
                // dismissed. isNotEmpty covers the case where no dialog was ever built.
                if(ObjectUtils.isNotEmpty(mBackstageDialog))
                    mBackstageDialog.dismiss();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_main;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShow = true;
        // Runs, once, a check that the delayed result handler deferred because fragment state was
        // saved.
        if (mPendingBackstageCheck) {
            mPendingBackstageCheck = false;
            checkMIUIBackstagePop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShow = false;
    }


    private void showHalfSplash(int index){
        // Nothing happens unless the ADVConstant switch is on for the application context and
        // index is 0 or less.
        if(ADVConstant.INSTANCE.getMainInteractionOpen(getApplicationContext())){
            if(index<=0){
                // Each call creates a new TT_FullVideo and listener. The final local lets the
                // listener show the same instance it loaded.
                final TT_FullVideo fullVideo = new TT_FullVideo();
                api.fullvideo.FullVideo_API_TT.TTFullVideoListener ttFullVideoListener = new api.fullvideo.FullVideo_API_TT.TTFullVideoListener() {
                    @Override
                    public void onFullScreenVideoCachedReady() {
                        // If the cached-ready callback arrives while the activity is paused,
                        // nothing is shown and no retry is scheduled.
                        if(isShow){
                            fullVideo.show(MainAct.this);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Errors are only logged, as the message, a decoded three-character
                        // separator and the code. The remaining callbacks do nothing.
                        String log = message + decodeText(0,3,-20977) + code;
                        Log.e(decodeText(3,10,-19764),log);
                    }

                    private static short[] encodedChars = {-20958,-20958,-20958,-19839,-19795,-19803,-19806,-19827,-19800,-19782};

                    private static String decodeText(int begin, int length, int key) {
                        char[] ot = new char[length-begin];
                        for (int i = 0; i < length - begin; i++) {
                            ot[i] = (char) (encodedChars[begin + i] ^ key);
                        }
                        return new String(ot);
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onObVideoBarClick() {
                    }

                    @Override
                    public void onObShow() {
                    }

                    @Override
                    public void onObClose() {
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                };

                // Loading starts with the activity, a decoded identifier and 1. Showing happens
                // later, in onFullScreenVideoCachedReady.
                fullVideo.LoadTTFullVideo(MainAct.this, decryptString(86,95,-24978), 1, ttFullVideoListener);
            }
        }
    }

    // Decodes an XOR-obfuscated slice of encodedChars
    private static String decryptString(int begin, int length, int key) {
        // begin is inclusive and length exclusive: decryptString(0,15,k) reads 15 entries and
        // returns 15 characters, each short XORed with key and narrowed to a char.
        char[] ot = new char[length-begin];
        for (int i = 0; i < length - begin; i++) {
            ot[i] = (char) (encodedChars[begin + i] ^ key);
        }
        return new String(ot);
    }

}
