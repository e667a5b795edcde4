/*
 * Runs screen recording as a foreground service. onCreate registers status callbacks with the
 * ScreenRecorderManage and ScreenshotManage singletons, registers a receiver for notification
 * button broadcasts, and posts an ongoing notification built from a RemoteViews layout. Start
 * intents from actionStart are routed by action in handleIntent to record start, stop, pause,
 * resume or screenshot. Start and screenshot need a MediaProjection result code and Intent, which
 * are kept in fields and reused; the permission activity opens when neither the fields nor the
 * intent hold one. Recorder callbacks come back as EventBus events and as edits to the shared
 * mRemoteViews, followed by a re-post under the same notification id, and onDestroy undoes the
 * registrations and stops an active session and the projection.
 */
package com.pd.ScreenRecording.services.recording_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.capture_permission.CapturePermissionAct;
import com.pd.ScreenRecording.biz.preview.PreviewAct;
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
import com.pd.ScreenRecording.event.video_list.GetImgListEvent;
import com.pd.ScreenRecording.event.video_list.GetVideoListEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.notification.NotificationUtil;
import com.pd.ScreenRecording.util.notification.StatusBarUtil;
import com.pd.ScreenRecording.widgets.float_camera.FloatCamera;
import com.squareup.seismic.ShakeDetector;
import com.bratalia.screenrecord.library.recorder.RecordBack;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;
import com.bratalia.screenrecord.library.screenshot.ScreenshotManage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * 录制服务（前台service）
 */
public class RecordingService extends Service {

