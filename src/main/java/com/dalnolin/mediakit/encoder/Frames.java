package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.util.Pair;
import android.util.Range;
import android.view.Surface;

import com.dalnolin.mediakit.base.ResourceProvider;
import com.dalnolin.mediakit.gl2.MediaUtils;
import com.dalnolin.mediakit.logging.Logger2;

import java.util.List;

/**
 * The video side of a composition: decodes each clip's video, within its trim range, onto the
 * renderer's surface and tells the listener when to draw. Output times run on one timeline: each
 * clip's time is mapped through its speed ranges, clips follow one another, a clip with a
 * transition is followed by 2 s of transition frames, and gaps longer than one output frame (a
 * 1 fps image clip, a slowed span, a clip's tail) are filled by repeating the last frame.
 */
public class Frames {
    private static final String TAG = "Frames";
    static final long FRAME_US = 1_000_000L / 30;
    static final long TRANSITION_US = 2_000_000L;

    /** What the renderer is asked to do, in timeline order. */
    public interface FrameListener {
        void onClipChanged(Clip currentClip, Clip nextClip);

        void onFrameAvailable(int clipIndex, long timeUs);

        void onFrameRepeated(int clipIndex, long timeUs);

        void onSourceTexture(int textureId);

        void onVideoSizeChanged(int width, int height);

        void onTransitionFrame(long timeUs);

        void onFlush();
    }

    private final Context context;
    private final List<Clip> clips;
    private final Logger2 logger;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private FrameListener listener;
    private Surface surface;
    private MediaCodec decoder;
    private MediaExtractor extractor;
    private int clipIndex;
    private int track = -1;
    private boolean quarterTurn;
    private boolean inputDone;
    private boolean finished;
    /** Timeline time where the current clip starts. */
    private long offsetUs;
    /** Timeline time of the last frame drawn, -1 before the first. */
    private long lastUs = -1;

    public Frames(Context context, List<Clip> clips, Logger2 logger) {
        this.context = context;
        this.clips = clips;
        this.logger = logger;
    }

    public void setup(Surface surface, EGLContext sharedContext) {
        this.surface = surface;
    }

    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    public void start() {
        openClip(0);
    }

    private void openClip(int index) {
        clipIndex = index;
        inputDone = false;
        Clip clip = clips.get(index);
        quarterTurn = false;
        extractor = clip.getVideoExtractor();
        track = MediaUtils.findVideoTrack(extractor);
        if (track < 0) {
            // Nothing to decode: the clip's span is filled with its last frame.
            inputDone = true;
            return;
        }
        extractor.selectTrack(track);
        extractor.seekTo(clip.getStartUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        MediaFormat format = extractor.getTrackFormat(track);
        // The codec turns the frames by the track's rotation on the way to the surface.
        quarterTurn = format.containsKey(MediaFormat.KEY_ROTATION) && format.getInteger(MediaFormat.KEY_ROTATION) % 180 != 0;
        decoder = MediaUtils.createDecoder(format, surface);
        decoder.start();
    }

    /** Feeds one sample; returns 1 when another may follow at once, else 0. */
    public int feedInput() {
        if (finished || inputDone || decoder == null) return 0;
        int index = decoder.dequeueInputBuffer(0);
        if (index < 0) return 0;
        Clip clip = clips.get(clipIndex);
        long sampleUs = extractor.getSampleTime();
        if (extractor.getSampleTrackIndex() != track || sampleUs < 0
                || (clip.getEndUs() >= 0 && sampleUs > clip.getEndUs())) {
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
            return 0;
        }
        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
        decoder.queueInputBuffer(index, 0, Math.max(size, 0), sampleUs, 0);
        extractor.advance();
        return 1;
    }

    /** Handles one decoder output; returns 0 when there was none. */
    public int drainOutput() {
        if (finished) return 0;
        if (decoder == null) {
            endClip();
            return 2;
        }
        int index = decoder.dequeueOutputBuffer(info, 0);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return 0;
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = decoder.getOutputFormat();
            if (listener != null && format.containsKey(MediaFormat.KEY_WIDTH)) {
                int w = format.getInteger(MediaFormat.KEY_WIDTH);
                int h = format.getInteger(MediaFormat.KEY_HEIGHT);
                if (quarterTurn) listener.onVideoSizeChanged(h, w);
                else listener.onVideoSizeChanged(w, h);
            }
            return 1;
        }
        if (index < 0) return 1;
        Clip clip = clips.get(clipIndex);
        boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        long pts = info.presentationTimeUs;
        boolean inRange = info.size > 0 && pts >= clip.getStartUs() && (clip.getEndUs() < 0 || pts <= clip.getEndUs());
        long timeUs = offsetUs + scaledUs(clip, pts) - scaledUs(clip, clip.getStartUs());
        if (!end && inRange && timeUs > lastUs) {
            fillUntil(timeUs);
            decoder.releaseOutputBuffer(index, true);
            lastUs = timeUs;
            if (listener != null) listener.onFrameAvailable(clipIndex, timeUs);
        } else {
            decoder.releaseOutputBuffer(index, false);
        }
        if (end) endClip();
        return 2;
    }

