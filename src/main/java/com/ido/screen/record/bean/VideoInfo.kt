package com.ido.screen.record.bean

import com.pd.ScreenRecording.util.file.BaseObservableBean

/**
 * One video file found by AVFileUtil.getVideos: duration in ms, size as formatted text.
 */
class VideoInfo : BaseObservableBean() {
    var id: Int = 0
    var path: String? = null
    var name: String? = null
    var album: String? = null
    var artist: String? = null
    var displayName: String? = null
    var mimeType: String? = null
    var duration: Long = 0
    var size: String? = null
}