        // 编码后的字符串数据，由 decodeString 解码
        private static short[] ENCODED_STRINGS = {4848, 4848, 4848, 4848, 4775, 4804, 4804, 4775, 4845, 4845, 4775, 4801, 4801, 4775,
                4836, 4836, 4775, 4858, 4858, -9844, -9845, -9839, -9856, -9845, -9839, -9798, -9855, -9852, -9839, -9852,
                -6314, -6319, -6325, -6310, -6319, -6325, -6304, -6308, -6320, -6309, -6310, -2113, -2124, -2115, -2126,
                -2126, -2119, -2128, -2141, -2125, -2126, -2119, -2141, -2123, -2120, -3451, -3452, -3425, -3454, -3443,
                -3454, -3448, -3446, -3425, -3454, -3452, -3451, -4197, -4203, -4196, -4185, -4214, -4195, -4197, -4201,
                -4214, -4196, -4185, -4213, -4212, -4199, -4214, -4212, -15201, -15215, -15208, -15197, -15218, -15207,
                -15201, -15213, -15218, -15208, -15197, -15217, -15201, -15218, -15207, -15207, -15214, -15217, -15212,
                -15213, -15224, -2937, -2935, -2944, -2885, -2922, -2943, -2937, -2933, -2922, -2944, -2885, -2943, -2935,
                -2924, -2928, -2915, -2858, -2858, -2852, -2858, -2858, 21986, 21984, 22001, 21960, 21984, 21985, 21996,
                21988, 21973, 22007, 21994, 21999, 21984, 21990, 22001, 21996, 21994, 21995, 21951, 21925, 21990, 21994,
                21985, 21984, 21951, 21925, 31311, 31238, 31233, 31259, 31242, 31233, 31259, 31317, 31311, 22555, 22572,
                22570, 22566, 22587, 22573, 22560, 22567, 22574, 22554, 22572, 22587, 22591, 22560, 22570, 22572, 22117,
                22125, 22124, 22113, 22121, 22103, 22136, 22138, 22119, 22114, 22125, 22123, 22140, 22113, 22119, 22118,
                -16510, -16491, -16493, -16491, -16487, -16506, -16491, -16510, -16465, -16495, -16493, -16508, -16487,
                -16481, -16482, -17693, -17683, -17679, -17705, -17683, -17666, -17683, -17690, -17668, -16535, -16537,
                -16530, -16555, -16520, -16529, -16535, -16539, -16520, -16530, -16555, -16519, -16514, -16539, -16518,
                -18000, -17986, -17993, -18036, -18015, -17994, -18000, -17988, -18015, -17993, -18036, -18015, -17994,
                -18016, -18010, -17986, -17994, -26435, -26445, -26438, -26495, -26452, -26437, -26435, -26447, -26452,
                -26438, -26495, -26451, -26435, -26452, -26437, -26437, -26448, -26451, -26442, -26447, -26454, -31601,
                -31615, -31608, -31565, -31586, -31607, -31601, -31613, -31586, -31608, -31565, -31585, -31592, -31603,
                -31586, -31592, -26846, -26836, -26843, -26850, -26829, -26844, -26846, -26834, -26829, -26843, -26850,
                -26831, -26848, -26828, -26830, -26844, 21869, 21882, 21884, 21872, 21869, 21883, 21882, 21869, 21809,
                21868, 21882, 21869, 21865, 21878, 21884, 21882, 21868, 21809, 21886, 21884, 21867, 21878, 21872, 21873,
                21809, 21868, 21867, 21872, 21871, 30222, 30233, 30239, 30227, 30222, 30232, 30233, 30222, 30290, 30223,
                30233, 30222, 30218, 30229, 30239, 30233, 30223, 30290, 30237, 30239, 30216, 30229, 30227, 30226, 30290,
                30222, 30233, 30223, 30217, 30225, 30233, 18119, 18128, 18134, 18138, 18119, 18129, 18128, 18119, 18075,
                18118, 18128, 18119, 18115, 18140, 18134, 18128, 18118, 18075, 18132, 18134, 18113, 18140, 18138, 18139,
                18075, 18118, 18134, 18119, 18128, 18128, 18139, 18118, 18141, 18138, 18113, 23196, 23179, 23181, 23169,
                23196, 23178, 23179, 23196, 23232, 23197, 23179, 23196, 23192, 23175, 23181, 23179, 23197, 23232, 23183,
                23181, 23194, 23175, 23169, 23168, 23232, 23197, 23194, 23183, 23196, 23194, 20182, 20161, 20167, 20171,
                20182, 20160, 20161, 20182, 20106, 20183, 20161, 20182, 20178, 20173, 20167, 20161, 20183, 20106, 20165,
                20167, 20176, 20173, 20171, 20170, 20106, 20180, 20165, 20177, 20183, 20161, 16314, 16269, 16267, 16263,
                16282, 16268, 16257, 16262, 16271, 16315, 16269, 16282, 16286, 16257, 16267, 16269, 9051, 9042, 9053, 9047,
                9055, 9046, 9057, 9046, 9040, 9052, 9025, 9047, 9059, 9042, 9030, 9024, 9046, 8969, 8979, -21588, -21605,
                -21603, -21615, -21620, -21606, -21609, -21616, -21607, -21587, -21605, -21620, -21624, -21609, -21603,
                -21605, -19399, -19408, -19393, -19403, -19395, -19404, -19453, -19404, -19406, -19394, -19421, -19403,
                -19453, -19404, -19422, -19420, -19396, -19404, -19349, -19343, -7642, -7663, -7657, -7653, -7674, -7664,
                -7651, -7654, -7661, -7641, -7663, -7674, -7678, -7651, -7657, -7663, -6678, -6685, -6676, -6682, -6674,
                -6681, -6704, -6681, -6687, -6675, -6672, -6682, -6703, -6666, -6685, -6672, -6666, -6728, -6750, -12870,
                -12867, -12889, -12874, -12867, -12889, -12916, -12873, -12878, -12889, -12878, -8716, -8717, -8727, -8712,
                -8717, -8727, -8766, -8706, -8718, -8711, -8712, 1055, 1064, 1070, 1058, 1087, 1065, 1060, 1059, 1066, 1054,
                1064, 1087, 1083, 1060, 1070, 1064, 5106, 5115, 5108, 5118, 5110, 5119, 5064, 5119, 5113, 5109, 5096, 5118,
                5065, 5102, 5109, 5098, 5024, 5050, -23377, -23400, -23394, -23406, -23409, -23399, -23404, -23405, -23398,
                -23378, -23400, -23409, -23413, -23404, -23394, -23400, -19536, -19527, -19530, -19524, -19532, -19523,
                -19573, -19525, -19542, -19523, -19523, -19530, -19573, -19536, -19529, -19540, -19486, -19464, -21937,
                -21944, -21934, -21949, -21944, -21934, -21895, -21950, -21945, -21934, -21945, -23878, -23875, -23897,
                -23882, -23875, -23897, -23924, -23888, -23876, -23881, -23882, 16394, 16445, 16443, 16439, 16426, 16444,
                16433, 16438, 16447, 16395, 16445, 16426, 16430, 16433, 16443, 16445, 25830, 25841, 25847, 25841, 25853,
                25826, 25841, 25830, 25803, 25845, 25847, 25824, 25853, 25851, 25850, 7224, 7222, 7231, 7172, 7209, 7230,
                7224, 7220, 7209, 7231, 7172, 7209, 7230, 7208, 7214, 7222, 7230, 19604, 19614, -19267, 28430, -32423,
                -21886, 25378, 25388, 25381, 25374, 25395, 25380, 25378, 25390, 25395, 25381, 25374, 25393, 25376, 25396,
                25394, 25380, 4608, 9438, -21145, -21143, -21152, -21157, -21130, -21151, -21145, -21141, -21130, -21152,
                -21157, -21129, -21136, -21141, -21132, -16474, -16472, -16479, -16486, -16457, -16480, -16474, -16470,
                -16457, -16479, -16486, -16459, -16476, -16464, -16458, -16480, -12554, -2008, -20314, -20313, -20326,
                -20291, -20312, -20293, -20291, -20342, -20312, -20315, -20315, -20309, -20312, -20310, -20318, -20237,
                -20247, -20305, -20315, -20314, -20312, -20291, -20342, -20312, -20316, -20308, -20293, -20312, -20247,
                -16849, -16872, -16866, -16878, -16881, -16871, -16876, -16877, -16870, -16850, -16872, -16881, -16885,
                -16876, -16866, -16872, -3168, -3168, -3158, -3168, -3168, -11886, -11876, -11883, -11858, -11901, -11884,
                -11886, -11874, -11901, -11883, -11858, -11902, -11899, -11888, -11901, -11899, -2176, -2162, -2169, -2116,
                -2159, -2170, -2176, -2164, -2159, -2169, -2116, -2170, -2162, -2157, -2153, -2150, -31096, -31029, -31018,
                -31086, -20383, -13952, -22666, -8559, -16938, -16937, -15307, -17381, -17378, -17380, -17316, -23199,
                -23200, -23192, -23200, -23264, 10380, -1074, -8350, -7847, -17344, -17338, -17392, -17402, -17403, -18696,
                -18691, -18773, -18755, -18754, -18116, -18120, -18066, -18056, -18053, -18903, -18902, -18820, -18838,
                -18839, -5920, 15796, -26519, -26525, -26528, -26514, -26501, -26544, -26515, -26514, -26525, -26525,
                -26544, -26521, -26522, -26517, -26518, -29359, -29425, -29423, -29416, 25054, 25065, 25071, 25059, 25086,
                25064, 25061, 25058, 25067, 25055, 25065, 25086, 25082, 25061, 25071, 25065, 21255, 21254, 21291, 21274,
                21261, 21257, 21276, 21261, 21330, 21320, -22952, -22929, -22935, -22939, -22920, -22930, -22941, -22940,
                -22931, -22951, -22929, -22920, -22916, -22941, -22935, -22929, -21501, -21502, -21464, -21495, -21473,
                -21480, -21474, -21501, -21483, -21418, -21428, -1345, -1400, -1394, -1406, -1377, -1399, -1404, -1405,
                -1398, -1346, -1400, -1377, -1381, -1404, -1394, -1400, -4462, -4461, -4434, -4471, -4452, -4465, -4471,
                -4418, -4462, -4464, -4464, -4452, -4461, -4455, -4409, -4387, 13649, 13663, 13654, 13677, 13632, 13655,
                13649, 13661, 13632, 13654, 13677, 13655, 13663, 13634, 13638, 13643, -20152, -20154, -20145, -20108,
                -20135, -20146, -20152, -20156, -20135, -20145, -20108, -20133, -20150, -20130, -20136, -20146, 27585,
                27599, 27590, 27645, 27600, 27591, 27585, 27597, 27600, 27590, 27645, 27600, 27591, 27601, 27607, 27599,
                27591, 27423, 27409, 27416, 27427, 27406, 27417, 27423, 27411, 27406, 27416, 27427, 27407, 27400, 27421,
                27406, 27400, 32674, 32684, 32677, 32670, 32691, 32676, 32674, 32686, 32691, 32677, 32670, 32690, 32693,
                32686, 32689, 31494, 31496, 31489, 31546, 31511, 31488, 31494, 31498, 31511, 31489, 31546, 31510, 31494,
                31511, 31488, 31488, 31499, 31510, 31501, 31498, 31505, 3269, 3275, 3287, 3313, 3275, 3288, 3275, 3264,
                3290, 21181, 21171, 21167, 21129, 21156, 21171, 21173, 21177, 21156, 21170, 21129, 21154, 21183, 21179,
                21171, 21689, 21678, 21672, 21678, 21666, 21693, 21678, 21689, 21652, 21674, 21672, 21695, 21666, 21668,
                21669, 29270, 29249, 29255, 29259, 29270, 29248, 29249, 29270, 29194, 29271, 29249, 29270, 29266, 29261,
                29255, 29249, 29271, 29194, 29253, 29255, 29264, 29261, 29259, 29258, 29194, 29271, 29255, 29270, 29249,
                29249, 29258, 29271, 29260, 29259, 29264, 30004, 29987, 29989, 29993, 30004, 29986, 29987, 30004, 30056,
                30005, 29987, 30004, 30000, 29999, 29989, 29987, 30005, 30056, 29991, 29989, 30002, 29999, 29993, 29992,
                30056, 30006, 29991, 30003, 30005, 29987, 9665, 9686, 9680, 9692, 9665, 9687, 9686, 9665, 9629, 9664, 9686,
                9665, 9669, 9690, 9680, 9686, 9664, 9629, 9682, 9680, 9671, 9690, 9692, 9693, 9629, 9665, 9686, 9682, 9687,
                9674, -9611, -9630, -9628, -9624, -9611, -9629, -9630, -9611, -9687, -9612, -9630, -9611, -9615, -9618,
                -9628, -9630, -9612, -9687, -9626, -9628, -9613, -9618, -9624, -9623, -9687, -9611, -9630, -9612, -9614,
                -9622, -9630, 6524, 6507, 6509, 6497, 6524, 6506, 6507, 6524, 6432, 6525, 6507, 6524, 6520, 6503, 6509,
                6507, 6525, 6432, 6511, 6509, 6522, 6503, 6497, 6496, 6432, 6525, 6522, 6511, 6524, 6522, -8141, -8156,
                -8158, -8146, -8141, -8155, -8156, -8141, -8081, -8142, -8156, -8141, -8137, -8152, -8158, -8156, -8142,
                -8081, -8160, -8158, -8139, -8152, -8146, -8145, -8081, -8142, -8139, -8146, -8143, 25907, 25892, 25890,
                25902, 25907, 25893, 25892, 25907, 25967, 25906, 25892, 25907, 25911, 25896, 25890, 25892, 25906, 25967,
                25888, 25890, 25909, 25896, 25902, 25903, 25967, 25909, 25896, 25900, 25892, 26200, 26223, 26217, 26213,
                26232, 26222, 26211, 26212, 26221, 26201, 26223, 26232, 26236, 26211, 26217, 26223};

