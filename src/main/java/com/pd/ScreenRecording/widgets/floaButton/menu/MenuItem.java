package com.pd.ScreenRecording.widgets.floaButton.menu;

import android.content.Context;
import android.view.View;

/**
 * One entry of the float ball's menu: its icon and what a tap on it does. The icon may change at
 * any time; the menu shows the current one each time it opens.
 */
public abstract class MenuItem {
    protected final Context context;
    private int iconRes;

    public MenuItem(Context context) {
        this.context = context;
    }

    public abstract void action(View v);

    public void setImageIcon(int drawableRes) {
        this.iconRes = drawableRes;
    }

    public int getImageIcon() {
        return iconRes;
    }
}
