/*
 * Builds shader programs from Robolectric resources with native graphics and runs each through
 * build, size change and one draw with the drawn helper, then checks what the draw left behind.
 * This covers the program list ResourceProvider hands out and passes to its transition listener,
 * mosaic mask pixels inside and outside a microsecond range, and the per-character vertex arrays
 * of text animations. Two tests install GlMergeVideoViewTest's MatrixRecorder shadow and map quad
 * points through the first matrix uploaded to GL, to compare where texts land.
 */
package com.dalnolin.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Path;
import android.opengl.Matrix;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;

import com.dalnolin.mediakit.base.ResourceProvider;
import com.dalnolin.mediakit.base.ShaderProgram;
import com.dalnolin.mediakit.filter3.TextureFilter;
import com.dalnolin.mediakit.filter4.ColorAdjustFilter;
import com.dalnolin.mediakit.filter4.SharpenFilter;
import com.dalnolin.mediakit.mosaic.MosaicStrokeFilter;
import com.dalnolin.mediakit.preview.DrawParams;
import com.dalnolin.mediakit.preview.GaussianBlurRenderer;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.render.text.GlTextAnimationType;
import com.dalnolin.mediakit.textanimation.CharacterMotionFilter;
import com.dalnolin.mediakit.textanimation.GlEffect;
import com.dalnolin.mediakit.textanimation.TextLayerFactory;
import com.dalnolin.mediakit.textanimation.TextLayout;
import com.dalnolin.mediakit.textanimation.TextLayoutBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * GL is a no-op here: each program is built from its resources and drawn into a DrawParams
 * target the way the renderer drives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectProgramsTest {
    /**
     * Resources come from the Robolectric application, so each program can load its shader sources
     * as it would on a device.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * One 320x180 size serves as both input and output size for every program drawn through the
     * helper.
     */
    private final Size size = new Size(320, 180);

    /**
     * Calls are made in the renderer's order: build, then onSizeChanged, then a target set up and
     * bound at the same size, then draw with texture id 1. The bound target is returned.
     */
    private DrawParams drawn(ShaderProgram program) {
        program.build();
        program.onSizeChanged(size, size);
        DrawParams target = new DrawParams();
        target.setup(size.getWidth(), size.getHeight());
        target.bind();
        program.draw(1, target);
        return target;
    }

    @Test
    public void providerHandsOutCropLookAndTransitionPrograms() {
        // With a null config the provider reports no transition and hands out an empty program
        // list.
        assertFalse(new ResourceProvider(res, null).hasTransition());
        assertTrue(new ResourceProvider(res, null).getPrograms().isEmpty());
        // Walks the looks by enum ordinal from MAGIC_CRAYON up to but not including MAGIC_SWEETS,
        // so it relies on those constants being declared next to each other.
        for (int m = GlFilterType.MAGIC_CRAYON.ordinal(); m < GlFilterType.MAGIC_SWEETS.ordinal(); m++) {
            // Each config sets a crop, one look and a transition, and the test expects exactly
            // three programs, the third being a TextureFilter.
            GlFilterConfig config = new GlFilterConfig.Builder().setCropRect(10, 10, 100, 100)
                    .setMagic(GlFilterType.values()[m]).setTransition(GlFilterType.TRANSITION_WIPE_LEFT).build();
            ResourceProvider provider = new ResourceProvider(res, config);
            assertTrue(provider.hasTransition());
            List<ShaderProgram> handed = new ArrayList<>();
            // The listener records each program passed to doTransiting. Because isTransiting
            // returns true, applyTransition is expected to hand over the whole list.
            provider.setTransitionListener(new ResourceProvider.TransitionListener() {
                @Override
                public void doTransiting(ShaderProgram shaderProgram) {
                    handed.add(shaderProgram);
                }

                @Override
                public boolean isTransiting() {
                    return true;
                }
            });
            List<ShaderProgram> programs = provider.getPrograms();
            assertEquals(3, programs.size());
            assertTrue(programs.get(2) instanceof TextureFilter);
            // Every program is drawn once before the transition is applied.
            for (ShaderProgram p : programs) {
                drawn(p);
            }
            provider.applyTransition();
            // List equality means the same programs in the same order.
            assertEquals(programs, handed);
        }
    }

    @Test
    public void adjustBlurAndMosaicProgramsDraw() {
        // Eight distinct weights from .1 to .8 are set. The test only requires that the draw
        // completes.
        ColorAdjustFilter color = new ColorAdjustFilter(res);
        color.setWeights(.1f, .2f, .3f, .4f, .5f, .6f, .7f, .8f);
        drawn(color);
        SharpenFilter sharpen = new SharpenFilter(res);
        sharpen.setStrength(0.5f);
        drawn(sharpen);
        GaussianBlurRenderer blur = new GaussianBlurRenderer(res);
        // A null bitmap is set at slot 2, and the blur must still build and draw.
        blur.setBitmapAt(null, 2);
        drawn(blur);
    }

    @Test
    public void mosaicMasksOnlyInsideItsTimeRangeInMicroseconds() {
        MosaicStrokeFilter mosaic = new MosaicStrokeFilter(res);
        // Drawing first builds and sizes the filter at 320x180 before any strokes exist.
        drawn(mosaic);
        // The path is in 0 to 1 coordinates. Its midpoint (0.55, 0.5) maps on 320x180 to pixel
        // (176, 90), the pixel checked below.
        Path path = new Path();
        path.moveTo(0.5f, 0.5f);
        path.lineTo(0.6f, 0.5f);
        // The stroke's range runs from 1,000,000 to 2,000,000 microseconds, that is 1 s to 2 s.
        mosaic.setStrokes(Collections.singletonList(Pair.create(GlFilterType.MOSAIC_RECT,
                Pair.create(Collections.singletonList(path), Range.create(1_000_000L, 2_000_000L)))));
        DrawParams target = new DrawParams();
        target.setup(size.getWidth(), size.getHeight());
        // 1,500,000 µs lies inside the range, so the stroke's midpoint pixel in the mask is
        // expected fully opaque.
        mosaic.renderMasked(1, target, 1_500_000L);
        assertEquals(255, Color.alpha(mosaic.maskBitmap.getPixel(176, 90)));
        // After its range the stroke is gone from the mask.
        mosaic.renderMasked(1, target, 2_500_000L);
        assertEquals(0, Color.alpha(mosaic.maskBitmap.getPixel(176, 90)));
    }

    @Test
    public void everyTextAnimationDrawsTheLaidOutText() {
        // Every animation type gets a two-line text with a background colour and is drawn at
        // progress 0.5. The test only requires that nothing throws.
        for (GlTextAnimationType type : GlTextAnimationType.values()) {
            TextItem item = new TextItem.Builder().setText("ab\ncd").setSize(40).setHasBgColor(true)
                    .setBgColor(Color.BLUE).setAnimation(type).setTransform(1f, 0f, 0f, 0f, 1f).build();
            TextLayout layout = new TextLayoutBuilder(item).build();
            GlEffect effect = TextLayerFactory.create(res, type);
            // The quad data is fed entirely from the layout: text size, text origin, canvas size
            // and line metrics.
            effect.setQuadData(new GlEffect.QuadData(item, layout.getTextSize().getWidth(),
                    layout.getTextSize().getHeight(), layout.getTextOrigin(), layout.getCanvasSize().getWidth(),
                    layout.getCanvasSize().getHeight(), layout.getLineMetrics()));
            effect.setProgress(0.5f);
            drawn(effect);
        }
    }

    @Test
    public void spiralInShrinksACharacterByItsProgressOnce() {
        TextItem item = new TextItem.Builder().setText("abcd").setSize(40)
                .setAnimation(GlTextAnimationType.CHARACTER_SPIRAL_IN).build();
        TextLayout layout = new TextLayoutBuilder(item).build();
        // The cast holds only because the factory returns a CharacterMotionFilter for this type.
        CharacterMotionFilter spiral = (CharacterMotionFilter) TextLayerFactory.create(res, GlTextAnimationType.CHARACTER_SPIRAL_IN);
        spiral.setQuadData(new GlEffect.QuadData(item, layout.getTextSize().getWidth(), layout.getTextSize().getHeight(),
                layout.getTextOrigin(), layout.getCanvasSize().getWidth(), layout.getCanvasSize().getHeight(),
                layout.getLineMetrics()));
        // An eighth of the way, the first of four characters is half way in: half its width.
        spiral.setProgress(0.125f);
        drawn(spiral);
        // vertices holds the resting quads and transformed the animated ones. Entries 0 and 6 are
        // two x coordinates of the first character's quad, so their difference is its width.
        float width = spiral.vertices[6] - spiral.vertices[0];
        // The tolerance scales with the width, so the check does not depend on the font's pixel
        // size.
        assertEquals(0.5f * width, Math.abs(spiral.transformed[6] - spiral.transformed[0]), 1e-4f * width);
    }

    @Test
    @Config(shadows = GlMergeVideoViewTest.MatrixRecorder.class)
    public void aTextWithoutATransformIsDrawnAtFullSize() {
        // No animation or transform is set, so the factory gets the item's default animation.
        TextItem item = new TextItem.Builder().setText("ab").setSize(40).build();
        TextLayout layout = new TextLayoutBuilder(item).build();
        GlEffect effect = TextLayerFactory.create(res, item.getAnimation());
        effect.setQuadData(new GlEffect.QuadData(item, layout.getTextSize().getWidth(), layout.getTextSize().getHeight(),
                layout.getTextOrigin(), layout.getCanvasSize().getWidth(), layout.getCanvasSize().getHeight(),
                layout.getLineMetrics()));
        // The shared recorder is cleared so that index 0 is the first matrix of this draw.
        GlMergeVideoViewTest.MatrixRecorder.matrices.clear();
        drawn(effect);
        // The quad is not collapsed: its corners land apart, centred.
        float[] corner = new float[4];
        // Clip-space corners (1, 1) and (-1, -1) are mapped through the placement matrix.
        Matrix.multiplyMV(corner, 0, GlMergeVideoViewTest.MatrixRecorder.matrices.get(0), 0, new float[]{1, 1, 0, 1}, 0);
        float[] opposite = new float[4];
        Matrix.multiplyMV(opposite, 0, GlMergeVideoViewTest.MatrixRecorder.matrices.get(0), 0, new float[]{-1, -1, 0, 1}, 0);
        assertNotEquals(0f, corner[0], 1e-4f);
        assertNotEquals(0f, corner[1], 1e-4f);
        // Opposite corners summing to zero in x means the quad is centred horizontally.
        assertEquals(0f, corner[0] + opposite[0], 1e-4f);
    }

    @Test
    @Config(shadows = GlMergeVideoViewTest.MatrixRecorder.class)
    public void aFadeInTextComesToRestAtItsOffsetLikeAPlainText() {
        TextItem item = new TextItem.Builder().setText("ab").setSize(40).setTransform(0.5f, 0.25f, 0f, 1f, 1f).build();
        TextLayout layout = new TextLayoutBuilder(item).build();
        List<float[]> centres = new ArrayList<>();
        // The same transformed item is drawn once with no animation and once with FADE_IN_LEFT,
        // and the two centres are compared.
        for (GlTextAnimationType type : new GlTextAnimationType[]{GlTextAnimationType.NONE, GlTextAnimationType.FADE_IN_LEFT}) {
            GlEffect effect = TextLayerFactory.create(res, type);
            effect.setQuadData(new GlEffect.QuadData(item, layout.getTextSize().getWidth(), layout.getTextSize().getHeight(),
                    layout.getTextOrigin(), layout.getCanvasSize().getWidth(), layout.getCanvasSize().getHeight(),
                    layout.getLineMetrics()));
            // Progress 1 is the end of the animation, where the fade-in should have come to rest.
            effect.setProgress(1f);
            effect.build();
            // The text's canvas is smaller than the output, as TextFrameSource's renderer sizes it.
            effect.onSizeChanged(new Size(160, 45), size);
            GlMergeVideoViewTest.MatrixRecorder.matrices.clear();
            // The draw gets no target. Only the first uploaded matrix is read afterwards.
            effect.draw(1, null);
            float[] centre = new float[4];
            // Mapping the origin (0, 0) gives where the text's centre lands on the output.
            Matrix.multiplyMV(centre, 0, GlMergeVideoViewTest.MatrixRecorder.matrices.get(0), 0, new float[]{0, 0, 0, 1}, 0);
            centres.add(centre);
        }
        // A non-zero x shows the transform really moved the text, so the equality below is not
        // just two untouched centres.
        assertNotEquals(0f, centres.get(0)[0], 1e-4f);
        org.junit.Assert.assertArrayEquals(centres.get(0), centres.get(1), 1e-4f);
    }

    @Test
    public void typingHidesCharactersBeforeTheirTurn() {
        TextItem item = new TextItem.Builder().setText("abcd").setSize(40)
                .setAnimation(GlTextAnimationType.TYPER_I).build();
        TextLayout layout = new TextLayoutBuilder(item).build();
        CharacterMotionFilter typer = (CharacterMotionFilter) TextLayerFactory.create(res, GlTextAnimationType.TYPER_I);
        typer.setQuadData(new GlEffect.QuadData(item, layout.getTextSize().getWidth(), layout.getTextSize().getHeight(),
                layout.getTextOrigin(), layout.getCanvasSize().getWidth(), layout.getCanvasSize().getHeight(),
                layout.getLineMetrics()));
        // At progress 0.5 the typing effect should be half way through four characters.
        typer.setProgress(0.5f);
        drawn(typer);
        // Half way, the first two of four characters show and the last two are collapsed.
        assertNotEquals(0f, typer.transformed[0] - typer.transformed[4], 0f);
        // With four characters in 32 floats, each quad takes eight, so entries 16 to 31 are the
        // third and fourth characters, all expected at zero.
        for (int i = 16; i < 32; i++) {
            assertEquals(0f, typer.transformed[i], 0f);
        }
    }
}
