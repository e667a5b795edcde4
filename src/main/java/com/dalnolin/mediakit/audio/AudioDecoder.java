/*
 * Decodes one audio source into PCM buffers for a callback, or makes zero-filled buffers when the
 * source's volume is zero or below. The call order is prepare, then startCodec, then decodeStep
 * repeatedly or decodeToEnd, then release. decodeStep pulls output through drainOutput and pushes
 * extractor samples through feedInput; these return 0 for no progress, 1 for a codec change worth
 * retrying, and 2 for work done. Every delivered buffer passes through processPcm, which
 * down-mixes, resamples to 44100 and scales the gain before onBuffer. Once outputDone is set,
 * onEnd has fired and further step calls do nothing.
 */
package com.dalnolin.mediakit.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Pair;

import com.dalnolin.mediakit.gl2.CodecUtils;
import com.dalnolin.mediakit.gl2.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoder {
    private static short[] encodedStrings = {7758, 7749, 7756, 7747, 7747, 7752, 7745, 7680, 7758, 7746, 7768, 7747, 7769, 7865, 7851, 7847, 7866, 7846, 7855, 7911, 7864, 7851, 7870, 7855, 4176, 4187, 4178, 4189, 4189, 4182, 4191, 4126, 4176, 4188, 4166, 4189, 4167, 8616, 8634, 8630, 8619, 8631, 8638, 8694, 8617, 8634, 8623, 8638, 5655, 5651, 5655, 5663};

    /**
     * Builds a string of i2 - i chars, each being the table entry at that offset from i XORed with
     * i3, so decodeString(0, 13, k) yields 13 chars.
     */
    private static String decodeString(int i, int i2, int i3) {
        char[] cArr = new char[i2 - i];
        for (int i4 = 0; i4 < i2 - i; i4++) {
            cArr[i4] = (char) (encodedStrings[i4 + i] ^ i3);
        }
        return new String(cArr);
    }
    public final AudioTrack2 config;
    public final Context context;
    public MediaCodec codec;
    public MediaExtractor extractor;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public boolean outputDone;
    public boolean extractorDone;
    public MediaFormat format;
    /**
     * Set in startCodec as the product of two format integers, and used to turn sample counts into
     * microseconds.
     */
    public int samplesPerSecond = 0;
    public long durationUs;
    /**
     * targetSamples and cursorSamples drive only the silent path: the cursor advances by 1024
     * until it reaches the target.
     */
    public long targetSamples = 0;
    public long cursorSamples = 0;
    public int trackIndex;
    /**
     * Volatile so that a cancel from another thread is seen by the decodeToEnd loop.
     */
    public volatile boolean cancelled;
    public DecodeCallback callback;

    public interface DecodeCallback {
        void onEnd(AudioTrack2 audioTrack2, AudioDecoder decoder);

        void onBuffer(AudioTrack2 audioTrack2, AudioDecoder decoder, ByteBuffer data, MediaCodec.BufferInfo info);
    }

    public AudioDecoder(Context context, AudioTrack2 config) {
        this.context = context;
        this.config = config;
    }

    public void setCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public void prepare() throws IOException {
        // The extractor exists only for audible sources, and the silent path never touches it.
        if (config.getVolume() > 0.0f) {
            extractor = new MediaExtractor();
            extractor.setDataSource(context, config.getUri(), null);
            trackIndex = MediaUtils.findAudioTrack(extractor);
            extractor.selectTrack(trackIndex);
            // Seeking to the previous sync sample starts decoding at or before startUs; processPcm
            // zeroes any samples that come before it.
            extractor.seekTo(config.getStartUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        // Read separately from the extractor, so the silent path also gets a duration. A value of
        // 1500 ms gives 1500000 us.
        durationUs = MediaUtils.getDurationMs(context, config.getUri()) * 1000L;
        extractorDone = false;
        outputDone = false;
        cancelled = false;
    }

    public void startCodec() {
        // Must follow prepare, which sets trackIndex and durationUs.
        if (config.getVolume() > 0.0f) {
            format = extractor.getTrackFormat(trackIndex);
            // samplesPerSecond is the product of two integers read from the track format.
            samplesPerSecond = format.getInteger(decodeString(37, 48, 8667)) * format.getInteger(decodeString(24, 37, 4147));
            targetSamples = 0;
        } else {
            format = MediaUtils.createPcmFormat();
            samplesPerSecond = format.getInteger(decodeString(37, 48, 8667)) * format.getInteger(decodeString(24, 37, 4147));
            // For silence, targetSamples = durationUs * samplesPerSecond / 1000000. For example,
            // 2000000 us at 88200 gives 176400.
            targetSamples = durationUs * samplesPerSecond / 1000000L;
            cursorSamples = 0;
        }

        try {
            // The decoder type comes from the format, so the silent path also builds and starts a
            // codec from the PCM format.
            codec = MediaCodec.createDecoderByType(format.getString(decodeString(48, 52, 5754)));
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean decodeStep() {
        boolean progressed = false;
        // Repeats only while drainOutput reports a codec change (1), so each step hands at most
        // one buffer to the callback.
        for (; ; ) {
            int s = drainOutput(0);
            if (s != 0) progressed = true;
            if (s != 1) break;
        }
        // feedInput returns 0 once it has queued end of stream, which ends this loop.
        while (feedInput(0) != 0) {
            progressed = true;
        }
        return progressed;
    }

    public void decodeToEnd() {
        // Both timeouts are 0, so the loop keeps stepping until the output ends or cancel is
        // called.
        while (!cancelled && !isOutputDone()) {
            decodeStep();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isOutputDone() {
        return outputDone;
    }

    public void release() {
        // Nulling the fields makes a second release call a no-op.
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    public final int feedInput(long timeoutUs) {
        if (extractorDone || config.getVolume() <= 0.0f) {
            return 0;
        }

        int trackIndex = extractor.getSampleTrackIndex();
        // A sample from another track is left unread.
        if (trackIndex >= 0 && trackIndex != this.trackIndex) {
            return 0;
        }

        int inIndex = CodecUtils.dequeueInputBuffer(codec, timeoutUs);
        if (inIndex < 0) {
            return 0;
        }

        // A negative index means the extractor has no more samples. An empty buffer flagged end of
        // stream is queued, and 0 is returned so the feed loop stops.
        if (trackIndex < 0) {
            extractor.unselectTrack(this.trackIndex);

            extractorDone = true;
            CodecUtils.queueInputBuffer(codec, inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }

        ByteBuffer in = CodecUtils.getInputBuffer(codec, inIndex);
        int size = extractor.readSampleData(in, 0);
        // The extractor's sync flag becomes the codec's key-frame flag.
        int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        long pts = extractor.getSampleTime();

        CodecUtils.queueInputBuffer(codec, inIndex, 0, size, pts, flags);
        extractor.advance();
        return 2;
    }

    public final int drainOutput(long timeoutUs) {
        if (outputDone) return 0;

        if (config.getVolume() <= 0.0f) {
            return emitSilence();
        }

        int outIndex = CodecUtils.dequeueOutputBuffer(codec, bufferInfo, timeoutUs);
        // Returning 1 makes decodeStep dequeue again at once.
        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return 1;
        }
        if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return 0;
        }

        // Size is zeroed so nothing is delivered with the end-of-stream buffer.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            bufferInfo.size = 0;
            outputDone = true;

            if (callback != null) {
                callback.onEnd(config, this);
            }
        } else if (bufferInfo.size > 0) {
            if (callback != null) {
                // processPcm may return the codec's own buffer unchanged. It is released just
                // below, so onBuffer must finish with the data before returning.
                Pair<ByteBuffer, MediaCodec.BufferInfo> pair = processPcm(CodecUtils.getOutputBuffer(codec, outIndex), bufferInfo);
                callback.onBuffer(config, this, pair.first, pair.second);
            }
        }

        // Empty buffers that are not end of stream are still released.
        CodecUtils.releaseOutputBuffer(codec, outIndex, false);
        return 2;
    }

    /**
     * Each call moves cursorSamples by 1024 and emits 2048 zero bytes until cursorSamples reaches
     * targetSamples.
     * Then it calls onEnd once.
     */
    public int emitSilence() {
        if (outputDone) return 0;

        // With a target of 0, the first call ends the stream.
        if (cursorSamples >= targetSamples) {
            outputDone = true;
            if (callback != null) {
                callback.onEnd(config, this);
            }
        } else {
            cursorSamples += 1024;
            if (callback != null) {
                // A fresh buffer is made on each call, and allocate fills it with zeros.
                ByteBuffer out = ByteBuffer.allocate(2048);
                // The multiplication runs first. For example, a cursor of 1024 at 88200 gives
                // 1024000000 / 88200 = 11609.
                bufferInfo.set(0, out.remaining(), cursorSamples * 1_000_000L / samplesPerSecond, 0);
                Pair<ByteBuffer, MediaCodec.BufferInfo> pair = processPcm(out, bufferInfo);
                callback.onBuffer(config, this, pair.first, pair.second);
            }
        }

        return 2;
    }

    public final Pair<ByteBuffer, MediaCodec.BufferInfo> processPcm(ByteBuffer pcm, MediaCodec.BufferInfo info) {
        ByteBuffer downMixed = null;
        // If the format integer is above 1, the data is down-mixed. The size is set to half the
        // input bytes, so 4096 bytes gives 2048.
        if (format.getInteger(decodeString(0, 13, 7725)) > 1) {
            downMixed = PcmResampler.downmix(pcm);
            info.set(0, pcm.remaining() / 2, info.presentationTimeUs, info.flags);
        }

        ByteBuffer resampled = null;
        // Each stage takes the latest buffer produced so far, so a mono 48000 input skips the
        // down-mix and is only resampled.
        if (format.getInteger(decodeString(13, 24, 7882)) != 44100) {
            resampled = PcmResampler.resample(downMixed != null ? downMixed : pcm, format.getInteger(decodeString(13, 24, 7882)), 44100);
            info.set(0, resampled.remaining(), info.presentationTimeUs, info.flags);
        }

        // Outside the track's time range the samples are scaled to zero
        ByteBuffer scaled = null;
        // An end of -1 means no upper bound.
        if (info.presentationTimeUs < config.getStartUs() || (info.presentationTimeUs > config.getEndUs() && config.getEndUs() != -1)) {

            scaled = PcmResampler.applySpeed(resampled != null ? resampled : downMixed != null ? downMixed : pcm,
                    2, 0.0f);
        } else if (config.getVolume() != 1.0) {
            scaled = PcmResampler.applySpeed(resampled != null ? resampled : downMixed != null ? downMixed : pcm,
                    2, config.getVolume());
        }

        // info is changed in place and returned as the same object. With no stage applied, pcm
        // itself is returned.
        return Pair.create(scaled != null ? scaled : resampled != null ? resampled : downMixed != null ? downMixed : pcm, info);
    }

    public void seekTo(long timeUs) {
        if (extractor != null) {
            // Clamped to [0, durationUs], so -5 becomes 0. On the silent path there is no
            // extractor and the call does nothing.
            extractor.seekTo(Math.min(Math.max(0, timeUs), durationUs),
                    MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
    }
}