    /**
     * Repeats the last frame at the output rate while a whole output frame fits before timeUs, so
     * no repeat falls just short of the next frame (FRAME_US is rounded down).
     */
    private void fillUntil(long timeUs) {
        if (lastUs < 0 || listener == null) return;
        for (long t = lastUs + FRAME_US; t + FRAME_US <= timeUs; t += FRAME_US) {
            listener.onFrameRepeated(clipIndex, t);
            lastUs = t;
        }
    }

    private void endClip() {
        Clip clip = clips.get(clipIndex);
        long clipEndUs = offsetUs + clipSpanUs(clip);
        fillUntil(clipEndUs);
        releaseDecoder();
        if (clipIndex + 1 >= clips.size()) {
            finished = true;
            if (listener != null) listener.onFlush();
            return;
        }
        offsetUs = clipEndUs;
        if (hasTransition(clip)) {
            for (long t = offsetUs; t < offsetUs + TRANSITION_US; t += FRAME_US) {
                if (listener != null) listener.onTransitionFrame(t);
                lastUs = t;
            }
            offsetUs += TRANSITION_US;
        }
        if (listener != null) listener.onClipChanged(clip, clips.get(clipIndex + 1));
        openClip(clipIndex + 1);
    }

    /**
     * The current clip's source time at timeline time timeUs: the speed ranges undone by a search,
     * as no speed is above 8.
     */
    public long sourceUs(long timeUs) {
        Clip clip = clips.get(clipIndex);
        long wanted = timeUs - offsetUs + scaledUs(clip, clip.getStartUs());
        long lo = clip.getStartUs();
        long hi = lo + 8 * Math.max(0, timeUs - offsetUs) + 1;
        while (lo < hi) {
            long mid = (lo + hi) >>> 1;
            if (scaledUs(clip, mid) < wanted) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /** The length of a clip on the timeline: its trimmed span through its speed ranges. */
    static long clipSpanUs(Clip clip) {
        long endUs = clip.getEndUs() >= 0 ? clip.getEndUs() : clip.getStartUs() + clip.getDurationUs();
        return scaledUs(clip, endUs) - scaledUs(clip, clip.getStartUs());
    }

    /** Source time to the clip's own scaled time: each speed range before it counts length / speed. */
    static long scaledUs(Clip clip, long sourceUs) {
        List<Pair<Float, Range<Long>>> ranges = clip.getSpeedRanges();
        if (ranges == null) return sourceUs;
        double out = sourceUs;
        for (Pair<Float, Range<Long>> r : ranges) {
            long lo = r.second.getLower();
            long hi = r.second.getUpper();
            if (sourceUs <= lo) continue;
            long covered = Math.min(sourceUs, hi) - lo;
            out += covered / r.first - covered;
        }
        return (long) out;
    }

    private static boolean hasTransition(Clip clip) {
        return clip.getResourceProvider() != null && ((ResourceProvider) clip.getResourceProvider()).hasTransition();
    }

    public void handleError() {
        logger.info(TAG, "video decoder failed at clip " + clipIndex);
        releaseDecoder();
        finished = true;
        if (listener != null) listener.onFlush();
    }

    public long getPositionUs() {
        return Math.max(0, lastUs);
    }

    public long getDurationUs() {
        long total = 0;
        for (int i = 0; i < clips.size(); i++) {
            total += clipSpanUs(clips.get(i));
            if (i + 1 < clips.size() && hasTransition(clips.get(i))) total += TRANSITION_US;
        }
        return total;
    }

    public boolean isFinished() {
        return finished;
    }

    private void releaseDecoder() {
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (IllegalStateException ignored) {
            }
            decoder.release();
            decoder = null;
        }
    }

    public void release() {
        releaseDecoder();
    }
}
