/*
 * Builds two overlay windows: a FrameLayout that holds the ball's icon with centred text, and a
 * horizontal LinearLayout for the menu. Their WindowManager params are kept as fields that are
 * changed and applied again as the ball moves. The ball starts at the configured side and offset;
 * DragListener moves it, snaps it to an edge on release and turns a tap into the click callback.
 * The menu is used by calling setMenu, then buildMenu, then showMenu, which refreshes the icons
 * and places the menu beside the ball. The ballShown and menuShown flags keep every addView
 * matched by one removal.
 */
package com.pd.ScreenRecording.widgets.floaButton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.ScreenRecording.widgets.floaButton.floatball.FloatBallCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.FloatMenuCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The float ball: a draggable overlay icon with a text over it, resting on the left or right edge
 * of the screen, and its menu, a row of item icons opened beside it. Nothing is shown while the
 * app may not draw overlays.
 */
public class FloatBallManager {

    public interface OnFloatBallClickListener {
        void onFloatBallClick();
    }

    private static final String TAG = "FloatBallManager";

    private final Context context;
    private final WindowManager windowManager;
    private final FloatBallCfg ballCfg;
    private final FloatMenuCfg menuCfg;
    private final FrameLayout ballView;
    private final ImageView ballIcon;
    private final TextView ballText;
    private final WindowManager.LayoutParams ballParams;
    private final LinearLayout menuView;
    private final WindowManager.LayoutParams menuParams;
    /**
     * Index i here belongs to menuItems.get(i) as of the last buildMenu. showMenu relies on that
     * pairing, so buildMenu must follow each setMenu.
     */
    private final List<ImageView> menuIcons = new ArrayList<>();
    private List<MenuItem> menuItems = new ArrayList<>();
    private OnFloatBallClickListener clickListener;
    /**
     * These flags record whether each view is attached, because WindowManager throws on adding a
     * view that is already attached or removing one that is not.
     */
    private boolean ballShown;
    private boolean menuShown;

    public FloatBallManager(Context context, FloatBallCfg ballCfg, FloatMenuCfg menuCfg) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.ballCfg = ballCfg;
        this.menuCfg = menuCfg;

