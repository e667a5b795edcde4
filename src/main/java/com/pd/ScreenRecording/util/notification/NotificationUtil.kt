/*
 * Cancels the recording notification by its id, using the application from Utils, so callers need
 * no Context of their own.
 */
package com.pd.ScreenRecording.util.notification

import androidx.core.app.NotificationManagerCompat
import com.blankj.utilcode.util.Utils

/**
 * The recording notification of RecordingService.
 */
object NotificationUtil {
    /** RecordingService's NOTIFICATION_ID. */
    private const val RECORD_NOTIFICATION_ID = 0x04BE

    fun deleteNotification() {
        NotificationManagerCompat.from(Utils.getApp()).cancel(RECORD_NOTIFICATION_ID)
    }
}
