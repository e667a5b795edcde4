/*
 * Builds encoder settings for screen capture. getVideoEncodeConfig reads the real display size and
 * the current orientation, finds an encoder for VIDEO_AVC through getCodecInfo, and scales the
 * size in getWidthAndHeight within that encoder's height limit. It then takes a frame rate and the
 * first supported bitrate from the fixed tables. getAudioEncodeConfig returns settings only when
 * sound is requested, a permission check passes and micUsable can briefly start and stop the
 * microphone. deCode builds the text constants at run time from slices of rawBits, and the shared
 * recorder field is set only while micUsable runs.
 */
package com.bratalia.screenrecord.library

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaRecorder
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import com.bratalia.screenrecord.library.recorder.ConfigAudioEncode
import com.bratalia.screenrecord.library.recorder.ConfigVideoEncode
import kotlin.math.roundToInt

internal object RecordUtils {
    private var recorder: AudioRecord? = null
    /**
     * Bitrates in descending order; getWidthAndHeight returns a starting index into this table,
     * and getVideoEncodeConfig walks forward from it towards lower values.
     */
    private val bits: Array<Int> =
        arrayOf(12000000, 8000000, 5000000, 4000000, 3000000, 2000000)//码率范围（单位：bps）
    /**
     * fpsIndex selects from this table directly, so it must lie in 0..5 or the lookup throws.
     */
    private val fps: Array<Int> = arrayOf(60, 50, 40, 30, 25, 20)//帧率范围（单位：fps）

    /**
     * Each deCode call reads its own index range of this table with its own key, so ranges and
     * keys must stay paired with their callers if the table changes.
     */
    private val rawBits: ShortArray = shortArrayOf(
        2290, 2285, 2272, 2273, 2283, 2219, 2277, 2290, 2279, 3137, 3157, 3140, 3145, 3151,
        3087, 3149, 3152, 3092, 3137, 3085, 3148, 3137, 3156, 3149, -21820, -21816, -21815, -21805, -21822, -21793,
        -21805, -24247, -24250, -24244, -24230, -24249, -24255, -24244, -24314, -24232, -24243, -24230, -24251,
        -24255, -24229, -24229, -24255, -24249, -24250, -24314, -24198, -24211, -24213, -24217, -24198, -24212,
        -24201, -24215, -24195, -24212, -24223, -24217, -7188, -6076, -12264, -8837, 6334, 6108, -6130, 6429, 5057,
        -9172, 5545, 1484, -8697, -1969, 21473, 21485, 21478, 21479, 21473, 21452, 21475, 21487, 21479, 4477, 4465,
        4474, 4475, 4477, 4439, 4464, 4472, 4465, 15722, 15720, 15737, 15707, 15716, 15721, 15720, 15714, 15694,
        15724, 15741, 15724, 15727, 15716, 15713, 15716, 15737, 15716, 15720, 15742, 15653, 15651, 15651, 15651,
        15652, 19572, 19576, 19577, 19555, 19570, 19567, 19555, 21030, 21048, 21055, 21045, 21054, 21030, 16811,
        16816, 16809, 16809, 16869, 16806, 16804, 16811, 16811, 16810, 16817, 16869, 16807, 16800, 16869, 16806,
        16804, 16822, 16817, 16869, 16817, 16810, 16869, 16811, 16810, 16811, 16872, 16811, 16816, 16809, 16809,
        16869, 16817, 16828, 16821, 16800, 16869, 16804, 16811, 16801, 16823, 16810, 16812, 16801, 16875, 16819,
        16812, 16800, 16818, 16875, 16786, 16812, 16811, 16801, 16810, 16818, 16776, 16804, 16811, 16804, 16802,
        16800, 16823, 18178, 18237, 18224, 18225, 18235, 18199, 18235, 18234, 18226, 18237, 18227, -14814, -14787,
        -14800, -14799, -14789, -14825, -14795, -14812, -14795, -14794, -14787, -14792, -14787, -14816, -14787,
        -14799, -14809, -14286, -14288, -14303, -14336, -14299, -14299, -14288, -14297, -14211, -14213, -14213,
        -14213, -14212
    )

    /**
     * Returns end - start chars, each being the matching rawBits entry sign-extended to Int and
     * XORed with key; end is exclusive and must not exceed rawBits.size.
     */
    private fun deCode(start: Int, end: Int, key: Int): String {
        val arr = CharArray(end - start)
        for (i in 0 until end - start) {
            arr[i] = (rawBits[start + i].toInt() xor key).toChar()
        }
        return String(arr)
    }

