/*
 * Receives video frames through a Surface backed by a SurfaceTexture on an external texture, and
 * renders them into three offscreen render targets. setUp runs on the GL thread and creates the
 * texture, the Surface, the external-texture program, a transform filter and three DrawParams
 * targets, and builds the main ShaderProgram. A producer's frame triggers onFrameAvailable, which
 * sets a flag and wakes awaitFrame; awaitFrame then latches the image and its transform matrix.
 * drawOutput draws that frame into primaryDrawer and passes it through the transform filter into
 * outputDrawer, while renderFrame runs the main ShaderProgram on a given texture into
 * secondaryDrawer. The setters only record new sizes or a pending renderer under lock, and the
 * next draw applies them.
 */
package com.dalnolin.mediakit.gl;

import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.textanimation.GlEffect;
import com.dalnolin.mediakit.filter.TransformFilter;
import com.dalnolin.mediakit.gl2.GlUtils;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.log.Logger2;
import com.dalnolin.mediakit.preview.DrawParams;
import com.dalnolin.mediakit.preview.OesTextureProgram;
import com.dalnolin.mediakit.preview.SurfaceTextureHolder;

import java.util.HashMap;
import java.util.Map;

public class SurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Character codes for the log tags and messages, read through decode.
     */
    private static short[] encodedChars = {7952, 7990, 7973, 7975, 7983, 7959, 7985, 7990, 7970, 7973, 7975, 7969, 4916, 4882, 4885, 4865, 4870, 4868, 4866, 4935, 4865, 4885, 4870, 4874, 4866, 4935, 4880, 4870, 4878, 4883, 4935, 4883, 4878, 4874, 4866, 4867, 4935, 4872, 4882, 4883, -4812, -4846, -4863, -4861, -4853, -4813, -4843, -4846, -4858, -4863, -4861, -4859, -6807, -6787, -6802, -6814, -6806, -6834, -6791, -6802, -6810, -6813, -6802, -6803, -6813, -6806, -6865, -6802, -6813, -6787, -6806, -6802, -6805, -6794, -6865, -6788, -6806, -6789, -6877, -6865, -6807, -6787, -6802, -6814, -6806, -6865, -6804, -6816, -6790, -6813, -6805, -6865, -6803, -6806, -6865, -6805, -6787, -6816, -6785, -6785, -6806, -6805};
    public DrawParams secondaryDrawer;
    /**
     * Set with pendingRenderer by setRenderer; the swap happens in applyPendingChanges.
     */
    public boolean rendererChanged;
    public ShaderProgram pendingRenderer;
    public TransformFilter overlayRenderer;
    public DrawParams primaryDrawer;
    public SurfaceTextureHolder externalTexture;
    public DrawParams outputDrawer;
    public final Logger2 logger;
    /**
     * GL name of the external texture created in setUp.
     */
    public int textureId;
    public boolean viewSizeChanged;
    public Size viewSize;
    /**
     * 4x4 matrix filled by awaitFrame and passed to the external-texture draw in drawOutput.
     */
    public float[] transformMatrix;
    /**
     * release releases each entry's DrawParams and deletes the texture whose id is the key, then
     * empties the map.
     */
    public Map<Integer, Pair<DrawParams, Integer>> drawersByTexture;
    public Surface surface;
    public boolean videoSizeChanged;
    public Size videoSize;
    public OesTextureProgram offscreenTexture;
    /**
     * Guards the shared state and serves as the monitor through which onFrameAvailable wakes
     * awaitFrame.
     */
    public Object lock;
    /**
     * Set by onFrameAvailable and consumed by awaitFrame, so frames that arrive before one is
     * consumed count as one.
     */
    public boolean frameAvailable;
    public ShaderProgram renderer;

    /**
     * Same XOR scheme as EglCore.decode, over this class's table.
     */
    private static String decode(int start, int end, int shift) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedChars[start + index] ^ shift);
        }
        return new String(chars);
    }

    public SurfaceRenderer(Resources resources) {
        this(resources, new ShaderProgram(resources));
    }

    public SurfaceRenderer(Resources resources, ShaderProgram renderer) {
        this(resources, renderer, new DefaultLogger());
    }

    /**
     * Only plain state is set here; every GL object is created later in setUp.
     */
    public SurfaceRenderer(Resources resources, ShaderProgram renderer, Logger2 logger) {
        this.lock = new Object();
        this.frameAvailable = false;
        this.drawersByTexture = new HashMap();
        this.transformMatrix = new float[16];
        this.rendererChanged = false;
        this.videoSizeChanged = false;
        this.viewSizeChanged = false;
        this.renderer = renderer;
        this.logger = logger;
    }

    /**
     * textureUnit is the input passed to renderer. progress only reaches renderers that are a
     * GlEffect. glFinish waits until the returned texture has been fully drawn.
     */
    public int renderFrame(int textureUnit, float progress) {
        synchronized (this.lock) {
            // Pending changes are applied first, so secondaryDrawer already has the current view
            // size when it is bound.
            applyPendingChanges();
            this.secondaryDrawer.bind();
            // The renderer's first four getBounds values are used as the red, green, blue and
            // alpha of the clear color.
            GLES20.glClearColor(this.renderer.getBounds()[0], this.renderer.getBounds()[1], this.renderer.getBounds()[2], this.renderer.getBounds()[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, this.viewSize.getWidth(), this.viewSize.getHeight());
            if (this.renderer instanceof GlEffect) {
                ((GlEffect) this.renderer).setProgress(progress);
            }
            this.renderer.draw(textureUnit, this.secondaryDrawer);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glFinish();
            // The result is secondaryDrawer's texture, which holds this pass's output.
            return this.secondaryDrawer.getTextureId();
        }
    }

    /**
     * Callers hold the lock and have the GL context current, because it releases, builds and
     * resizes GL objects. If setRenderer was called twice before a draw, only the last renderer is
     * built. The overlay filter is rebuilt and resized along with it.
     */
    public void applyPendingChanges() {
        if (this.rendererChanged) {
            this.renderer.release();
            this.renderer = this.pendingRenderer;
            this.renderer.build();
            this.renderer.onSizeChanged(this.videoSize, this.viewSize);
            this.overlayRenderer.build();
            this.overlayRenderer.onSizeChanged(this.videoSize, this.viewSize);
            this.rendererChanged = false;
        }
        // A video or view size change reallocates all three render targets at the current view size.
        if (this.videoSizeChanged || this.viewSizeChanged) {
            this.primaryDrawer.release();
            this.primaryDrawer.setup(this.viewSize.getWidth(), this.viewSize.getHeight());
            this.secondaryDrawer.release();
            this.secondaryDrawer.setup(this.viewSize.getWidth(), this.viewSize.getHeight());
            this.outputDrawer.release();
            this.outputDrawer.setup(this.viewSize.getWidth(), this.viewSize.getHeight());
            this.videoSizeChanged = false;
        }
        // viewSizeChanged is cleared only here, after the block above has also acted on it.
        if (this.viewSizeChanged) {
            this.offscreenTexture.onSizeChanged(this.videoSize, this.viewSize);
            this.renderer.onSizeChanged(this.videoSize, this.viewSize);
            this.overlayRenderer.onSizeChanged(this.videoSize, this.viewSize);
            this.viewSizeChanged = false;
        }
    }

    public void setVideoSize(Size size) {
        synchronized (this.lock) {
            // An equal size is ignored; setting 1280x720 twice raises the flag once, so the
            // targets are reallocated once.
            if (this.videoSize == null || !this.videoSize.equals(size)) {
                this.videoSize = size;
                this.videoSizeChanged = true;
            }
        }
    }

    public void setRenderer(ShaderProgram renderer) {
        synchronized (this.lock) {
            // The swap is deferred because building and releasing programs must happen on the GL
            // thread, inside applyPendingChanges.
            this.pendingRenderer = renderer;
            this.rendererChanged = true;
        }
    }

    /**
     * The array needs at least five entries: f[0] and f[1] translate, f[2] rotates, and f[3] and
     * f[4] scale. overlayRenderer exists only after setUp.
     */
    public void setTransform(float[] f) {
        synchronized (this.lock) {
            this.overlayRenderer.setTranslation(f[0], f[1]);
            this.overlayRenderer.setRotation(f[2]);
            this.overlayRenderer.setScale(f[3], f[4]);
        }
    }

    public boolean awaitFrame(long timeoutMs) {
        synchronized (this.lock) {
            // Each wait is bounded by timeoutMs. Waking without a frame, whether by timeout or
            // spuriously, logs and returns false instead of waiting again.
            while (!this.frameAvailable) {
                try {
                    this.lock.wait(timeoutMs);
                    if (!this.frameAvailable) {
                        this.logger.log(decode(0, 12, 8004), decode(12, 40, 4967));
                        return false;
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // The flag is consumed so the next call waits for a newer frame.
            this.frameAvailable = false;
        }
        // This runs outside the lock, so onFrameAvailable is not held up while the image is
        // latched; it runs on the GL thread that owns the texture.
        this.externalTexture.updateTexImage();
        this.externalTexture.getTransformMatrix(this.transformMatrix);
        return true;
    }

    public void setViewSize(Size size) {
        synchronized (this.lock) {
            if (this.viewSize == null || !this.viewSize.equals(size)) {
                this.viewSize = size;
                this.viewSizeChanged = true;
            }
        }
    }

    public boolean waitForFrame() {
        // Waits at most 100 ms for a frame.
        return awaitFrame(100);
    }

    /**
     * First pass: the last image latched by awaitFrame is drawn with its transform matrix into
     * primaryDrawer. Second pass: the transform filter draws that result into outputDrawer, whose
     * texture is returned.
     */
    public int drawOutput() {
        synchronized (this.lock) {
            applyPendingChanges();
            this.primaryDrawer.bind();
            // Transparent black, so areas the frame does not cover stay empty.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, this.viewSize.getWidth(), this.viewSize.getHeight());
            this.offscreenTexture.drawTexture(this.textureId, this.transformMatrix);
            this.outputDrawer.bind();
            GLES20.glClearColor(this.overlayRenderer.getBounds()[0], this.overlayRenderer.getBounds()[1], this.overlayRenderer.getBounds()[2], this.overlayRenderer.getBounds()[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, this.viewSize.getWidth(), this.viewSize.getHeight());
            // The filter samples primaryDrawer's texture from the first pass.
            this.overlayRenderer.draw(this.primaryDrawer.getTextureId(), this.outputDrawer);
            GLES20.glFinish();
            return this.outputDrawer.getTextureId();
        }
    }

    public Surface getSurface() {
        return this.surface;
    }

    /**
     * Each field is released once and then set to null, so a second call skips the ones already
     * freed.
     */
    public void release() {
        synchronized (this.lock) {
            if (this.surface != null) {
                this.surface.release();
                this.surface = null;
            }
            if (this.externalTexture != null) {
                this.externalTexture.release();
                this.externalTexture = null;
            }
            if (this.offscreenTexture != null) {
                this.offscreenTexture.release();
                this.offscreenTexture = null;
            }
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
            if (this.overlayRenderer != null) {
                this.overlayRenderer.release();
                this.overlayRenderer = null;
            }
            if (this.primaryDrawer != null) {
                this.primaryDrawer.release();
                this.primaryDrawer = null;
            }
            if (this.secondaryDrawer != null) {
                this.secondaryDrawer.release();
                this.secondaryDrawer = null;
            }
            if (this.outputDrawer != null) {
                this.outputDrawer.release();
                this.outputDrawer = null;
            }
            // Each entry's DrawParams is released, and the texture named by its key is deleted
            // even when the entry is null.
            for (Integer textureId : this.drawersByTexture.keySet()) {
                Pair pair = this.drawersByTexture.get(textureId);
                if (pair != null) {
                    ((DrawParams) pair.first).release();
                }
                GlUtils.deleteTextures(new int[]{textureId.intValue()});
            }
            this.drawersByTexture.clear();
        }
    }

    /**
     * Must run on the GL thread with a context current. Size-dependent setup runs only when both
     * sizes are known. Later size changes are handled through the change flags.
     */
    public void setUp() {
        synchronized (this.lock) {
            int[] textures = new int[1];
            // A single texture is generated and bound to the target reported by externalTexture,
            // with filtering set before any frame arrives.
            GLES20.glGenTextures(1, textures, 0);
            this.textureId = textures[0];
            this.externalTexture = new SurfaceTextureHolder(this.textureId);
            // Registering this object routes every new frame into onFrameAvailable.
            this.externalTexture.setOnFrameAvailableListener(this);
            GLES20.glBindTexture(this.externalTexture.getTarget(), this.textureId);
            GlUtils.setTextureFilter(this.externalTexture.getTarget(), GLES20.GL_LINEAR, GLES20.GL_NEAREST);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Producers draw into this Surface, which feeds the SurfaceTexture and thus textureId.
            this.surface = new Surface(this.externalTexture.getSurfaceTexture());
            this.offscreenTexture = new OesTextureProgram(this.externalTexture.getTarget());
            this.offscreenTexture.build();
            this.primaryDrawer = new DrawParams();
            // This size check is repeated before each target so that a size set before setUp takes
            // effect at once.
            if (!(this.videoSize == null || this.viewSize == null)) {
                this.offscreenTexture.onSizeChanged(this.videoSize, this.viewSize);
                this.primaryDrawer.setup(this.viewSize.getWidth(), this.viewSize.getHeight());
            }
            this.renderer.build();
            this.secondaryDrawer = new DrawParams();
            if (!(this.videoSize == null || this.viewSize == null)) {
                this.renderer.onSizeChanged(this.videoSize, this.viewSize);
                this.secondaryDrawer.setup(this.viewSize.getWidth(), this.viewSize.getHeight());
            }
            this.overlayRenderer = new TransformFilter();
            this.overlayRenderer.build();
            this.outputDrawer = new DrawParams();
            if (!(this.videoSize == null || this.viewSize == null)) {
                this.overlayRenderer.onSizeChanged(this.videoSize, this.viewSize);
                this.outputDrawer.setup(this.viewSize.getWidth(), this.viewSize.getHeight());
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this.lock) {
            if (this.frameAvailable) {
                this.logger.log(decode(40, 52, -4768), decode(52, 102, -6897));
            }
            this.frameAvailable = true;
            this.lock.notifyAll();
        }
    }
}
