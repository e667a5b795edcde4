package com.pd.ScreenRecording.util.glide;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Image loading through Glide.
 */
public class GlideHelper {

    /**
     * Shows the frame of the video at path that lies frame microseconds in.
     */
    public static void loadVideoThumb(ImageView view, String path, long frame) {
        Glide.with(view)
                .asBitmap()
                .load(path)
                .apply(RequestOptions.frameOf(frame).centerCrop())
                .into(view);
    }
}
