package com.pd.ScreenRecording.util.file

import java.io.File
import java.text.DecimalFormat

/**
 * File sizes as text: B, KB, MB or GB with two decimals.
 */
object FileSizeUtil {

    /** Size of a file, or of all files under a folder; "" when the path does not exist. */
    fun getAutoFileOrFilesSize(filePath: String): String {
        val file = File(filePath)
        if (!file.exists()) return ""
        return FormetFileSize(sizeOf(file))
    }

    /**
     * Expected size of the video at [filePath] once encoded at [bitrate] bits per second for
     * [durationMs]; never more than the file is now.
     */
    fun calcVideoSize(durationMs: Long, filePath: String, bitrate: Long): String {
        val estimate = bitrate * durationMs / 1000 / 8
        val original = File(filePath).length()
        return FormetFileSize(if (original in 1 until estimate) original else estimate)
    }

    fun FormetFileSize(size: Long): String {
        val df = DecimalFormat("#.00")
        return when {
            size < 1024 -> "${size}B"
            size < 1024L * 1024 -> df.format(size / 1024.0) + "KB"
            size < 1024L * 1024 * 1024 -> df.format(size / 1048576.0) + "MB"
            else -> df.format(size / 1073741824.0) + "GB"
        }
    }

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0 else file.length()
}