    /**
     * 视频编码 -> MIME_TYPE参数
     */
    val VIDEO_AVC:String = deCode(0, 9, 2180)

    /**
     * 音频编码 -> MIME_TYPE参数
     */
    private val AUDIO_AAC:String = deCode(9, 24, 3104)


    /**
     * 创建视频编码参数
     * @param resolution 分辨率
     * @param orientation 横竖屏
     * @param fpsIndex 帧率
     * @return ConfigVideoEncode
     */
    fun getVideoEncodeConfig(context: Context, resolution: Int, orientation: Int, fpsIndex: Int): ConfigVideoEncode {
        val config: ConfigVideoEncode?

        val windowManager: WindowManager = context.applicationContext.getSystemService(
            deCode(126, 132, 21073)) as WindowManager
        // This value picks the argument order for getWidthAndHeight and, when orientation is 0,
        // also the order of the output sides.
        val configuration = context.resources.configuration.orientation
        //获得分辨率
        val point = Point()
        // getRealSize includes the system bars, so the ratio used below is that of the full
        // display as currently rotated.
        windowManager.defaultDisplay.getRealSize(point)
        val width: Double = point.x.toDouble()
        val height: Double = point.y.toDouble()

        //视频编解码器
        val codecInfo = getCodecInfo(VIDEO_AVC)!!
        //视频编码能力
        val videoCapabilities = getVideoCapabilities(codecInfo)
        // Portrait and undefined pass (width, height) and landscape swaps them, so in the usual
        // case getWidthAndHeight gets the short side as width and returns [short side, long side,
        // bitrate index].
        val sizeAndBitIndex = when (configuration) {
            Configuration.ORIENTATION_PORTRAIT -> {
                //当手机竖着的时候
                getWidthAndHeight(resolution, width, height, videoCapabilities)
            }
            Configuration.ORIENTATION_UNDEFINED -> {
                getWidthAndHeight(resolution, width, height, videoCapabilities)
            }
            else -> {
                //当手机旋转到横着时
                getWidthAndHeight(resolution, height, width, videoCapabilities)
            }
        }

        var w = 0
        var h = 0
        var bi = sizeAndBitIndex[2]
        // orientation is matched against Configuration values: 0 follows the current screen,
        // ORIENTATION_PORTRAIT keeps [0] and [1] as width and height, ORIENTATION_LANDSCAPE swaps
        // them, and any other value falls back to a fixed 720 x 1280.
        when (orientation) {
            0 -> {
                //跟随当前屏幕方向
                if (configuration == Configuration.ORIENTATION_PORTRAIT
                    || configuration == Configuration.ORIENTATION_UNDEFINED) {
                    w = sizeAndBitIndex[0]
                    h = sizeAndBitIndex[1]
                } else {
                    w = sizeAndBitIndex[1]
                    h = sizeAndBitIndex[0]
                }
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                //竖屏
                w = sizeAndBitIndex[0]
                h = sizeAndBitIndex[1]
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                //横屏
                w = sizeAndBitIndex[1]
                h = sizeAndBitIndex[0]
            }
            else -> {
                w = 720
                h = 1280
            }
        }
        val f=fps[fpsIndex]
        //码率
        for (s in bi until bits.size) {
            if (videoCapabilities.bitrateRange.contains(bits[s])) {
                bi = bits[s]
                break
            }
            bi = 5000000
        }

        // Profile and level are fixed at AVC Main and level 1.3 whatever size and rate were
        // chosen.
        config = ConfigVideoEncode(
            w,
            h,
            bi,
            f,
            MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
            MediaCodecInfo.CodecProfileLevel.AVCLevel13,
            codecInfo.name,
            VIDEO_AVC,
            null
        )

        // Logs the final config at error level under a tag decoded from rawBits.
        Log.e(deCode(195, 206, 18260), config.toString())


        return config

    }

    /**
     * 获得视频编码能力
     */
    fun getVideoCapabilities(codecInfo: MediaCodecInfo): MediaCodecInfo.VideoCapabilities {
        // Capabilities are always requested for VIDEO_AVC, whatever type the codecInfo was looked
        // up for.
        val capabilitiesForType = codecInfo.getCapabilitiesForType(VIDEO_AVC)
        return capabilitiesForType.videoCapabilities
    }

