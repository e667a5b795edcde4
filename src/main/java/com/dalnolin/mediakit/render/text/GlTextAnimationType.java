package com.dalnolin.mediakit.render.text;

/**
 * Text animations; textanimation.TextLayerFactory maps each to its effect.
 */
public enum GlTextAnimationType {
    NONE,
    FADE_IN_LEFT,
    FADE_IN_RIGHT,
    FADE_IN_UP,
    FADE_IN_DOWN,
    FADE_IN_II,
    TYPER_I,
    TYPER_II,
    CHARACTER_SPIRAL_IN,
    FAULT_TWINKLE,
    CHARACTER_SHAKING,
    SPIN_FLY_IN,
    CIRCLE_SCAN,
    OPEN,
    WIPE_IN
}
