/*
 * Captures one screen frame: the projection mirrors the display into a single-image ImageReader,
 * and the first frame is cropped of row padding and compressed to the path. startScreenShot makes
 * a new Shot for each call. A frame, an exception or a three-second timeout ends the Shot, which
 * releases the display, the reader and the projection callback and posts onScreenshotFinish once
 * for that Shot. Without init, or with a null projection, the call only logs and posts the finish.
 */
package com.bratalia.screenrecord.library.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.File
import java.io.FileOutputStream

/**
 * 截图管理: takes one frame of the screen through a media projection and writes it to a file, in
 * the format the file's suffix names (png, webp, else jpeg). The listener hears of the end on the
 * main thread, whether the shot was written or not.
 */
class ScreenshotManage private constructor() {

    interface OnShotListener {
        fun onScreenshotFinish()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var listener: OnShotListener? = null

    fun init(context: Context, listener: OnShotListener) {
        this.context = context.applicationContext
        this.listener = listener
    }

    fun startScreenShot(mediaProjection: MediaProjection?, path: String) {
        val ctx = context
        if (mediaProjection == null || ctx == null) {
            Log.e(TAG, "screenshot without a media projection")
            finish()
            return
        }
        // Each call gets its own Shot, so two overlapping shots keep separate readers, displays
        // and ended flags.
        val shot = Shot(mediaProjection, path)
        try {
            shot.start(ctx)
        } catch (e: Exception) {
            Log.e(TAG, "screenshot failed", e)
            // end() frees whatever start made before it threw and still tells the listener.
            shot.end()
        }
    }

    /**
     * Posting moves the report onto the main thread from any caller; a null listener is skipped.
     */
    private fun finish() {
        mainHandler.post { listener?.onScreenshotFinish() }
    }

    private inner class Shot(private val projection: MediaProjection, private val path: String) {
        private var reader: ImageReader? = null
        private var display: VirtualDisplay? = null
        /**
         * Guards end and save so a late frame after the timeout, or a timeout after the frame,
         * does nothing.
         */
        private var ended = false
        private val projectionCallback = object : MediaProjection.Callback() {}
        /**
         * Ends the shot if no frame is saved within TIMEOUT_MS, so the listener still hears back.
         */
        private val timeout = Runnable { end() }

        fun start(ctx: Context) {
            val metrics = DisplayMetrics()
            (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            // One image is enough: only the latest frame is wanted.
            val imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
            reader = imageReader
            // The frame listener and the timeout both run on the main handler, so they never race
            // on ended.
            imageReader.setOnImageAvailableListener({ save(it, width, height) }, mainHandler)
            // Since Android 14 a projection captures only after a callback is registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                projection.registerCallback(projectionCallback, mainHandler)
            }
            // The timeout is armed before the display exists; if createVirtualDisplay throws,
            // end() in the caller removes it.
            mainHandler.postDelayed(timeout, TIMEOUT_MS)
            display = projection.createVirtualDisplay(
                "screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.surface, null, null
            )
        }

        private fun save(imageReader: ImageReader, width: Int, height: Int) {
            if (ended) return
            try {
                imageReader.acquireLatestImage()?.use { image ->
                    val plane = image.planes[0]
                    // A row may be padded past the image's width.
                    val rowPixels = plane.rowStride / plane.pixelStride
                    val padded = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888)
                    padded.copyPixelsFromBuffer(plane.buffer)
                    // Crops the padding columns back off to the real width.
                    val bitmap = Bitmap.createBitmap(padded, 0, 0, width, height)
                    File(path).parentFile?.mkdirs()
                    // Quality 100 in the format chosen from the file suffix; the parent folder is
                    // created first.
                    FileOutputStream(path).use { bitmap.compress(formatOf(path), 100, it) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "screenshot not written", e)
            }
            // Runs whether the file was written, the image was null, or writing failed.
            end()
        }

        fun end() {
            if (ended) return
            ended = true
            mainHandler.removeCallbacks(timeout)
            display?.release()
            reader?.close()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                projection.unregisterCallback(projectionCallback)
            }
            finish()
        }
    }

    companion object {
        private const val TAG = "ScreenshotManage"
        private const val TIMEOUT_MS = 3000L

        private val INSTANCE by lazy { ScreenshotManage() }

        fun getInstance(): ScreenshotManage = INSTANCE

        /**
         * The suffix test ignores case: "a.PNG" gives PNG, "a.jpg" or a path with no suffix gives
         * JPEG.
         */
        private fun formatOf(path: String): Bitmap.CompressFormat = when {
            path.endsWith(".png", true) -> Bitmap.CompressFormat.PNG
            path.endsWith(".webp", true) -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }
    }
}
