/*
 * These shadows let the GL export path run on Robolectric by recording what is drawn, per EGL
 * surface, and turning each buffer swap into a codec input. The call order matters.
 * createInputSurface registers the encoder's Surface in INPUTS. An EGL window surface made on that
 * Surface is then mapped in WINDOWS. eglMakeCurrent records the current thread's draw surface,
 * which glDrawArrays counts against. eglPresentationTimeANDROID stores the frame time, and
 * eglSwapBuffers takes the count and queues it. A window surface created before its Surface is
 * registered is never linked, so its swaps queue nothing. Separately, the codec shadow announces
 * rendered decoder output to the SurfaceTexture's frame listener.
 */
package com.dalnolin.mediakit.encoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Test stand-ins for the surfaces Robolectric lacks. An encoder's input surface turns each frame
 * swapped onto it into one encoder input at the frame's presentation time; the input holds one
 * byte, the number of quads drawn onto that surface since the last swap. A frame a decoder renders
 * onto a SurfaceTexture's surface is announced to the texture's listener at once. The four
 * shadows below are used together.
 */
public final class EncoderSurfaceShadow {
    /**
     * Encoder input Surfaces from createInputSurface, keyed by identity, mapped to the codec that
     * made them.
     */
    private static final Map<Surface, MediaCodec> INPUTS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * EGL window surfaces built on a registered input Surface, mapped to that surface's encoder.
     */
    private static final Map<EGLSurface, MediaCodec> WINDOWS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * The last presentation time in nanoseconds set for each EGL surface. It is never removed, so
     * a swap without a new time reuses the previous one.
     */
    private static final Map<EGLSurface, Long> TIMES = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Quads drawn on each EGL surface since its last swap. The swap removes the entry, which
     * restarts the count at zero.
     */
    private static final Map<EGLSurface, Integer> DRAWS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * The draw surface made current on each thread, so draws on different threads count against
     * their own surfaces.
     */
    private static final ThreadLocal<EGLSurface> CURRENT = new ThreadLocal<>();

    private EncoderSurfaceShadow() {
    }

    /**
     * Polls for a free input buffer with a 10 ms dequeue timeout for up to 10 s, then throws. It
     * copies the bytes in and queues them with the given time and flags. An empty array with the
     * end-of-stream flag queues a zero-length input.
     */
    private static void queue(MediaCodec codec, byte[] data, long timeUs, int flags) {
        long until = System.currentTimeMillis() + 10_000;
        int index;
        do {
            index = codec.dequeueInputBuffer(10_000);
        } while (index < 0 && System.currentTimeMillis() < until);
        if (index < 0) throw new IllegalStateException("encoder input full");
        ByteBuffer buffer = codec.getInputBuffer(index);
        // clear resets position and limit, so the put starts at zero however the buffer was left.
        buffer.clear();
        buffer.put(data);
        codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;
        private Surface output;
        private long lastUs;

        @Implementation
        protected Surface createInputSurface() {
            // A Surface backed by a SurfaceTexture on texture name 0, used only as an identity key
            // for INPUTS and the EGL window.
            Surface surface = new Surface(new SurfaceTexture(0));
            INPUTS.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // End of stream is queued at the largest time queued so far. For example, after inputs
            // at 0, 33_333 and 66_666 µs, the flag carries 66_666.
            queue(codec, new byte[0], lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        @Implementation
        @Override
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                        @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
            // Remembers the output Surface so that releaseOutputBuffer can reach its
            // SurfaceTexture.
            output = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
            // Keeps the largest time seen, even if inputs arrive out of order.
            lastUs = Math.max(lastUs, timeUs);
            super.native_queueInputBuffer(index, offset, size, timeUs, flags);
        }

        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            // Only a render to a configured output Surface is announced. The texture is taken from
            // Robolectric's Surface shadow.
            SurfaceTexture texture = render && output != null ? ((ShadowSurface) Shadow.extract(output)).getSurfaceTexture() : null;
            // Reads the listener's handler from the SurfaceTexture's private field by reflection.
            Handler listener = texture == null ? null : ReflectionHelpers.getField(texture, "mOnFrameAvailableHandler");
            // The listener's handler is called directly on the releasing thread with an empty
            // message. The frame is therefore announced before releaseOutputBuffer returns, not
            // later through a looper.
            if (listener != null) listener.handleMessage(Message.obtain());
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, android.opengl.EGLConfig config, Object window,
                                                          int[] attributes, int offset) {
            // Creates the surface with Robolectric's default, then links it to an encoder only if
            // the window object is a registered input Surface.
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            MediaCodec codec = INPUTS.get(window);
            if (codec != null) WINDOWS.put(surface, codec);
            return surface;
        }

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            // Records only the draw surface for this thread and reports success. The read surface
            // and the context are ignored.
            CURRENT.set(draw);
            return true;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec codec = WINDOWS.get(surface);
            // Removed for every swapped surface, linked to an encoder or not, so draws never carry
            // over into the next frame.
            Integer draws = DRAWS.remove(surface);
            if (codec != null) {
                Long timeNs = TIMES.get(surface);
                // The byte is the quad count, 0 if nothing was drawn. The time is converted from
                // nanoseconds to microseconds, for example 66_666_000 ns to 66_666 µs, and
                // defaults to 0 when no time was set.
                queue(codec, new byte[]{(byte) (draws == null ? 0 : draws)}, timeNs == null ? 0 : timeNs / 1000, 0);
            }
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            // The latest call wins; the swap reads whatever time is stored at that moment.
            TIMES.put(surface, timeNs);
            return true;
        }
    }

    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Only the count is kept; no GL work is done. A draw with no surface current on this
            // thread is not counted.
            EGLSurface surface = CURRENT.get();
            if (surface != null) DRAWS.merge(surface, 1, Integer::sum);
        }
    }
}
