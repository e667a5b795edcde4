/*
 * Sets up process-wide state when the application starts. attachBaseContext stores the base
 * Context in the static context field. onCreate then attaches a process lifecycle observer and
 * activity callbacks, pre-initializes analytics and SMHolder, and runs the full SDK init only if
 * SPManager.agreement() is true. Last, it writes default recording settings on first launch. The
 * activity callbacks keep lifecycleObserver.nowShowActivityName pointing at the most recently
 * created or resumed activity. The companion's isFullVideoIng flag is written by
 * FullVideoActivity.
 */
package com.pd.ScreenRecording.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import com.zenvivel.dtcommon.utils.ChannelMgr
import com.zenvivel.dtcommon.utils.PackageUtils
import com.zenvivel.switchmodel.SMHolder
import com.zenvivel.toutiaolibrary.TTManagerHolder
import com.zenvivel.umlibrary.UMPostUtils
import com.pd.ScreenRecording.lifecycle.ProcessLifecycleObserver
import com.pd.ScreenRecording.sp.SPManager
import com.pd.ScreenRecording.util.youmeng.UMUtils

class BaseApp : Application() {
    /**
     * Built lazily on first access, which is in initSplashProcessLife; the seven limitName ranges
     * run back to back from 0 to 125 and together cover the whole LIMIT_NAME_CODES array.
     */
    private val lifecycleObserver: ProcessLifecycleObserver by lazy {
        ProcessLifecycleObserver(this).apply {
            limitName =
                arrayOf(
                    decode(LIMIT_NAME_CODES, 0, 14, 18081),
                    decode(LIMIT_NAME_CODES, 14, 31, 25304),
                    decode(LIMIT_NAME_CODES, 31, 49, 25837),
                    decode(LIMIT_NAME_CODES, 49, 61, 16463),
                    decode(LIMIT_NAME_CODES, 61, 79, 21756),
                    decode(LIMIT_NAME_CODES, 79, 110, 19579),
                    decode(LIMIT_NAME_CODES, 110, 125, 19001)
                )
        }
    }

    /**
     * Called first in onCreate, so the observer and callbacks are registered before the first
     * activity is created.
     */
    private fun initSplashProcessLife() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private val codes = shortArrayOf(
                -19797, -19799, -19778, -19805, -19780, -19805, -19778, -19789, -23976, -23975,
                -23946, -23980, -23997, -23970, -23999, -23970, -23997, -23986, -23948, -23995, -23982, -23978,
                -23997, -23982, -23981, -28411, -28409, -28400, -28403, -28398, -28403, -28400, -28387, 23236,
                23238, 23249, 23244, 23251, 23244, 23249, 23260, 31427, 31425, 31446, 31435, 31444, 31435, 31446,
                31451, 30277, 30276, 30315, 30281, 30302, 30275, 30300, 30275, 30302, 30291, 30328, 30287, 30297,
                30303, 30279, 30287, 30286, -26158, -26160, -26169, -26150, -26171, -26150, -26169, -26166, -31677,
                -31655, -31656, -31617, -31656, -31667, -31656, -31671, 30727, 30725, 30738, 30735, 30736, 30735,
                30738, 30751, -11045, -11047, -11058, -11053, -11060, -11053, -11058, -11069
            )

