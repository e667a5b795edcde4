/*
 * Sets up an EGL display, an OpenGL ES 2 context and one drawing surface, then tears them down
 * again. The surface is either a window surface over a given Surface, or an off-screen pbuffer of
 * a given size. Each constructor resets the three EGL handles to their "none" values and runs one
 * of two init paths in the same order: get and initialize the default display, choose an RGBA8888
 * config, create the context (optionally shared with another), then create the surface. Callers
 * then call makeCurrent before drawing, stamp each frame with setPresentationTime before
 * swapBuffers, and call release to destroy everything, including the wrapped Surface.
 */
package com.dalnolin.mediakit.encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL Rendering Context Management for Video Encoding
 * Handles GPU-accelerated rendering of video frames to encoder input surface
 * or pixel buffers.
 */
public class EglCore {

		/**
		 * Shared character table for decodeString; each message is a slice of it read with its own
		 * key, so the start, end and key values at every call site must stay in step with this
		 * array.
		 */
		private static short[] encoded = {577, 603, 574, 572, 567, 603, 542, 521, 521, 532, 521, 577, 603, 587, 515, 5138, 5136,
            5147, 5172, 5125, 5138, 5142, 5123, 5138, 5172, 5144, 5145, 5123, 5138, 5135, 5123, 3060, 3062, 3069, 3026,
            3043, 3060, 3056, 3045, 3060, 3014, 3064, 3071, 3061, 3070, 3046, 3010, 3044, 3043, 3063, 3056, 3058, 3060,
            9340, 9338, 9341, 9321, 9326, 9324, 9322, 9263, 9336, 9326, 9340, 9263, 9313, 9338, 9315, 9315, 6437, 6462,
            6439, 6439, 6507, 6440, 6436, 6437, 6463, 6446, 6451, 6463, 9176, 9155, 9164, 9167, 9153, 9160, 9101, 9177,
            9154, 9101, 9163, 9156, 9155, 9161, 9101, 9215, 9194, 9199, 9109, 9109, 9109, 9094, 9183, 9160, 9166, 9154,
            9183, 9161, 9164, 9167, 9153, 9160, 9101, 9192, 9214, 9119, 9101, 9192, 9194, 9185, 9101, 9166, 9154, 9155,
            9163, 9156, 9162, 3380, 3375, 3360, 3363, 3373, 3364, 3425, 3381, 3374, 3425, 3368, 3375, 3368, 3381, 3368,
            3360, 3373, 3368, 3387, 3364, 3425, 3332, 3334, 3341, 3440, 3445, 428, 439, 440, 443, 437, 444, 505, 429,
            438, 505, 446, 444, 429, 505, 412, 414, 405, 488, 493, 505, 445, 432, 426, 425, 437, 440, 416, 9305, 9307,
            9296, 9343, 9294, 9305, 9309, 9288, 9305, 9343, 9299, 9298, 9288, 9305, 9284, 9288, 7603, 7601, 7610, 7573,
            7588, 7603, 7607, 7586, 7603, 7558, 7604, 7587, 7600, 7600, 7603, 7588, 7557, 7587, 7588, 7600, 7607, 7605,
            7603, 8784, 8790, 8785, 8773, 8770, 8768, 8774, 8707, 8788, 8770, 8784, 8707, 8781, 8790, 8783, 8783, 3510,
            3501, 3508, 3508, 3576, 3515, 3511, 3510, 3500, 3517, 3488, 3500, 9706, 9713, 9726, 9725, 9715, 9722, 9663,
            9707, 9712, 9663, 9721, 9718, 9713, 9723, 9663, 9677, 9688, 9693, 9639, 9639, 9639, 9652, 9709, 9722, 9724,
            9712, 9709, 9723, 9726, 9725, 9715, 9722, 9663, 9690, 9676, 9645, 9663, 9690, 9688, 9683, 9663, 9724, 9712,
            9713, 9721, 9718, 9720, 3288, 3267, 3276, 3279, 3265, 3272, 3213, 3289, 3266, 3213, 3268, 3267, 3268, 3289,
            3268, 3276, 3265, 3268, 3287, 3272, 3213, 3304, 3306, 3297, 3228, 3225, 8453, 8478, 8465, 8466, 8476, 8469,
            8528, 8452, 8479, 8528, 8471, 8469, 8452, 8528, 8501, 8503, 8508, 8513, 8516, 8528, 8468, 8473, 8451, 8448,
            8476, 8465, 8457, 9774, 9772, 9767, 9734, 9770, 9760, 9774, 9736, 9790, 9785, 9785, 9774, 9765, 9791, 9835,
            9773, 9770, 9762, 9767, 9774, 9775};

