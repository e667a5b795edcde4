package com.bratalia.screenrecord.library.recorder

import android.content.Context
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bratalia.screenrecord.library.RecordUtils

/**
 * 录屏管理: one recording at a time. It builds the encode configs, creates the control that records
 * (MediaRecorder where it can pause, MediaCodec before that), starts it after the countdown and
 * passes the control's callbacks on to every registered callback, in the order they were added.
 */
class ScreenRecorderManage private constructor() {

    enum class RecordingState { READY, RECORDING, PAUSED, STOPPED }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val callbacks = LinkedHashMap<String, RecordBack.RecordStatusCallbacks>()
    private var context: Context? = null
    private var control: RecordBack? = null
    private var projection: MediaProjection? = null
    private var pendingStart: Runnable? = null

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            stopRecording()
        }
    }

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun addRecordStatusCallBack(key: String, callback: RecordBack.RecordStatusCallbacks) {
        callbacks[key] = callback
    }

    fun removeRecordStatusCallBack(key: String) {
        callbacks.remove(key)
    }

    fun recordStatus(): RecordingState = control?.getRecordStatus() ?: RecordingState.STOPPED

    /**
     * @param countdown seconds before recording starts; the state is READY meanwhile
     * @param resolution 0 1080p, 1 720p, 2 540p, else 480p
     * @param rotation 0 follows the screen, else a Configuration orientation constant
     * @param frame index into the frame rates 60, 50, 40, 30, 25, 20
     */
    fun startRecording(
        path: String, countdown: Int, resolution: Int, rotation: Int, frame: Int,
        audio: Boolean, mediaProjection: MediaProjection?
    ) {
        if (recordStatus() != RecordingState.STOPPED) return
        val recordCallbacks = ControlCallbacks()
        try {
            val ctx = context ?: throw IllegalStateException("init was not called")
            if (mediaProjection == null) throw IllegalStateException("no media projection")
            val videoConfig = RecordUtils.getVideoEncodeConfig(ctx, resolution, rotation, frame)
            val audioConfig = RecordUtils.getAudioEncodeConfig(ctx, audio)
            // Since Android 14 a projection captures only after a callback is registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mediaProjection.registerCallback(projectionCallback, mainHandler)
            }
            projection = mediaProjection
            val newControl = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) MediaRecorderControl() else MediaCodecRecorderControl()
            control = newControl
            recordCallbacks.owner = newControl
            if (!newControl.setData(path, mediaProjection, videoConfig, audioConfig, recordCallbacks)) return
            val start = Runnable {
                pendingStart = null
                newControl.startRecord()
            }
            pendingStart = start
            mainHandler.postDelayed(start, countdown * 1000L)
        } catch (e: Exception) {
            recordCallbacks.onError(e)
        }
    }

    fun pauseRecording() {
        if (recordStatus() == RecordingState.RECORDING) control?.pauseRecord()
    }

    fun resumeRecording() {
        if (recordStatus() == RecordingState.PAUSED) control?.resumeRecord()
    }

    fun stopRecording() {
        when (recordStatus()) {
            // Stopped during the countdown: nothing was recorded, so nothing is reported.
            RecordingState.READY -> release()
            RecordingState.RECORDING, RecordingState.PAUSED -> control?.stopRecord()
            RecordingState.STOPPED -> {}
        }
    }

    private fun release() {
        pendingStart?.let { mainHandler.removeCallbacks(it) }
        pendingStart = null
        control?.release()
        control = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            projection?.unregisterCallback(projectionCallback)
        }
        projection = null
    }

    /**
     * The callbacks one control reports to. Once that control is released (a stop after an error,
     * or a report after a new recording began) its reports are dropped.
     */
    private inner class ControlCallbacks : RecordBack.RecordStatusCallbacks {
        var owner: RecordBack? = null

        private val current get() = owner == null || owner === control

        private fun each(action: (RecordBack.RecordStatusCallbacks) -> Unit) {
            callbacks.values.toList().forEach(action)
        }

        private fun ifCurrent(action: (RecordBack.RecordStatusCallbacks) -> Unit) {
            if (current) each(action)
        }

        override fun onReady() = ifCurrent { it.onReady() }

        override fun onRecordStart() = ifCurrent { it.onRecordStart() }

        override fun onRecordPause() = ifCurrent { it.onRecordPause() }

        override fun onRecordResume() = ifCurrent { it.onRecordResume() }

        override fun onRecordTime(time: String) = ifCurrent { it.onRecordTime(time) }

        override fun onRecordStop() {
            if (!current) return
            // The file is complete only once the control is released.
            release()
            each { it.onRecordStop() }
        }

        override fun onError(e: Exception) {
            if (!current) return
            release()
            each { it.onError(e) }
        }
    }

    companion object {
        private val INSTANCE by lazy { ScreenRecorderManage() }

        fun getInstance(): ScreenRecorderManage = INSTANCE
    }
}
