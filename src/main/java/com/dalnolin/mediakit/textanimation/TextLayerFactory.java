/*
 * Maps a text animation type to the GlEffect that draws it; the private constructor leaves the
 * static create as the only entry.
 */
package com.dalnolin.mediakit.textanimation;

import android.content.res.Resources;

import com.dalnolin.mediakit.render.text.GlTextAnimationType;

/**
 * Makes the text effect for an animation type.
 */
public final class TextLayerFactory {
    private TextLayerFactory() {
    }

    public static GlEffect create(Resources res, GlTextAnimationType type) {
        // A null type is treated as NONE, so both reach the default branch and get a GlEffect that
        // overrides nothing.
        switch (type == null ? GlTextAnimationType.NONE : type) {
            case FADE_IN_LEFT:
                // The int picks the direction, following the case order here: 0 left, 1 right, 2
                // up, 3 down.
                return new TextFadeInAnimation(res, 0);
            case FADE_IN_RIGHT:
                return new TextFadeInAnimation(res, 1);
            case FADE_IN_UP:
                return new TextFadeInAnimation(res, 2);
            case FADE_IN_DOWN:
                return new TextFadeInAnimation(res, 3);
            case FADE_IN_II:
                return new FadeInFilter(res);
            case FAULT_TWINKLE:
                return new FaultTwinkleFilter(res);
            case TYPER_I:
            case TYPER_II:
            case CHARACTER_SPIRAL_IN:
            case CHARACTER_SHAKING:
            case SPIN_FLY_IN:
                // All five types share one class, which is given the type itself so it can choose
                // its motion.
                return new CharacterMotionFilter(res, type);
            case CIRCLE_SCAN:
                return new CircleScanFilter(res, 0);
            case OPEN:
                return new TextOpenAnimation(res, 0);
            case WIPE_IN:
                return new TextWipeInAnimation(res, 0);
            default:
                return new GlEffect() {
                };
        }
    }
}
