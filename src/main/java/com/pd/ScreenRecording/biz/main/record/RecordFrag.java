/*
 * Drives the screen-recording home screen: five setting rows (floating button, orientation,
 * resolution, front camera, microphone) and a large record button. onCreateView binds views and
 * listeners, then fills titles and options and restores saved choices from SPManager. It then
 * registers for EventBus events and starts FloatingService. Each row listener writes its choice
 * back to SPManager and reports it through UMUtils.funcNum. The record button posts start or stop
 * command events rather than changing the UI itself; the icon and timer follow the
 * RecordStartEvent, RecordStopEvent and RecordTimeEvent that come back. onResume re-syncs the
 * button with RecordingService and the overlay switches with the draw-over-apps permission.
 */
package com.pd.ScreenRecording.biz.main.record;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ServiceUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.base.BaseFragment;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.event.setting.ShowFloatBallEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoicePicDialog;
import com.pd.ScreenRecording.widgets.float_camera.FloatCamera;
import com.pd.ScreenRecording.widgets.itemviews.RecordSettingItemView;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds no state of its own beyond view references; saved settings live in SPManager and the
 * recording state in RecordingService, so a recreated fragment rebuilds everything from those two
 * sources.
 */
public class RecordFrag extends BaseFragment {
    /**
     * Masked character table read only by the static decode below; each call XORs a slice [start,
     * end) with a key. Anonymous listeners further down carry their own tables, so slice positions
     * here apply only to calls that reach this class-level decode.
     */
    private static short[] encoded = {-22626, -22649, -22636, -22653, -22627, -22640, -22648, -26452, -26443, -26458, -26447,
            -26449, -26462, -26438, -6122, 15188, 254, 11833, 5675, 10256, 26270, 26271, 26263, 26271, 26335, 28582,
            28579, 28577, 28641, 29713, 29800, -13422, -13435, -13437, -13425, -13422, -13436, -13399, -13427, -13439,
            -13433, -13435, -13388, -13425, -13419, -13437, -13432, -13390, -13439, -13426, -13433, -13435, -13350,
            -13376, -13416, -13376, -13756, -13795, -13756, -7407, -7353, -7331, -7413, -7407, -1646, -1596, -1600,
            -1656, -1646, -13512, -13458, -13460, -13534, -13512, -14050, -14008, -13988, -14076, -14050, -13013,
            -13028, -13030, -13034, -13045, -13027, -12993, -13045, -13032, -13026, -13036, -13028, -13033, -13043,
            -22905, -21691, -23262, 21125, -18099, -19410, -31839, -19959, -25742, 18140, -17677, -30714, -23259,
            -16881, -30076, -31873, 23215, -27326, 23751, 23175, -30267, -20478, -29127, -18929, -26424, -16050, -16053,
            -16055, -16119, -6579, -6580, -6588, -6580, -6644, -9466, -9345, -9413, -9423, -9422, -9412, -9431, -9470,
            -9409, -9412, -9423, -9423, -9470, -9419, -9420, -9415, -9416, -26821, -26868, -26870, -26874, -26853,
            -26867, -26833, -26853, -26872, -26866, -26876, -26868, -26873, -26851, -32555, -32556, -32513, -32564,
            -32545, -32556, -32562, -32536, -32545, -32551, -32555, -32568, -32546, -32535, -32562, -32549, -32568,
            -32562, -32640, -32614, -989, -1004, -1006, -994, -1021, -1003, -969, -1021, -1008, -1002, -996, -1004,
            -993, -1019, -1633, -1634, -1611, -1658, -1643, -1634, -1660, -1630, -1643, -1645, -1633, -1662, -1644,
            -1629, -1660, -1633, -1664, -1590, -1584, 25313, 25302, 25296, 25308, 25281, 25303, 25333, 25281, 25298,
            25300, 25310, 25302, 25309, 25287};
    /**
     * Static initializers run in textual order, so encoded must stay declared above this line or
     * decode would read a null array at class load; this slice is the last 14 entries of the
     * table.
     */
    private static String TAG = decode(211, 225, 25267);

