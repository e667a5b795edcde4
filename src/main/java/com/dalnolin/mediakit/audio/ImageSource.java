/*
 * Mixes AudioTrack2 sources on one worker thread. open and prepare build a Track per source; its
 * AudioDecoder's onBuffer callbacks append samples to pending. Under the tracks lock the worker
 * applies any seek, then mixChunk sums one CHUNK from each track in its timeline span, clamps it
 * and the clock advances by CHUNK samples. A chunk is offered to the FrameListener until it is
 * taken, a seek arrives or the mixer stops. start, pause and seekTo only set flags that the worker
 * reads.
 */
package com.dalnolin.mediakit.audio;

import android.content.Context;
import android.media.MediaCodec;

import com.dalnolin.mediakit.gl2.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio mixer: decodes a list of AudioTrack2 on a worker thread and hands their sum, as 44.1 kHz
 * mono 16-bit native-order chunks timed on the primary track's clock, to a FrameListener. Each
 * track plays its source span from its timeline start, looping if asked; the mix ends with the
 * primary track (or with the last track when there is none).
 */
public class ImageSource {
    /** Samples per chunk. */
    public static final int CHUNK = 1024;
    /**
     * Clock rate: the clock is recomputed from the total sample count, so the first chunk moves it
     * 1024e6/44100 = 23219 µs and the second to 46439 µs, with no rounding drift.
     */
    private static final int RATE = 44100;

    /**
     * Receives the mix. onOutputBuffer returns 1 when busy (the same chunk is offered again) and 2
     * when it took it. Implementers use either name pair; each pair calls the other by default.
     */
    public interface FrameListener {
        /**
         * An implementer overrides at least one method of each pair; with neither overridden the
         * two defaults call each other with no end.
         */
        default int onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            return processPcm(buffer, info);
        }

        default int processPcm(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            return onOutputBuffer(buffer, info);
        }

        default void onTrackEnded() {
            cancel();
        }

