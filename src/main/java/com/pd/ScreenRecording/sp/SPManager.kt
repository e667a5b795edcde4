/*
 * Reads and writes settings in one private SharedPreferences file, which sp() looks up again on
 * every call through BaseApp's stored context. Every setter ends in edit().apply(), so the write
 * goes to memory at once and to disk in the background, and the setter returns without waiting.
 * Boolean getters fall back to a default chosen per key, the long getter falls back to 0 and
 * string getters fall back to an empty string.
 */
package com.pd.ScreenRecording.sp

import android.content.Context
import android.content.SharedPreferences

import com.pd.ScreenRecording.base.BaseApp

/**
 * The app's settings, kept in one SharedPreferences file. The string settings hold the labels the
 * screens show; BaseApp.initSP writes every default on the first launch, and a string getter
 * answers "" rather than null before that.
 */
object SPManager {
    /**
     * The file name is what is stored on the device; renaming it makes every getter start from its
     * default.
     */
    private const val SP_NAME = "screen_recording_sp"

    /**
     * These key strings are what is stored on disk. Changing one leaves the old value behind, and
     * the getter then answers its default.
     */
    private const val KEY_AGREEMENT = "agreement"
    private const val KEY_LAST_USE_TIME = "last_use_time"
    private const val KEY_SHOW_FLOAT_BUTTON = "show_float_button"
    private const val KEY_RECORD_ORIENTATION = "record_orientation"
    private const val KEY_RECORD_RESOLUTION = "record_resolution"
    private const val KEY_RECORD_CANVAS = "record_canvas"
    private const val KEY_FRONT_CAMERA = "front_camera"
    private const val KEY_OPEN_MIC = "open_mic"
    private const val KEY_FRAME_SETTING = "frame_setting"
    private const val KEY_MAX_RECORD_TIME = "max_record_time"
    private const val KEY_COUNTDOWN = "countdown"
    private const val KEY_SCREEN_OFF_RECORD = "screen_off_record"
    private const val KEY_SHAKE_STOP_RECORD = "shake_stop_record"

    // BaseApp stores its context in attachBaseContext, so this works from Application.onCreate on.
    private fun sp(): SharedPreferences =
        BaseApp.context!!.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    /**
     * Kotlin sees the platform result as nullable. The elvis operator keeps the return non-null
     * even if a null was stored.
     */
    private fun getString(key: String): String = sp().getString(key, "") ?: ""

    private fun putString(key: String, value: String) = sp().edit().putString(key, value).apply()

    private fun putBoolean(key: String, value: Boolean) = sp().edit().putBoolean(key, value).apply()

    fun agreement(): Boolean = sp().getBoolean(KEY_AGREEMENT, false)

    fun setAgreement(agreement: Boolean) = putBoolean(KEY_AGREEMENT, agreement)

    /**
     * 0 means no time has been stored yet.
     */
    fun lastUseTime(): Long = sp().getLong(KEY_LAST_USE_TIME, 0L)

    /**
     * The long is written directly because only boolean and string helpers exist.
     */
    fun setLastUseTime(time: Long) = sp().edit().putLong(KEY_LAST_USE_TIME, time).apply()

    fun showFloatButton(): Boolean = sp().getBoolean(KEY_SHOW_FLOAT_BUTTON, false)

    fun setShowFloatButton(show: Boolean) = putBoolean(KEY_SHOW_FLOAT_BUTTON, show)

    fun recordOrientation(): String = getString(KEY_RECORD_ORIENTATION)

    fun setRecordOrientation(orientation: String) = putString(KEY_RECORD_ORIENTATION, orientation)

    fun recordResolution(): String = getString(KEY_RECORD_RESOLUTION)

    fun setRecordResolution(resolution: String) = putString(KEY_RECORD_RESOLUTION, resolution)

    /**
     * Defaults to true, so canvas recording counts as on until it is turned off.
     */
    fun recordCanvas(): Boolean = sp().getBoolean(KEY_RECORD_CANVAS, true)

    fun setRecordCanvas(canvas: Boolean) = putBoolean(KEY_RECORD_CANVAS, canvas)

    fun frontCamera(): Boolean = sp().getBoolean(KEY_FRONT_CAMERA, false)

    fun setFrontCamera(front: Boolean) = putBoolean(KEY_FRONT_CAMERA, front)

    /**
     * Defaults to true, so the microphone counts as on before any value is written.
     */
    fun openMic(): Boolean = sp().getBoolean(KEY_OPEN_MIC, true)

    fun setOpenMic(open: Boolean) = putBoolean(KEY_OPEN_MIC, open)

    fun frameSetting(): String = getString(KEY_FRAME_SETTING)

    fun setFrameSetting(frame: String) = putString(KEY_FRAME_SETTING, frame)

    /**
     * Stored as text, not a number, so callers must parse it and must handle "" before a value
     * exists.
     */
    fun maxRecordTime(): String = getString(KEY_MAX_RECORD_TIME)

    fun setMaxRecordTime(time: String) = putString(KEY_MAX_RECORD_TIME, time)

    fun countdown(): String = getString(KEY_COUNTDOWN)

    fun setCountdown(countdown: String) = putString(KEY_COUNTDOWN, countdown)

    fun setScreenOffRecord(record: Boolean) = putBoolean(KEY_SCREEN_OFF_RECORD, record)

    fun setShakeStopRecord(stop: Boolean) = putBoolean(KEY_SHAKE_STOP_RECORD, stop)
}