        /**
         * Static fields initialise in textual order, so ENCODED_STRINGS must stay declared above
         * every static field whose initialiser calls decodeString; with the array placed lower it
         * would still be null here and class initialisation would throw.
         */
        private static String TAG = decodeString(1365, 1381, 26122);

        /**
         * These public fields get their text only when decodeString runs during class
         * initialisation, so they are not compile-time constants and cannot serve as switch case
         * labels in other classes.
         */
        public static String RECEIVER_ACTION = decodeString(1136, 1151, 21707);
        public static String KEY_RECORD_TIME = decodeString(1121, 1136, 21206);
        public static String KEY_EVENT = decodeString(1112, 1121, 3246);

        // 开始录屏命令，
        public static String CMD_RECORD_START = decodeString(1060, 1076, 27516);
        // 录屏结束
        public static String CMD_RECORD_STOP = decodeString(1076, 1091, 32705);
        // 录屏暂停
        public static String CMD_RECORD_PAUSE = decodeString(1027, 1043, -20181);
        // 录屏继续
        public static String CMD_RECORD_RESUME = decodeString(1043, 1060, 27554);
        // 截图
        public static String CMD_SCREENSHOT = decodeString(1091, 1112, 31589);
        // 通知栏位置 空命令
        public static String CMD_EMPTY = decodeString(1011, 1027, 13618);

        /**
         * Each of these takes its own slice and key of the table; handleIntent decodes its
         * comparison strings afresh on every call instead of reading these fields.
         */
        public static String SCREENSHOT = decodeString(1151, 1186, 29220);
        public static String SCREEN_RECORDING_READY = decodeString(1216, 1246, 9651);
        public static String SCREEN_RECORDING_START = decodeString(1277, 1307, 6414);
        public static String SCREEN_RECORDING_STOP = decodeString(1307, 1336, -8127);
        public static String SCREEN_RECORDING_PAUSE = decodeString(1186, 1216, 30022);
        public static String SCREEN_RECORDING_RESUME = decodeString(1246, 1277, -9721);
        public static String SCREEN_RECORDING_TIME = decodeString(1336, 1365, 25921);

        /**
         * The same id goes to startForeground and to every later notify call, so each update
         * replaces the one ongoing notification instead of adding a second one.
         */
        private static final int NOTIFICATION_ID = 0x04BE;//通知id
        /**
         * Formats the current time into the file name stem for both recordings and screenshots;
         * SimpleDateFormat here uses the device's default locale.
         */
        private DateFormat mFormat = new SimpleDateFormat(decodeString(0, 19, 4745));
        /**
         * Created lazily by getMediaProjection from mResultCode and mResultIntent, then reused by
         * later recordings and screenshots, and stopped in onDestroy.
         */
        private MediaProjection mMediaProjection;//mediaProjection
        /**
         * Stays 0 until a start or screenshot intent carries the result Intent; then it takes the
         * code extra, or -1 when that extra is missing.
         */
        private int mResultCode = 0;//mediaProjection resultCode
        /**
         * Set only while it is still empty; once it holds a value, later start and screenshot
         * intents skip their extras and reuse this one.
         */
        private Intent mResultIntent;//mediaProjection resultData
        /**
         * Flipped by mFloatServiceConnection; startRecording binds FloatingService only while this
         * is false.
         */
        private boolean isBinderConnection;//绑定Service 是否完毕
        // Set once bindService succeeds, so onDestroy unbinds only a connection that was bound.
        private boolean isFloatServiceBound;

        /**
         * Written by startScreenshot just before the delayed capture and read later by
         * onScreenshotFinish for media indexing.
         */
        private String mScreenshotFilePath;//截图路径
        /**
         * Rebuilt on each startRecording; onRecordStop indexes this path and navToPreview hands it
         * to the preview screen. It starts as an empty string rather than null.
         */
        private String mScreenRecorderFilePath = "";//录屏路径

        private RecordServiceBinder mBinder;//Binder
        /**
         * A process-wide singleton: this service only adds and removes a status callback, so the
         * recorder's state lives outside the service and getRecordingState can read it statically.
         */
        private ScreenRecorderManage mScreenRecorderManage = ScreenRecorderManage.Companion.getInstance();//录屏录制
        /**
         * Edited in place by the state callbacks; each one re-posts mNotification under
         * NOTIFICATION_ID after its edits.
         */
        private RemoteViews mRemoteViews;//通知栏自定义视图
        private Notification mNotification;//通知


        /**
         * 手机晃动检测
         */
        private ShakeDetector mShaker = new ShakeDetector(new ShakeDetector.Listener() {
                // This anonymous listener has its own table and decodeString, which shadow the
                // outer ones, so the slice indices in hearShake refer to this short array only.
                private final short[] ENCODED_STRINGS = {1935, 1976, 1982, 1970, 1967, 1977, 1972, 1971, 1978, 1934, 1976, 1967, 1963, 1972,
                        1982, 1976, 4234, 4231, 4227, 4240, 4273, 4234, 4227, 4233, 4231, 4312, 4290};

                // Posts a stop command event instead of calling handleRecordStop, so stopping on a
                // shake goes through whatever subscriber handles RcmdStopEvent.
                @Override
                public void hearShake() {
                        Log.d(decodeString(0, 16, 2013), decodeString(16, 27, 4322));
                        EventBus.getDefault().post(RcmdStopEvent.newInstance());
                }

                // Same XOR scheme as the outer decodeString, but reading this listener's own
                // array.
                private String decodeString(int start, int end, int key) {
                        char[] chars = new char[end - start];
                        for (int index = 0; index < end - start; index++) {
                                chars[index] = (char) (ENCODED_STRINGS[start + index] ^ key);
                        }
                        return new String(chars);
                }
        });

