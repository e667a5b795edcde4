/*
 * Shows a full-screen video ad behind a loading dialog and then closes itself. onCreate shows the
 * dialog, sets the shared BaseApp.isFullVideoIng flag and starts a TT_FullVideo load for one
 * position id. From then on the listener drives the activity: it dismisses the dialog when the ad
 * appears, shows the cached ad only while the activity is resumed, and finishes on close, on error
 * or when caching completes in the background. onResume and onPause toggle isShow for that check,
 * and onDestroy clears the flag and removes any dialog still up.
 */
package com.pd.ScreenRecording

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import api.fullvideo.FullVideo_API_TT

import com.zenvivel.toutiaolibrary.TT_FullVideo
import com.zenvivel.umlibrary.UMPostUtils
import com.pd.ScreenRecording.base.BaseApp
import com.pd.ScreenRecording.dialog.LoadingDialog

class FullVideoActivity : AppCompatActivity() {
    var loadingDialog: LoadingDialog? = null

    private var tt: TT_FullVideo? = null

    /**
     * True only between onResume and onPause; onFullScreenVideoCachedReady reads it to choose
     * between showing the ad and quitting.
     */
    private var isShow = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The dialog stays up until onObShow, onError or onDestroy dismisses it.
        loadingDialog = LoadingDialog(this, decode(ACTIVITY_CODES, 9, 23, 32466))
        loadingDialog?.show()
        // Set before the load begins and cleared only in onDestroy, so any reader of
        // BaseApp.isFullVideoIng sees true for this activity's whole life.
        BaseApp.isFullVideoIng = true
        showFullScreenPlanOrigin()
    }

    private fun showFullScreenPlanOrigin() {
        showInteraction(decode(ACTIVITY_CODES, 0, 9, -27401))
    }

    private fun showInteraction(posid: String) {
        // Kept in tt so the cached-ready callback can call show on the same instance that did the
        // loading.
        tt = TT_FullVideo()
        tt?.LoadTTFullVideo(this, posid, 1, object : FullVideo_API_TT.TTFullVideoListener {
            // Encoded strings used by this listener; each use picks a range by start (inclusive),
            // end (exclusive) and its own key, so decode(codes, 62, 64, ...) yields a
            // two-character string.
            private val codes = shortArrayOf(
                -21561, -21553, -21543, -21543, -21557, -21555, -21553, -18004, -18002, -17985,
                -18038, -17989, -17989, -18009, -18014, -18008, -18006, -17985, -18014, -18012, -18011, -18040,
                -18012, -18011, -17985, -18002, -17997, -17985, -17949, -17947, -17947, -17947, -17950, -21639,
                -21654, -21645, -21645, -21652, -21636, -21651, -21638, -21638, -21647, -21696, -21636, -21641,
                -21634, -21649, -21642, -21647, -21640, -21696, -21649, -21654, -21645, -21645, -21639, -21634,
                -21642, -21645, -21638, -21637, -22113, -22113, -20074, -20059, -20036, -20036, -20090, -20039,
                -20044, -20043, -20033, -20075, -20062, -20062, -20033, -20062, 5881, 5883, 5866, 5855, 5870, 5870,
                5874, 5879, 5885, 5887, 5866, 5879, 5873, 5872, 5853, 5873, 5872, 5866, 5883, 5862, 5866, 5814,
                5808, 5808, 5808, 5815, 4354, 4369, 4360, 4360, 4375, 4359, 4374, 4353, 4353, 4362, 4411, 4359,
                4364, 4357, 4372, 4365, 4362, 4355, 4411, 4375, 4364, 4363, 4371, 24657, 24659, 24642, 24695, 24646,
                24646, 24666, 24671, 24661, 24663, 24642, 24671, 24665, 24664, 24693, 24665, 24664, 24642, 24659,
                24654, 24642, 24606, 24600, 24600, 24600, 24607, 24424, 24443, 24418, 24418, 24445, 24429, 24444,
                24427, 24427, 24416, 24401, 24429, 24422, 24431, 24446, 24423, 24416, 24425, 24401, 24429, 24418,
                24423, 24429, 24421, 19126, 19124, 19109, 19088, 19105, 19105, 19133, 19128, 19122, 19120, 19109,
                19128, 19134, 19135, 19090, 19134, 19135, 19109, 19124, 19113, 19109, 19193, 19199, 19199, 19199,
                19192, 26379, 26392, 26369, 26369, 26398, 26382, 26399, 26376, 26376, 26371, 26418, 26382, 26373,
                26380, 26397, 26372, 26371, 26378, 26418, 26398, 26374, 26372, 26397
            )

            override fun onObShow() {
                // Once the activity is finishing the dismiss is skipped, but the analytics event
                // below is posted either way.
                if (!isFinishing) {
                    loadingDialog?.let {
                        if (it.isShowing) {
                            loadingDialog?.dismiss()
                        }
                    }

                }

                UMPostUtils.onEvent(applicationContext, decode(codes, 104, 127, 4452))
            }

            override fun onObVideoBarClick() {
                UMPostUtils.onEvent(applicationContext, decode(codes, 153, 177, 24334))
            }

            override fun onObClose() {
                finish()
            }

            override fun onVideoComplete() {

            }

            override fun onFullScreenVideoCachedReady() {
                // If caching completes while the activity is paused, it finishes instead of
                // waiting to show the ad on a later resume.
                if (isShow) {
                    tt?.show(this@FullVideoActivity)
                } else {
                    finish()
                }
            }

            override fun onSkippedVideo() {
                UMPostUtils.onEvent(applicationContext, decode(codes, 203, 226, 26477))
            }

            override fun onError(code: Int, message: String) {
                UMPostUtils.onEvent(applicationContext, decode(codes, 33, 62, -21729))
                // The log line is the SDK message, a decoded separator, then the numeric error
                // code.
                val log = message + decode(codes, 62, 64, -22094) + code
                Log.e(decode(codes, 64, 78, -20016), log)
                // finish is reached only if the dialog is still showing; after onObShow has
                // dismissed it, an error leaves the activity open.
                if (!isFinishing) {
                    loadingDialog?.let {
                        if (it.isShowing) {
                            loadingDialog?.dismiss()
                            finish()
                        }
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        isShow = true
        UMPostUtils.onActivityResume(this)
    }

    override fun onPause() {
        super.onPause()
        isShow = false
        UMPostUtils.onActivityPause(this)
    }

    /**
     * Every path that closes this activity goes through here, so none of them plays an exit
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }


    override fun onDestroy() {
        // Covers the case where neither onObShow nor onError dismissed the dialog before the
        // activity is destroyed.
        loadingDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        super.onDestroy()
        BaseApp.isFullVideoIng = false
    }

    private companion object {
        private val ACTIVITY_CODES = shortArrayOf(
            -27442, -27453, -27456, -27449, -27450, -27452, -27455, -27452, -27453, -2284, -6589,
            5553, 10746, 11378, -3665, 12543, 32510, -2779, 1247, 1435, 32508, 32508, 32508
        )

        // Strings are stored XOR-encoded; each range is decoded with its own key.
        private fun decode(codes: ShortArray, start: Int, end: Int, key: Int): String {
            // The result has end - start characters; with start 9 and end 23 it reads codes[9] to
            // codes[22] and returns 14 characters, each the low 16 bits of code XOR key.
            val chars = CharArray(end - start)
            for (index in 0 until end - start) {
                chars[index] = (codes[start + index].toInt() xor key).toChar()
            }
            return String(chars)
        }
    }
}