    /**
     * View references filled by initViews and valid only between onCreateView and onDestroyView;
     * the listeners, initData, updateRecordState and the event handlers all read them.
     */
    private ImageView mIvRecord;
    private RelativeLayout mRlRecordTime;
    private TextView mTvRecordTime;
    private ImageView mIvRecordTime;
    private RecordSettingItemView mFloatItem;
    private RecordSettingItemView mDirectionItem;
    private RecordSettingItemView mResolutionItem;
    private RecordSettingItemView mCameraItem;
    private RecordSettingItemView mMicItem;

    /**
     * Takes no arguments and puts nothing in a Bundle, so the fragment needs no restore logic for
     * arguments.
     */
    public static RecordFrag newInstance() {
        return new RecordFrag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // mRoot is the field inherited from BaseFragment.
        mRoot = inflater.inflate(R.layout.frag_record, container, false);
        // initViews must run before initData, since initData calls methods on the item fields that
        // only initViews assigns.
        initViews(mRoot);
        initData();
        // 注册事件
        EventBus.getDefault().register(this);
        // 启动全局悬浮按键服务
        FloatingService.actionStart(getActivity(), decode(129, 144, -9379));
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super keeps later events away from views that are being torn down;
        // without it EventBus would keep a reference to a dead fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both refreshes run on every resume because recording and overlay permission can change
        // while the fragment is not in front, for example after returning from the permission
        // screens the dialogs open.
        updateRecordState();
        updateOverlayState();
    }

    @Override
    public void initViews(View view) {
        mFloatItem = view.findViewById(R.id.item_fr_0);
        mDirectionItem = view.findViewById(R.id.item_fr_1);
        mResolutionItem = view.findViewById(R.id.item_fr_2);
        mCameraItem = view.findViewById(R.id.item_fr_4);
        mMicItem = view.findViewById(R.id.item_fr_5);
        mIvRecord = view.findViewById(R.id.iv_fr_record);
        mRlRecordTime = view.findViewById(R.id.rl_fr_time);
        mTvRecordTime = view.findViewById(R.id.tv_fr_time);
        mIvRecordTime = view.findViewById(R.id.iv_fr_icon);
        // Listeners are attached once per view creation; since views are recreated with the
        // fragment view, no listener survives a destroyed view.
        initClicks();
    }

    @Override
    protected void initData() {
        mFloatItem.setIcon(R.mipmap.ic_setting_float);
        mDirectionItem.setIcon(R.mipmap.ic_setting_direction);
        mResolutionItem.setIcon(R.mipmap.ic_setting_resolution);
        mCameraItem.setIcon(R.mipmap.ic_setting_camera);
        mMicItem.setIcon(R.mipmap.ic_setting_mic);

        mFloatItem.setTitle(decode(93, 97, -14805));
        mDirectionItem.setTitle(decode(97, 101, -6632));
        mResolutionItem.setTitle(decode(101, 104, -13964));
        mCameraItem.setTitle(decode(104, 109, -9653));
        mMicItem.setTitle(decode(109, 112, -15351));

        // Puts the camera row's switch into the same (true, false) state that updateOverlayState
        // uses when permission is missing, before initSP applies the saved choice.
        mCameraItem.setSwitchEnable(true, false);
        mCameraItem.setRightPlaceHolder2("");
        // The order of the three options fixes positions 0, 1 and 2, which the matching listener
        // maps to stored values and initSP maps back from them; reordering one side without the
        // other mislabels the saved choice.
        mDirectionItem.setItems(decode(112, 114, -9363), decode(114, 116, -9688), decode(116, 118, -13095));
        mResolutionItem.setItems(decode(118, 122, -16007), decode(122, 127, -6532), decode(127, 129, -9420));

        // The timer starts hidden and appears only through updateRecordState or a
        // RecordStartEvent.
        showRecordTime(false);
        initSP();
    }

