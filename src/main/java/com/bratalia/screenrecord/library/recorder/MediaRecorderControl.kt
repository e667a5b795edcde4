/*
 * Records the screen to an MPEG-4 file through MediaRecorder and drives it through the RecordBack
 * lifecycle. setData builds and configures a fresh recorder and stores the projection. startRecord
 * prepares that recorder, creates a VirtualDisplay that draws into the recorder's surface, and
 * starts it; pause, resume and stop then act on the same recorder, and release tears everything
 * down. Three shared flags decide what getRecordStatus reports, while a Runnable that reposts
 * itself on mHandler counts elapsed time and reports it as mm:ss. setData must run before
 * startRecord, and startRecord before pause, resume or stop.
 */
package com.bratalia.screenrecord.library.recorder

import android.content.res.Resources
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Handler
import android.util.Log

class MediaRecorderControl : RecordBack {

    /**
     * Built once per instance from the encoded table; it serves as the log tag and as the prefix
     * of the recorder error message.
     */
    private val TAG = decodeString(0, 8, 5224)

    /**
     * Kept from setData so that startRecord can create the virtual display from it later.
     */
    private var mMediaProjection: MediaProjection? = null
    private var mMediaRecorder: MediaRecorder? = null
    /**
     * Renders the projected screen into the recorder's input surface; it is replaced on each
     * startRecord.
     */
    private var mVirtualDisplay: VirtualDisplay? = null

    /**
     * isRecording, isPausing and mIsReady together decide getRecordStatus; pauseRecord keeps
     * isRecording true so a paused session is not reported as stopped.
     */
    private var isRecording = false
    private var isPausing = false
    private var mIsReady = false        // 准备中

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * timer ticks run on that thread.
     */
    private val mHandler = Handler()
    private var mCallbacks: RecordBack.RecordStatusCallbacks? = null
    private var mVideoEncodeConfig: ConfigVideoEncode? = null // 需要使用屏幕参数

    private var second = 0 // 秒
    private var minute = 0 // 分
    private var mRunnable: Runnable? = null

    override fun setData(
        filePath: String, mediaProjection: MediaProjection,
        videoEncodeConfig: ConfigVideoEncode, audioEncodeConfig: ConfigAudioEncode?,
        callbacks: RecordBack.RecordStatusCallbacks
    ): Boolean {
        try {
            // Created only once, so pause, stop and release all remove the same instance from
            // mHandler.
            if (mRunnable == null) {
                mRunnable = Runnable {
                    // Seconds run from 0 to 59; the tick after 59 sets second to 0 and raises
                    // minute, so 03:59 becomes 04:00.
                    second = if (second < 59) {
                        second + 1
                    } else {
                        minute++
                        0
                    }
                    var finalString = ""
                    // Each part is padded to two digits; minute has no cap, so past 99 it prints
                    // three digits.
                    finalString += if (minute < 10) "0$minute:" else "$minute:"
                    finalString += if (second < 10) "0$second" else "$second"
                    if (mCallbacks != null) {
                        mCallbacks!!.onRecordTime(finalString)
                    }
                    // Reposts itself each second until removeCallbacks breaks the chain.
                    mHandler.postDelayed(mRunnable!!, 1000)
                }
            }

            mVideoEncodeConfig = videoEncodeConfig
            mCallbacks = callbacks
            // Any recorder left from an earlier setData is released before a new one is built.
            mMediaRecorder?.release()
            mMediaRecorder = MediaRecorder()
            mMediaRecorder!!.setOnErrorListener { mr, what, extra ->
                mCallbacks!!.onError(
                    Exception(TAG + decodeString(20, 28, 1947) + what + decodeString(28, 37, 4199) + extra)
                )
            }

            mMediaRecorder!!.setOnInfoListener { mr, what, extra ->
                Log.d(
                    TAG,
                    decodeString(43, 49, 6933) + what + decodeString(49, 58, 5395) + extra
                )
            }

            // MediaRecorder needs its sources set before setOutputFormat and its encoders, sizes
            // and rates set after it, which is why the audio setup is split around the format
            // call.
            if (audioEncodeConfig != null) {
                // 设置音频录入源
                mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
                // 设置音频通道数量
                mMediaRecorder!!.setAudioChannels(1)
                // 设置音频采样率
                mMediaRecorder!!.setAudioSamplingRate(audioEncodeConfig.sampleRate)
            }
            // 设置视频录制来源
            mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            // 设置输出格式
            mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            // 设置视频编码方式
            mMediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            if (audioEncodeConfig != null) {
                // 设置音频编码比特率
                mMediaRecorder!!.setAudioEncodingBitRate(audioEncodeConfig.bitRate)
                // 设置音频编码
                mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            }
            // 设置录制视频文件输出的路径
            mMediaRecorder!!.setOutputFile(filePath)
            // startRecord reuses the same width and height for the virtual display, so the display
            // matches the encoded frame.
            mMediaRecorder!!.setVideoSize(videoEncodeConfig.width, videoEncodeConfig.height)
            // 设置视频录制的比特率
            mMediaRecorder!!.setVideoEncodingBitRate(videoEncodeConfig.bitrate)
            // 设置录制的视频帧率
            mMediaRecorder!!.setVideoFrameRate(videoEncodeConfig.framerate)
            mMediaProjection = mediaProjection
            // Reported as READY by getRecordStatus until startRecord clears it.
            mIsReady = true
            mCallbacks!!.onReady()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the caller gets onError and a false return, and mIsReady keeps its
            // earlier value.
            mCallbacks!!.onError(e)
        }
        return false
    }