        /**
         * 服务绑定
         */
        private ServiceConnection mFloatServiceConnection = new ServiceConnection() {
                // Marks the FloatingService binding as live; this flag, not isFloatServiceBound,
                // is what keeps startRecording from binding again.
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                        isBinderConnection = true;
                }

                // Called when the connection to FloatingService is lost; clearing the flag lets
                // the next startRecording call bindService again.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                        isBinderConnection = false;
                }
        };

        /**
         * 通知按钮广播接收
         */
        private BroadcastReceiver receiver = new BroadcastReceiver() {
                // The receiver has its own table and decodeString, shadowing the outer ones; every
                // slice in onReceive indexes this array.
                private final short[] ENCODED_STRINGS = {20556, 20571, 20573, 20571, 20567, 20552, 20571, 20556, 20577, 20575, 20573, 20554,
                        20567, 20561, 20560, 31103, 31089, 31085, 31051, 31089, 31074, 31089, 31098, 31072, 31713, 31727, 31718,
                        31709, 31728, 31719, 31713, 31725, 31728, 31718, 31709, 31729, 31734, 31725, 31730, 25508, 25514, 25507,
                        25496, 25525, 25506, 25508, 25512, 25525, 25507, 25496, 25525, 25506, 25524, 25522, 25514, 25506, 32608,
                        32622, 32615, 32604, 32625, 32614, 32608, 32620, 32625, 32615, 32604, 32624, 32608, 32625, 32614, 32614,
                        32621, 32624, 32619, 32620, 32631, 31619, 31629, 31620, 31679, 31634, 31621, 31619, 31631, 31634, 31620,
                        31679, 31635, 31636, 31617, 31634, 31636, 28245, 28251, 28242, 28265, 28228, 28243, 28245, 28249, 28228,
                        28242, 28265, 28230, 28247, 28227, 28229, 28243};

                // Turns a notification button broadcast into an EventBus command event: the action
                // is checked against one decoded string, then a string extra selects which Rcmd
                // event to post. An extra that matches none of the five strings posts nothing.
                @Override
                public void onReceive(Context context, Intent intent) {
                        //通知栏消息发出，然后执行对应broadcast
                        if (intent.getAction().equals(decodeString(0, 15, 20542))) {
                                String method = intent.getStringExtra(decodeString(15, 24, 30996));
                                if (method.equals(decodeString(77, 93, 31712))) {
                                        EventBus.getDefault().post(RcmdStartEvent.newInstance());
                                } else if (method.equals(decodeString(93, 109, 28214))) {
                                        EventBus.getDefault().post(RcmdPauseEvent.newInstance());
                                } else if (method.equals(decodeString(39, 56, 25543))) {
                                        EventBus.getDefault().post(RcmdResumeEvent.newInstance());
                                } else if (method.equals(decodeString(56, 77, 32515))) {
                                        EventBus.getDefault().post(RcmdScreenshotEvent.newInstance());
                                        // Only the screenshot branch collapses the status bar
                                        // here; for the other commands the recorder callbacks
                                        // collapse it in onReadyCallback, onStartCallback and
                                        // onStopCallback.
                                        StatusBarUtil.collapseStatusBar(BaseApp.Companion.getContext());
                                } else if (method.equals(decodeString(24, 39, 31618))) {
                                        EventBus.getDefault().post(RcmdStopEvent.newInstance());
                                }
                        }
                }

                private String decodeString(int start, int end, int key) {
                        char[] chars = new char[end - start];
                        for (int index = 0; index < end - start; index++) {
                                chars[index] = (char) (ENCODED_STRINGS[start + index] ^ key);
                        }
                        return new String(chars);
                }
        };

        /**
         * Reads the recorder singleton's state, so callers can check it without holding a service
         * instance.
         */
        public static ScreenRecorderManage.RecordingState getRecordingState() {
                return ScreenRecorderManage.Companion.getInstance().recordStatus();
        }

        /**
         * Starts this service with an explicit Intent carrying the given action. The projection
         * data and code are attached only when both pass ObjectUtils.isNotEmpty, so passing null
         * for either sends the action alone, and handleRecordStart or handleScreenShot then falls
         * back to the stored result or the permission screen.
         */
        public static void actionStart(Context context, String action, Intent data, Integer resultCode) {
                Intent intent = new Intent(context, RecordingService.class);
                intent.setAction(action);
                if (ObjectUtils.isNotEmpty(data) && ObjectUtils.isNotEmpty(resultCode)) {
                        // These extra keys must decode to the same text that handleRecordStart and
                        // handleScreenShot read, or the result is not found and the permission
                        // screen opens again.
                        intent.putExtra(decodeString(19, 30, -9755), data);
                        intent.putExtra(decodeString(30, 41, -6337), resultCode);
                }
                // Uses startService, not startForegroundService; the service calls startForeground
                // itself from init once the notification is built.
                context.startService(intent);
        }

        /**
         * Returns null, so binding to this service yields no binder; commands reach it through
         * onStartCommand intents.
         */
        @Override
        public IBinder onBind(Intent intent) {
                return null;
        }

        @Override
        public void onCreate() {
                super.onCreate();
                Log.d(decodeString(926, 942, 24972), decodeString(942, 952, 21352));
                // onCreate runs once per instance and before any onStartCommand, so the callbacks,
                // receiver and foreground notification exist before the first action is handled.
                init();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                Log.d(decodeString(979, 995, -1299), decodeString(995, 1011, -4355));
                // The action is handled synchronously on the main thread; the return value is
                // Service's default, under which a restart by the system can deliver a null
                // intent, and handleIntent ignores that.
                handleIntent(intent);
                return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
                super.onDestroy();
                // The decoded string serves both as the log tag and as the key passed to
                // removeRecordStatusCallBack below.
                String callbackKey = decodeString(952, 968, -23030);
                Log.d(callbackKey, decodeString(968, 979, -21396));
                NotificationUtil.INSTANCE.deleteNotification();
                // The receiver was registered in init, which onCreate always runs, so there is a
                // registration to undo here.
                unregisterReceiver(receiver);
                // unbindService on a connection that was never bound throws
                // IllegalArgumentException, hence the check of the flag set when bindService
                // succeeded.
                if (isFloatServiceBound) unbindService(mFloatServiceConnection);
                mScreenRecorderManage.removeRecordStatusCallBack(callbackKey);
                // A session that is still PAUSED or RECORDING when the service dies is stopped
                // here; READY and STOPPED are left alone. This stop comes before
                // mMediaProjection.stop, which ends the projection the recorder was given.
                if (mScreenRecorderManage.recordStatus() == ScreenRecorderManage.RecordingState.PAUSED ||
                        mScreenRecorderManage.recordStatus() == ScreenRecorderManage.RecordingState.RECORDING) {
                        mScreenRecorderManage.stopRecording();
                }
                FloatCamera.INSTANCE.hide();

                // 回收事件源头, 销毁时回收
                if (ObjectUtils.isNotEmpty(mMediaProjection)) {
                        mMediaProjection.stop();
                }
        }

        /**
         * 初始化操作
         */
        private void init() {
                // The recorder singleton must be initialised before the callback is added and
                // before any startRecording reaches it.
                mScreenRecorderManage.init(BaseApp.Companion.getContext());
                // 录屏执行过程中所有操作的回调
                mScreenRecorderManage.addRecordStatusCallBack(decodeString(674, 690, 16472), new RecordBack.RecordStatusCallbacks() {
                        // Own table and decodeString for this callback object; the log tags and
                        // messages below are slices of this array.
                        private final short[] ENCODED_STRINGS = {-16864, -16873, -16879, -16867, -16896, -16874, -16833, -16877, -16868, -16877,
                                -16875, -16873, -16896, -16814, -16867, -16868, -16841, -16896, -16896, -16867, -16896, -16824,
                                -16814, -32323, -32374, -32372, -32384, -32355, -32373, -32378, -32383, -32376, -32324, -32374,
                                -32355, -32359, -32378, -32372, -32374, -101, -3336, -3297, -10799, 13783, 11041, -24332, -24338,
                                -17930, -17983, -17977, -17973, -17962, -17984, -17971, -17974, -17981, -17929, -17983, -17962,
                                -17966, -17971, -17977, -17983, -16896, -16841, -16847, -16835, -16864, -16842, -16865, -16845,
                                -16836, -16845, -16843, -16841, -16864, -16782, -16835, -16836, -16896, -16841, -16845, -16842,
                                -16853, -16792, -16782, 18396, 18411, 18413, 18401, 18428, 18410, 18407, 18400, 18409, 18397, 18411,
                                18428, 18424, 18407, 18413, 18411, 22328, 22287, 22281, 22277, 22296, 22286, 22311, 22283, 22276,
                                22283, 22285, 22287, 22296, 22346, 22277, 22276, 22328, 22287, 22281, 22277, 22296, 22286, 22330,
                                22283, 22303, 22297, 22287, 22352, 22346, 31380, 31395, 31397, 31401, 31412, 31394, 31407, 31400,
                                31393, 31381, 31395, 31412, 31408, 31407, 31397, 31395, 28322, 28309, 28307, 28319, 28290, 28308,
                                28349, 28305, 28318, 28305, 28311, 28309, 28290, 28368, 28319, 28318, 28322, 28309, 28307, 28319,
                                28290, 28308, 28322, 28309, 28291, 28293, 28317, 28309, 28362, 28368, -4073, -4064, -4058, -4054,
                                -4041, -4063, -4052, -4053, -4062, -4074, -4064, -4041, -4045, -4052, -4058, -4064, -3205, -3252,
                                -3254, -3258, -3237, -3251, -3228, -3256, -3257, -3256, -3250, -3252, -3237, -3319, -3258, -3257,
                                -3205, -3252, -3254, -3258, -3237, -3251, -3206, -3235, -3256, -3237, -3235, -3309, -3319, -17777,
                                -17736, -17730, -17742, -17745, -17735, -17740, -17741, -17734, -17778, -17736, -17745, -17749,
                                -17740, -17730, -17736, -20123, -20142, -20140, -20136, -20155, -20141, -20102, -20138, -20135,
                                -20138, -20144, -20142, -20155, -20201, -20136, -20135, -20123, -20142, -20140, -20136, -20155,
                                -20141, -20124, -20157, -20136, -20153, -20211, -20201};

                        // The READY event goes out first, then onReadyCallback updates the
                        // notification label and, when the front camera preference is on,
                        // initialises the floating camera that onStartCallback later shows.
                        @Override
                        public void onReady() {
                                Log.d(decodeString(47, 63, -18012), decodeString(63, 86, -16814));
                                /* 录屏权限获取成功，准备就绪 */
                                EventBus.getDefault().post(RecordReadyEvent.newInstance(ScreenRecorderManage.RecordingState.READY));
                                onReadyCallback();
                        }

                        // Posts RECORDING and switches the notification into its active layout
                        // with an enabled stop button.
                        @Override
                        public void onRecordStart() {
                                Log.d(decodeString(177, 193, -4027), decodeString(193, 222, -3287));
                                /* 开始录屏 */
                                EventBus.getDefault().post(RecordStartEvent.newInstance(ScreenRecorderManage.RecordingState.RECORDING));
                                onStartCallback();
                        }

                        // Posts PAUSED and swaps the pause slot of the notification to its play
                        // icon and another command.
                        @Override
                        public void onRecordPause() {
                                Log.d(decodeString(86, 102, 18318), decodeString(102, 131, 22378));
                                /* 暂停录屏 */
                                EventBus.getDefault().post(RecordPauseEvent.newInstance(ScreenRecorderManage.RecordingState.PAUSED));
                                onPauseCallback();
                        }

                        // Resume posts RECORDING again, the same state as start, and puts the
                        // pause icon and command back.
                        @Override
                        public void onRecordResume() {
                                Log.d(decodeString(131, 147, 31430), decodeString(147, 177, 28400));
                                /* 继续录屏 */
                                EventBus.getDefault().post(RecordResumeEvent.newInstance(ScreenRecorderManage.RecordingState.RECORDING));
                                onResumeCallback();
                        }

                        // Listeners first get STOPPED, then an empty time string that clears any
                        // time display, then a request to reload the video list; after that the
                        // new file is indexed, PreviewAct opens for mScreenRecorderFilePath, and
                        // the notification returns to idle.
                        @Override
                        public void onRecordStop() {
                                Log.d(decodeString(222, 238, -17699), decodeString(238, 266, -20169));
                                /* 结束录屏 */
                                EventBus.getDefault().post(RecordStopEvent.newInstance(ScreenRecorderManage.RecordingState.STOPPED));
                                EventBus.getDefault().post(RecordTimeEvent.newInstance(""));
                                EventBus.getDefault().post(GetVideoListEvent.newInstance());
                                // Indexing makes the finished file visible to media queries, which
                                // the video list reload depends on.
                                AVFileUtil.INSTANCE.indexFile(BaseApp.Companion.getContext(), mScreenRecorderFilePath); //更新媒体库
                                navToPreview(false);
                                onStopCallback();
                        }

                        // Called repeatedly while recording with the recorder's time text; each
                        // call both posts an event and re-posts the notification.
                        @Override
                        public void onRecordTime(String time) {
                                EventBus.getDefault().post(RecordTimeEvent.newInstance(time));
                                onTimeCallback(time);
                        }

                        // An error ends the session for the UI: listeners get STOPPED through
                        // RecordErrorEvent, the time is cleared, a short toast shows the message,
                        // and the notification goes back to idle. Unlike onRecordStop, no file is
                        // indexed and no preview opens.
                        @Override
                        public void onError(Exception e) {
                                Log.d(decodeString(23, 39, -32273), decodeString(0, 23, -16782) + e.getLocalizedMessage());
                                EventBus.getDefault().post(RecordErrorEvent.newInstance(ScreenRecorderManage.RecordingState.STOPPED));
                                EventBus.getDefault().post(RecordTimeEvent.newInstance(""));
                                ToastUtils.showShort(decodeString(39, 47, -24370) + e.getLocalizedMessage());
                                onStopCallback();
                        }

                        private String decodeString(int start, int end, int key) {
                                char[] chars = new char[end - start];
                                for (int index = 0; index < end - start; index++) {
                                        chars[index] = (char) (ENCODED_STRINGS[start + index] ^ key);
                                }
                                return new String(chars);
                        }
                });

                // The screenshot singleton gets a listener that runs after each capture made
                // through startScreenshot.
                ScreenshotManage.Companion.getInstance().init(BaseApp.Companion.getContext(), new ScreenshotManage.OnShotListener() {
                        // This listener's own table; its decodeString shadows the outer one.
                        private final short[] ENCODED_STRINGS = {-30547, -30553, -30556, -30550, -30529, -30572, -30551, -30550, -30553, -30553,
                                -30572, -30536, -30557, -30556, -30532, -28932, -28938, -28939, -28933, -28946, -28987, -28936,
                                -28933, -28938, -28938, -28987, -28942, -28941, -28930, -28929};

                        @Override
                        public void onScreenshotFinish() {
                                // The image is indexed first so the image list reload posted next
                                // can find it.
                                AVFileUtil.INSTANCE.indexFile(BaseApp.Companion.getContext(), mScreenshotFilePath); //更新媒体库
                                EventBus.getDefault().post(GetImgListEvent.newInstance());//发送获取图片列表
                                boolean showBtn = SPManager.INSTANCE.showFloatButton();
                                // Restarts FloatingService with one of two actions chosen by the
                                // float-button preference; startScreenshot had already sent it a
                                // different action before the capture.
                                FloatingService.actionStart(RecordingService.this, showBtn ? decodeString(0, 15, -30517) : decodeString(15, 30, -29030));
                        }

                        private String decodeString(int start, int end, int key) {
                                char[] chars = new char[end - start];
                                for (int index = 0; index < end - start; index++) {
                                        chars[index] = (char) (ENCODED_STRINGS[start + index] ^ key);
                                }
                                return new String(chars);
                        }
                });

                //注册录屏广播
                IntentFilter intentFilter = new IntentFilter();
                // The filter holds a single action; onReceive checks the action again before
                // reading the extra.
                intentFilter.addAction(decodeString(690, 705, 25748));
                // Registered before the notification is posted, so the buttons have a receiver as
                // soon as they appear.
                // androidx.core 1.5 (the newest whose resources link here) has no
                // ContextCompat.registerReceiver with flags: the platform call does the same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // RECEIVER_NOT_EXPORTED on API 33 and up stops other apps from sending to
                        // it; the button PendingIntents still reach it because getPendingIntent
                        // limits them to this package.
                        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                        // Before API 33 the receiver is registered without export flags.
                        registerReceiver(receiver, intentFilter);
                }
                // createNotification also assigns mNotification; the state callbacks later re-post
                // this same object under NOTIFICATION_ID.
                mNotification = createNotification(); //通知栏
                startForeground(NOTIFICATION_ID, mNotification); //前台服务
        }

        /**
         * 通知栏
         */
        private Notification createNotification() {
                // One decoded string is the channel id, the channel name and the builder's channel
                // id, so the three always agree.
                String name = decodeString(41, 55, -2052);
                // Channels exist only from API 26; on older versions NotificationCompat ignores
                // the channel id passed to the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // IMPORTANCE_LOW posts without sound; sound and vibration are cleared on
                        // the channel as well.
                        NotificationChannel notificationChannel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_LOW);
                        notificationChannel.enableLights(false); //不开启指示灯
                        notificationChannel.setLightColor(Color.RED); //指示灯颜色
                        notificationChannel.setShowBadge(true); //是否在久按桌面图标时显示此渠道的通知
                        // VISIBILITY_SECRET on both the channel and the notification keeps it off
                        // a secure lock screen.
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                        notificationChannel.setSound(null, null);
                        notificationChannel.setVibrationPattern(null);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(decodeString(55, 67, -3349));
                        notificationManager.createNotificationChannel(notificationChannel);
                }

                // The initial layout is the idle one: status icon gone, stop icon greyed and time
                // text in the disabled colour. onStopCallback restores the same state after each
                // session.
                mRemoteViews = new RemoteViews(getPackageName(), R.layout.remote_view_record);
                // 通知栏点击事件
                mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, decodeString(67, 83, -4104)));
                // The screenshot button is wired once here and is not changed by any state
                // callback.
                mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_screenshot, getPendingIntent(this, decodeString(83, 104, -15108)));
                mRemoteViews.setViewVisibility(R.id.iv_rvr_icon, View.GONE); // 默认状态图标隐藏
                mRemoteViews.setImageViewResource(R.id.iv_rvr_stop, R.mipmap.ic_stop_disabled); // 停止图标 默认icon变灰
                // The stop button gets a PendingIntent even while greyed, so a tap in the idle
                // state still sends a broadcast.
                mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_stop, getPendingIntent(this, decodeString(104, 120, -2844)));
                mRemoteViews.setTextColor(R.id.tv_rvr_time, ColorUtils.getColor(R.color.remote_view_record_tv_color_disabled));
                // Placeholder time text shown until the first onRecordTime tick.
                mRemoteViews.setTextViewText(R.id.tv_rvr_time, decodeString(120, 125, -2842));
                // setOngoing keeps the notification from being swiped away while the service runs.
                mNotification = new NotificationCompat.Builder(this, name)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setSmallIcon(R.mipmap.ic_recorder_app_icon)
                        .setTicker("")
                        .setVibrate(null)
                        .setOngoing(true) // 设置为true，表示它为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                        .setCustomContentView(mRemoteViews)
                        .build();
                return mNotification;
        }

        /**
         * PendingIntent 点击响应
         */
        private PendingIntent getPendingIntent(Context context, String action) {
                // Builds a broadcast Intent limited to this package, with the button command in a
                // Bundle extra, and picks a request code by command. PendingIntent identity
                // ignores extras, so without distinct request codes all buttons would share one
                // PendingIntent and FLAG_UPDATE_CURRENT would overwrite every button's command
                // with the last one set. An action matching none of the five strings returns null.
                Intent intent = new Intent();
                intent.setAction(decodeString(192, 207, -16400));
                intent.setPackage(context.getPackageName());
                Bundle bundle = new Bundle();
                bundle.putString(decodeString(207, 216, -17784), action);
                intent.putExtras(bundle);
                PendingIntent pendingIntent = null;
                if (action.equals(decodeString(269, 285, -31508))) {
                        pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (action.equals(decodeString(216, 231, -16630))) {
                        pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (action.equals(decodeString(285, 301, -26815))) {
                        pendingIntent = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (action.equals(decodeString(231, 248, -17965))) {
                        pendingIntent = PendingIntent.getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (action.equals(decodeString(248, 269, -26402))) {
                        pendingIntent = PendingIntent.getBroadcast(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                return pendingIntent;
        }

        /*录制 通知视图*/
        private void onTimeCallback(String time) {
                // Runs on every recorder tick: only the time text changes, then the whole
                // notification is re-posted.
                mRemoteViews.setTextViewText(R.id.tv_rvr_time, time);
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mNotification);
        }

        /**
         * Sets the pause slot's label for the ready state, re-posts and collapses the shade; the
         * floating camera is only initialised here, not shown.
         */
        private void onReadyCallback() {
                mRemoteViews.setTextViewText(R.id.tv_rvr_pause, decodeString(724, 728, -6993));
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mNotification);
                StatusBarUtil.collapseStatusBar(BaseApp.Companion.getContext());
                // 初始化前置摄像头
                if (SPManager.INSTANCE.frontCamera()) {
                        FloatCamera.INSTANCE.init(this);
                }
        }

        /**
         * Switches to the active layout: stop becomes enabled with a fresh PendingIntent, the
         * pause slot gets its pause icon, label and PendingIntent, the time text turns black and
         * visible, and the status icon shows.
         */
        private void onStartCallback() {
                mRemoteViews.setImageViewResource(R.id.iv_rvr_stop, R.mipmap.ic_stop);
                mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_stop, getPendingIntent(this, decodeString(746, 761, -21244)));
                mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, decodeString(761, 777, -16443)));
                mRemoteViews.setImageViewResource(R.id.iv_rvr_pause, R.mipmap.ic_pause);
                mRemoteViews.setTextViewText(R.id.tv_rvr_pause, decodeString(777, 779, -22412));
                mRemoteViews.setTextColor(R.id.tv_rvr_time, getResources().getColor(R.color.black));
                mRemoteViews.setViewVisibility(R.id.tv_rvr_time, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.iv_rvr_icon, View.VISIBLE);
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mNotification);
                StatusBarUtil.collapseStatusBar(BaseApp.Companion.getContext());
                // The camera is shown only when the same front-camera preference that
                // onReadyCallback checked is on.
                boolean isShowCamera = SPManager.INSTANCE.frontCamera();
                if (isShowCamera) {
                        Log.d(decodeString(808, 824, -16771), decodeString(779, 808, -20279) + isShowCamera);
                        FloatCamera.INSTANCE.show();
                }
        }

        /**
         * Points the pause slot at a different command and shows the play icon, so the same button
         * sends a different command while paused.
         */
        private void onPauseCallback() {
                mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, decodeString(705, 722, 7259)));
                mRemoteViews.setImageViewResource(R.id.iv_rvr_pause, R.mipmap.ic_play_noti);
                mRemoteViews.setTextViewText(R.id.tv_rvr_pause, decodeString(722, 724, 12915));
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mNotification);
        }

        /**
         * Reverses onPauseCallback: the pause slot gets its pause icon, label and command back.
         */
        private void onResumeCallback() {
                mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, decodeString(728, 744, 25409)));
                mRemoteViews.setImageViewResource(R.id.iv_rvr_pause, R.mipmap.ic_pause);
                mRemoteViews.setTextViewText(R.id.tv_rvr_pause, decodeString(744, 746, 29826));
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mNotification);
        }

        /**
         * Restores the idle layout that createNotification built, except that the pause slot's
         * label comes from a string resource; it also collapses the shade and hides the floating
         * camera.
         */
        private void onStopCallback() {
                mRemoteViews.setTextViewText(R.id.tv_rvr_time, decodeString(824, 829, -3184));
                mRemoteViews.setTextColor(R.id.tv_rvr_time, ColorUtils.getColor(R.color.remote_view_record_tv_color_disabled));
                mRemoteViews.setViewVisibility(R.id.iv_rvr_icon, View.GONE);
                mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, decodeString(829, 845, -11791)));
                mRemoteViews.setImageViewResource(R.id.iv_rvr_pause, R.mipmap.ic_play_noti);
                mRemoteViews.setTextViewText(R.id.tv_rvr_pause, getResources().getString(R.string.remote_view_record_start));
                mRemoteViews.setImageViewResource(R.id.iv_rvr_stop, R.mipmap.ic_stop_disabled);
                mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_stop, getPendingIntent(this, decodeString(845, 861, -2077)));
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mNotification);
                StatusBarUtil.collapseStatusBar(BaseApp.Companion.getContext());
                FloatCamera.INSTANCE.hide();
        }

        /**
         * 处理Intent
         */
        private void handleIntent(Intent intent) {
                // ObjectUtils.isEmpty covers a null intent, as on a restart by the system, and a
                // null or empty action; in both cases nothing happens.
                if (ObjectUtils.isEmpty(intent) || ObjectUtils.isEmpty(intent.getAction())) {
                        return;
                }
                String action = intent.getAction();
                // Each branch decodes its comparison string on every call; an action matching none
                // of the five is ignored.
                if (action.equals(decodeString(396, 426, 23278))) {
                        handleRecordStart(intent); // 开始录屏
                } else if (action.equals(decodeString(301, 330, 21791))) {
                        handleRecordStop(); // 结束录屏
                } else if (action.equals(decodeString(426, 456, 20132))) {
                        handleRecordPause(); // 暂停录屏
                } else if (action.equals(decodeString(330, 361, 30332))) {
                        handleRecordResume(); // 继续录屏
                } else if (action.equals(decodeString(361, 396, 18101))) {
                        handleScreenShot(intent); // 截图
                }
        }

        /**
         * 处理录屏开始时操作，判断是否已有授权结果
         */
        private void handleRecordStart(Intent intent) {
                Log.d(decodeString(527, 543, -7564), decodeString(543, 562, -6782));
                // The projection result is taken from the intent only while none is stored; once
                // stored, extras in later intents are ignored and the old result is reused.
                if (ObjectUtils.isEmpty(mResultIntent)) {
                        if (intent.getParcelableExtra(decodeString(562, 573, -12845)) != null) {
                                mResultIntent = intent.getParcelableExtra(decodeString(562, 573, -12845));
                                // -1 is the fallback when the code extra is absent.
                                mResultCode = intent.getIntExtra(decodeString(573, 584, -8803), -1);
                                startRecording();
                        } else {
                                // With no stored result and none in the intent,
                                // CapturePermissionAct opens with false for a recording, and
                                // nothing is recorded by this call.
                                navToPermission(false);
                        }
                } else {
                        startRecording();
                }
        }

        /**
         * 处理录屏结束时操作
         */
        private void handleRecordStop() {
                Log.d(decodeString(584, 600, 1101), decodeString(600, 618, 5018));
                // Only asks the recorder to stop; the notification, events, indexing and preview
                // follow from its onRecordStop callback.
                mScreenRecorderManage.stopRecording();
        }

        /**
         * 处理录屏继续时操作
         */
        private void handleRecordResume() {
                Log.d(decodeString(491, 507, -21506), decodeString(507, 527, -19375));
                // The notification and the RECORDING event follow from onRecordResume, not from
                // this call.
                mScreenRecorderManage.resumeRecording();
        }

        /**
         * 处理录屏暂停时操作
         */
        private void handleRecordPause() {
                Log.d(decodeString(456, 472, 16360), decodeString(472, 491, 9011));
                // The notification and the PAUSED event follow from onRecordPause.
                mScreenRecorderManage.pauseRecording();
        }

        /**
         * 处理截图时操作
         */
        private void handleScreenShot(Intent intent) {
                Log.d(decodeString(618, 634, -23299), decodeString(634, 652, -19496));
                // Same flow as handleRecordStart, but the permission screen is opened with true so
                // it knows a screenshot was requested.
                if (ObjectUtils.isEmpty(mResultIntent)) {
                        if (intent.getParcelableExtra(decodeString(652, 663, -21978)) != null) {
                                mResultIntent = intent.getParcelableExtra(decodeString(652, 663, -21978));
                                mResultCode = intent.getIntExtra(decodeString(663, 674, -23853), -1);
                                startScreenshot();
                        } else {
                                navToPermission(true);
                        }
                } else {
                        startScreenshot();
                }
        }

        /**
         * 处理录屏
         */
        private void startRecording() {
                // BIND_WAIVE_PRIORITY keeps the binding from raising FloatingService's process
                // priority. The |= keeps isFloatServiceBound true once any bind has succeeded,
                // which is what onDestroy checks before unbinding.
                if (!isBinderConnection) {
                        isFloatServiceBound |= bindService(new Intent(this, FloatingService.class), mFloatServiceConnection, Context.BIND_WAIVE_PRIORITY);
                }

                AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH());
                Date date = Calendar.getInstance().getTime();
                String currentTime = mFormat.format(date);
                // The path is the record directory, the formatted current time and a fixed suffix;
                // two starts that format to the same time give the same path.
                mScreenRecorderFilePath = AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH() + currentTime + decodeString(861, 865, -31066);
                // The projection is created at most once while it is set; later recordings reuse
                // it.
                if (ObjectUtils.isEmpty(mMediaProjection)) {
                        mMediaProjection = getMediaProjection();
                }
                int countdown;
                String cd = SPManager.INSTANCE.countdown();
                // Three recognised strings map to 3, 5 or 10; a stored value matching none of them
                // gives 0.
                if (cd.equals(decodeString(865, 867, -20398))) {
                        countdown = 3;
                } else if (cd.equals(decodeString(867, 869, -22717))) {
                        countdown = 5;
                } else if (cd.equals(decodeString(869, 872, -16921))) {
                        countdown = 10;
                } else {
                        countdown = 0;
                }
                String rlt = SPManager.INSTANCE.recordResolution();
                // The second match and the fallback both give 0, so only the first string selects
                // 1; any other value yields 0.
                int resolution = rlt.equals(decodeString(872, 876, -17364)) ? 1 : rlt.equals(decodeString(876, 881, -23216)) ? 0 : 0;
                String rrt = SPManager.INSTANCE.recordOrientation();
                // The first match gives 0, the second 2, and anything else 1.
                int rotation = rrt.equals(decodeString(881, 883, -22170)) ? 0 : rrt.equals(decodeString(883, 885, -19128)) ? 2 : 1;
                String fst = SPManager.INSTANCE.frameSetting();
                // The four recognised strings give 0 to 3 in the order checked, and any other
                // value gives 4; for example a value equal to the third string gives 2.
                int frame = fst.equals(decodeString(885, 890, -17290)) ? 0 : fst.equals(decodeString(890, 895, -18739)) ? 1 : fst.equals(decodeString(895, 900, -18168)) ? 2 : fst.equals(decodeString(900, 907, -18918)) ? 3 : 4;
                boolean isRecordAudio = SPManager.INSTANCE.openMic();
                // All settings are read from SPManager on each start, so preference changes take
                // effect at the next recording.
                mScreenRecorderManage.startRecording(mScreenRecorderFilePath, countdown, resolution, rotation, frame, isRecordAudio, mMediaProjection);
        }

        /**
         * 处理截图
         */
        private void startScreenshot() {
                if (ObjectUtils.isEmpty(mMediaProjection)) {
                        // getMediaProjection assigns mMediaProjection itself, so its return value
                        // is not needed here.
                        getMediaProjection();
                }
                // FloatingService receives an action before the capture; onScreenshotFinish
                // restarts it with another action afterwards.
                FloatingService.actionStart(RecordingService.this, decodeString(907, 922, -26609));

                AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH());
                Date date = Calendar.getInstance().getTime();
                // Screenshot path: the image directory, the formatted current time and a fixed
                // suffix.
                mScreenshotFilePath = AVFileUtil.INSTANCE.getSCREEN_IMG_PATH() + mFormat.format(date) + decodeString(922, 926, -29313);
                //截图timer 1s后开始执行
                Handler mHandler = new Handler(Looper.getMainLooper());
                // The capture runs on the main looper 1000 ms later and reads mMediaProjection and
                // mScreenshotFilePath at that moment, so a second screenshot request within that
                // second changes the path the first capture writes to.
                mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                ScreenshotManage.Companion.getInstance().startScreenShot(mMediaProjection, mScreenshotFilePath);
                        }
                }, 1000);
        }

        /**
         * Asks MediaProjectionManager for a projection from the stored code and result Intent and
         * caches it in mMediaProjection; the log line prints both inputs.
         */
        private MediaProjection getMediaProjection() {
                Log.d(decodeString(160, 176, 22601), decodeString(125, 151, 21893) + mResultCode + decodeString(151, 160, 31343) + mResultIntent);
                mMediaProjection = ((MediaProjectionManager) getSystemService(decodeString(176, 192, 22024))).getMediaProjection(mResultCode, mResultIntent);
                return mMediaProjection;
        }

        /**
         * Chooses the screenshot or recording path by the flag and opens PreviewAct with it.
         */
        private void navToPreview(boolean isScreenshot) {
                String urlFrom = isScreenshot ? mScreenshotFilePath : mScreenRecorderFilePath;
                PreviewAct.actionStart(BaseApp.Companion.getContext(), isScreenshot, urlFrom);
        }

        /**
         * Opens the capture permission activity; the flag tells it whether a screenshot or a
         * recording was requested.
         */
        private void navToPermission(boolean isScreenshot) {
                CapturePermissionAct.actionStart(this, isScreenshot);
        }

        /**
         * Rebuilds a string from ENCODED_STRINGS over [start, end): each short is sign-extended,
         * XORed with key and cast to char, which keeps the low 16 bits. For instance a stored 100
         * with key 3 gives char 103, and decodeString(10, 14, k) returns four chars from indices
         * 10 to 13. An end below start throws NegativeArraySizeException; an end past the array
         * throws ArrayIndexOutOfBoundsException.
         */
        private static String decodeString(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                        chars[index] = (char) (ENCODED_STRINGS[start + index] ^ key);
                }
                return new String(chars);
        }

        /**
         * Binder that hands back the enclosing service instance; getService is package-private, so
         * only code in this package can call it.
         */
        public class RecordServiceBinder extends Binder {

                RecordingService getService() {
                        return RecordingService.this;
                }
        }
}
