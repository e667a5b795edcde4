package com.ido.screen.record.togif;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Turns a stretch of a video into an animated GIF: frames are taken from the video at a fixed
 * rate, scaled down to fit a box and written as GIF89a. Runs on the caller's thread; the listener
 * hears the progress (0-100) and then exactly one of end, cancel or error. A GIF that was not
 * finished is deleted.
 */
public class GifExtractor {

    public interface OnProgressListener {
        void onProgress(int progress);

        void onError();

        void onCancel();

        void onEnd();
    }

    private static final String TAG = "GifExtractor";

    private volatile boolean canceled;
    private MediaMetadataRetriever retriever;

    public void cancel() {
        canceled = true;
    }

    public void videoRelease() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "release", e);
            }
            retriever = null;
        }
    }

    /**
     * @param fps       frames taken per second of video, and played per second in the GIF
     * @param quality   1 (best colours) to 30 (fastest): up to 10 each frame gets its own
     *                  median-cut palette, above that a fixed uniform palette
     * @param maxWidth  the box the frames are scaled down to fit, keeping their aspect
     * @param maxHeight see maxWidth
     */
    public void encoderVideo(Context context, String videoPath, String gifPath, long startMs, long endMs,
                             int fps, int quality, int maxWidth, int maxHeight, OnProgressListener listener) {
        canceled = false;
        File gif = new File(gifPath);
        boolean finished = false;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            long stepMs = 1000L / Math.max(1, fps);
            ImageOptions options = new ImageOptions()
                    .setDelay(stepMs, TimeUnit.MILLISECONDS)
                    .setColorQuantizer(quality <= 10 ? MedianCutQuantizer.INSTANCE : UniformQuantizer.INSTANCE);
            GifEncoder encoder = null;
            int width = 0;
            int height = 0;
            int lastProgress = -1;
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(gif))) {
                for (long t = startMs; t <= endMs; t += stepMs) {
                    if (canceled) {
                        listener.onCancel();
                        return;
                    }
                    Bitmap frame = retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                    if (frame == null) {
                        continue;
                    }
                    if (encoder == null) {
                        float scale = Math.min(1f, Math.min((float) maxWidth / frame.getWidth(), (float) maxHeight / frame.getHeight()));
                        width = Math.max(1, Math.round(frame.getWidth() * scale));
                        height = Math.max(1, Math.round(frame.getHeight() * scale));
                        encoder = new GifEncoder(out, width, height, 0);
                    }
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
                    int[] pixels = new int[width * height];
                    scaled.getPixels(pixels, 0, width, 0, 0, width, height);
                    encoder.addImage(pixels, width, options);
                    int progress = endMs > startMs ? (int) ((t - startMs) * 100 / (endMs - startMs)) : 100;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        listener.onProgress(progress);
                    }
                }
                if (encoder == null) {
                    throw new IllegalStateException("no frame in " + videoPath);
                }
                encoder.finishEncoding();
            }
            finished = true;
            if (lastProgress != 100) {
                listener.onProgress(100);
            }
            listener.onEnd();
        } catch (Exception e) {
            Log.e(TAG, "gif not written", e);
            listener.onError();
        } finally {
            if (!finished) {
                gif.delete();
            }
        }
    }
}