    /**
     * Pushes saved preferences into the rows; switch rows pass -1 as the position with the saved
     * flag, while the list rows pass an index with false.
     */
    private void initSP() {
        boolean floatEnable = SPManager.INSTANCE.showFloatButton();
        mFloatItem.setSelectedItem(-1, floatEnable);
        SPManager.INSTANCE.recordCanvas();
        boolean frontCamera = SPManager.INSTANCE.frontCamera();
        mCameraItem.setSelectedItem(-1, frontCamera);
        boolean openMic = SPManager.INSTANCE.openMic();
        mMicItem.setSelectedItem(-1, openMic);

        // recordOrientation() must not return null, since equals is called on it directly.
        String recordOrientation = SPManager.INSTANCE.recordOrientation();
        int direction;
        // Any stored value that matches neither compared slice, including one from an unknown or
        // older setting, falls through to index 2, so the third option acts as the fallback.
        if (recordOrientation.equals(decode(14, 16, 27132))) {
            direction = 0;
        } else if (recordOrientation.equals(decode(18, 20, 31745))) {
            direction = 1;
        } else {
            direction = 2;
        }
        mDirectionItem.setSelectedItem(direction, false);

        // Same mapping as orientation: first match gives 0, second gives 1, anything else gives 2;
        // a null result here would also throw at equals.
        String recordResolution = SPManager.INSTANCE.recordResolution();
        int resolution;
        if (recordResolution.equals(decode(25, 29, 28561))) {
            resolution = 0;
        } else if (recordResolution.equals(decode(20, 25, 26287))) {
            resolution = 1;
        } else {
            resolution = 2;
        }
        mResolutionItem.setSelectedItem(resolution, false);
    }

