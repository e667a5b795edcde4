package com.pd.ScreenRecording.util.file

import android.media.MediaMetadataRetriever
import android.util.Log

/**
 * Reads facts of a media file through MediaMetadataRetriever.
 */
object AudioVideoUtils {

    /** Duration in ms; null when the file can't be read. */
    @JvmStatic
    fun getVideoDuration(path: String): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
        } catch (e: Exception) {
            Log.w("AudioVideoUtils", "no duration for $path", e)
            null
        } finally {
            retriever.release()
        }
    }
}
