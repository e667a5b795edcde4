/*
 * Contract between ScreenRecorderManage and one recording control: setData prepares it,
 * startRecord runs after the countdown, pause, resume and stop are chosen from getRecordStatus,
 * and the control reports progress and failure back through RecordStatusCallbacks.
 */
package com.bratalia.screenrecord.library.recorder

import android.media.projection.MediaProjection

/**
 * One way of recording the screen. ScreenRecorderManage creates the implementation and drives it.
 */
interface RecordBack {

    /**
     * A false result makes startRecording return without scheduling a start or reporting an error.
     */
    fun setData(
        filePath: String,
        mediaProjection: MediaProjection,
        videoEncodeConfig: ConfigVideoEncode,
        audioEncodeConfig: ConfigAudioEncode?,
        callbacks: RecordStatusCallbacks
    ): Boolean

    fun startRecord()

    fun pauseRecord()

    fun resumeRecord()

    fun stopRecord()

    fun release()

    fun getRecordStatus(): ScreenRecorderManage.RecordingState

    interface RecordStatusCallbacks {
        fun onReady()

        fun onRecordStart()

        fun onRecordPause()

        fun onRecordResume()

        fun onRecordStop()

        fun onRecordTime(time: String)

        fun onError(e: Exception)
    }
}
