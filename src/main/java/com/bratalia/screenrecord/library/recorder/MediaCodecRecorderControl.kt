package com.bratalia.screenrecord.library.recorder

import android.media.projection.MediaProjection
import android.os.Handler

/**
 * 基于mediacodeC视频录制实现代码类
 */
class MediaCodecRecorderControl : RecordBack {
    private var mMediaProjection: MediaProjection? = null
    private var mCallbacks: RecordBack.RecordStatusCallbacks? = null
    private var mScreenRecorder: ScreenRecorder? = null
    /**
     * Set only by a successful setData and cleared by startRecord, stopRecord, release or a
     * reported recorder error, so getRecordStatus answers READY only in the gap between preparing
     * and starting.
     */
    private var mIsReady = false

    //录屏计时
    private var mRunnable: Runnable? = null
    /**
     * Elapsed-time counters for the tick; only release resets them, so a later setData without
     * release keeps counting from the old value.
     */
    private var second = 0
    private var minute = 0
    /**
     * Created without an explicit looper, so it is bound to the looper of the thread that
     * constructs this object, and the tick and error callbacks run there.
     */
    private val mHandler = Handler()
    override fun setData(
            filePath: String,
            mediaProjection: MediaProjection,
            videoEncodeConfig: ConfigVideoEncode,
            audioEncodeConfig: ConfigAudioEncode?,
            callbacks: RecordBack.RecordStatusCallbacks
    ): Boolean {
        return try {
            // The tick is built once per instance and reused across later setData calls; the timer
            // calls in the listener and in startRecord all post or remove this same object.
            if (mRunnable == null) {
                // The tick reposts itself every 1000 ms and keeps running until removed by a pause,
                // a stop or release. After 00:59 it shows 01:00. Both fields are padded to two
                // digits, so minute 3 and second 7 give "03:07".
                mRunnable = Runnable {
                    if (second >= 59) {
                        minute++
                        second = 0
                    } else {
                        second++
                    }
                    val temp =
                            ("" + (if (minute < 10) "0$minute:" else "$minute:") + (if (second < 10) "0$second" else second.toString()))
                    mCallbacks?.onRecordTime(temp)
                    mRunnable?.let { mHandler.postDelayed(it, 1000) }
                }
            }
            // Callbacks are stored before the recorder is built, so if the ScreenRecorder
            // constructor throws, the catch block reports onError to these new callbacks.
            mCallbacks = callbacks
            mMediaProjection = mediaProjection
            mScreenRecorder = ScreenRecorder(videoEncodeConfig, audioEncodeConfig, mMediaProjection, filePath, object : ScreenRecorder.ScreenRecorderListener {
                override fun onStart() {
                    mCallbacks!!.onRecordStart()
                }

                override fun onPause() {
                    mCallbacks!!.onRecordPause()
                    mHandler.removeCallbacks(mRunnable!!)
                }

                override fun onResume() {
                    mCallbacks!!.onRecordResume()
                    // Posting with no delay makes the first tick after a resume run at once, so
                    // the shown time moves on one second right away.
                    mHandler.post(mRunnable!!)
                }

                override fun onStop() {
                    mCallbacks!!.onRecordStop()
                    mHandler.removeCallbacks(mRunnable!!)
                }

                override fun onError(error: Exception) {
                    // Posted to the handler so that clearing mIsReady and the onError call happen
                    // on the handler's thread.
                    mHandler.post {
                        mIsReady = false
                        mCallbacks!!.onError(error)
                    }
                }
            })
            mIsReady = true
            mCallbacks!!.onReady()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            mCallbacks!!.onError(e)
            false
        }
    }

    override fun startRecord() {
        try {
            mIsReady = false
            // The first tick runs 500 ms after start, so "00:01" shows at half a second and then
            // every 1000 ms.
            mHandler.postDelayed(mRunnable!!, 500)
            mScreenRecorder!!.execute()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun pauseRecord() {
        try {
            mScreenRecorder!!.pauseRecord()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun resumeRecord() {
        try {
            mScreenRecorder!!.resumeRecord()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun stopRecord() {
        try {
            mIsReady = false
            mScreenRecorder!!.stop()
        } catch (e: Exception) {
            e.printStackTrace()
            mCallbacks!!.onError(e)
        }
    }

    override fun release() {
        second = 0
        minute = 0
        mIsReady = false
        mHandler.removeCallbacks(mRunnable!!)
        // Also drops any pending onError post, so a recorder error not yet delivered is lost after
        // release.
        mHandler.removeCallbacksAndMessages(null)
        mScreenRecorder?.release()
        mScreenRecorder = null
        mMediaProjection = null
    }

    override fun getRecordStatus(): ScreenRecorderManage.RecordingState {
        // Checks run in order: with no recorder and not ready it is STOPPED, with mIsReady it is
        // READY, then the recorder's own flags choose between STOPPED, PAUSED and RECORDING.
        return if (mScreenRecorder == null && !mIsReady) {
            ScreenRecorderManage.RecordingState.STOPPED
        } else if (mIsReady) {
            ScreenRecorderManage.RecordingState.READY
        } else if (!mScreenRecorder!!.recordIng) {
            ScreenRecorderManage.RecordingState.STOPPED
        } else {
            if (mScreenRecorder!!.isPause) ScreenRecorderManage.RecordingState.PAUSED else ScreenRecorderManage.RecordingState.RECORDING
        }
    }
}
