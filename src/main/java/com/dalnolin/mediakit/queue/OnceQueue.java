package com.dalnolin.mediakit.queue;

import android.content.Context;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.render.gl.GlMediaItem;

/**
 * FrameQueue for an item whose filter changed: a newer request replaces one still waiting.
 */
public class OnceQueue extends FrameQueue {

    public OnceQueue(Context context) {
        super(context);
    }

    @Override
    public void enqueue(Pair<GlMediaItem, Pair<Size, Float>> request) {
        handler.removeCallbacksAndMessages(null);
        super.enqueue(request);
    }
}
