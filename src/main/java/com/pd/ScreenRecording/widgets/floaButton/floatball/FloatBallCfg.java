package com.pd.ScreenRecording.widgets.floaButton.floatball;

import android.graphics.drawable.Drawable;

/**
 * How the float ball looks and where it first sits.
 */
public class FloatBallCfg {

    /** The side the ball sits on; the offset is counted from the top of the screen. */
    public enum Gravity {
        LEFT_TOP, RIGHT_TOP
    }

    public final int size;
    public final Drawable icon;
    public final Gravity gravity;
    public final int offsetY;
    /** When set, a ball that rests on an edge sticks half out of the screen. */
    public boolean hideHalfLater;

    public FloatBallCfg(int size, Drawable icon, Gravity gravity, int offsetY) {
        this.size = size;
        this.icon = icon;
        this.gravity = gravity;
        this.offsetY = offsetY;
    }

    public void setHideHalfLater(boolean hideHalfLater) {
        this.hideHalfLater = hideHalfLater;
    }
}