        default void cancel() {
            onTrackEnded();
        }
    }

    private final class Track implements AudioDecoder.DecodeCallback {
        final AudioTrack2 config;
        AudioDecoder decoder;
        /**
         * Decoded samples not yet mixed: onBuffer appends, and read takes from the front.
         */
        short[] pending = new short[0];
        boolean ended;
        boolean silent;
        long silentEndUs;

        Track(AudioTrack2 config) {
            this.config = config;
        }

        /**
         * Reopens from scratch at sourceUs; pending is cleared so samples from before a seek are
         * not mixed.
         */
        void open(long sourceUs) throws IOException {
            close();
            pending = new short[0];
            // A source without sound adds nothing; as the primary track it still keeps the clock
            // running to its end, so music plays over a silent clip.
            silent = config.getVolume() > 0 && !MediaUtils.hasAudioTrack(context, config.getUri());
            if (silent) {
                ended = true;
                // The end is the span end, or else the duration in ms times 1000: 5000 ms gives
                // 5,000,000 µs.
                silentEndUs = config.getEndUs() >= 0 ? config.getEndUs() : MediaUtils.getDurationMs(context, config.getUri()) * 1000L;
                return;
            }
            decoder = new AudioDecoder(context, config);
            decoder.setCallback(this);
            decoder.prepare();
            decoder.startCodec();
            // Seeks only past the span start; otherwise decoding starts at the beginning and
            // onBuffer drops what lies before startUs.
            if (sourceUs > config.getStartUs()) decoder.seekTo(sourceUs);
            pending = new short[0];
            ended = false;
        }

        void close() {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
        }

        /**
         * A primary track sits on the timeline at its own source times; other tracks use their
         * timeline start.
         */
        long timelineStartUs() {
            return config.isPrimary() ? config.getStartUs() : config.getTimelineStartUs();
        }

        long timelineEndUs() {
            if (!config.isPrimary()) return config.getTimelineEndUs();
            return silent ? silentEndUs : config.getEndUs();
        }

        @Override
        public void onEnd(AudioTrack2 audioTrack2, AudioDecoder decoder) {
            ended = true;
        }

        @Override
        public void onBuffer(AudioTrack2 audioTrack2, AudioDecoder decoder, ByteBuffer data, MediaCodec.BufferInfo info) {
            // Samples before the span start are dropped unless the volume is 0.
            if (info.presentationTimeUs < config.getStartUs() && config.getVolume() > 0) return;
            // duplicate leaves the decoder's buffer position untouched; samples are read in native
            // order.
            ShortBuffer in = data.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
            short[] all = new short[pending.length + in.remaining()];
            System.arraycopy(pending, 0, all, 0, pending.length);
            in.get(all, pending.length, in.remaining());
            pending = all;
        }

        /** Adds one chunk of this track's samples into mix (fewer at its end); loops when asked. */
        int read(int[] mix) throws IOException {
            if (silent) return 0;
            // Decodes until a full chunk is pending or onEnd has set ended.
            while (pending.length < CHUNK && !ended) {
                decoder.decodeStep();
            }
            // At the end of a looping span the leftover tail is kept, the decoder reopens at the
            // span start and the new samples are appended. Example: 300 left means decoding until
            // at least 724 more are pending.
            if (pending.length < CHUNK && ended && config.isLoop()) {
                short[] rest = pending;
                open(config.getStartUs());
                short[] keep = rest;
                while (pending.length < CHUNK - keep.length && !ended) decoder.decodeStep();
                short[] all = new short[keep.length + pending.length];
                System.arraycopy(keep, 0, all, 0, keep.length);
                System.arraycopy(pending, 0, all, keep.length, pending.length);
                pending = all;
            }
            // Adds up to CHUNK samples into the int sum, unclamped, and keeps the rest for the
            // next call.
            int n = Math.min(CHUNK, pending.length);
            for (int i = 0; i < n; i++) mix[i] += pending[i];
            short[] rest = new short[pending.length - n];
            System.arraycopy(pending, n, rest, 0, rest.length);
            pending = rest;
            return n;
        }

        boolean exhausted() {
            // A looping track or a silent primary never counts as exhausted; the silent primary
            // ends through its timeline end instead.
            return ended && pending.length == 0 && !config.isLoop() && !(silent && config.isPrimary());
        }
    }

    private Context context;
    private final List<Track> tracks = new ArrayList<>();
    private FrameListener listener;
    private Thread worker;
    private volatile boolean running;
    /**
     * Starts paused, so the worker mixes nothing until start.
     */
    private volatile boolean paused = true;
    /**
     * -1 means no seek is pending; it is volatile so the worker sees a seek set from another
     * thread.
     */
    private volatile long seekUs = -1;
    private long clockUs;
    /**
     * originUs and samplesMixed are the base from which clockUs, the time of the next chunk, is
     * rebuilt.
     */
    private long originUs;
    private long samplesMixed;

    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    /** Sets the tracks and prepares their decoders. */
    public void open(Context context, List<AudioTrack2> sources) throws IOException {
        synchronized (tracks) {
            // Old decoders are released before the list is replaced.
            for (Track t : tracks) t.close();
            tracks.clear();
        }
        prepare(context, sources);
    }

    /** Adds tracks and prepares their decoders at the start of their spans. */
    public void prepare(Context context, List<AudioTrack2> sources) throws IOException {
        this.context = context;
        synchronized (tracks) {
            for (AudioTrack2 source : sources) {
                Track t = new Track(source);
                t.open(source.getStartUs());
                tracks.add(t);
            }
            // The clock restarts at the first primary track's source start, or at 0 with none;
            // adding tracks later resets it too.
            setClock(originUs());
        }
    }

    private void setClock(long us) {
        originUs = us;
        samplesMixed = 0;
        clockUs = us;
    }

    private long originUs() {
        for (Track t : tracks) if (t.config.isPrimary()) return t.config.getStartUs();
        return 0;
    }

    /** Rewinds to the start. */
    public void initialize() {
        // The origin is read on the caller's thread and the worker applies it.
        seekTo(originUs());
    }

    public void start() {
        paused = false;
        // A live worker is reused, so start after pause only clears the flag.
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(this::run, "ImageSource");
            worker.start();
        }
    }

    public void pause() {
        paused = true;
    }

    /** Moves every track to the timeline time us. */
    public void seekTo(long us) {
        // Only recorded here: the worker applies it before its next chunk and abandons the chunk
        // it is offering.
        seekUs = us;
    }

    public void stop() {
        running = false;
        Thread t = worker;
        worker = null;
        // Not joined when called from the worker itself, e.g. from a listener callback, where a
        // join would only stall.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void close() {
        stop();
        synchronized (tracks) {
            for (Track t : tracks) t.close();
            tracks.clear();
        }
    }

    public void release() {
        close();
    }

    private void applySeek(long us) throws IOException {
        setClock(us);
        for (Track t : tracks) {
            // Example: timeline start 2 s, span start 1 s, seek to 5 s: the track reopens at
            // source 4 s. A track that starts after us reopens at its span start.
            long offset = Math.max(0, us - t.timelineStartUs());
            t.open(t.config.getStartUs() + offset);
        }
    }

    /** Mixes one chunk at the clock; returns null once the mix has ended. */
    ByteBuffer mixChunk() throws IOException {
        int[] mix = new int[CHUNK];
        boolean live = false;
        boolean primaryEnded = false;
        for (Track t : tracks) {
            long end = t.timelineEndUs();
            boolean inSpan = clockUs >= t.timelineStartUs() && (end < 0 || clockUs < end);
            // The primary ends the mix once the clock is past its span end or it has nothing left.
            if (t.config.isPrimary() && (!inSpan && clockUs >= t.timelineStartUs() || t.exhausted())) {
                primaryEnded = true;
            }
            if (inSpan && !t.exhausted()) {
                // A track that gave samples keeps the mix going, and so does a silent one in span;
                // a primary that gave none ends it.
                if (t.read(mix) > 0 || t.silent) live = true;
                else if (t.config.isPrimary()) primaryEnded = true;
            } else if (clockUs < t.timelineStartUs()) {
                // A track still ahead on the timeline keeps the mix going, as silence until it
                // starts.
                live = true;
            }
        }
        // Null ends the mix: the primary ended, or no track is in span or still ahead.
        if (primaryEnded || !live) return null;
        ByteBuffer out = ByteBuffer.allocate(CHUNK * 2).order(ByteOrder.nativeOrder());
        // Clamps the sum to 16 bits: 30000 + 10000 becomes 32767.
        for (int v : mix) out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
        out.flip();
        return out;
    }

    private void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean ended = false;
        try {
            while (running) {
                ByteBuffer chunk;
                // The lock keeps open, prepare and close from changing the tracks mid-chunk.
                synchronized (tracks) {
                    long seek = seekUs;
                    if (seek >= 0) {
                        seekUs = -1;
                        applySeek(seek);
                    }
                    if (paused) {
                        chunk = null;
                    } else {
                        chunk = mixChunk();
                        if (chunk == null) {
                            ended = true;
                            break;
                        }
                        // The chunk is stamped with the clock before the clock advances.
                        info.set(0, chunk.remaining(), clockUs, 0);
                        samplesMixed += CHUNK;
                        clockUs = originUs + samplesMixed * 1_000_000L / RATE;
                    }
                }
                if (chunk == null) {
                    Thread.sleep(10);
                    continue;
                }
                // Retries every 2 ms while the listener answers 1; a pending seek or a stop drops
                // the chunk.
                while (running && seekUs < 0 && listener != null && listener.onOutputBuffer(chunk, info) == 1) {
                    Thread.sleep(2);
                }
            }
            // onTrackEnded is reported when the mix ran out, not after a plain stop.
            if (ended && listener != null) listener.onTrackEnded();
        } catch (IOException | RuntimeException e) {
            // A decoding failure is reported as the end of the mix.
            if (listener != null) listener.onTrackEnded();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
