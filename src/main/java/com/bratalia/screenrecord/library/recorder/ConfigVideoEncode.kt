package com.bratalia.screenrecord.library.recorder

import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo

/**
 * 视频编码参数. The fields are read directly from Java.
 */
data class ConfigVideoEncode(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val bitrate: Int,
    @JvmField val framerate: Int,
    @JvmField val profile: Int,
    @JvmField val level: Int,
    @JvmField val codecName: String,
    @JvmField val mimeType: String,
    @JvmField val codecProfileLevel: MediaCodecInfo.CodecProfileLevel?
) {
    /** Flags of the virtual display that renders the screen into the encoder. */
    @JvmField
    var virtualDisplayFlag: Int = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR
}