    /**
     * 获得视频宽高及码率下标
     */
    fun getWidthAndHeight(resolution: Int, width: Double, height: Double, videoCapabilities: MediaCodecInfo.VideoCapabilities): Array<Int> {
        // resolution 0, 1 and 2 set a target short side of 1080, 720 or 540, and any other value
        // 480, each with a starting index into bits.
        var widthPixels = 1080
        var bitIndex = 0
        when (resolution) {
            0 -> {
                widthPixels = 1080
                bitIndex = 0
            }
            1 -> {
                widthPixels = 720
                bitIndex = 2
            }
            2 -> {
                widthPixels = 540
                bitIndex = 3
            }
            else -> {
                widthPixels = 480
                bitIndex = 3
            }
        }
        // raw is the long/short ratio when called as above. The short side is scaled by it, the
        // result is clamped to the encoder's maximum height, and the width is recomputed from the
        // clamped height to keep the ratio. Example: a 1000 x 2000 screen with resolution 0 gives
        // 2160; with a height limit of 1920 this becomes width 960, height 1920.
        val raw = height / width
        var heightPixels = (widthPixels * raw).roundToInt()

        //高度接近1024时取1024
        if (heightPixels in 1001..1024) {
            heightPixels = 1024
        }

        //判断手机是否支持此分辨率
        if (heightPixels > videoCapabilities.supportedHeights.upper) {
            heightPixels = videoCapabilities.supportedHeights.upper
        }

        // toInt truncates, so the recomputed width can land one pixel below the exact ratio.
        var videoWidthPixels = (heightPixels / raw).toInt()

        //宽高取偶数
        if (heightPixels % 2 != 0) {
            heightPixels -= 1
        }
        if (videoWidthPixels % 2 != 0) {
            videoWidthPixels -= 1
        }

        return arrayOf(videoWidthPixels, heightPixels, bitIndex)

    }

    /**
     * 创建音频编码参数
     */
    fun getAudioEncodeConfig(context: Context, openSound: Boolean): ConfigAudioEncode? {

        // Returns null when sound is off, when the permission decoded here is denied for this
        // package, or when micUsable reports the microphone busy; the last two cases also show a
        // short toast.
        if (openSound) {
            val pm = context.packageManager
            val pkg = context.packageName
            val permission =
                deCode(31, 62, -24280)
            val perm = pm.checkPermission(permission, pkg)
            if (PackageManager.PERMISSION_DENIED == perm) {
                Toast.makeText(context.applicationContext,
                    deCode(62, 70, -28851), Toast.LENGTH_SHORT).show()
                return null
            }

            if (micUsable()) {
                //音频编解码器
                val codecInfo = getCodecInfo(AUDIO_AAC)!!
                return ConfigAudioEncode(
                    codecInfo.name,
                    AUDIO_AAC,
                    128000,
                    44100,
                    MediaCodecInfo.CodecProfileLevel.AACObjectMain,
                    2
                )
            } else {
                Toast.makeText(context.applicationContext,
                    deCode(70, 76, -29337), Toast.LENGTH_SHORT).show()
            }
        }

        return null
    }
    /**
     * 关键方法是AudioRecord.startRecording(),所以此处提前判断是否有应用占用录音
     * @return boolean
     *
     */
    private fun micUsable(): Boolean {
        // The recorder is built outside the try, so an exception from the constructor reaches the
        // caller instead of becoming false.
        recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            44100, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_DEFAULT, 44100)
        var usable = true
        try {
            // A recorder that is not stopped before the start counts as busy; the test still goes
            // on to start and stop it.
            if (recorder!!.recordingState != AudioRecord.RECORDSTATE_STOPPED) {
                usable = false
            }
            recorder!!.startRecording()
            // If startRecording returns without reaching the recording state, the microphone is
            // treated as held by another app.
            if (recorder!!.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                recorder!!.stop()
                usable = false
            }
            recorder!!.stop()
        } catch (e: Exception) {
            e.printStackTrace()
            usable = false
        } finally {
            // Always released and cleared, so the shared field is non-null only while this method
            // runs.
            recorder!!.release()
            recorder = null
        }
        return usable
    }

    /**
     * 通过类型获得编解码器
     * @param codecName 类型
     */
    fun getCodecInfo(codecName: String): MediaCodecInfo? {
        // Scans ALL_CODECS in list order and returns the first encoder whose supported types match
        // codecName ignoring case; decoders are skipped, and null means no match.
        val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = mediaCodecList.codecInfos
        for (info in codecInfos) {
            if (info.isEncoder) {
                val supportedTypes = info.supportedTypes
                for (type in supportedTypes) {
                    if (type.equals(codecName, ignoreCase = true)) {
                        return info
                    }
                }
            }
        }
        return null
    }

}