		/**
		 * The display, context and surface hold EGL "none" handles until an init method sets them
		 * and again after release, which tests display against EGL_NO_DISPLAY to decide whether
		 * there is anything to destroy.
		 */
		public EGLDisplay display;
		public EGLContext context;
		public EGLSurface surface;
		/**
		 * Set only by the window-surface constructor; release() calls release on this Surface and
		 * clears the field, so the Surface passed in is released along with this object.
		 */
		public Surface outputSurface;

		// Decodes an XOR-masked string from the table.
		private static String decodeString(int start, int end, int key) {
        // Each char is encoded[start + index] XORed with key over the range [start, end); end must
        // not exceed the table length or be less than start, or indexing or array allocation
        // throws.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

		/**
		 * Window-surface path: the Surface must be non-null, and sharedContext may be null to get
		 * an unshared context.
		 */
		public EglCore(Surface surface, EGLContext sharedContext) {
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        this.surface = EGL14.EGL_NO_SURFACE;
        // Null check
        surface.getClass();
        // Stored before initEgl runs, because initEgl reads outputSurface when it creates the
        // window surface.
        outputSurface = surface;
        initEgl(sharedContext);
    }

		/**
		 * Off-screen path: a pbuffer of width x height pixels with no Surface behind it, so
		 * outputSurface stays null.
		 */
		public EglCore(EGLContext sharedContext, int width, int height) {
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
        initPbufferEgl(sharedContext, width, height);
    }

    /**
     * Reads and clears the calling thread's last EGL error; any code other than 12288 becomes a
     * RuntimeException whose message is s, a fixed separator and the code in hex, for example
     * 12291 gives "3003".
     */
    public static void checkEglError(String s) {
        int i = EGL14.eglGetError();
        if (i != 12288) {
            throw new RuntimeException((new StringBuilder()).append(s)
							.append(decodeString(0, 15, 635))
							.append(Integer.toHexString(i))
							.toString());
        } else {
            return;
        }
    }

    public EGLContext getContext() {
        return context;
    }

    /**
     * The value is in nanoseconds, as eglPresentationTimeANDROID expects, and applies to the next
     * swapBuffers on this surface, so it must be set before the swap.
     */
    public void setPresentationTime(long l) {
        EGLExt.eglPresentationTimeANDROID(display, surface, l);
    }

    public final void initEgl(EGLContext sharedContext) {
        // Display 0 is the EGL default display.
        display = EGL14.eglGetDisplay(0);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException(decodeString(154, 181, 473));
        }

        // One two-slot array receives the major version at index 0 and the minor version at index
        // 1; neither value is read afterwards.
        int major[] = new int[2];
        if (!EGL14.eglInitialize(display, major, 0, major, 1)) {
            display = null;
            throw new RuntimeException(decodeString(128, 154, 3393));
        }
        
        // Requests 8 bits per RGBA channel, GLES 2 rendering and a recordable config, so that the
        // window surface can feed a video encoder.
        int attributeList[] = {
		        EGL14.EGL_RED_SIZE, 8,
		        EGL14.EGL_GREEN_SIZE, 8,
		        EGL14.EGL_BLUE_SIZE, 8,
		        EGL14.EGL_ALPHA_SIZE, 8,
		        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
		        EGLExt.EGL_RECORDABLE_ANDROID, 1,
		        EGL14.EGL_NONE
        };
        // Only one config slot is requested, so the first matching config is the one used below.
        EGLConfig argEGLConfig[] = new EGLConfig[1];
        int i[] = new int[1];
        if (!EGL14.eglChooseConfig(display, attributeList, 0, argEGLConfig, 0, argEGLConfig.length, i, 0)) {
            throw new RuntimeException(decodeString(81, 128, 9133));
        }
        
        int argAttributeList[] = {
		        12440, 2,
		        EGL14.EGL_NONE
        };
        // A null sharedContext maps to EGL_NO_CONTEXT, giving an unshared context; otherwise the
        // new context shares objects with the given one.
        context = EGL14.eglCreateContext(display, argEGLConfig[0], sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, argAttributeList, 0);
        // checkEglError runs directly after each create call so that the error it reads belongs to
        // that call.
        checkEglError(decodeString(15, 31, 5239));
        if (context == null) {
            throw new RuntimeException(decodeString(69, 81, 6475));
        }

        int attr[] = {
		        EGL14.EGL_NONE
        };
        // Binds the surface to outputSurface with no extra attributes; in VideoExporter this is
        // the pipeline's input surface, so each swapBuffers hands a frame to it.
        surface = EGL14.eglCreateWindowSurface(display, argEGLConfig[0], outputSurface, attr, 0);
        checkEglError(decodeString(31, 53, 2961));
        if (surface == null) {
            throw new RuntimeException(decodeString(53, 69, 9231));
        }
    }