    override fun startRecord() {
        try {
            // prepare must come before the recorder's surface is read, because the surface is only
            // available after it.
            mMediaRecorder!!.prepare()
            // 创建一个VirtualDisplay对象，设置Surface和投影的屏幕信息
            mVirtualDisplay?.release()
            mVirtualDisplay = mMediaProjection!!.createVirtualDisplay(
                decodeString(107, 129, -9416),
                mVideoEncodeConfig!!.width, mVideoEncodeConfig!!.height,
                Resources.getSystem().displayMetrics.densityDpi,
                mVideoEncodeConfig!!.virtualDisplayFlag, mMediaRecorder!!.surface,
                null, null
            )
            // The first tick comes half a second after start, and one follows every second after
            // that.
            mHandler.postDelayed(mRunnable!!, 500)
            isRecording = true
            isPausing = false
            mIsReady = false
            mMediaRecorder!!.start()
            // start后再主动设置一下尺寸
            mVirtualDisplay!!.resize(
                mVideoEncodeConfig!!.width,
                mVideoEncodeConfig!!.height,
                Resources.getSystem().displayMetrics.densityDpi
            )
            mCallbacks!!.onRecordStart()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun pauseRecord() {
        try {
            isRecording = true
            isPausing = true
            mMediaRecorder!!.pause()
            // Removing the tick freezes second and minute at their current values, so resume
            // continues the count.
            mHandler.removeCallbacks(mRunnable!!)
            mCallbacks!!.onRecordPause()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun resumeRecord() {
        try {
            isRecording = true
            isPausing = false
            mMediaRecorder!!.resume()
            // Posted without delay, so one second is added as soon as recording resumes.
            mHandler.post(mRunnable!!)
            mCallbacks!!.onRecordResume()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun stopRecord() {
        try {
            // Does nothing unless a recording or pause is active, so a repeated call is ignored.
            if (isRecording) {
                mIsReady = false
                isRecording = false
                isPausing = false
                // The error listener is cleared first, so problems raised by stop reach only the
                // catch block.
                mMediaRecorder!!.setOnErrorListener(null)
                mRunnable?.let { mHandler.removeCallbacks(it) }
                // Counters reset here, so the next session's first tick reports 00:01.
                second = 0
                minute = 0
                // catch 处理
                mMediaRecorder!!.stop()
                mCallbacks!!.onRecordStop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The failed recorder is replaced by a new, unconfigured one, so setData must run
            // again before another startRecord.
            mMediaRecorder?.release()
            mMediaRecorder = null
            mMediaRecorder = MediaRecorder()
            mCallbacks!!.onError(e)
        }
    }

    override fun release() {
        try {
            isRecording = false
            isPausing = false
            mIsReady = false
            mHandler.removeCallbacks(mRunnable!!)
            // Also drops any other pending callbacks and messages on this handler.
            mHandler.removeCallbacksAndMessages(null)
            // The virtual display is released before the recorder it draws into is reset and
            // released.
            if (mVirtualDisplay != null) {
                mVirtualDisplay!!.release()
            }
            if (mMediaRecorder != null) {
                mMediaRecorder!!.reset()
            }
            if (mMediaRecorder != null) {
                mMediaRecorder!!.release()
            }
            mMediaRecorder = null
            mMediaProjection = null
            mVirtualDisplay = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checked in order: after setData only mIsReady is true, giving READY; after startRecord it
     * gives RECORDING, or PAUSED once isPausing is set; after stop or release all flags are false,
     * giving STOPPED.
     */
    override fun getRecordStatus(): ScreenRecorderManage.RecordingState {
        return when {
            (!isRecording && !mIsReady) -> ScreenRecorderManage.RecordingState.STOPPED
            mIsReady -> ScreenRecorderManage.RecordingState.READY
            (isRecording && isPausing) -> ScreenRecorderManage.RecordingState.PAUSED
            else -> ScreenRecorderManage.RecordingState.RECORDING
        }
    }

    companion object {
        // 加密字符串数据，由 decodeString 按区间与密钥异或还原
        private val ENCODED_STRINGS = shortArrayOf(
            5178, 5133, 5131, 5127, 5146, 5132, 5133, 5146, 29723, 29703, 29702, 29724, 29771,
            29791, 3860, 3848, 3849, 3859, 3908, 3920, 1979, 1979, 2014, 2025, 2025, 2036, 2025, 1974, 4171, 4167, 4130,
            4127, 4115, 4117, 4102, 4189, 4167, 8096, 8124, 8125, 8103, 8176, 8164, 7004, 7035, 7027, 7034, 6959, 6965,
            5439, 5427, 5462, 5483, 5479, 5473, 5490, 5417, 5427, 4756, 4763, 4766, 4759, 4770, 4755, 4742, 4762, 4305,
            4313, 4312, 4309, 4317, 4332, 4302, 4307, 4310, 4313, 4319, 4296, 4309, 4307, 4306, 5784, 5767, 5770, 5771,
            5761, 5803, 5760, 5773, 5761, 5770, 5771, 5805, 5761, 5760, 5768, 5767, 5769, 6898, 6896, 6909, 6909, 6899,
            6896, 6898, 6906, 6882, -9381, -9385, -9387, -9451, -9400, -9380, -9451, -9397, -9381, -9398, -9379, -9379,
            -9386, -9451, -9398, -9379, -9381, -9385, -9398, -9380, -9379, -9398
        )

        // 取 [start, end) 区间的数据与 key 异或后得到字符串
        private fun decodeString(start: Int, end: Int, key: Int): String {
            // The array length is end minus start, so end is exclusive and each call reads one
            // contiguous slice of the table.
            val chars = CharArray(end - start)
            for (index in 0 until end - start) {
                // toInt sign-extends negative entries and keys, and the mask keeps only the low 16
                // bits, which form one UTF-16 char.
                chars[index] = Char((ENCODED_STRINGS[start + index].toInt() xor key) and 0xFFFF)
            }
            return String(chars)
        }
    }
}
