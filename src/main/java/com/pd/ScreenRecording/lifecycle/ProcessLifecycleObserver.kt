/*
 * Launches FullVideoActivity when the app comes back to the foreground after being away longer
 * than a configured number of seconds. onStop stamps lastTime, and every onStart after the first
 * runs check(). check() gives up while RecordingService reports an active recording, when the
 * global switch from ADVConstant is off, when the interval is not positive or not exceeded, or
 * when the last segment of nowShowActivityName is in limitName. Log texts, the name separator and
 * limitName are XOR-encoded slices of encodedStrings, decoded through decodeString.
 */
package com.pd.ScreenRecording.lifecycle

import android.content.Intent
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.blankj.utilcode.util.ServiceUtils
import com.pd.ScreenRecording.FullVideoActivity
import com.pd.ScreenRecording.base.BaseApp
import com.pd.ScreenRecording.services.recording_service.RecordingService
import com.pd.ScreenRecording.util.ADVConstant
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage

class ProcessLifecycleObserver : DefaultLifecycleObserver {
    val application: BaseApp
    /**
     * Millis at the last onStop; check() reads it only after an onStop has set it, because the
     * first onStart skips the check.
     */
    private var lastTime: Long = 0
    /**
     * Name of the activity on screen, assigned from outside this class; check() returns early when
     * it is null or empty and compares only the part after the last separator.
     */
    var nowShowActivityName: String? = null
    /**
     * True until the first onStart, so the initial start, which has no preceding stop, never
     * triggers the video.
     */
    private var isOnCreate = true
    /**
     * Activity names on which the full-screen video is suppressed, matched by exact equality with
     * the last segment.
     */
    var limitName =
        arrayOf(
            decodeString(11, 25, 8458)
        )
    /**
     * Threshold in whole seconds, refreshed from configuration on each check; 0 or below disables
     * the launch.
     */
    private var limitTime = 1

    constructor(application: BaseApp) {
        this.application = application
    }

    override fun onCreate(owner: LifecycleOwner) {
        Log.e(decodeString(31, 42, 25933), decodeString(42, 50, 21255))
    }

    override fun onStart(owner: LifecycleOwner) {
        if (isOnCreate) {
            isOnCreate = false
        } else {
            check()
        }
        Log.e(decodeString(102, 113, -28244), decodeString(113, 120, -27349))
    }


    override fun onResume(owner: LifecycleOwner) {
        Log.e(decodeString(78, 89, -27783), decodeString(89, 97, -31089))
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.e(decodeString(55, 66, -3205), decodeString(66, 73, -3963))
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.e(decodeString(125, 136, -26629), decodeString(136, 142, -31414))
        // Lets the next onStart measure how long the app stayed in the background.
        lastTime = System.currentTimeMillis()
    }

    /**
     * Each guard returns silently, and any exception from the service query, the configuration or
     * the launch is caught and only printed, so it never escapes the lifecycle callback.
     */
    private fun check() {
        try {
            // An active recording suppresses the video so it does not appear in the screen being
            // captured; the recording state is queried only when the service is running.
            if (ServiceUtils.isServiceRunning(RecordingService::class.java)) {
                if (RecordingService.getRecordingState() == ScreenRecorderManage.RecordingState.RECORDING) {
                    return
                }
            }
            //全局开关
            if (!ADVConstant.getFullVideoOpen(application)) {
                return
            }
            limitTime = ADVConstant.getHotIntervalTime(application)
            val cutntTime: Long = System.currentTimeMillis()
            // Whole seconds since the stop: 75 000 ms gives 75.
            val time: Long = (cutntTime - lastTime) / 1000
            // Division truncates, so with limitTime 60 an absence of 60 999 ms gives 60 and does
            // not qualify, while 61 000 ms gives 61 and does.
            if (time > limitTime && limitTime > 0) {
                if (nowShowActivityName == null || nowShowActivityName!!.length == 0) {
                    return
                }
                // Only the final segment is used: for segments A, B, C the name compared is C; a
                // string without the separator yields one element, the whole string.
                val activityNames: Array<String> = nowShowActivityName!!.split(decodeString(25, 26, -16303)).toTypedArray()
                var nowActivityName: String? = null
                if (activityNames.size > 0) {
                    nowActivityName = if (activityNames.size > 1) {
                        activityNames[activityNames.size - 1]
                    } else {
                        activityNames[0]
                    }
                }
                if (nowActivityName == null) {
                    return
                }
                var isExits = false
                for (name in limitName) {
                    if (nowActivityName == name) {
                        isExits = true
                        break
                    }
                }
                if (!isExits) {
                    val intent = Intent(application, FullVideoActivity::class.java)
                    // NEW_TASK is required because the start comes from the application context,
                    // not from an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    application.startActivity(intent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * XORs each value of encodedStrings[start, end) with keyToggle and keeps the low 16 bits
         * as a char; end is exclusive, end below start fails on a negative array size, and indices
         * past the array throw.
         */
        private fun decodeString(start: Int, end: Int, keyToggle: Int): String {
            val chars = CharArray(end - start)
            for (i in start until end) {
                chars[i - start] = (encodedStrings.get(i).toInt() xor keyToggle).toChar()
            }
            return String(chars)
        }

        /**
         * All encoded strings run together; every caller names its own slice and key, so inserting
         * or removing values shifts the ranges callers pass.
         */
        private val encodedStrings = shortArrayOf(
            6531,
            6546,
            6546,
            6542,
            6539,
            6529,
            6531,
            6550,
            6539,
            6541,
            6540,
            8537,
            8570,
            8550,
            8555,
            8569,
            8546,
            8523,
            8553,
            8574,
            8547,
            8572,
            8547,
            8574,
            8563,
            -16257,
            21710,
            21718,
            21711,
            21700,
            21715,
            25868,
            25917,
            25917,
            25858,
            25903,
            25918,
            25896,
            25919,
            25915,
            25896,
            25919,
            21352,
            21353,
            21316,
            21365,
            21346,
            21350,
            21363,
            21346,
            -6791,
            -6815,
            -6792,
            -6797,
            -6812,
            -3270,
            -3317,
            -3317,
            -3276,
            -3303,
            -3320,
            -3298,
            -3319,
            -3315,
            -3298,
            -3319,
            -3862,
            -3861,
            -3883,
            -3868,
            -3856,
            -3850,
            -3872,
            -32435,
            -32427,
            -32436,
            -32441,
            -32432,
            -27848,
            -27895,
            -27895,
            -27850,
            -27877,
            -27894,
            -27876,
            -27893,
            -27889,
            -27876,
            -27893,
            -31008,
            -31007,
            -31011,
            -30998,
            -30980,
            -30982,
            -31006,
            -30998,
            -26942,
            -26918,
            -26941,
            -26936,
            -26913,
            -28179,
            -28196,
            -28196,
            -28189,
            -28210,
            -28193,
            -28215,
            -28194,
            -28198,
            -28215,
            -28194,
            -27324,
            -27323,
            -27272,
            -27297,
            -27318,
            -27303,
            -27297,
            -29823,
            -29799,
            -29824,
            -29813,
            -29796,
            -26694,
            -26741,
            -26741,
            -26700,
            -26727,
            -26744,
            -26722,
            -26743,
            -26739,
            -26722,
            -26743,
            -31451,
            -31452,
            -31463,
            -31426,
            -31451,
            -31430,
            8025,
            7958,
            7936,
            7953,
            8008,
            8026,
            8027
        )
    }
}
