/*
 * Builds the cached first-frame images for playlist items on one background HandlerThread. enqueue
 * posts each request to that thread's handler, so renders run one after another in post order.
 * render grabs frame 0 through TextureQueue.grab and pads it with black to the canvas aspect. It
 * then writes the same JPEG to every path that framePaths gives for the item's id.
 */
package com.dalnolin.mediakit.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders each item's first frame, fitted into the canvas aspect, to the cache images the player's
 * transitions read ({@link GlMergeVideoView.VideoDecoderRenderer#framePaths}). Requests run in
 * order on a worker.
 */
public class FrameQueue {
    protected final Context context;
    protected final Handler handler;

    public FrameQueue(Context context) {
        // Falls back to the given context when there is no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void enqueue(Pair<GlMediaItem, Pair<Size, Float>> request) {
        // request.first is the item. second.first is the frame size, and a null size keeps the
        // frame's own size. second.second is the canvas aspect as width over height.
        handler.post(() -> render(request.first, request.second.first, request.second.second));
    }

    protected void render(GlMediaItem item, Size size, float canvasAspect) {
        Bitmap frame = TextureQueue.grab(context, item.getMediaUri(), 0, size);
        if (frame == null) {
            return;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        // An aspect of zero or below skips padding, so the image keeps the frame's size.
        if (canvasAspect > 0) {
            // The canvas keeps the frame's larger side and takes the canvas aspect.
            if (canvasAspect >= 1f * w / h) {
                // Wider target, e.g. 1280x720 with aspect 2: w becomes round(720 * 2) = 1440,
                // leaving 80 px black bars at left and right.
                w = Math.round(h * canvasAspect);
            } else {
                // Taller target, e.g. 1280x720 with aspect 1: h becomes 1280, with 280 px bars
                // above and below.
                h = Math.round(w / canvasAspect);
            }
        }
        Bitmap canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(frame, (w - frame.getWidth()) / 2f, (h - frame.getHeight()) / 2f, null);
        frame.recycle();
        for (String path : GlMergeVideoView.VideoDecoderRenderer.framePaths(context, item.getMediaId())) {
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                // A failed write removes the partial file; the remaining paths are still written.
                file.delete();
            }
        }
        canvasBitmap.recycle();
    }
}
