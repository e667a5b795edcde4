/*
 * Composites one video frame per call into the current EGL surface. Decoders write into the
 * Surface from getSurface. onFrameAvailable only sets a flag under the lock, and drawFrame later
 * latches that image with updateTexImage on the GL thread. render then snapshots the settings,
 * runs the optional effect chain between two offscreen framebuffers, and optionally blurs the
 * result for the background. It then blends the background, the frame and the decoration into the
 * window. Setters on any thread share fields with the GL thread through one lock, and init must
 * run on a current context before any draw.
 */
package com.dalnolin.mediakit.encoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.base.ResourceProvider;
import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.filter4.ColorAdjustFilter;
import com.dalnolin.mediakit.filter4.SharpenFilter;
import com.dalnolin.mediakit.gl2.GlUtils;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.logging.Logger2;
import com.dalnolin.mediakit.mosaic.MosaicStrokeFilter;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.preview.DrawParams;
import com.dalnolin.mediakit.preview.GaussianBlurRenderer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The compositor of preview, export and image-to-video. It draws the current frame (the
 * SurfaceTexture fed by a decoder or player, or a 2D texture) through the item's effect chain
 * (its ResourceProvider's crop, look and transition programs, then its mosaic strokes of the
 * moment, then its colour values: the first eight as ColorAdjustFilter's table weights, the ninth
 * as SharpenFilter's strength) into the current EGL surface: fitted whole into the surface, or
 * filling it (scale type), with the item's rotation, flips and transform (scale, rotation, x, y,
 * alpha), over the item's background picture, or with no picture but a background index, over its
 * own frame blurred by GaussianBlurRenderer, and under its decoration. All-zero arrays leave the
 * frame unchanged.
 * Setters may be called from any thread; GL work happens in init and the draw calls.
 */
