/*
 * GLSurfaceView that draws video frames on demand through a FrameRenderer owned by the GL thread.
 * The renderer keeps requested options in a map and replays them whenever the surface is created,
 * so settings outlive re-creation of the engine. requestFrame blocks the calling thread on the
 * frameRequested monitor until onDrawFrame draws the requested index and notifies, or until the
 * timeout passes. frameRequested serves both as that request flag and as the lock guarding the
 * options map and the handoff.
 */
package com.dalnolin.mediakit.preview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;

import com.dalnolin.mediakit.engine.FrameRenderer;
import com.dalnolin.mediakit.decoder.VideoTrackPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class PreviewView extends GLSurfaceView {
    public VideoTrackPlayer controller;
    public PreviewRenderer renderer;

    public class PreviewRenderer implements GLSurfaceView.Renderer {
        public FrameRenderer engine;
        /**
         * Index passed to drawFrame. requestFrame writes it under the frameRequested lock, and
         * onDrawFrame reads it under the same lock.
         */
        public int frameIndex;
        public final AtomicBoolean frameRequested;
        public Map<Integer, Integer> options;

        public PreviewRenderer() {
            this.options = new HashMap<>();
            this.frameIndex = -1;
            this.frameRequested = new AtomicBoolean();
        }

        /**
         * Releases the engine directly on the calling thread rather than through queueEvent.
         */
        public static void destroy(PreviewRenderer previewRenderer) {
            previewRenderer.destroyEngine();
        }

        public final void createEngine() {
            FrameRenderer created = new FrameRenderer();
            this.engine = created;
            created.init();
        }

        public final void destroyEngine() {
            FrameRenderer current = this.engine;
            if (current != null) {
                current.release();
                this.engine = null;
            }
        }

        public void removeOption(final int key) {
            synchronized (this.frameRequested) {
                if (this.engine != null) {
                    // The queued lambda checks engine again because it runs later on the GL
                    // thread, and by then the engine may have been released.
                    PreviewView.this.queueEvent(() -> { if (this.engine != null) { this.engine.removeOption(key); } });
                }
                // Removed from the map even when no engine exists, so a later surface creation
                // does not replay it.
                this.options.remove(Integer.valueOf(key));
            }
        }

        public void setOption(final int key, final int value) {
            synchronized (this.frameRequested) {
                if (this.engine != null) {
                    PreviewView.this.queueEvent(() -> { if (this.engine != null) { this.engine.setOption(key, value); } });
                }
                // Recorded even when no engine exists yet, so onSurfaceCreated applies it once an
                // engine is made; a repeated key overwrites the earlier value.
                this.options.put(Integer.valueOf(key), Integer.valueOf(value));
            }
        }

        public void requestFrame(int index, int timeoutMs) {
            synchronized (this.frameRequested) {
                // With no engine, the call returns at once without drawing.
                if (this.engine != null) {
                    // requestRender is issued while this thread holds the lock. onDrawFrame needs
                    // the same lock, so it cannot test the flag until wait below releases it, and
                    // by then the index and flag are set.
                    PreviewView.this.requestRender();
                    this.frameIndex = index;
                    this.frameRequested.set(true);
                    try {
                        // Returns after notifyAll or after timeoutMs, with no sign of which one
                        // happened; a timeout of 0 waits until notified, with no limit. An
                        // interrupt is rethrown as an unchecked exception.
                        this.frameRequested.wait(timeoutMs);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        @Override // android.opengl.GLSurfaceView.Renderer
        public void onDrawFrame(GL10 gl) {
            synchronized (this.frameRequested) {
                // Draws only for an explicit request; other calls to onDrawFrame draw nothing.
                if (this.frameRequested.get() && this.engine != null) {
                    this.engine.drawFrame(this.frameIndex);
                    this.frameRequested.set(false);
                    this.frameRequested.notifyAll();
                }
            }
        }

        @Override // android.opengl.GLSurfaceView.Renderer
        public void onSurfaceChanged(GL10 gl, final int width, final int height) {
            // Relies on the engine made in onSurfaceCreated, which GLSurfaceView calls before this
            // method.
            this.engine.setSurfaceSize(new Size(width, height));
        }

        @Override // android.opengl.GLSurfaceView.Renderer
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new surface gets a fresh engine, and any old one is released first.
            destroyEngine();
            createEngine();
            this.engine.setSource(PreviewView.getController(PreviewView.this).getSource());
            // Replays every stored option under the lock, so setOption or removeOption on other
            // threads cannot change the map during the iteration.
            synchronized (this.frameRequested) {
                for (Integer key : this.options.keySet()) {
                    this.engine.setOption(key.intValue(), this.options.get(key).intValue());
                }
            }
        }
    }

    public PreviewView(Context context, AttributeSet attributeSet, VideoTrackPlayer videoTrackPlayer, final EGLContext sharedContext) {
        super(context, attributeSet);
        this.renderer = new PreviewRenderer();
        // Sets GLES 2 for the default path; the custom factory below creates its own context and
        // also passes version 2.
        setEGLContextClientVersion(2);
        setEGLContextFactory(new GLSurfaceView.EGLContextFactory() {
            private static short[] codesFactory = {(short) 9694, (short) 9683, (short) 9673, (short) 9674, (short) 9686, (short) 9691, (short) 9667, (short) 9600, (short) 1087, (short) 1148, (short) 1136, (short) 1137, (short) 1131, (short) 1146, (short) 1127, (short) 1131, (short) 1061, (short) 1087, (short) 10539, (short) 10506, (short) 10505, (short) 10510, (short) 10522, (short) 10499, (short) 10523, (short) 10540, (short) 10496, (short) 10497, (short) 10523, (short) 10506, (short) 10519, (short) 10523, (short) 10537, (short) 10510, (short) 10508, (short) 10523, (short) 10496, (short) 10525, (short) 10518};
            private static String decodeFactory(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (codesFactory[start + i] ^ key);
                }
                return new String(chars);
            }

            @Override // android.opengl.GLSurfaceView.EGLContextFactory
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                // Requests a GLES 2 context. It shares objects with sharedContext.
                int[] attribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                return egl.eglCreateContext(display, config, sharedContext, attribs);
            }

            @Override // android.opengl.GLSurfaceView.EGLContextFactory
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                // A failure is only logged, with the display and context in the message; no
                // exception is thrown.
                if (!egl.eglDestroyContext(display, context)) {
                    String message = decodeFactory(0, 8, 9658) + display + decodeFactory(8, 18, 1055) + context;
                    Log.e(decodeFactory(18, 39, 10607), message);
                }
            }
        });
        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // The surface keeps its alpha channel.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setRenderer(this.renderer);
        // Frames are drawn only after requestRender, which requestFrame issues.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        this.controller = videoTrackPlayer;
    }

    public PreviewView(Context context, VideoTrackPlayer videoTrackPlayer, EGLContext sharedContext) {
        this(context, null, videoTrackPlayer, sharedContext);
    }

    public static VideoTrackPlayer getController(PreviewView previewView) {
        return previewView.controller;
    }

    public void release() {
        PreviewRenderer.destroy(this.renderer);
    }

    public void requestFrame(int index) {
        // Waits at most 100 ms for the frame to be drawn.
        this.renderer.requestFrame(index, 100);
    }

    public void setOption(int key, int value) {
        this.renderer.setOption(key, value);
    }

    public void removeOption(int key) {
        this.renderer.removeOption(key);
    }
}
