package com.dalnolin.mediakit.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.render.gl.GlMediaItem;

/**
 * Grabs a still frame of an item at a source time (ms), scaled to a size, on a worker thread and
 * hands it to the latest callback there. Only the newest request is kept.
 */
public class TextureQueue {

    public interface Callback {
        void onBitmap(Bitmap bitmap);
    }

    protected final Context context;
    private final Handler handler;
    private volatile Callback callback;

    public TextureQueue(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void enqueue(Pair<GlMediaItem, Pair<Size, Long>> request) {
        post(() -> {
            Bitmap bitmap = grab(context, request.first.getMediaUri(), request.second.second, request.second.first);
            Callback cb = callback;
            if (cb != null) {
                cb.onBitmap(bitmap);
            }
        });
    }

    /** Drops a request still waiting and runs this one instead. */
    protected void post(Runnable job) {
        handler.removeCallbacksAndMessages(null);
        handler.post(job);
    }

    /** The frame at timeMs (or the image itself) scaled to size, or null when it can't be read. */
    static Bitmap grab(Context context, Uri uri, long timeMs, Size size) {
        Bitmap frame = null;
        String path = uri.getPath();
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            frame = BitmapFactory.decodeFile(path);
        }
        if (frame == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        if (frame == null || size == null
                || (frame.getWidth() == size.getWidth() && frame.getHeight() == size.getHeight())) {
            return frame;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(frame, size.getWidth(), size.getHeight(), true);
        if (scaled != frame) {
            frame.recycle();
        }
        return scaled;
    }
}
