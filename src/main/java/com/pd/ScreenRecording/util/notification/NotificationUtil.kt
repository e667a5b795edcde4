package com.pd.ScreenRecording.util.notification

import androidx.core.app.NotificationManagerCompat
import com.pd.ScreenRecording.base.BaseApp

/**
 * The recording notification of RecordingService.
 */
object NotificationUtil {
    /** RecordingService's NOTIFICATION_ID. */
    private const val RECORD_NOTIFICATION_ID = 0x04BE

    fun deleteNotification() {
        val context = BaseApp.context ?: return
        NotificationManagerCompat.from(context).cancel(RECORD_NOTIFICATION_ID)
    }
}
