package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;
import android.graphics.Matrix;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.render.text.GlTextAnimationType;

/**
 * The per-character animations that move each glyph quad: typing (characters appear one after
 * another), spiral in, shaking and spin-fly-in.
 */
public class CharacterMotionFilter extends TexturedQuadFilter {
    private final GlTextAnimationType type;

    public CharacterMotionFilter(Resources res, GlTextAnimationType type) {
        super(res, R.raw.base_vert, R.raw.text_animation_quad_frag);
        this.type = type;
    }

    /** The share of the animation each character waits before it starts. */
    private float characterProgress(int quad, float progress) {
        int n = Math.max(1, vertexCount);
        return Math.min(1f, progress * n - quad);
    }

    @Override
    public float adjustScale(int quad, float progress) {
        float p = characterProgress(quad, progress);
        if (type == GlTextAnimationType.TYPER_I) {
            // Hidden until its turn, then shown at once.
            return p <= 0f ? -1f : 1f;
        }
        if (type == GlTextAnimationType.CHARACTER_SHAKING) {
            return progress;
        }
        return p <= 0f ? -1f : p;
    }

    @Override
    public void applyNormalizedMatrix(Matrix matrix, float pivotX, float pivotY, int quad, float progress) {
        matrix.reset();
        switch (type) {
            case TYPER_II:
                // Each character drops in from slightly above.
                matrix.setTranslate(0f, 0.1f * (1f - progress));
                break;
            case CHARACTER_SPIRAL_IN:
                matrix.setRotate(360f * (1f - progress), pivotX, pivotY);
                matrix.postScale(progress, progress, pivotX, pivotY);
                break;
            case CHARACTER_SHAKING:
                float d = 0.02f * (float) Math.sin((progress * 20f + quad) * Math.PI);
                matrix.setTranslate(d, -d);
                break;
            case SPIN_FLY_IN:
                matrix.setRotate(180f * (1f - progress), pivotX, pivotY);
                matrix.postTranslate(0f, -(1f - progress));
                break;
            default:
                break;
        }
    }
}
