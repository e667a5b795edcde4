package com.bratalia.screenrecord.library.recorder

/**
 * 音频编码参数. The fields are read directly from Java.
 */
data class ConfigAudioEncode(
    @JvmField val codecName: String,
    @JvmField val mimeType: String,
    @JvmField val bitRate: Int,
    @JvmField val sampleRate: Int,
    @JvmField val profile: Int,
    @JvmField val channelCount: Int
)