        ballView = new FrameLayout(context);
        ballIcon = new ImageView(context);
        ballIcon.setImageDrawable(ballCfg.icon);
        ballView.addView(ballIcon, new FrameLayout.LayoutParams(ballCfg.size, ballCfg.size));
        ballText = new TextView(context);
        ballText.setTextColor(Color.WHITE);
        ballText.setTextSize(10);
        ballView.addView(ballText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The ball's window is exactly the ball's square, and the TOP|START gravity makes x and y
        // count from the screen's top-left corner.
        ballParams = overlayParams(ballCfg.size, ballCfg.size);
        ballParams.gravity = Gravity.TOP | Gravity.START;
        ballParams.y = ballCfg.offsetY;
        // For example, with size 100 and hideHalfLater on a 1080 px wide screen, the ball starts
        // at x -50 on the left or x 1030 on the right.
        ballParams.x = ballCfg.gravity == FloatBallCfg.Gravity.LEFT_TOP ? leftEdge() : rightEdge();
        ballView.setOnTouchListener(new DragListener());

        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        menuView.setGravity(Gravity.CENTER);
        // The 0xCC alpha makes the menu's dark grey background about 80% opaque.
        menuView.setBackgroundColor(0xCC333333);
        // The menu window is menuSize wide and as tall as the ball, so it lines up with the ball's
        // row.
        menuParams = overlayParams(menuCfg.menuSize, ballCfg.size);
        menuParams.gravity = Gravity.TOP | Gravity.START;
        // With this flag, a touch outside the menu arrives as ACTION_OUTSIDE and closes the menu.
        // Returning false leaves the event unconsumed.
        menuParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        menuView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                closeMenu();
            }
            return false;
        });
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 the overlay permission is granted at install, so it counts as allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    @SuppressWarnings("deprecation")
    public static WindowManager.LayoutParams overlayParams(int width, int height) {
        // From API 26 TYPE_APPLICATION_OVERLAY is required for overlays; older releases use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE leaves key input with the app underneath. LAYOUT_NO_LIMITS lets a window
        // sit partly off screen, which the negative x from leftEdge needs.
        return new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        this.clickListener = listener;
    }

    public void show() {
        if (ballShown) {
            return;
        }
        // Without the permission nothing is added and ballShown stays false, so a later show tries
        // again.
        if (!canDrawOverlays(context)) {
            Log.w(TAG, "no overlay permission, float ball not shown");
            return;
        }
        windowManager.addView(ballView, ballParams);
        ballShown = true;
    }

    public void hide() {
        // The menu is closed first, so no menu window is left open without its ball.
        closeMenu();
        if (ballShown) {
            // removeViewImmediate detaches at once, so show can add the same view again right
            // after.
            windowManager.removeViewImmediate(ballView);
            ballShown = false;
        }
    }

    public void setFloatBallIcon(Drawable icon) {
        ballIcon.setImageDrawable(icon);
    }

    /** "" clears the text. */
    public void setFloatBallText(String text) {
        ballText.setText(text);
    }

    public FloatBallManager setMenu(List<MenuItem> items) {
        this.menuItems = items;
        return this;
    }

    /** Makes the menu's views for the items last set; closes an open menu. */
    public void buildMenu() {
        // The menu is closed before its children are replaced, so an open menu never shows a
        // half-built row.
        closeMenu();
        menuView.removeAllViews();
        menuIcons.clear();
        for (MenuItem item : menuItems) {
            ImageView icon = new ImageView(context);
            // The method reference calls the item's action with the tapped icon view.
            icon.setOnClickListener(item::action);
            // Weight 1 splits the menu's width evenly among the icons. Their images are set only
            // when showMenu runs.
            menuView.addView(icon, new LinearLayout.LayoutParams(menuCfg.itemSize, menuCfg.itemSize, 1));
            menuIcons.add(icon);
        }
    }

    /** Opens the menu beside the ball, on the side away from its edge. */
    public void showMenu() {
        // The menu needs an attached ball to sit beside, and a second open while it is showing is
        // ignored.
        if (!ballShown || menuShown) {
            return;
        }
        for (int i = 0; i < menuIcons.size(); i++) {
            // The icons are read again on every open, so an item whose icon changed shows the new
            // one.
            menuIcons.get(i).setImageResource(menuItems.get(i).getImageIcon());
        }
        // The ball counts as on the right when its centre is past mid-screen. For example, x 1030
        // and size 100 on a 1080 px screen give a centre of 1080 > 540, so the menu is placed at
        // 1030 - menuSize, to the left of the ball.
        boolean onRight = ballParams.x + ballCfg.size / 2 > screenWidth() / 2;
        menuParams.x = onRight ? ballParams.x - menuCfg.menuSize : ballParams.x + ballCfg.size;
        menuParams.y = ballParams.y;
        windowManager.addView(menuView, menuParams);
        menuShown = true;
    }

    public void closeMenu() {
        if (menuShown) {
            windowManager.removeViewImmediate(menuView);
            menuShown = false;
        }
    }

    /**
     * Each call makes a new CountDownAnimation, so separate countdowns share no overlay state.
     */
    public void startCountDown(int seconds, CountDownAnimation.CountDownListener listener) {
        new CountDownAnimation(context).start(seconds, listener);
    }

    private int screenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private int leftEdge() {
        return ballCfg.hideHalfLater ? -ballCfg.size / 2 : 0;
    }

    /**
     * With hideHalfLater, half of the ball lies past the right side of the screen; otherwise the
     * ball sits fully on screen against the edge.
     */
    private int rightEdge() {
        return screenWidth() - (ballCfg.hideHalfLater ? ballCfg.size / 2 : ballCfg.size);
    }

    /** Moves the ball with the finger, snaps it to the nearer edge on release; a tap is a click. */
    private class DragListener implements View.OnTouchListener {
        /**
         * These hold the raw screen coordinates at ACTION_DOWN and the window position at that
         * moment. Moves are applied as offsets from these values, so the ball follows the finger
         * without drift.
         */
        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = ballParams.x;
                    startY = ballParams.y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                    // Movement within the touch slop still counts as a tap. Once the finger passes
                    // the slop, the gesture stays a drag and any open menu closes.
                    if (!dragging && Math.hypot(dx, dy) > slop) {
                        dragging = true;
                        closeMenu();
                    }
                    if (dragging) {
                        // For example, a start x of 1030 with the finger moved -300 px gives x
                        // 730.
                        ballParams.x = startX + (int) dx;
                        ballParams.y = startY + (int) dy;
                        windowManager.updateViewLayout(ballView, ballParams);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        // The ball snaps to the edge nearer its centre, using the same mid-screen
                        // test as showMenu.
                        ballParams.x = ballParams.x + ballCfg.size / 2 > screenWidth() / 2 ? rightEdge() : leftEdge();
                        windowManager.updateViewLayout(ballView, ballParams);
                    } else if (clickListener != null) {
                        clickListener.onFloatBallClick();
                    }
                    return true;
                default:
                    // Other actions are left unconsumed.
                    return false;
            }
        }
    }
}
