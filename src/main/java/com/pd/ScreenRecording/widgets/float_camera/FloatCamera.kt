/*
 * init stores the application context and the WindowManager. show then adds a 120 dp square
 * TextureView overlay at the top-left corner. The camera opens only when that view's surface
 * becomes available, and it is released when the surface is destroyed or when hide is called.
 * preview doubles as the shown flag, and camera is non-null only while a preview is open. The
 * deprecated Camera API picks the first front-facing camera; if there is none, no preview starts.
 */
package com.pd.ScreenRecording.widgets.float_camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.pd.ScreenRecording.widgets.floaButton.FloatBallManager

/**
 * The front camera's preview in a small overlay window, shown while recording so the user is
 * recorded too. show() and hide() do nothing before init or without the camera or overlay
 * permission.
 */
@SuppressLint("StaticFieldLeak")
@Suppress("DEPRECATION")
object FloatCamera {
    private const val TAG = "FloatCamera"
    private const val SIZE_DP = 120

    private var context: Context? = null
    private var windowManager: WindowManager? = null
    private var preview: TextureView? = null
    private var camera: Camera? = null

    fun init(context: Context) {
        // The application context is kept rather than the one passed in, because this object lives
        // as long as the process.
        this.context = context.applicationContext
        windowManager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    fun show() {
        val ctx = context ?: return
        if (preview != null) return
        if (!FloatBallManager.canDrawOverlays(ctx) ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "no camera or overlay permission, camera not shown")
            return
        }
        // For example, a screen density of 2.75 turns 120 dp into 330 px.
        val size = (SIZE_DP * ctx.resources.displayMetrics.density).toInt()
        val view = TextureView(ctx)
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = startPreview(surface)
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                releaseCamera()
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        val lp = FloatBallManager.overlayParams(size, size)
        lp.gravity = Gravity.TOP or Gravity.START
        windowManager?.addView(view, lp)
        preview = view
    }

    fun hide() {
        val view = preview ?: return
        // Releasing first leaves camera null, so if removing the view triggers the destroy
        // callback, releaseCamera finds nothing left to release.
        releaseCamera()
        windowManager?.removeViewImmediate(view)
        preview = null
    }

    private fun startPreview(surface: SurfaceTexture) {
        try {
            val info = Camera.CameraInfo()
            // Finds the index of the first front-facing camera, reusing info for each query. With
            // no front camera, the method returns without opening anything.
            val front = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info)
                info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
            } ?: return
            camera = Camera.open(front)
            camera?.apply {
                // A fixed 90° turn of the preview; it does not follow the device's rotation.
                setDisplayOrientation(90)
                setPreviewTexture(surface)
                startPreview()
            }
        } catch (e: Exception) {
            Log.e(TAG, "front camera not opened", e)
            // Frees a camera that opened but failed to start its preview, so the field is not left
            // holding it.
            releaseCamera()
        }
    }

    private fun releaseCamera() {
        camera?.apply {
            stopPreview()
            release()
        }
        // Null marks that no camera is open, so repeated calls do nothing.
        camera = null
    }
}
