/*
 * Decodes the video track of a DataSource with MediaCodec onto a renderer surface and hands each
 * rendered frame to a FrameListener as a texture id with its time. Calls go in order: open() sets
 * up the extractor, track, format, duration and size; prepare() builds the EGL surface, the
 * renderer and a codec that outputs to the renderer's surface; decodeLoop() or repeated
 * decodeStep() calls then alternate draining output and feeding input; release() frees everything.
 * Setup, decode, seek and release lock on the decoder, while stopped is volatile so requestStop()
 * needs no lock.
 */
package com.dalnolin.mediakit.decoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.util.Size;

import com.dalnolin.mediakit.encoder.EglCore;
import com.dalnolin.mediakit.gl.SurfaceRenderer;
import com.dalnolin.mediakit.gl2.CodecUtils;
import com.dalnolin.mediakit.gl2.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {
    public EglCore eglSurface;
    public SurfaceRenderer renderer;
    public FrameListener listener;
    public MediaExtractor extractor;
    public MediaCodec codec;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public long durationUs;
    public Size size;
    public MediaFormat format;
    public int trackIndex;
    public boolean inputEnded;
    public boolean outputEnded;
    public volatile boolean stopped;
    public final Context context;
    public final DataSource source;

    public VideoDecoder(Context context, DataSource source) {
        this.context = context;
        this.source = source;
    }

    /**
     * Handles at most one output buffer. Returns 0 when none is ready or output already ended, 1
     * after a format or buffer-set change so decodeStep drains again, and 2 once a buffer has been
     * released.
     */
    public int drainOutput(long timeoutUs) {
        synchronized (this) {
            if (outputEnded) return 0;
            final int index = CodecUtils.dequeueOutputBuffer(codec, bufferInfo, timeoutUs);
            switch (index) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return 0; // 需要更多数据才能获得输出
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    return 1; // 输出格式改变
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    return 1; // 输出缓冲区改变
            }
            // At end of stream the listener is told before the buffer goes back to the codec, and
            // outputEnded makes every later call return 0 at once.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                bufferInfo.size = 0;
                outputEnded = true;
                if (listener != null) listener.onEndOfStream(source, this);
                CodecUtils.releaseOutputBuffer(codec, index, false);
            } else if (bufferInfo.size > 0 && listener != null) {
                // The buffer is rendered to the surface first; onFrameReady is called only when
                // waitForFrame then reports that frame.
                CodecUtils.releaseOutputBuffer(codec, index, true);
                if (renderer.waitForFrame())
                    listener.onFrameReady(source, this, renderer.drawOutput(), bufferInfo.presentationTimeUs);
            } else {
                // Empty buffers, and all buffers while no listener is set, go back to the codec
                // without rendering.
                CodecUtils.releaseOutputBuffer(codec, index, false);
            }
            return 2; // 已处理输出缓冲区
        }
    }

    /**
     * Only sets the flag decodeLoop checks between steps, so a step already running finishes
     * first.
     */
    public void requestStop() {
        stopped = true;
    }

    /**
     * Needs open() first, since size and format come from it. The EGL surface is made current on
     * the calling thread before the renderer is set up, so the renderer's GL objects are created
     * in that context.
     */
    public void prepare(EGLContext sharedContext, Size viewSize) {
        synchronized (this) {
            eglSurface = new EglCore(sharedContext, viewSize.getWidth(), viewSize.getHeight());
            eglSurface.makeCurrent();
            renderer = new SurfaceRenderer(context.getResources());
            renderer.setUp();
            renderer.setVideoSize(size);
            renderer.setViewSize(viewSize);
            renderer.setRenderer(source.getEffect());
            // From API level 23 the codec is created by type using a string read from format and
            // configured to render to the renderer's surface; below that MediaUtils builds it from
            // the same format and surface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    codec = MediaCodec.createDecoderByType(format.getString(decodeString(0, 4, 5110)));
                    codec.configure(format, renderer.getSurface(), null, 0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                codec = MediaUtils.createDecoder(format, renderer.getSurface());
            }
            codec.start();
        }
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Queues at most one sample. Returns 2 after queuing one and 0 otherwise: after end of input,
     * when the extractor's current sample is on another track, when no input buffer is free, or
     * when end of stream is queued.
     */
    public int feedInput(long timeoutUs) {
        synchronized (this) {
            if (inputEnded) return 0;
            final int trackIndex = extractor.getSampleTrackIndex();
            if (trackIndex >= 0 && trackIndex != this.trackIndex) return 0;
            final int index = CodecUtils.dequeueInputBuffer(codec, timeoutUs);
            if (index < 0) return 0; // 所有输入缓冲区都在使用中
            // A negative track index means the extractor has no samples left; an empty buffer
            // flagged end of stream lets the codec later emit the end-of-stream output drainOutput
            // waits for.
            if (trackIndex < 0) {
                extractor.unselectTrack(this.trackIndex);
                inputEnded = true;
                CodecUtils.queueInputBuffer(codec, index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return 0;
            } else {
                final ByteBuffer buffer = CodecUtils.getInputBuffer(codec, index);
                final int size = extractor.readSampleData(buffer, 0);
                final int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                CodecUtils.queueInputBuffer(codec, index, 0, size, extractor.getSampleTime(), flags);
                // Advancing only after queuing keeps the next call on the following sample.
                extractor.advance();
            }
            return 2; // 已填充缓冲区
        }
    }

    public boolean isOutputEnded() {
        return outputEnded;
    }

    /**
     * Each resource is checked and set to null, so a second release, or one before prepare, skips
     * what is already gone.
     */
    public void release() {
        synchronized (this) {
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
    }

    /**
     * Needs prepare() to have run, since codec is flushed before the seek. The target is clamped
     * to 0..durationUs, so -5 becomes 0 and decoding resumes from the sync frame at or before it.
     */
    public void seekTo(long timeUs) {
        synchronized (this) {
            if (extractor != null) {
                codec.flush();
                // Flushing before the seek discards buffers from the old position so the next
                // output comes from the new one.
                extractor.seekTo(Math.min(Math.max(0, timeUs), durationUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        }
    }

    public void decodeLoop() {
        // decodeStep uses zero timeouts, so this loop polls without blocking until requestStop or
        // end of stream.
        while (!stopped && !isOutputEnded())
            decodeStep();
    }

    public void open() throws IOException {
        synchronized (this) {
            extractor = new MediaExtractor();
            extractor.setDataSource(context, source.getUri(), null);
            trackIndex = MediaUtils.selectVideoTrack(extractor);
            format = extractor.getTrackFormat(trackIndex);
            extractor.selectTrack(trackIndex);
            extractor.seekTo(source.getStartPositionUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Duration arrives in milliseconds and is scaled to microseconds, e.g. 2500 ms becomes
            // 2500000 us, the bound seekTo clamps to.
            durationUs = 1000L * MediaUtils.getDurationMs(context, source.getUri());
            size = MediaUtils.getVideoSize(context, source.getUri());
            inputEnded = outputEnded = stopped = false;
        }
    }

    /**
     * Drains while drainOutput returns 1, then feeds while feedInput returns nonzero. For example
     * drain results 1 then 2 and feed results 2, 2, 0 give two drains, two queued samples and
     * true; false means no buffer moved either way.
     */
    public boolean decodeStep() {
        int result;
        boolean dataHandled = false;
        do {
            result = drainOutput(0);
            if (result != 0) dataHandled = true;
        } while (result == 1);
        while (feedInput(0) != 0) dataHandled = true;
        return dataHandled;
    }

    // XOR-encoded string constants
    private static short[] encodedChars = {5019,5023,5019,5011};
    /**
     * Builds a string from encodedChars indices start up to len, exclusive, XORing each with xor;
     * len is an end index, not a length.
     */
    private static String decodeString(int start, int len, int xor) {
        char[] chars = new char[len - start];
        for (int i = 0; i < len - start; i++) chars[i] = (char) (encodedChars[start + i] ^ xor);
        return new String(chars);
    }
    /**
     * Callbacks run on the decoding thread while the decoder's monitor is held.
     */
    public interface FrameListener {
        void onFrameReady(DataSource source, VideoDecoder decoder, int textureId, long timeUs);

        void onEndOfStream(DataSource source, VideoDecoder decoder);

        /** The name text sources use for onFrameReady. */
        default void onFrameRendered(DataSource source, VideoDecoder decoder, int textureId, long timeUs) {
            onFrameReady(source, decoder, textureId, timeUs);
        }

        /** The name text sources use for onEndOfStream. */
        default void onSourceEnded(DataSource source, VideoDecoder decoder) {
            onEndOfStream(source, decoder);
        }
    }

}