            // Created and resumed both overwrite the name, so after returning to an earlier
            // activity, onActivityResumed sets the name back to it.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.e(decode(codes, 8, 25, -24009), activity.localClassName)
                lifecycleObserver.nowShowActivityName = activity.localClassName
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
                Log.e(decode(codes, 49, 66, 30250), activity.localClassName)
                lifecycleObserver.nowShowActivityName = activity.localClassName
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

        })
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Stores the base context, not the Application itself, and does so before onCreate runs,
        // so context is non-null from then on.
        context = base
    }

    override fun onCreate() {
        super.onCreate()
        initSplashProcessLife()

        // Analytics preInit and SMHolder init run on every launch, whether or not the agreement
        // has been accepted.
        UMPostUtils.preInit(this, ChannelMgr.getUmengKey(this), ChannelMgr.getUmengChannel(this))
        SMHolder.getInstance()
            .init(this, packageName, PackageUtils.getVersionCode(this), PackageUtils.getUmengChannel(this))

        // Without agreement, init is skipped here; it is public, so the full analytics and ad SDK
        // setup can run later.
        if (SPManager.agreement()) {
            init()
        }
        initSP()
    }

    fun init() {
        // The full analytics init takes a decoded string and the channel from UMUtils, whereas
        // preInit uses the key and channel from ChannelMgr.
        UMPostUtils.initAuto(this, decode(STRING_CODES, 24, 48, 17958), UMUtils.getUmengChannel(this))
        TTManagerHolder.doInit(this, decode(STRING_CODES, 48, 55, 29348), false,
                false, false, false, false, false)
    }

    fun initSP() {
        // When lastUseTime() is 0 or below, every default setting below is written; setLastUseTime
        // at the end marks that this has happened.
        if (SPManager.lastUseTime() > 0) {//第一次启动时，才执行这个
            return
        }
        SPManager.setShowFloatButton(false)
        SPManager.setRecordOrientation(decode(STRING_CODES, 55, 57, 20127))
        SPManager.setRecordResolution(decode(STRING_CODES, 57, 61, 19952))
        SPManager.setRecordCanvas(true)
        SPManager.setFrontCamera(false)
        SPManager.setOpenMic(true)
        SPManager.setFrameSetting(decode(STRING_CODES, 61, 68, 32248))
        SPManager.setMaxRecordTime(decode(STRING_CODES, 68, 71, 26633))
        SPManager.setCountdown(decode(STRING_CODES, 71, 73, 19429))
        SPManager.setScreenOffRecord(false)
        SPManager.setShakeStopRecord(false)
        // Written after all other defaults, so a launch that fails partway leaves lastUseTime
        // unset and the next launch writes the defaults again.
        SPManager.setLastUseTime(System.currentTimeMillis())
    }


    companion object {
        /**
         * Set and cleared only by FullVideoActivity; it reads true while that activity is alive.
         */
        var isFullVideoIng = false
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null

        private val STRING_CODES = shortArrayOf(
            14989, 14990, 15004, 14986, 26053, 26055, 26070, 26103, 26063, 26055, 26060, 26053,
            26081, 26058, 26051, 26060, 26060, 26055, 26062, 25994, 25996, 25996, 25996, 25995, 17939, 17984, 17988,
            17941, 17950, 17986, 17950, 17938, 17937, 17941, 17937, 17938, 17951, 17989, 17940, 17938, 17984, 17986,
            17951, 17988, 17941, 17941, 17987, 17938, 29329, 29333, 29334, 29335, 29340, 29333, 29341, -12427, 7223,
            19911, 19906, 19904, 19840, 32203, 32200, 32158, 32136, 32139, 8962, -2474, 9732, -423, 14911, 6806, -8696,
            22026, 22024, 22041, 22072, 22016, 22024, 22019, 22026, 22054, 22024, 22036, 22085, 22083, 22083, 22083,
            22084, 21893, 21895, 21910, 21943, 21903, 21895, 21900, 21893, 21921, 21898, 21891, 21900, 21900, 21895,
            21902, 21962, 21964, 21964, 21964, 21963, 28172, 28174, 28191, 28219, 28170, 28168, 28160, 28170, 28172,
            28174, 28197, 28170, 28166, 28174, 28227, 28229, 28229, 28229, 28226
        )

        private val LIMIT_NAME_CODES = shortArrayOf(
            18162, 18129, 18125, 18112, 18130, 18121, 18144, 18114, 18133, 18120, 18135,
            18120, 18133, 18136, 25246, 25261, 25268, 25268, 25230, 25265, 25276, 25277, 25271, 25241, 25275,
            25260, 25265, 25262, 25265, 25260, 25249, 25785, 25785, 25769, 25736, 25729, 25736, 25738, 25740,
            25753, 25736, 25772, 25742, 25753, 25732, 25755, 25732, 25753, 25748, 16411, 16411, 16387, 16415,
            16398, 16428, 16443, 16422, 16441, 16422, 16443, 16438, 21676, 21651, 21646, 21640, 21646, 21661,
            21653, 21640, 21693, 21688, 21693, 21663, 21640, 21653, 21642, 21653, 21640, 21637, 19496, 19471,
            19470, 19481, 19492, 19496, 19471, 19482, 19477, 19487, 19482, 19465, 19487, 19492, 19499, 19476,
            19465, 19471, 19465, 19482, 19474, 19471, 19492, 19514, 19480, 19471, 19474, 19469, 19474, 19471,
            19458, 19054, 19041, 19068, 19031, 19021, 19019, 19008, 19064, 19034, 19021, 19024, 19023, 19024,
            19021, 19008
        )

        // Strings are stored XOR-encoded; each range is decoded with its own key.
        private fun decode(codes: ShortArray, start: Int, end: Int, key: Int): String {
            // With start 14 and end 31, for example, it reads 17 elements, codes[14] through
            // codes[30], and XORs each one with the same key.
            val chars = CharArray(end - start)
            for (index in 0 until end - start) {
                chars[index] = (codes[start + index].toInt() xor key).toChar()
            }
            return String(chars)
        }
    }
}