    /**
     * Follows the same steps as initEgl, but asks for a pbuffer-capable config without the
     * recordable flag and creates an off-screen surface sized by width and height.
     */
    public final void initPbufferEgl(EGLContext sharedContext, int width, int height) {
        display = EGL14.eglGetDisplay(0);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException(decodeString(321, 348, 8560));
        }

        int major[] = new int[2];
        if (!EGL14.eglInitialize(display, major, 0, major, 1)) {
            display = null;
            throw new RuntimeException(decodeString(295, 321, 3245));
        }

        int attributeList[] = {
		        EGL14.EGL_RED_SIZE, 8,
		        EGL14.EGL_GREEN_SIZE, 8,
		        EGL14.EGL_BLUE_SIZE, 8,
		        EGL14.EGL_ALPHA_SIZE, 8,
		        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
		        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
		        EGL14.EGL_NONE
        };
        EGLConfig argEGLConfig[] = new EGLConfig[1];
        int i[] = new int[1];
        if (!EGL14.eglChooseConfig(display, attributeList, 0, argEGLConfig, 0, argEGLConfig.length, i, 0)) {
            throw new RuntimeException(decodeString(248, 295, 9631));
        }

        int argAttributeList[] = {
		        12440, 2,
		        EGL14.EGL_NONE
        };
        context = EGL14.eglCreateContext(display, argEGLConfig[0], sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, argAttributeList, 0);
        checkEglError(decodeString(181, 197, 9276));
        if (context == null) {
            throw new RuntimeException(decodeString(236, 248, 3544));
        }

        // Size in pixels; for example, width 1280 and height 720 give a 1280x720 off-screen
        // buffer.
        int surfaceAttr[] = {
		        EGL14.EGL_WIDTH, width,
		        EGL14.EGL_HEIGHT, height,
		        EGL14.EGL_NONE
        };
        surface = EGL14.eglCreatePbufferSurface(display, argEGLConfig[0], surfaceAttr, 0);
        checkEglError(decodeString(197, 220, 7638));
        if (surface == null) {
            throw new RuntimeException(decodeString(220, 236, 8739));
        }
    }

    /**
     * Binds context to the calling thread with surface as both the draw target and the read
     * target; later GL calls on this thread render into that surface.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException(decodeString(348, 369, 9803));
        } else {
            return;
        }
    }

    /**
     * Unbinds first, because a surface or context that is still current is not freed at once; then
     * destroys the surface and context, releases thread state and terminates the display. The
     * handles are reset at the end, so a second call skips the EGL block, and outputSurface is
     * released at most once.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Posts everything drawn since the last swap, with the time set by setPresentationTime; the
     * boolean result is ignored.
     */
    public void swapBuffers() {
        EGL14.eglSwapBuffers(display, surface);
    }
}
