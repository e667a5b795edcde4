package com.pd.ScreenRecording.util.file

import android.media.MediaMetadataRetriever
import android.util.Log

/**
 * Reads facts of a media file through MediaMetadataRetriever.
 */
object AudioVideoUtils {

    /** Duration in ms; 0 when the file can't be read. */
    @JvmStatic
    fun getVideoDuration(path: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
        } catch (e: Exception) {
            Log.w("AudioVideoUtils", "no duration for $path", e)
            0
        } finally {
            retriever.release()
        }
    }
}