    /**
     * Each anonymous listener below declares its own encoded table and a private decode, which
     * shadows the class's static decode; slices inside a listener index that listener's table
     * only.
     */
    private void initClicks() {
        // 悬浮按钮
        mFloatItem.setEventListener(new RecordSettingItemView.EventListener() {
            private final short[] encoded = {-32145, -32142, -32157, -32149, -32202, -32218, -32151, -32152, -32171, -32143,
                    -32145, -32142, -32155, -32146, -32196, -32218, -31298, -31351, -31345, -31357, -31330, -31352,
                    -31318, -31330, -31347, -31349, -31359, -31351, -31358, -31336, -28714, -28708, -28705, -28719,
                    -28732, -28689, -28718, -28719, -28708, -28708, -28689, -28712, -28711, -28716, -28715, -8964,
                    -10285, -10632, 4838, -27801, -27830, -27810, -27823, -27783, -27830, -27778, -27823, -27791,
                    -27818, -27830};

            @Override
            public void onSwitch(boolean isChecked) {
                Log.d(decode(16, 30, -31252), decode(0, 16, -32250) + isChecked);
                // The flag is saved before the permission check, so it reads true even if
                // permission is later refused; updateOverlayState then sets it back to false on
                // the next resume when the permission is still missing.
                SPManager.INSTANCE.setShowFloatButton(isChecked);
                if (isChecked) {
                    // checkOverlay is only reached with true here, so it always asks to show the
                    // ball.
                    checkOverlay(isChecked);
                } else {
                    // 启动全局悬浮按键服务
                    FloatingService.actionStart(getActivity(), decode(30, 45, -28752));
                }
                // Sends a one-entry map whose key is one slice and whose value is one of two
                // slices chosen by the switch state.
                Map<String, String> param = new HashMap<>();
                String value = isChecked ? decode(45, 47, -31748) : decode(47, 49, -30965);
                param.put(decode(49, 60, -27841), value);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(param);
            }

            @Override
            public void onItemSelected(int position) {
            }

            // Produces end - start characters, start inclusive and end exclusive; decode(45, 47,
            // k) returns two characters built from entries 45 and 46, and a call with end below
            // start would throw on the negative array size.
            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });

        // 录制方向
        mDirectionItem.setEventListener(new RecordSettingItemView.EventListener() {
            private final short[] encoded = {-27291, -27272, -27287, -27295, -27331, -27348, -27293, -27294, -27323, -27272,
                    -27287, -27295, -27297, -27287, -27296, -27287, -27281, -27272, -27287, -27288, -27338, -27348,
                    -25480, -25521, -25527, -25531, -25512, -25522, -25492, -25512, -25525, -25523, -25529, -25521,
                    -25532, -25506, 5238, -14540, -10896, -5301, -6659, -13510, -27964, -27907, -27950, -27936, -27935,
                    -27954, -27927, -27930, -27921, -27952, -27935, -27927, -27930, -27921};

            @Override
            public void onItemSelected(int position) {
                Log.d(decode(22, 36, -25558), decode(0, 22, -27380) + position);
                // value stays null for any position outside 0 to 2, and that null is then passed
                // to setRecordOrientation and put into the map.
                String value = null;
                // Positions map to slices in reverse table order: 0 reads entries 40-41, 1 reads
                // 38-39, 2 reads 36-37.
                switch (position) {
                    case 0:
                        value = decode(40, 42, -24789);
                        break;
                    case 1:
                        value = decode(38, 40, -16550);
                        break;
                    case 2:
                        value = decode(36, 38, -27236);
                        break;
                }
                // The choice is only persisted here; a recording already running is not changed by
                // this call.
                SPManager.INSTANCE.setRecordOrientation(value);
                Map<String, String> param = new HashMap<>();
                param.put(decode(42, 56, -28024), value);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(param);
            }

            @Override
            public void onSwitch(boolean isChecked) {
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });

        // 分辨率
        mResolutionItem.setEventListener(new RecordSettingItemView.EventListener() {
            private final short[] encoded = {-26535, -26556, -26539, -26531, -26622, -26608, -26529, -26530, -26503, -26556,
                    -26539, -26531, -26525, -26539, -26532, -26539, -26541, -26556, -26539, -26540, -26614, -26608,
                    -30825, -30816, -30810, -30806, -30793, -30815, -30845, -30793, -30812, -30814, -30808, -30816,
                    -30805, -30799, -18283, -18288, -18286, -18222, -26724, -26723, -26731, -26723, -26659, -29681,
                    -29578, -29675, -29642, -29635, -29679, -29638, -29646, -29635, -29665, -29659};

            @Override
            public void onItemSelected(int position) {
                Log.d(decode(22, 36, -30779), decode(0, 22, -26576) + position);
                // As with orientation, an unexpected position leaves value null for both the
                // preference and the report.
                String value = null;
                // Slices again run backwards: position 0 reads two entries at 45, 1 reads five at
                // 40, 2 reads four at 36.
                switch (position) {
                    case 0:
                        value = decode(45, 47, -29635);
                        break;
                    case 1:
                        value = decode(40, 45, -26707);
                        break;
                    case 2:
                        value = decode(36, 40, -18270);
                        break;
                }
                SPManager.INSTANCE.setRecordResolution(value);
                Map<String, String> param = new HashMap<>();
                param.put(decode(47, 56, -29613), value);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(param);
            }

            @Override
            public void onSwitch(boolean isChecked) {
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });

        // 前置摄像头
        mCameraItem.setEventListener(new RecordSettingItemView.EventListener() {
            private final short[] encoded = {-27169, -27198, -27181, -27173, -27262, -27242, -27175, -27176, -27163, -27199,
                    -27169, -27198, -27179, -27170, -27252, -27242, -27586, -27639, -27633, -27645, -27618, -27640,
                    -27606, -27618, -27635, -27637, -27647, -27639, -27646, -27624, -10334, -9075, -12303, 2927, -26462,
                    -26470, -26478, -26467, -26455, -26469, -26470, -26464, -26469, -26474, -26453, -26470, -26478,
                    -26467, -26476, -26457, -26468, -26490};

            @Override
            public void onSwitch(boolean isChecked) {
                Log.d(decode(16, 30, -27540), decode(0, 16, -27210) + isChecked);
                // Saved before the overlay check, so a refused permission leaves it true until
                // updateOverlayState clears it on resume.
                SPManager.INSTANCE.setFrontCamera(isChecked);
                if (isChecked) {
                    // checkOverlayForCamera only shows the camera bubble when a recording is
                    // already running; otherwise the saved flag alone decides for later
                    // recordings.
                    checkOverlayForCamera(isChecked);
                } else {
                    // Turning the switch off hides the bubble at once, even in the middle of a
                    // recording.
                    FloatCamera.INSTANCE.hide();
                }
                Map<String, String> param = new HashMap<>();
                String value = isChecked ? decode(30, 32, -30558) : decode(32, 34, -24958);
                param.put(decode(34, 52, -26381), value);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(param);
            }

            @Override
            public void onItemSelected(int position) {
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });

        // 麦克风
        mMicItem.setEventListener(new RecordSettingItemView.EventListener() {
            private final short[] encoded = {-25603, -25632, -25615, -25607, -25695, -25676, -25605, -25606, -25657, -25629,
                    -25603, -25632, -25609, -25604, -25682, -25676, -24720, -24761, -24767, -24755, -24752, -24762,
                    -24732, -24752, -24765, -24763, -24753, -24761, -24756, -24746, -9381, -12172, -1974, 15572, -28913,
                    -28893, -28885, -28919, -28889, -28924, -28889, -28884, -28891};

            @Override
            public void onSwitch(boolean isChecked) {
                Log.d(decode(16, 30, -24798), decode(0, 16, -25708) + isChecked);
                // The microphone choice is only stored and reported; no permission check or dialog
                // is involved here.
                SPManager.INSTANCE.setOpenMic(isChecked);
                Map<String, String> param = new HashMap<>();
                String value = isChecked ? decode(30, 32, -31653) : decode(32, 34, -22215);
                param.put(decode(34, 43, -28862), value);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(param);
            }

            @Override
            public void onItemSelected(int position) {
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }
        });

        // 录制
        mIvRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true from onTouch consumes the event, so a release outside the central
                // area never becomes a click; returning false for every other action lets the view
                // keep tracking the press.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return recordImageTouchRange(event.getX(), event.getY(), mIvRecord);
                } else {
                    return false;
                }
            }
        });
        mIvRecord.setOnClickListener(new View.OnClickListener() {
            private final short[] encoded = {-17857, -17864, -17885, -17858, -17875, -17877, -17879, -27828, -27837, -27831,
                    -27809, -27838, -27836, -27831, -27901, -27811, -27832, -27809, -27840, -27836, -27810, -27810,
                    -27836, -27838, -27837, -27901, -27777, -27800, -27794, -27806, -27777, -27799, -27790, -27796,
                    -27784, -27799, -27804, -27806, -28526, -28515, -28521, -28543, -28516, -28518, -28521, -28451,
                    -28541, -28522, -28543, -28514, -28518, -28544, -28544, -28518, -28516, -28515, -28451, -28496,
                    -28494, -28482, -28490, -28511, -28494, -26914, -26933, -26916, -26941, -26937, -26915, -26915,
                    -26937, -26943, -26944, -26915, -25821, -25822, -25841, -25824, -25819, -25809, -25817, -25738,
                    -25748, -18291, -18246, -18244, -18256, -18259, -18245, -18279, -18259, -18242, -18248, -18254,
                    -18246, -18255, -18261};

            @Override
            public void onClick(View view) {
                // The service is started with null arguments first so the state query further down
                // has a service to read from.
                if (!ServiceUtils.isServiceRunning(RecordingService.class)) {
                    RecordingService.actionStart(getActivity(), null, null, null);
                }
                boolean isGrantedStorage = PermissionUtils.isGranted(decode(0, 7, -17812));
                PermissionUtils.isGranted(decode(7, 38, -27859));
                PermissionUtils.isGranted(decode(38, 63, -28429));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionUtils.isGrantedDrawOverlays();
                }
                // Without the storage grant the click opens an explanation dialog; its positive
                // button leads to PermissionDetailsAct, and nothing starts recording on this path.
                if (!isGrantedStorage) {
                    new DoubleChoiceDialog.Builder()
                            .setTitle(getResources().getString(R.string.permission_dialog_title))
                            .setContent(getResources().getString(R.string.permission_dialog_content))
                            .setPositiveEm(true)
                            .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                            .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                            .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                                @Override
                                public void onClickPositive(DoubleChoiceDialog dialog) {
                                    PermissionDetailsAct.actionStart(getActivity());
                                    dialog.dismiss();
                                }

                                @Override
                                public void onClickNegative(DoubleChoiceDialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .build()
                            .show(getActivity().getSupportFragmentManager(), decode(63, 74, -26962));
                } else {// 停止或开始
                    // The button only posts a command; the icon and timer change later in
                    // onEventRecordStart and onEventRecordStop. Any state other than RECORDING or
                    // STOPPED, such as PAUSED, matches no case and the click does nothing.
                    ScreenRecorderManage.RecordingState status = RecordingService.getRecordingState();
                    Log.d(decode(83, 97, -18209), decode(74, 83, -25780) + status);
                    switch (status) {
                        case RECORDING:
                            EventBus.getDefault().post(RcmdStopEvent.newInstance());
                            break;
                        case STOPPED:
                            EventBus.getDefault().post(RcmdStartEvent.newInstance());
                            break;
                    }
                }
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

    /**
     * Returns false when the release point lies in an inner rectangle (so the click proceeds) and
     * true elsewhere (so it is swallowed). With left 0, right 1080 px, height 900 px and 3 px per
     * dp: left = 384, right = 696, top = 246, bottom = 900 - 264 = 636. A release at (500, 400)
     * gives false, so the click runs; one at (100, 400) gives true, so it is swallowed.
     */
    private boolean recordImageTouchRange(float x, float y, ImageView mIvRecord) {
        int recordImageLeft = mIvRecord.getLeft();
        int recordImageRight = mIvRecord.getRight();

        float left = recordImageLeft + SizeUtils.dp2px(128);
        float right = recordImageRight - SizeUtils.dp2px(128);
        float top = SizeUtils.dp2px(82);
        float bottom = mIvRecord.getHeight() - SizeUtils.dp2px(88);
        Log.d(decode(79, 93, -12935), decode(31, 56, -13344) + x + decode(56, 59, -13724) + y
                + decode(59, 64, -7375) + left + decode(64, 69, -1614) + right
                + decode(69, 74, -13544) + top + decode(74, 79, -14018) + bottom);
        // Edges count as inside, so a point exactly on a boundary still lets the click through.
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * PAUSED is treated like RECORDING, showing the stop icon and the timer, so a paused session
     * still looks active.
     */
    private void updateRecordState() {
        ScreenRecorderManage.RecordingState status = RecordingService.getRecordingState();
        if (status == ScreenRecorderManage.RecordingState.RECORDING || status == ScreenRecorderManage.RecordingState.PAUSED) {
            mIvRecord.setImageResource(R.mipmap.ic_main_stop_btn);
            showRecordTime(true);
        } else {
            mIvRecord.setImageResource(R.mipmap.ic_main_record_btn);
            showRecordTime(false);
        }
    }

    /**
     * Below API 23 havePermission stays true, because the overlay grant only needs a runtime check
     * from M onward.
     */
    private void updateOverlayState() {
        boolean mFloatEnable = SPManager.INSTANCE.showFloatButton();
        boolean mCameraEnable = SPManager.INSTANCE.frontCamera();
        boolean havePermission = true;
        // 检查悬浮按钮权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            havePermission = PermissionUtils.isGrantedDrawOverlays();
        }
        if (havePermission) {// 已有悬浮窗权限，开启开关
            // With permission, switches are only turned on for flags saved as on; a flag saved as
            // off leaves its switch as initSP set it.
            if (mFloatEnable) mFloatItem.setSwitchEnable(true, true);
            if (mCameraEnable) mCameraItem.setSwitchEnable(true, true);
        } else {
            // Without permission both saved flags are cleared and both switches turned off, which
            // undoes the optimistic saves made in the switch listeners.
            SPManager.INSTANCE.setFrontCamera(false);
            SPManager.INSTANCE.setShowFloatButton(false);
            mFloatItem.setSwitchEnable(true, false);
            mCameraItem.setSwitchEnable(true, false);
        }
    }

    /**
     * Shows the floating ball at once when overlay permission is already held; otherwise it
     * explains the need in a dialog. The positive button sends the user to the system overlay
     * screen, and only a grant there leads to sendShowFloatBallEvent.
     */
    private void checkOverlay(boolean isChecked) {
        // Below API 23 overlay permission is granted at install, so no dialog is needed and the
        // float ball event is sent at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sendShowFloatBallEvent(isChecked);
            return;
        }
        boolean havePermission = PermissionUtils.isGrantedDrawOverlays();
        if (!havePermission) {
            new DoubleChoicePicDialog.Builder()
                    .setTitle(getResources().getString(R.string.permission_dialog_pic_title))
                    .setContent(getResources().getString(R.string.permission_dialog_pic_content))
                    .setPositiveEm(true)
                    .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                    .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                    .setListener(new DoubleChoicePicDialog.ButtonClickListener() {
                        @Override
                        public void onClickPositive(DoubleChoicePicDialog dialog) {
                            PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
                                private final short[] encoded = {18832, 18855, 18849, 18861, 18864, 18854, 18820, 18864,
                                        18851, 18853, 18863, 18855, 18860, 18870, 19467, 19474, 19457, 19478, 19464,
                                        19461, 19485, 19524, 19467, 19466, 19488, 19457, 19466, 19469, 19457, 19456,
                                        19550, 19524, -7281, -7240, -7234, -7246, -7249, -7239, -7269, -7249, -7236,
                                        -7238, -7248, -7240, -7245, -7255, -11549, -11526, -11543, -11522, -11552,
                                        -11539, -11531, -11604, -11549, -11550, -11573, -11522, -11539, -11550, -11528,
                                        -11543, -11544, -11594, -11604};

                                @Override
                                public void onGranted() {
                                    Log.d(decode(32, 46, -7203), decode(46, 65, -11636));
                                    // isChecked is captured by the callback, so the value passed
                                    // to checkOverlay is the one sent when the grant arrives
                                    // later.
                                    sendShowFloatBallEvent(isChecked);
                                }

                                @Override
                                public void onDenied() {
                                    // A denial only logs; the switch and saved flag stay on until
                                    // updateOverlayState runs on resume.
                                    Log.d(decode(0, 14, 18882), decode(14, 32, 19556));
                                }

                                private String decode(int start, int end, int key) {
                                    char[] chars = new char[end - start];
                                    for (int index = 0; index < end - start; index++) {
                                        chars[index] = (char) (encoded[start + index] ^ key);
                                    }
                                    return new String(chars);
                                }
                            });
                            dialog.dismiss();
                        }

                        @Override
                        public void onClickNegative(DoubleChoicePicDialog dialog) {
                            // Cancelling resets only the switch; the flag onSwitch saved stays
                            // true until the next updateOverlayState clears it.
                            mFloatItem.setSwitchEnable(true, false);
                            dialog.dismiss();
                        }
                    })
                    .build()
                    .show(getActivity().getSupportFragmentManager(), decode(0, 7, -22543));
        } else {
            sendShowFloatBallEvent(isChecked);
        }
    }

