/*
 * Produces one PCM audio stream for a list of clips, handling one clip at a time and writing
 * samples through a SampleWriter into a TimeStretcher. prepareTrack puts each clip into one of
 * three modes: decoding its selected extractor track with a MediaCodec, taking buffers from an
 * ImageSource prepared with the clip's audio tracks, or writing 1024-sample zero blocks when the
 * clip is muted or has no track. The caller alternates feedInput and pumpDecoder, while the
 * ImageSource calls onOutputBuffer and onTrackEnded. Both paths move on through nextTrack, insert
 * a 2 s silence gap after clips with a transition, and set finished after the last clip.
 * prepareTrack and startDecoder must run before the first pump.
 */
package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Pair;
import android.util.Range;

import com.dalnolin.mediakit.audio.AudioTrack2;
import com.dalnolin.mediakit.audio.ImageSource;
import com.dalnolin.mediakit.base.ResourceProvider;
import com.dalnolin.mediakit.gl2.CodecUtils;
import com.dalnolin.mediakit.gl2.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TrackPipeline implements ImageSource.FrameListener {
    public final Context context;
    /**
     * A copy of the caller's list, indexed by trackIndex; the clips themselves are shared with the
     * caller.
     */
    public final List<Clip> tracks;
    /**
     * Only nextTrack increases it, and every caller checks trackIndex < tracks.size() - 1 first,
     * so it never passes the last clip.
     */
    public int trackIndex;
    public final MediaCodec.BufferInfo bufferInfo;
    /**
     * Output-time start of the current clip, taken from durationBeforeTrack whenever nextTrack
     * moves on.
     */
    public long trackStartUs;
    public final SampleWriter sink;
    public MediaCodec decoder;
    /**
     * Set after the end-of-stream buffer is queued, which blocks further feeding until nextTrack
     * clears it.
     */
    public boolean inputEnded;
    /**
     * A negative value means the clip has no track to decode, which sends pumpDecoder to
     * writeNextFrame.
     */
    public int selectedTrack;
    /**
     * Position on the speed-adjusted output timeline: trackStartUs plus the scaled time of the
     * latest buffer or silence step.
     */
    public long currentTimeUs;
    public boolean finished;
    public MediaFormat targetFormat;
    public MediaFormat sourceFormat;
    /**
     * Product of two integer fields of sourceFormat; it converts between sample counts and
     * microseconds in the silence code.
     */
    public int samplesPerSecond;
    /**
     * Zero for decoded clips; for silent clips and transition gaps it is the number of samples
     * still to be written as silence.
     */
    public long silenceSamples;
    /**
     * Grows in steps of 1024, so it can pass silenceSamples by up to 1023.
     */
    public long silenceWritten;
    /**
     * True while the 2 s gap after a clip is being written; pumpDecoder then skips the decoder.
     */
    public boolean transitioning;
    public boolean imageMode;
    /**
     * Guards startDecoder against a second start and tells release whether stop is needed.
     */
    public boolean decoderStarted;
    public ImageSource imageSource;
    /**
     * Table slices 0–13, 13–24 and 24–28 give the MediaFormat keys read in prepareTrack.
     */
    private static short[] encodedStrings = { 26, 17, 24, 23, 23, 28, 21, 84, 26, 22, 12, 23, 13, 7656, 7674, 7670, 7659, 7671,
            7678, 7606, 7657, 7674, 7663, 7678, 812, 808, 812, 804 };

    /** Decodes an XOR-obfuscated string from the table. */
    private static String decodeString(int start, int end, int key) {
        // Same slice-and-key scheme as in the other classes: the result has end - start chars.
        char[] decoded = new char[(end - start)];
        for (int i = 0; i < (end - start); i++) {
            decoded[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(decoded);
    }

    /**
     * Prepares no clip; an empty list fails on the first tracks.get(0) later. targetFormat is
     * fixed for every clip.
     */
    public TrackPipeline(final Context context, final List<Clip> tracks, final MediaFormat targetFormat,
            final TimeStretcher timeStretcher) {
        this.tracks = new ArrayList<Clip>();
        this.trackIndex = 0;
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.trackStartUs = 0L;
        this.samplesPerSecond = 0;
        this.silenceSamples = 0L;
        this.silenceWritten = 0L;
        this.transitioning = false;
        this.imageMode = false;
        this.context = context;
        this.tracks.addAll(tracks);
        this.targetFormat = targetFormat;
        // Every mode writes through this one writer, so the TimeStretcher settings change per
        // buffer via applyScale.
        this.sink = new SampleWriter(timeStretcher);
    }

    /**
     * Returns 0 when there is nothing to do, 1 to retry after a buffer or format change, and 2
     * when progress was made.
     */
    public int pumpDecoder(final long n) {
        synchronized (this) {
            if (this.finished || this.imageMode) {
                return 0;
            }
            final Clip clip = this.tracks.get(this.trackIndex);
            // Muted clips, clips without a track and transition gaps all produce silence, and the
            // return value is writeNextFrame's: 0 once finished, otherwise 2.
            if (clip.isMuted() || this.selectedTrack < 0 || this.transitioning) {
                return this.writeNextFrame();
            }
            final int dequeueOutputBuffer = CodecUtils.dequeueOutputBuffer(this.decoder, this.bufferInfo,
                    n);
            if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return 1;
            }
            if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // speedAt uses the presentation time left in bufferInfo by the previous buffer,
                // since a format change carries no sample.
                this.sink.applyScale(this.sourceFormat, this.targetFormat,
                        this.speedAt(this.trackIndex, this.bufferInfo.presentationTimeUs));
                return 1;
            }
            if (dequeueOutputBuffer == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return 0;
            }
            // The last clip finishes the sink; earlier clips move on, with a transition gap if
            // they have one.
            if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.bufferInfo.size = 0;
                // The buffer is handed back before nextTrack can release this decoder.
                CodecUtils.releaseOutputBuffer(this.decoder, dequeueOutputBuffer, false);
                if (this.trackIndex < this.tracks.size() - 1) {
                    if (((ResourceProvider) clip.getResourceProvider()).hasTransition()) {
                        // This is int arithmetic, so samplesPerSecond must stay at or below
                        // 1,073,741. 88200 gives 176400 samples, or about 173 silence steps of 1024.
                        this.silenceSamples = this.samplesPerSecond * 2000 / 1000;
                        this.silenceWritten = 0L;
                        this.transitioning = true;
                        // Writes the first gap block right away. If samplesPerSecond is 0,
                        // silenceSamples is 0 and that call moves straight on to the next clip.
                        this.writeNextFrame();
                    } else {
                        this.nextTrack();
                    }
                } else {
                    this.finished = true;
                    this.sink.drainOutput(-1);
                }
                return 2;
            }
            if (this.bufferInfo.size > 0) {
                // Keeps only buffers inside [startUs, endUs], with an end of -1 meaning no limit.
                // The seek to the previous sync sample can start decoding early: with startUs
                // 1,000,000 and a sync sample at 800,000, buffers from 800,000 to 999,999 are
                // dropped.
                if (this.bufferInfo.presentationTimeUs >= clip.getStartUs()
                        && (this.bufferInfo.presentationTimeUs <= clip.getEndUs() || clip.getEndUs() == -1L)) {
                    this.sink.applyScale(this.sourceFormat, this.targetFormat,
                            this.speedAt(this.trackIndex, this.bufferInfo.presentationTimeUs));
                    this.sink.drainOutput(dequeueOutputBuffer);
                } else if (this.bufferInfo.presentationTimeUs > Math.max(clip.getEndUs(), clip.getDurationUs())) {
                    // Past the clip, the track is unselected so the extractor stops handing its
                    // samples to feedInput.
                    clip.getExtractor().unselectTrack(this.selectedTrack);
                }
                // Updated for dropped buffers too, so progress keeps moving while early samples
                // are skipped.
                this.currentTimeUs = this.trackStartUs
                        + this.scaleTimeUs(this.trackIndex, this.bufferInfo.presentationTimeUs);
            }
            // The second argument is false because audio buffers are never rendered to a surface.
            CodecUtils.releaseOutputBuffer(this.decoder, dequeueOutputBuffer, false);
            return 2;
        }
    }

    @Override
    public int onOutputBuffer(final ByteBuffer byteBuffer, final MediaCodec.BufferInfo bufferInfo) {
        synchronized (this) {
            final Clip clip = this.tracks.get(this.trackIndex);
            // Here a negative end falls back to the clip duration.
            if (bufferInfo.presentationTimeUs >= clip.getStartUs()
                    && bufferInfo.presentationTimeUs <= ((clip.getEndUs() < 0L) ? clip.getDurationUs() : clip.getEndUs())) {
                // Returns 1 without writing while the sink still has output the encoder side has
                // not taken; buffers outside the window are ignored and return 2.
                if (this.sink.hasPendingOutput()) {
                    return 1;
                }
                this.sink.applyScale(this.sourceFormat, this.targetFormat, this.speedAt(this.trackIndex, bufferInfo.presentationTimeUs));
                this.sink.writeBuffer(byteBuffer);
                this.currentTimeUs = this.trackStartUs + this.scaleTimeUs(this.trackIndex, bufferInfo.presentationTimeUs);
            }
            return 2;
        }
    }

    /**
     * Sums each earlier clip's end time on the output timeline plus 2,000,000 µs for each
     * transition. Example: clips ending at 5,000,000 µs at speed 1, the first with a transition,
     * give 7,000,000 for n = 1.
     */
    public long durationBeforeTrack(final int n) {
        long value = 0L;
        for (int i = 0; i < n; ++i) {
            final Clip clip = this.tracks.get(i);
            value += this.scaleTimeUs(i, clip.getEndUs());
            ResourceProvider provider = (ResourceProvider) clip.getResourceProvider();
            if (provider.hasTransition()) {
                // transitions add a fixed 2 s gap
                value += 2000000L;
            }
        }
        return value;
    }

    /**
     * Maps a source time to output time by walking the speed ranges in list order. Each range is
     * clamped to the clip, and a negative upper bound means the clip end. A range not holding n2
     * adds its whole length divided by its speed. Example: ranges at speed 2 over 0–4 s and speed
     * 1 from 4 s to the end, with n2 = 6 s, give 2 s + 2 s = 4 s. With no ranges, or none holding
     * n2, n2 comes back unchanged.
     */
    public long scaleTimeUs(final int n, final long n2) {
        final Clip clip = this.tracks.get(n);
        if (clip.getSpeedRanges() != null) {
            long n3 = 0L;
            for (final Pair<Float, Range<Long>> o : clip.getSpeedRanges()) {
                final long min = Math.min(Math.max((long) o.second.getLower(), clip.getStartUs()), clip.getEndUs());
                final long min2 = Math.min((((long) o.second.getUpper() < 0L) ? clip.getEndUs() : ((long) o.second.getUpper())), clip.getEndUs());
                final long n4 = n2 - min;
                if (n2 < min || n2 > min2) {
                    n3 += (long) (min2 - min) / o.first;
                } else {
                    return (long) (n3 + n4 / o.first);
                }
            }
        }
        return n2;
    }

    @Override
    public void onTrackEnded() {
        synchronized (this) {
            // The ImageSource's end of audio gets the same handling as the decoder's end-of-stream
            // branch, except the last clip ends the sink through finish.
            final Clip clip = this.tracks.get(this.trackIndex);
            if (this.trackIndex < this.tracks.size() - 1) {
                if (((ResourceProvider) clip.getResourceProvider()).hasTransition()) {
                    this.silenceSamples = this.samplesPerSecond * 2000 / 1000;
                    this.silenceWritten = 0L;
                    this.transitioning = true;
                    this.writeNextFrame();
                } else {
                    this.nextTrack();
                }
            } else {
                this.finished = true;
                this.sink.finish();
            }
        }
    }

    /**
     * Returns the speed of the first range whose [lower, upper) holds n2, using the raw bounds, or
     * 1.0 when none does. With the ranges above, 3 s gives 2.0.
     */
    public final float speedAt(final int n, final long n2) {
        final Clip clip = this.tracks.get(n);
        if (clip.getSpeedRanges() != null) {
            for (final Pair<Float, Range<Long>> o : clip.getSpeedRanges()) {
                if (n2 >= (long) o.second.getLower() && n2 < (long) o.second.getUpper()) {
                    return (float) o.first;
                }
            }
        }
        return 1.0f;
    }

    /**
     * Emits silence in steps of 1024 until silenceWritten reaches silenceSamples. The recursive call
     * runs with transitioning already true, so it recurses at most once.
     */
    public int writeNextFrame() {
        // Returns 0 once finished, so a call after the last clip writes nothing.
        if (this.finished) {
            return 0;
        }
        final Clip clip = this.tracks.get(this.trackIndex);
        if (this.silenceWritten >= this.silenceSamples) {
            if (this.trackIndex < this.tracks.size() - 1) {
                // With transitioning false, the current silent clip has just ended and may still
                // owe a transition gap. With it true, the gap has just ended.
                if (!this.transitioning && ((ResourceProvider) clip.getResourceProvider()).hasTransition()) {
                    this.silenceSamples = this.samplesPerSecond * 2000 / 1000;
                    this.silenceWritten = 0L;
                    this.transitioning = true;
                    this.writeNextFrame();
                } else {
                    this.transitioning = false;
                    this.nextTrack();
                }
            } else {
                this.finished = true;
                this.sink.flushOutput(-1);
            }
        } else {
            this.sink.applyScale(this.sourceFormat, this.targetFormat,
                    this.speedAt(this.trackIndex, this.bufferInfo.presentationTimeUs));
            // Any argument other than -1 makes flushOutput write one block of 1024 zero shorts, so
            // the 1 to 3 passed here changes nothing about the output.
            this.sink.flushOutput((int) (this.silenceWritten % 3L + 1L));
            this.silenceWritten += 1024L;
            // Example: after 86 blocks, or 88064 samples, at 88200 samples a second this is
            // 998,458 µs before scaling. samplesPerSecond must be non-zero here or the division
            // throws.
            this.currentTimeUs = this.trackStartUs
                    + this.scaleTimeUs(this.trackIndex, this.silenceWritten * 1000000L / this.samplesPerSecond);
        }
        return 2;
    }

    public int feedInput(final long n) {
        synchronized (this) {
            final Clip clip = this.tracks.get(this.trackIndex);
            if (this.inputEnded || clip.isMuted() || this.selectedTrack < 0 || this.imageMode) {
                return 0;
            }
            final int sampleTrackIndex = clip.getExtractor().getSampleTrackIndex();
            // The extractor's next sample belongs to another track, so nothing is read or
            // advanced.
            if (sampleTrackIndex >= 0 && sampleTrackIndex != this.selectedTrack) {
                return 0;
            }
            final int dequeueInputBuffer = CodecUtils.dequeueInputBuffer(this.decoder, n);
            if (dequeueInputBuffer < 0) {
                return 0;
            }
            // A negative track index means the extractor is exhausted, so an empty buffer with
            // BUFFER_FLAG_END_OF_STREAM is queued once.
            if (sampleTrackIndex < 0) {
                clip.getExtractor().unselectTrack(this.selectedTrack);
                this.inputEnded = true;
                // An empty buffer flagged end of stream; inputEnded keeps it from being queued
                // twice.
                CodecUtils.queueInputBuffer(this.decoder, dequeueInputBuffer, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return 0;
            }
            final ByteBuffer inputBuffer = CodecUtils.getInputBuffer(this.decoder, dequeueInputBuffer);
            final int sampleData = clip.getExtractor().readSampleData(inputBuffer, 0);
            // A sync sample from the extractor is passed on to the decoder as a key frame.
            CodecUtils.queueInputBuffer(this.decoder, dequeueInputBuffer, 0, sampleData, clip.getExtractor().getSampleTime(),
                    ((clip.getExtractor().getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            clip.getExtractor().advance();
            return 2;
        }
    }

    /**
     * Precondition: another clip follows, which every caller checks. The old image source and
     * decoder are released before prepareTrack replaces them.
     */
    public void nextTrack() {
        ++this.trackIndex;
        if (this.imageSource != null) {
            this.imageSource.stop();
            this.imageSource.release();
            this.imageSource = null;
        }
        if (this.decoder != null) {
            this.decoder.release();
            this.decoder = null;
        }
        this.prepareTrack();
        if (this.imageMode) {
            // In image mode no format-change event arrives, so the sink is scaled here using the
            // speed at time 0.
            this.sink.applyScale(this.sourceFormat, this.targetFormat, this.speedAt(this.trackIndex, 0L));
            this.imageSource.start();
        } else {
            this.decoder.start();
        }
        // Must come after trackIndex is increased, so it sums every clip before the new one.
        this.trackStartUs = this.durationBeforeTrack(this.trackIndex);
        this.inputEnded = false;
    }

    public SampleWriter getSink() {
        return this.sink;
    }

    public long getCurrentTimeUs() {
        return this.currentTimeUs;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Fields are nulled after release, so a second call does nothing.
     */
    public void release() {
        if (this.imageSource != null) {
            this.imageSource.release();
            this.imageSource = null;
        }
        if (this.decoder != null) {
            if (this.decoderStarted) {
                this.decoder.stop();
            }
            this.decoder.release();
            this.decoderStarted = false;
            this.decoder = null;
        }
    }

    public void prepareTrack() {
        final Clip clip = this.tracks.get(this.trackIndex);
        // Each clip sets its own pitch-or-tempo choice on the shared writer.
        this.sink.pitchChange = clip.isPitchChange();
        this.selectedTrack = MediaUtils.findTrackIndex(clip.getExtractor());
        if (!clip.isMuted()) {
            final List<AudioTrack2> audioTracks = clip.getAudioTracks();
            // Attached audio tracks take priority over the extractor, and sourceFormat falls back
            // to the default format.
            if (audioTracks != null && audioTracks.size() > 0) {
                try {
                    (this.imageSource = new ImageSource()).prepare(this.context, audioTracks);
                    this.imageSource.setFrameListener(this);
                    this.sourceFormat = MediaUtils.createDefaultFormat();
                    this.sink.setCodec(null);
                    this.imageMode = true;
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            } else {
                if (this.selectedTrack >= 0) {
                    clip.getExtractor().selectTrack(this.selectedTrack);
                    // Seeks to the sync sample at or before the clip start; pumpDecoder drops the
                    // samples before startUs.
                    clip.getExtractor().seekTo(clip.getStartUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    this.samplesPerSecond = (this.sourceFormat = clip.getExtractor().getTrackFormat(this.selectedTrack)).getInteger(decodeString(13, 24, 7579)) * this.sourceFormat.getInteger(decodeString(0, 13, 121));
                    // silenceSamples is 0 for a decoded clip, so writeNextFrame reaches its
                    // clip-end branch at once if called.
                    this.silenceSamples = 0L;
                } else {
                    this.samplesPerSecond = (this.sourceFormat = MediaUtils.createDefaultFormat()).getInteger(decodeString(13, 24, 7579)) * this.sourceFormat.getInteger(decodeString(0, 13, 121));
                    // Silence length in samples. Example: 3 s at 88200 samples a second gives
                    // 264600.
                    this.silenceSamples = clip.getDurationUs() * this.samplesPerSecond / 1000000L;
                    this.silenceWritten = 0L;
                }
                this.imageMode = false;
            }
        } else {
            this.samplesPerSecond = (this.sourceFormat = MediaUtils.createDefaultFormat()).getInteger(decodeString(13, 24, 7579)) * this.sourceFormat.getInteger(decodeString(0, 13, 121));
            this.silenceSamples = clip.getDurationUs() * this.samplesPerSecond / 1000000L;
            this.silenceWritten = 0L;
            this.imageMode = false;
        }
        try {
            // A decoder is created in every mode, even for silence and image clips, from the MIME
            // type of sourceFormat. An IOException becomes IllegalStateException.
            this.decoder = MediaCodec.createDecoderByType(this.sourceFormat.getString(decodeString(24, 28, 833)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Configured as a decoder with no surface, no crypto and flags 0, but not started;
        // startDecoder or nextTrack starts it.
        this.decoder.configure(this.sourceFormat, null, null, 0);
        this.sink.setCodec(this.decoder);
    }

    public void startDecoder() {
        // Only the first call starts anything; in image mode that is the ImageSource and the
        // decoder is left unstarted.
        if (!this.decoderStarted) {
            if (this.imageMode) {
                this.imageSource.start();
            } else {
                this.decoder.start();
            }
            this.decoderStarted = true;
        }
    }
}
