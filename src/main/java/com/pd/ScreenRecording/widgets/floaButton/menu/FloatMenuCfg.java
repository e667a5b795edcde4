package com.pd.ScreenRecording.widgets.floaButton.menu;

/**
 * Sizes of the float ball's menu, in px.
 */
public class FloatMenuCfg {
    public final int menuSize;
    public final int itemSize;

    public FloatMenuCfg(int menuSize, int itemSize) {
        this.menuSize = menuSize;
        this.itemSize = itemSize;
    }
}
