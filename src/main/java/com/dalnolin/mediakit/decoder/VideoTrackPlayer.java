/*
 * A worker thread makes a pbuffer EGL context, publishes it through getRenderTarget, and opens
 * each decoder queued by open inside that context. It then loops: it reads the clock, and for each
 * decoder hides, restarts or steps it according to the decoder's timeline span. Decoded frames
 * come back through onFrameReady, which records their timeline time and pushes the texture to the
 * view. The clock is baseUs plus the time elapsed since startNs while playing. release stops the
 * loop, and the worker's finally block frees the decoders and the context.
 */
package com.dalnolin.mediakit.decoder;

import android.content.Context;
import android.opengl.EGL14;
import android.util.Size;

import com.dalnolin.mediakit.encoder.EglCore;
import com.dalnolin.mediakit.encoder.FrameRenderer;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.dalnolin.mediakit.text.TextConfig;
import com.dalnolin.mediakit.text.TextFrameSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Preview of a clip's overlay layers (extra videos and texts): decodes each non-primary source on
 * one worker thread, in a pbuffer EGL context that the preview layers share, on a clock of its own
 * (play, pause, seek), and hands each layer's texture to the view while the clock is inside the
 * source's timeline span. The clip itself is drawn by drawFrame through the view's FrameRenderer.
 */
public class VideoTrackPlayer implements VideoDecoder.FrameListener {
    private final GlMergeVideoView.VideoDecoderRenderer view;
    private final Size size;
    /**
     * Callers add here and the worker drains it; the copy-on-write list lets the worker iterate a
     * snapshot while open appends or the worker removes.
     */
    private final List<VideoDecoder> pending = new CopyOnWriteArrayList<>();
    private final List<VideoDecoder> decoders = new CopyOnWriteArrayList<>();
    private final Map<VideoDecoder, Integer> textures = new ConcurrentHashMap<>();
    private final Map<VideoDecoder, Long> frameTimes = new ConcurrentHashMap<>();
    /**
     * The offset added to a looping decoder's frame times after a restart. With startUs 2 s and a
     * restart at clock 7 s, the offset is 5 s, so the lap's first frame maps to 2 + 5 = 7 s.
     */
    private final Map<VideoDecoder, Long> loopOffsets = new ConcurrentHashMap<>();
    private final Map<Integer, DataSource> layers = new ConcurrentHashMap<>();
    private final Object ready = new Object();
    private Thread worker;
    private volatile boolean running;
    private volatile boolean playing;
    private volatile boolean seekRequested;
    private volatile long baseUs;
    private volatile long startNs;
    private volatile EGLContext renderTarget;

    public VideoTrackPlayer(GlMergeVideoView.VideoDecoderRenderer view, Size size) {
        this.view = view;
        this.size = size;
    }

    /**
     * Primary sources are skipped and TextConfig sources become TextFrameSource. Only the first
     * call starts a worker; later calls just queue more decoders.
     */
    public void open(Context context, List<? extends DataSource> sources) {
        for (DataSource source : sources) {
            if (source.isPrimary()) continue;
            pending.add(source instanceof TextConfig ? new TextFrameSource(context, source) : new VideoDecoder(context, source));
        }
        if (worker == null) {
            running = true;
            worker = new Thread(this::run, "VideoTrackPlayer");
            worker.start();
        }
    }

    public void add(Context context, List<TextConfig> sources) {
        open(context, sources);
    }