    /**
     * Unlike checkOverlay, a granted permission here only logs; the camera bubble is shown only
     * when permission was already held at the time of the switch.
     */
    private void checkOverlayForCamera(boolean isChecked) {
        // Below API 23 overlay permission is granted at install, so no dialog is needed.
        boolean havePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionUtils.isGrantedDrawOverlays();

        if (!havePermission) {
            new DoubleChoicePicDialog.Builder()
                    .setTitle(getResources().getString(R.string.permission_dialog_pic_title))
                    .setContent(getResources().getString(R.string.permission_dialog_pic_content))
                    .setPositiveEm(true)
                    .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                    .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                    .setListener(new DoubleChoicePicDialog.ButtonClickListener() {
                        @Override
                        public void onClickPositive(DoubleChoicePicDialog dialog) {
                            PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
                                private final short[] encoded = {18394, 18413, 18411, 18407, 18426, 18412, 18382, 18426,
                                        18409, 18415, 18405, 18413, 18406, 18428, 29322, 29331, 29312, 29335, 29321,
                                        29316, 29340, 29381, 29322, 29323, 29345, 29312, 29323, 29324, 29312, 29313,
                                        29407, 29381, -3796, -3813, -3811, -3823, -3828, -3814, -3784, -3828, -3809,
                                        -3815, -3821, -3813, -3824, -3830, -1612, -1619, -1602, -1623, -1609, -1606,
                                        -1630, -1541, -1612, -1611, -1636, -1623, -1606, -1611, -1617, -1602, -1601,
                                        -1567, -1541};

                                @Override
                                public void onGranted() {
                                    Log.d(decode(32, 46, -3714), decode(46, 65, -1573));
                                }

                                @Override
                                public void onDenied() {
                                    Log.d(decode(0, 14, 18312), decode(14, 32, 29413));
                                }

                                private String decode(int start, int end, int key) {
                                    char[] chars = new char[end - start];
                                    for (int index = 0; index < end - start; index++) {
                                        chars[index] = (char) (encoded[start + index] ^ key);
                                    }
                                    return new String(chars);
                                }
                            });
                            dialog.dismiss();
                        }

                        @Override
                        public void onClickNegative(DoubleChoicePicDialog dialog) {
                            mCameraItem.setSwitchEnable(true, false);
                            dialog.dismiss();
                        }
                    })
                    .build()
                    .show(getActivity().getSupportFragmentManager(), decode(7, 14, -26429));
        } else {
            // Reads the recorder singleton directly rather than
            // RecordingService.getRecordingState; only RECORDING shows the bubble, so a paused or
            // stopped session shows nothing now.
            if (ScreenRecorderManage.Companion.getInstance().recordStatus() == ScreenRecorderManage.RecordingState.RECORDING) {
                // init is called just before show on each pass through this branch, with the
                // current activity as context.
                FloatCamera.INSTANCE.init(getActivity());
                FloatCamera.INSTANCE.show();
            }
        }
    }

    /**
     * doOnSubscribe runs right away on subscription, before the timer starts, so FloatingService
     * is started if needed about 100 ms before ShowFloatBallEvent is posted on the main thread.
     */
    private void sendShowFloatBallEvent(boolean isChecked) {
        Observable.timer(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    private final short[] encoded = {-19868, -19858, -19859, -19869, -19850, -19875, -19872, -19869,
                            -19858, -19858, -19875, -19862, -19861, -19866, -19865};

                    @Override
                    public void accept(Disposable disposable) throws Throwable {
                        // The running check avoids sending a second start to an already running
                        // service; it only decides whether to start the service, not what the
                        // event does.
                        if (!ServiceUtils.isServiceRunning(FloatingService.class)) {
                            // 启动全局悬浮按键服务
                            FloatingService.actionStart(getActivity(), decode(0, 15, -19966));
                        }
                    }

                    private String decode(int start, int end, int key) {
                        char[] chars = new char[end - start];
                        for (int index = 0; index < end - start; index++) {
                            chars[index] = (char) (encoded[start + index] ^ key);
                        }
                        return new String(chars);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Fires once, since Observable.timer emits a single value and then
                        // completes.
                        EventBus.getDefault().post(ShowFloatBallEvent.newInstance(isChecked));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The container and both children are toggled together so no child stays visible inside a
     * hidden container, or the reverse.
     */
    private void showRecordTime(boolean isShow) {
        if (isShow) {
            mRlRecordTime.setVisibility(View.VISIBLE);
            mTvRecordTime.setVisibility(View.VISIBLE);
            mIvRecordTime.setVisibility(View.VISIBLE);
        } else {
            mIvRecordTime.setVisibility(View.GONE);
            mRlRecordTime.setVisibility(View.GONE);
            mTvRecordTime.setVisibility(View.GONE);
        }
    }

    /**
     * ThreadMode.MAIN delivers these on the UI thread, so the handlers may update views directly,
     * whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecordStart(RecordStartEvent event) {
        Log.d(decode(144, 158, -26775), decode(158, 178, -32582));
        showRecordTime(true);
        // This handler, not the button's click, is what switches the icon to stop once recording
        // has really begun.
        mIvRecord.setImageResource(R.mipmap.ic_main_stop_btn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecordStop(RecordStopEvent event) {
        Log.d(decode(178, 192, -911), decode(192, 211, -1552));
        showRecordTime(false);
        mIvRecord.setImageResource(R.mipmap.ic_main_record_btn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecordTime(RecordTimeEvent event) {
        // The text is taken as formatted by the sender; this fragment does no time arithmetic of
        // its own.
        mTvRecordTime.setText(event.getText());
    }

    // Restores the characters in [start, end) of the masked table with the given XOR key.
    private static String decode(int start, int end, int key) {
        // decode(211, 225, 25267) builds a 14-character string from the table's last 14 entries;
        // end must not be below start or the array size goes negative.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
}