public class FrameRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * One vertex shader serves both programs: uMvp places the quad and uTex maps texture
     * coordinates, so OES frames use the SurfaceTexture's matrix and 2D textures use identity.
     */
    private static final String VERTEX = "uniform mat4 uMvp;\nuniform mat4 uTex;\n"
            + "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\nvarying vec2 vTex;\n"
            + "void main() {\n  gl_Position = uMvp * aPosition;\n  vTex = (uTex * aTexCoord).xy;\n}\n";
    /**
     * SAMPLER is replaced in init to give an external-texture program and a 2D program; the shader
     * reads only uAdjust.w, which multiplies the alpha and leaves rgb as sampled.
     */
    private static final String FRAGMENT = "precision mediump float;\nvarying vec2 vTex;\n"
            + "uniform SAMPLER sTex;\nuniform vec4 uAdjust;\n"
            + "void main() {\n  vec4 c = texture2D(sTex, vTex);\n"
            + "  gl_FragColor = vec4(c.rgb, c.a * uAdjust.w);\n}\n";
    /**
     * The clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right); fitMatrix and frameMatrix scale this full-screen square.
     */
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Paired vertex by vertex with QUAD; used for the SurfaceTexture and for framebuffer textures,
     * whose rows are not flipped.
     */
    private static final float[] TEX = {0, 0, 1, 0, 0, 1, 1, 1};
    /** A bitmap's rows run top-down, so its texture is read flipped. */
    private static final float[] TEX_BITMAP = {0, 1, 1, 1, 0, 0, 1, 0};
    /**
     * The fade in drawTransition uses the same 2 s span that Frames emits transition frames for.
     */
    private static final long TRANSITION_US = 2_000_000L;
    /**
     * Caps the export wait for a decoded frame; when it runs out, the image already latched is
     * drawn again.
     */
    private static final long FRAME_WAIT_MS = 100;

    private final Resources resources;
    /**
     * Guards the settings, frameAvailable and the pending bitmaps, and is notified when the
     * SurfaceTexture gets a frame.
     */
    private final Object lock = new Object();
    /**
     * Refreshed from the SurfaceTexture on each latched frame; starts as identity so a draw before
     * the first frame still has a valid matrix.
     */
    private final float[] stMatrix = new float[16];
    private final float[] identity = new float[16];

    private int oesProgram;
    private int texProgram;
    /**
     * -1 marks "no texture" throughout: render skips such textures, and replace does not delete
     * them.
     */
    private int oesTexture = -1;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private boolean frameAvailable;
    private boolean enabled = true;
    private FloatBuffer quad;
    private FloatBuffer texCoords;
    private FloatBuffer bitmapCoords;

    private Size videoSize;
    private Size surfaceSize;
    private int rotation;
    private boolean flipVertical;
    private boolean flipHorizontal;
    /**
     * All zeros means no colour step; applyEffects tests this with isZero.
     */
    private float[] colorAdjust = new float[9];
    /**
     * A zero scale counts as 1 in frameMatrix, and a zero alpha counts as 1 in render, so the
     * all-zero default draws the frame untouched.
     */
    private float[] transform = new float[5];
    private ResourceProvider resourceProvider;
    /**
     * Holds the providers whose programs have run, released together in release; identity
     * semantics keep equal but distinct providers as separate entries.
     */
    private final Set<ResourceProvider> usedProviders = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Programs already built and sized for the current targets; cleared when the targets change
     * size, so each is built and sized again.
     */
    private final Set<ShaderProgram> builtPrograms = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Two framebuffers at the frame's size between which the effect passes alternate.
     */
    private DrawParams targetA;
    private DrawParams targetB;
    private Size targetSize;
    private List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaics;
    private MosaicStrokeFilter mosaicFilter;
    private ColorAdjustFilter colorFilter;
    private SharpenFilter sharpenFilter;
    private GaussianBlurRenderer blurFilter;
    /**
     * Output-sized framebuffer for the blurred background, reallocated in blurFrame when the
     * output size changes.
     */
    private DrawParams blurTarget;
    private int scaleType = Clip.SCALE_FIT;
    private int sourceTexture = -1;

    private Bitmap background;
    private int backgroundIndex = -1;
    /**
     * Set by setters on any thread and consumed by uploadBitmaps on the GL thread, because
     * textures can only be created with the context current.
     */
    private boolean backgroundChanged;
    private int backgroundTexture = -1;
    private Bitmap decoration;
    private boolean decorationChanged;
    private int decorationTexture = -1;
    /**
     * -1 until the first transition frame fixes the fade's start; the export drawFrame resets it
     * so each transition starts at full opacity.
     */
    private long transitionStartUs = -1;
    /**
     * Kept so redrawFrame can draw again at the last time, which matters for the mosaics' time
     * ranges.
     */
    private long lastPtsUs;

    public FrameRenderer(Resources resources) {
        this(resources, new DefaultLogger());
    }

    /** The logger is the exporter's; this class reports through exceptions. */
    public FrameRenderer(Resources resources, Logger2 logger) {
        this.resources = resources;
        Matrix.setIdentityM(identity, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    // Lifecycle.

    /** Builds the programs and the input SurfaceTexture; the caller's EGL context is current. */
    public void init() {
        // External textures need this extension directive before the sampler type can be used, so
        // it is prepended.
        oesProgram = buildProgram("#extension GL_OES_EGL_image_external : require\n"
                + FRAGMENT.replace("SAMPLER", "samplerExternalOES"));
        texProgram = buildProgram(FRAGMENT.replace("SAMPLER", "sampler2D"));
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        oesTexture = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GlUtils.setTextureFilter(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        // Frames written to the Surface become the content of oesTexture, and each one calls back
        // onFrameAvailable.
        surfaceTexture = new SurfaceTexture(oesTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        // drawQuad reads these buffers on every draw, so no drawing may happen before init.
        quad = GlUtils.toFloatBuffer(QUAD);
        texCoords = GlUtils.toFloatBuffer(TEX);
        bitmapCoords = GlUtils.toFloatBuffer(TEX_BITMAP);
    }

    public void setup() {
        init();
    }

    private static int buildProgram(String fragment) {
        return GlUtils.linkProgram(GlUtils.compileShader(VERTEX, GLES20.GL_VERTEX_SHADER),
                GlUtils.compileShader(fragment, GLES20.GL_FRAGMENT_SHADER));
    }

    /**
     * Must run on the GL thread with the same context current. It frees the surface, the textures,
     * the programs, every used provider, the framebuffers and the lazily made filters.
     */
    public void release() {
        if (surface != null) surface.release();
        if (surfaceTexture != null) surfaceTexture.release();
        surface = null;
        surfaceTexture = null;
        GlUtils.deleteTextures(new int[]{oesTexture, backgroundTexture, decorationTexture});
        // Resetting to -1 makes render skip these textures and keeps replace from deleting them a
        // second time.
        oesTexture = backgroundTexture = decorationTexture = -1;
        GLES20.glDeleteProgram(oesProgram);
        GLES20.glDeleteProgram(texProgram);
        for (ResourceProvider provider : usedProviders) provider.release();
        usedProviders.clear();
        builtPrograms.clear();
        // This also clears targetSize, so the next applyEffects allocates new framebuffers.
        releaseTargets();
        if (mosaicFilter != null) mosaicFilter.release();
        mosaicFilter = null;
        for (ShaderProgram p : new ShaderProgram[]{colorFilter, sharpenFilter, blurFilter}) {
            if (p != null) p.release();
        }
        colorFilter = null;
        sharpenFilter = null;
        blurFilter = null;
        if (blurTarget != null) blurTarget.release();
        blurTarget = null;
    }

    private void releaseTargets() {
        if (targetA != null) targetA.release();
        if (targetB != null) targetB.release();
        targetA = targetB = null;
        targetSize = null;
    }

    /** Where decoders and players put their frames. */
    public Surface getSurface() {
        return surface;
    }

    public Surface getTextureId() {
        return getSurface();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (lock) {
            frameAvailable = true;
            lock.notifyAll();
        }
    }

    public boolean hasFrame() {
        synchronized (lock) {
            return frameAvailable;
        }
    }

    // Settings.

    public void setResourceProvider(ResourceProvider provider) {
        synchronized (lock) {
            resourceProvider = provider;
        }
    }

    /** Export: the clip's effects, i.e. its provider, transform and mosaics. */
    public void setFilter(Clip clip) {
        setResourceProvider(clip.getResourceProvider());
        setTransform(clip.getTransform());
        setMosaics(clip.getMosaics());
    }

    public void setTransition(ResourceProvider provider) {
        setResourceProvider(provider);
    }

    public ResourceProvider getResourceProvider() {
        synchronized (lock) {
            return resourceProvider;
        }
    }

    public void setVideoSize(Size size) {
        synchronized (lock) {
            videoSize = size;
        }
    }

    public void setVideoSize(int width, int height) {
        setVideoSize(new Size(width, height));
    }

    public void setInputSize(Size size) {
        setVideoSize(size);
    }

    public void setSurfaceSize(Size size) {
        synchronized (lock) {
            surfaceSize = size;
        }
    }

    public void setOutputSize(Size size) {
        setSurfaceSize(size);
    }

    public void setRotation(int degrees) {
        synchronized (lock) {
            rotation = degrees;
        }
    }

    public void setFlipVertical(boolean flip) {
        synchronized (lock) {
            flipVertical = flip;
        }
    }

    public void setFlipHorizontal(boolean flip) {
        synchronized (lock) {
            flipHorizontal = flip;
        }
    }

    /** Vertical, horizontal. */
    public void setFlip(Pair<Boolean, Boolean> flip) {
        // A null pair or a null element counts as no flip.
        setFlipVertical(flip != null && Boolean.TRUE.equals(flip.first));
        setFlipHorizontal(flip != null && Boolean.TRUE.equals(flip.second));
    }

    /**
     * The nine colour values (ColorAdjust's x, y, w, h, rotation, alpha, brightness, contrast,
     * saturation): ColorAdjustFilter's eight table weights in setWeights' order, then SharpenFilter's
     * strength.
     */
    public void setColorAdjust(float[] values) {
        synchronized (lock) {
            // The array is copied so later edits by the caller do not reach the renderer; null
            // resets to nine zeros, which turns the colour step off.
            colorAdjust = values != null ? values.clone() : new float[9];
        }
    }

    public void setColorAdjustment(float[] values) {
        setColorAdjust(values);
    }

    /** scale, rotation, x, y, alpha. */
    public void setTransform(float[] values) {
        synchronized (lock) {
            // Copied like the colour values; null gives five zeros, which render treats as scale
            // 1, no rotation, no offset and alpha 1.
            transform = values != null ? values.clone() : new float[5];
        }
    }

    /** Strokes with their time ranges in µs (null = none). */
    public void setMosaics(List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaics) {
        synchronized (lock) {
            // Stored by reference and read on each draw.
            this.mosaics = mosaics;
        }
    }

    public List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> getMosaics() {
        synchronized (lock) {
            return mosaics;
        }
    }

    /** Clip.SCALE_FIT: the whole frame inside the output; Clip.SCALE_FILL: the output filled. */
    public void setScaleType(int scaleType) {
        synchronized (lock) {
            this.scaleType = scaleType;
        }
    }

    /** A crop reaches the frame as the provider's region program. */
    public void setCropRect(RectF cropRect) {
    }

    /** Speed changes the frames' times, which the composition sets. */
    public void setSpeed(List<Pair<Float, Range<Long>>> speed) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The background picture, or with none, the index of the blurred frame's style (null, -1 = none). */
    public void setBackground(Bitmap bitmap, int index) {
        // The flag is set even for the same bitmap, so the next render uploads it again.
        synchronized (lock) {
            background = bitmap;
            backgroundIndex = index;
            backgroundChanged = true;
        }
    }

    public void setOverlay(Bitmap bitmap, int index) {
        setBackground(bitmap, index);
    }

    /** The decoration drawn over the frame (null = none). */
    public void setDecoration(Bitmap bitmap) {
        synchronized (lock) {
            decoration = bitmap;
            decorationChanged = true;
        }
    }

    public void setBackground(Bitmap decoration) {
        setDecoration(decoration);
    }

    /** A 2D texture drawn in place of the SurfaceTexture's frame (-1 = none). */
    public void setSourceTexture(int textureId) {
        synchronized (lock) {
            sourceTexture = textureId;
        }
    }

    // Drawing.

    /** Takes the newest frame of the SurfaceTexture, if one came, and draws it. */
    public void drawFrame(long ptsUs) {
        // Latches only when a new frame arrived since the last latch; otherwise the texture keeps
        // its previous image and that image is drawn again.
        synchronized (lock) {
            if (frameAvailable && surfaceTexture != null) {
                frameAvailable = false;
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
            }
        }
        render(true, true, true, 1f, ptsUs);
    }

    /** Export: waits briefly for the frame the decoder has just released, then draws it. */
    public void drawFrame(int clipIndex, boolean geometry, boolean color, boolean overlays, long ptsUs) {
        // Loops so that spurious or early wakeups keep waiting until the 100 ms deadline. An
        // interrupt restores the thread's flag and stops the wait.
        synchronized (lock) {
            long until = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!frameAvailable && System.currentTimeMillis() < until) {
                try {
                    lock.wait(FRAME_WAIT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // The next transition restarts its fade from its own first frame.
        transitionStartUs = -1;
        drawFrame(ptsUs);
    }

    /** Draws the last frame again. */
    public void redrawFrame(int clipIndex) {
        render(true, true, true, 1f, lastPtsUs);
    }

    /** Draws a 2D texture; the flags choose geometry, colour and overlays (all false = as is). */
    public void drawTexture(int textureId, boolean geometry, boolean color, boolean overlays, long ptsUs) {
        // sourceTexture is swapped only for this draw while the lock is held, and render's own
        // locking reenters it. Setters on other threads block until the draw ends.
        synchronized (lock) {
            int previous = sourceTexture;
            sourceTexture = textureId;
            render(geometry, color, overlays, 1f, ptsUs);
            sourceTexture = previous;
        }
    }

    public void draw(int textureId, boolean geometry, boolean color, boolean overlays, long ptsUs) {
        if (enabled) drawTexture(textureId, geometry, color, overlays, ptsUs);
    }

    /** True when the current item has a transition to draw. */
    public boolean prepareTransition() {
        ResourceProvider provider = getResourceProvider();
        return provider != null && provider.hasTransition();
    }

    /** A transition frame: the last frame fading out over the first half, to black. */
    public void drawTransition(long timeUs) {
        // The first call fixes the start. Example: 0.5 s later, progress is 0.25 and fade is 0.5;
        // from 1 s until 2 s the fade stays 0, so only the black clear shows. Overlays are off, so
        // no background or decoration is drawn.
        if (transitionStartUs < 0) transitionStartUs = timeUs;
        float progress = Math.min(1f, (timeUs - transitionStartUs) / (float) TRANSITION_US);
        render(true, true, false, Math.max(0f, 1f - 2f * progress), timeUs);
    }

    private void uploadBitmaps() {
        synchronized (lock) {
            if (backgroundChanged) {
                backgroundTexture = replace(backgroundTexture, background);
                backgroundChanged = false;
            }
            if (decorationChanged) {
                decorationTexture = replace(decorationTexture, decoration);
                decorationChanged = false;
            }
        }
    }

    /**
     * Deletes the old texture before loading the new one. A null or recycled bitmap yields -1,
     * which draws nothing.
     */
    private static int replace(int texture, Bitmap bitmap) {
        if (texture != -1) GlUtils.deleteTextures(new int[]{texture});
        return bitmap == null || bitmap.isRecycled() ? -1 : GlUtils.loadTexture(bitmap, -1, false);
    }

    /**
     * Pending bitmaps are uploaded first so the textures match the latest setters before any draw
     * uses them.
     */
    private void render(boolean geometry, boolean color, boolean overlays, float fade, long ptsUs) {
        lastPtsUs = ptsUs;
        uploadBitmaps();
        Size out;
        Size in;
        float[] tf;
        int liveIndex;
        synchronized (lock) {
            out = surfaceSize;
            in = videoSize != null ? videoSize : surfaceSize;
            tf = transform;
            // The blurred background is used only when overlays are drawn and no background
            // picture is set; -1 disables it.
            liveIndex = overlays && background == null ? backgroundIndex : -1;
        }
        // The effect chain draws into its own framebuffers first; then the window is composed.
        int effected = color || liveIndex >= 0 ? applyEffects(in, color, liveIndex >= 0, ptsUs) : -1;
        // Blurring needs an effected texture, which applyEffects returns because copy is true
        // whenever liveIndex is set, even with no effects.
        int blurred = liveIndex >= 0 && out != null ? blurFrame(effected, out, liveIndex) : -1;
        // The framebuffer passes set their own viewports, so the window's viewport is restored
        // here; with no output size the viewport is left as it is.
        if (out != null) GLES20.glViewport(0, 0, out.getWidth(), out.getHeight());
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Blending lets the frame's alpha fade over the background and lets the decoration's
        // transparent pixels show what lies below.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // A background picture takes precedence over the blurred frame, and both cover the whole
        // output through identity matrices.
        if (overlays && backgroundTexture != -1) {
            drawQuad(texProgram, GLES20.GL_TEXTURE_2D, backgroundTexture, identity, identity, bitmapCoords,
                    new float[]{0, 0, 0, 1});
        } else if (blurred != -1) {
            drawQuad(texProgram, GLES20.GL_TEXTURE_2D, blurred, identity, identity, texCoords, new float[]{0, 0, 0, 1});
        }
        // Without geometry the frame is only fitted, with no rotation, flips, transform or fill.
        float[] mvp = geometry ? frameMatrix(in, out, tf) : fitMatrix(in, out, 0, false, false, false);
        // Example: with transform alpha 0.5 and fade 0.5 the frame draws at 0.25; alpha 0 counts
        // as 1.
        float alpha = (geometry && tf[4] != 0 ? tf[4] : 1f) * fade;
        float[] uAdjust = {0, 0, 0, alpha};
        // The effected texture comes first, then a 2D source texture, then the raw SurfaceTexture
        // frame.
        if (effected != -1) {
            drawQuad(texProgram, GLES20.GL_TEXTURE_2D, effected, mvp, identity, texCoords, uAdjust);
        } else if (sourceTexture != -1) {
            drawQuad(texProgram, GLES20.GL_TEXTURE_2D, sourceTexture, mvp, identity, bitmapCoords, uAdjust);
        } else if (oesTexture != -1) {
            drawQuad(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture, mvp, stMatrix, texCoords, uAdjust);
        }
        // The decoration is drawn last, so it lies on top and is never moved by the frame's
        // transform.
        if (overlays && decorationTexture != -1) {
            drawQuad(texProgram, GLES20.GL_TEXTURE_2D, decorationTexture, identity, identity, bitmapCoords,
                    new float[]{0, 0, 0, 1});
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Runs the frame through the provider's programs (with color), its mosaics and colour
     * programs in two framebuffers of the frame's size; returns the result's texture, or -1 when
     * there is nothing to run and no copy is asked for. Leaves the window bound.
     */
    private int applyEffects(Size in, boolean color, boolean copy, long ptsUs) {
        // Effects run only when color is true; with color false the chain merely copies the frame,
        // which is useful for the blur.
        ResourceProvider provider = color ? getResourceProvider() : null;
        List<ShaderProgram> programs = new ArrayList<>();
        if (provider != null) programs.addAll(provider.getPrograms());
        List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> strokes = color ? getMosaics() : null;
        boolean mosaic = strokes != null && !strokes.isEmpty();
        float[] adjust;
        synchronized (lock) {
            adjust = colorAdjust;
        }
        // The filters are created on first need, and their values are refreshed on every draw
        // whose nine values are not all zero.
        if (color && adjust.length >= 9 && !isZero(adjust)) {
            if (colorFilter == null) colorFilter = new ColorAdjustFilter(resources);
            colorFilter.setWeights(adjust[0], adjust[1], adjust[2], adjust[3], adjust[4], adjust[5], adjust[6], adjust[7]);
            if (sharpenFilter == null) sharpenFilter = new SharpenFilter(resources);
            sharpenFilter.setStrength(adjust[8]);
        }
        // Returns -1 with no frame size, or when there are no programs, no strokes, no copy
        // request and no colour values. Example: a blurred background with no effects still passes
        // and gets a copy.
        if (in == null || programs.isEmpty() && !mosaic && !copy && (!color || isZero(adjust))) return -1;
        if (provider != null) usedProviders.add(provider);
        // New targets at the new size also clear builtPrograms, so each program is given
        // onSizeChanged for the new size.
        if (!in.equals(targetSize)) {
            releaseTargets();
            targetA = new DrawParams();
            targetA.setup(in.getWidth(), in.getHeight());
            targetB = new DrawParams();
            targetB.setup(in.getWidth(), in.getHeight());
            targetSize = in;
            builtPrograms.clear();
        }
        // This first pass copies the frame into targetA with identity placement, applying the
        // SurfaceTexture's matrix or the bitmap flip, so later passes read an upright 2D texture.
        targetA.bind();
        float[] plain = {0, 0, 0, 1};
        if (sourceTexture != -1) {
            drawQuad(texProgram, GLES20.GL_TEXTURE_2D, sourceTexture, identity, identity, bitmapCoords, plain);
        } else {
            drawQuad(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture, identity, stMatrix, texCoords, plain);
        }
        // applyTransition runs once before the provider's programs draw.
        if (provider != null) provider.applyTransition();
        DrawParams source = targetA;
        // Each pass reads source and writes the other target. Example: three programs go A to B, B
        // to A, A to B, and the result is B.
        for (ShaderProgram program : programs) {
            build(program, in);
            DrawParams target = source == targetA ? targetB : targetA;
            target.bind();
            program.draw(source.getTextureId(), target);
            source = target;
        }
        if (mosaic) {
            if (mosaicFilter == null) mosaicFilter = new MosaicStrokeFilter(resources);
            build(mosaicFilter, in);
            mosaicFilter.setStrokes(strokes);
            DrawParams target = source == targetA ? targetB : targetA;
            target.bind();
            // The frame's time is passed so the mosaic filter can weigh it against the strokes'
            // ranges.
            mosaicFilter.renderMasked(source.getTextureId(), target, ptsUs);
            source = target;
        }
        if (color && !isZero(adjust)) {
            // The colour table runs before the sharpening.
            for (ShaderProgram program : new ShaderProgram[]{colorFilter, sharpenFilter}) {
                build(program, in);
                DrawParams target = source == targetA ? targetB : targetA;
                target.bind();
                program.draw(source.getTextureId(), target);
                source = target;
            }
        }
        // The window is rebound so that render's later draws reach the output and not a
        // framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return source.getTextureId();
    }

    /**
     * An empty array counts as zero.
     */
    private static boolean isZero(float[] values) {
        for (float v : values) {
            if (v != 0) return false;
        }
        return true;
    }

    /** The canvas background with no picture: the frame blurred over the whole output. */
    private int blurFrame(int frame, Size out, int index) {
        // With no effected frame there is nothing to blur, and the background stays the black
        // clear.
        if (frame == -1) return -1;
        if (blurFilter == null) {
            blurFilter = new GaussianBlurRenderer(resources);
            blurFilter.build();
        }
        // The target follows the output size, and the blur is resized along with it.
        if (blurTarget == null || blurTarget.getWidth() != out.getWidth() || blurTarget.getHeight() != out.getHeight()) {
            if (blurTarget != null) blurTarget.release();
            blurTarget = new DrawParams();
            blurTarget.setup(out.getWidth(), out.getHeight());
            blurFilter.onSizeChanged(out, out);
        }
        blurFilter.setBitmapAt(null, index);
        blurTarget.bind();
        blurFilter.draw(frame, blurTarget);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return blurTarget.getTextureId();
    }

    private void build(ShaderProgram program, Size in) {
        // add returns true only the first time after a clear, so a program is built and sized once
        // per target size.
        if (builtPrograms.add(program)) {
            program.build();
            program.onSizeChanged(in, in);
        }
    }

    /** Fit plus the item's rotation, flips and transform. */
    private float[] frameMatrix(Size in, Size out, float[] tf) {
        float[] m;
        synchronized (lock) {
            m = fitMatrix(in, out, rotation, flipVertical, flipHorizontal, scaleType == Clip.SCALE_FILL);
        }
        float scale = tf[0] == 0 ? 1 : tf[0];
        float[] t = new float[16];
        Matrix.setIdentityM(t, 0);
        // Clip space spans 2 units, so offsets are doubled and y is negated. Example: x 0.25 moves
        // the frame a quarter of the output width right. The rotation is negated too, so positive
        // degrees turn the frame clockwise.
        Matrix.translateM(t, 0, tf[2] * 2, -tf[3] * 2, 0);
        Matrix.rotateM(t, 0, -tf[1], 0, 0, 1);
        Matrix.scaleM(t, 0, scale, scale, 1);
        float[] r = new float[16];
        // t times m applies the fit first, then the item's scale, rotation and offset around the
        // output's centre.
        Matrix.multiplyMM(r, 0, t, 0, m, 0);
        return r;
    }

    /** Maps the unit quad to the content's rotated rectangle fitted inside the output, or filling it. */
    private static float[] fitMatrix(Size in, Size out, int rotationDeg, boolean flipV, boolean flipH, boolean fill) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        if (in == null || out == null) return m;
        // A quarter turn (90, 270, -90) swaps the width and height that are fitted; integer
        // division treats 45 as no turn.
        boolean quarter = (rotationDeg / 90) % 2 != 0;
        float cw = quarter ? in.getHeight() : in.getWidth();
        float ch = quarter ? in.getWidth() : in.getHeight();
        // Example: 1920x1080 into 1080x1920 with no turn. Fit takes min(0.5625, 1.78), giving
        // 1080x607.5; fill takes the max, giving about 3413x1920 cropped at the sides.
        float fit = fill ? Math.max(out.getWidth() / cw, out.getHeight() / ch)
                : Math.min(out.getWidth() / cw, out.getHeight() / ch);
        // In output pixels: half extents of the content before rotation.
        float hw = in.getWidth() * fit / 2f;
        float hh = in.getHeight() * fit / 2f;
        // scaleM post-multiplies, so the vertices see these steps in reverse order. The unit quad
        // is first sized to the content's half extents in pixels and flipped, then rotated in
        // pixel space so the aspect is kept, then mapped from pixels to clip space.
        Matrix.scaleM(m, 0, 2f / out.getWidth(), 2f / out.getHeight(), 1);
        Matrix.rotateM(m, 0, -rotationDeg, 0, 0, 1);
        Matrix.scaleM(m, 0, hw * (flipH ? -1 : 1), hh * (flipV ? -1 : 1), 1);
        return m;
    }

    private void drawQuad(int program, int target, int texture, float[] mvp, float[] texMatrix,
                          FloatBuffer coords, float[] adjust) {
        // Locations are looked up by name on every call, which works because both programs share
        // the same uniform and attribute names.
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uAdjust"), 1, adjust, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTex"), 0);
        int pos = GLES20.glGetAttribLocation(program, "aPosition");
        int tex = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tex);
        // The texture is unbound so that later framebuffer passes do not sample it by accident.
        GLES20.glBindTexture(target, 0);
    }
}
