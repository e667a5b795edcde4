/*
 * Sets up an offscreen OpenGL ES 2 rendering environment through the EGL 1.0 API. The constructor
 * takes the default display and initializes it, then picks an RGBA 8888 config that supports
 * pbuffers. It then creates a context, which can share objects with a given context, and a pbuffer
 * surface of the requested size. Any failure throws RuntimeException, and the constructor releases
 * what was already built before rethrowing. Callers then use makeCurrent on the thread that issues
 * GL calls, and release when done, which resets the three public handles to their EGL "no" values.
 */
package com.dalnolin.mediakit.gl;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglCore {
    /**
     * The handles start at the EGL10 sentinels, and release checks display against EGL_NO_DISPLAY
     * before destroying anything.
     */
    public EGLDisplay display = EGL10.EGL_NO_DISPLAY;
    public EGLContext context = EGL10.EGL_NO_CONTEXT;
    public EGLSurface surface = EGL10.EGL_NO_SURFACE;

    /**
     * Character codes for the exception messages; decode turns each message's slice into text with
     * that message's XOR key.
     */
    private static short[] encodedChars = {7094, 7084, 7113, 7115, 7104, 7084, 7145, 7166, 7166, 7139, 7166, 7094, 7084, 7100, 7156, 4725, 4727, 4732, 4691, 4706, 4725, 4721, 4708, 4725, 4691, 4735, 4734, 4708, 4725, 4712, 4708, 5983, 5981, 5974, 6009, 5960, 5983, 5979, 5966, 5983, 5994, 5976, 5967, 5980, 5980, 5983, 5960, 5993, 5967, 5960, 5980, 5979, 5977, 5983, 4808, 4814, 4809, 4829, 4826, 4824, 4830, 4763, 4812, 4826, 4808, 4763, 4821, 4814, 4823, 4823, 9741, 9750, 9743, 9743, 9795, 9728, 9740, 9741, 9751, 9734, 9755, 9751, 2362, 2337, 2350, 2349, 2339, 2346, 2415, 2363, 2336, 2415, 2345, 2342, 2337, 2347, 2415, 2333, 2312, 2317, 2423, 2423, 2423, 2404, 2365, 2346, 2348, 2336, 2365, 2347, 2350, 2349, 2339, 2346, 2415, 2314, 2332, 2429, 2415, 2314, 2312, 2307, 2415, 2348, 2336, 2337, 2345, 2342, 2344, 7525, 7550, 7537, 7538, 7548, 7541, 7472, 7524, 7551, 7472, 7545, 7550, 7545, 7524, 7545, 7537, 7548, 7545, 7530, 7541, 7472, 7509, 7511, 7516, 7457, 7456, 9169, 9162, 9157, 9158, 9160, 9153, 9092, 9168, 9163, 9092, 9155, 9153, 9168, 9092, 9185, 9187, 9192, 9109, 9108, 9092, 9152, 9165, 9175, 9172, 9160, 9157, 9181, 2631, 2629, 2638, 2671, 2627, 2633, 2631, 2657, 2647, 2640, 2640, 2631, 2636, 2646, 2562, 2628, 2627, 2635, 2638, 2631, 2630};

    public EGLContext getContext() {
        return this.context;
    }

    public EGL10 egl;

    /**
     * Builds a string from encodedChars[start, end), XORing each entry with key, so decode(0, 15,
     * k) yields a 15-character string.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedChars[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * If initialize throws, the catch releases the partly built EGL state and rethrows the same
     * exception. When eglInitialize failed, display was set to null, so release is skipped.
     */
    public EglCore(EGLContext sharedContext, int width, int height) {
        try {
            initialize(sharedContext, width, height);
        } catch (RuntimeException e) {
            if (this.display != null) {
                release();
            }
            throw e;
        }
    }

    /**
     * eglGetError reports the status of the last EGL call on this thread. Any value other than
     * EGL_SUCCESS throws, with the operation text, a decoded text and the code in hex; for
     * example, code 12291 is shown as "3003".
     */
    public final void checkError(String operation) {
        int eglGetError = this.egl.eglGetError();
        if (eglGetError != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(operation + decode(0, 15, 7052) + Integer.toHexString(eglGetError));
        }
    }

    /**
     * The steps depend on each other: the display must be initialized before a config is chosen,
     * and the context and surface are both created from configs[0].
     */
    public final void initialize(EGLContext sharedContext, int width, int height) {
        this.egl = (EGL10) EGLContext.getEGL();
        this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (this.display == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException(decode(155, 182, 9124));
        } else if (!this.egl.eglInitialize(this.display, null)) {
            // A null display makes the constructor's catch skip release.
            this.display = null;
            throw new RuntimeException(decode(129, 155, 7440));
        } else {
            // RGBA 8888 config usable for pbuffer surfaces
            int[] configAttributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            // Only one matching config is requested, and the reported match count is discarded.
            if (!this.egl.eglChooseConfig(this.display, configAttributes, configs, 1, new int[1])) {
                throw new RuntimeException(decode(82, 129, 2383));
            }
            // OpenGL ES 2 context
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            // A null sharedContext becomes EGL_NO_CONTEXT, so the new context shares nothing;
            // otherwise it shares objects such as textures with sharedContext.
            this.context = this.egl.eglCreateContext(this.display, configs[0], sharedContext == null ? EGL10.EGL_NO_CONTEXT : sharedContext, contextAttributes);
            // Both the EGL error code and a null return are checked, for the context here and for
            // the surface below.
            checkError(decode(15, 31, 4624));
            if (this.context == null) {
                throw new RuntimeException(decode(70, 82, 9827));
            }
            // offscreen surface of the requested width and height
            this.surface = this.egl.eglCreatePbufferSurface(this.display, configs[0], new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
            checkError(decode(31, 54, 5946));
            if (this.surface == null) {
                throw new RuntimeException(decode(54, 70, 4795));
            }
        }
    }

    /**
     * Binds the context to the pbuffer for both drawing and reading on the calling thread, and
     * throws when EGL refuses.
     */
    public void makeCurrent() {
        if (!this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context)) {
            throw new RuntimeException(decode(182, 203, 2594));
        }
    }

    /**
     * The context is unbound first so the surface and context can be destroyed, and then the
     * display connection is terminated. The fields are reset afterwards, so a second call skips
     * every EGL call.
     */
    public void release() {
        if (this.display != EGL10.EGL_NO_DISPLAY) {
            this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.egl.eglDestroySurface(this.display, this.surface);
            this.egl.eglDestroyContext(this.display, this.context);
            this.egl.eglTerminate(this.display);
        }
        this.display = EGL10.EGL_NO_DISPLAY;
        this.context = EGL10.EGL_NO_CONTEXT;
        this.surface = EGL10.EGL_NO_SURFACE;
    }
}
