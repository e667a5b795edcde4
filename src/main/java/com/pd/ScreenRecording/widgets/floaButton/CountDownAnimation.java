/*
 * Shows a large white number in a centred overlay that touches pass through, and steps it down
 * once a second. start adds the overlay if overlays are allowed, then tick calls itself through
 * Handler.postDelayed until it reaches zero. At zero it removes the overlay before the listener
 * fires, so the number is gone by the time recording code runs. numberView is the one piece of
 * state shared between start and tick.
 */
package com.pd.ScreenRecording.widgets.floaButton;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Counts seconds down on screen (N, N-1 ... 1, one a second) in an overlay, then tells its
 * listener. Without the overlay permission it only waits; with 0 seconds it ends at once.
 */
public class CountDownAnimation {

    public interface CountDownListener {
        void onCountDownEnd(CountDownAnimation animation);
    }

    private final Context context;
    private final WindowManager windowManager;
    /**
     * Delayed ticks run on the main looper, so for any positive count the listener is called on
     * the UI thread. For zero or a negative count, the listener runs on the caller's thread
     * instead.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView numberView;

    public CountDownAnimation(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void start(int seconds, CountDownListener listener) {
        if (seconds <= 0) {
            listener.onCountDownEnd(this);
            return;
        }
        if (FloatBallManager.canDrawOverlays(context)) {
            numberView = new TextView(context);
            numberView.setTextColor(Color.WHITE);
            numberView.setTextSize(96);
            numberView.setShadowLayer(8, 0, 0, Color.BLACK);
            WindowManager.LayoutParams lp = FloatBallManager.overlayParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            // Touches fall through to the windows below, so the number does not block the screen
            // while it counts.
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            windowManager.addView(numberView, lp);
        }
        // Trace with 3: 3 shows at once, then 2 and 1 a second apart, and about 3 s after the
        // start the overlay is removed and the listener is called.
        tick(seconds, listener);
    }

    private void tick(int left, CountDownListener listener) {
        // numberView is null when the overlay permission was missing, so in that case the
        // countdown only waits.
        if (left == 0) {
            if (numberView != null) {
                windowManager.removeView(numberView);
                numberView = null;
            }
            listener.onCountDownEnd(this);
            return;
        }
        if (numberView != null) {
            numberView.setText(String.valueOf(left));
        }
        handler.postDelayed(() -> tick(left - 1, listener), 1000);
    }
}