    /** The EGL context the preview layers share textures with; waits for the worker to make it. */
    public EGLContext getRenderTarget() {
        synchronized (ready) {
            // The wait is bounded at about one second, in 100 ms waits. The method returns null if
            // the worker has not made the context in time or has stopped.
            long until = System.currentTimeMillis() + 1000;
            while (renderTarget == null && running && System.currentTimeMillis() < until) {
                try {
                    ready.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return renderTarget;
        }
    }

    /** The layers on show: texture id to its source (placement in getTransform). */
    public Map<Integer, DataSource> getSource() {
        return layers;
    }

    /** Draws the clip's own frame; the layers are drawn by their preview views. */
    public void drawFrame(FrameRenderer renderer) {
        renderer.drawFrame(getPositionUs());
    }

    public long getPositionUs() {
        // With baseUs 2,000,000 and 500 ms elapsed since play, the result is 2,000,000 + 500,000 =
        // 2,500,000 µs; while paused, baseUs is returned unchanged.
        return playing ? baseUs + (System.nanoTime() - startNs) / 1000 : baseUs;
    }

    public void play() {
        if (!playing) {
            startNs = System.nanoTime();
            playing = true;
        }
    }

    public void pause() {
        // The position is read before playing is cleared, because after that getPositionUs would
        // return the old baseUs and lose the elapsed time.
        baseUs = getPositionUs();
        playing = false;
    }

    /**
     * Takes milliseconds and stores µs. startNs is reset so elapsed time counts from the seek, and
     * the worker consumes the flag on its next pass.
     */
    public void seekTo(long ms) {
        baseUs = ms * 1000;
        startNs = System.nanoTime();
        seekRequested = true;
    }

    public void release() {
        running = false;
        // The field is cleared so a later open starts a fresh worker; the join waits at most one
        // second.
        Thread t = worker;
        worker = null;
        if (t != null) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void onFrameReady(DataSource source, VideoDecoder decoder, int textureId, long timeUs) {
        Long offset = loopOffsets.get(decoder);
        // Frame times are stored on the timeline, plus any loop offset, so the run loop can
        // compare them directly with the clock.
        frameTimes.put(decoder, toTimelineUs(decoder, timeUs) + (offset == null ? 0 : offset));
        Integer old = textures.put(decoder, textureId);
        // When the decoder reports a new texture, the old one is removed from the view and the new
        // one registered at the decoder's index in decoders.
        if (old == null || old != textureId) {
            if (old != null) hide(decoder, old);
            layers.put(textureId, source);
            view.addOesTex(textureId, decoders.indexOf(decoder));
        }
        view.mixOesTex(textureId);
    }

    @Override
    public void onEndOfStream(DataSource source, VideoDecoder decoder) {
    }

    private void hide(VideoDecoder decoder, int textureId) {
        layers.remove(textureId);
        view.removeOesTex(textureId);
    }

    /** A video frame's time is source time; a text frame's is already timeline time. */
    private static long toTimelineUs(VideoDecoder decoder, long timeUs) {
        if (decoder instanceof TextFrameSource) return timeUs;
        DataSource s = decoder.source;
        // With sourceStart 1 s and start 3 s, a frame at 1.5 s maps to 1.5 − 1 + 3 = 3.5 s on the
        // timeline.
        return timeUs - s.getSourceStartUs() + s.getStartUs();
    }

    private void restart(VideoDecoder decoder, long timelineUs) {
        DataSource s = decoder.source;
        if (decoder instanceof TextFrameSource) {
            decoder.seekTo(timelineUs);
        } else {
            decoder.extractor.selectTrack(decoder.trackIndex);
            // Timeline time is mapped back to source time; the max clamps a time before the span
            // to the source start.
            decoder.seekTo(s.getSourceStartUs() + Math.max(0, timelineUs - s.getStartUs()));
        }
        decoder.inputEnded = false;
        decoder.outputEnded = false;
        // Dropping the shown time lets the next pass decode at once instead of waiting for the
        // clock.
        frameTimes.remove(decoder);
        loopOffsets.remove(decoder);
    }

    private void run() {
        EglCore root = new EglCore(EGL14.EGL_NO_CONTEXT, size.getWidth(), size.getHeight());
        root.makeCurrent();
        synchronized (ready) {
            // The context is read through EGL10 after makeCurrent, then notifyAll wakes any
            // getRenderTarget callers that are waiting.
            renderTarget = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
            ready.notifyAll();
        }
        try {
            while (running) {
                // Opening on the worker prepares each decoder against the root context it shares
                // textures with.
                for (VideoDecoder d : pending) {
                    d.open();
                    d.prepare(root.getContext(), size);
                    d.setListener(this);
                    decoders.add(d);
                    pending.remove(d);
                }
                long now = getPositionUs();
                // The flag is taken and cleared once per pass, so every decoder in the pass sees
                // the same seek.
                boolean seek = seekRequested;
                seekRequested = false;
                boolean worked = false;
                for (VideoDecoder d : decoders) {
                    DataSource s = d.source;
                    boolean inSpan = now >= s.getStartUs() && (s.getEndUs() < 0 || now <= s.getEndUs());
                    Integer tex = textures.get(d);
                    if (!inSpan) {
                        // Decoders outside their span still reposition on a seek, so they are
                        // ready when the clock enters the span.
                        if (seek) restart(d, now);
                        if (tex != null) {
                            textures.remove(d);
                            hide(d, tex);
                        }
                        continue;
                    }
                    // A seek restarts at the clock's time. A finished looping decoder restarts at
                    // its span start and records the lap's offset.
                    if (seek || (d.isOutputEnded() && s.isLoop())) {
                        restart(d, seek ? now : s.getStartUs());
                        if (!seek) loopOffsets.put(d, now - s.getStartUs());
                    }
                    Long shown = frameTimes.get(d);
                    // Decoding is paced to the clock: a step runs only when nothing has been shown
                    // yet or the shown frame's time has been reached.
                    if (!d.isOutputEnded() && (shown == null || shown <= now)) {
                        worked |= d.decodeStep();
                    }
                }
                // If no decoder did any work this pass, the thread sleeps 5 ms instead of
                // spinning.
                if (!worked) Thread.sleep(5);
            }
        } catch (IOException | RuntimeException e) {
            // Any decoder or EGL failure ends the loop; clearing running also stops
            // getRenderTarget from waiting.
            running = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Cleanup runs on the worker thread, where the root context is current.
            for (VideoDecoder d : decoders) d.release();
            decoders.clear();
            for (VideoDecoder d : pending) d.release();
            root.release();
        }
    }
}
