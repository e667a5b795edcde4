/*
 * Re-encodes one source track into an MPEG-4 file through a single-threaded pump. When the source
 * has no audio track, it generates input instead, sized from the source duration. transcode opens
 * the muxer, builds the shared TimeStretcher, starts the encoder, opens the extractor and starts
 * the decoder, then loops pumpOnce until the encoder reports end of stream or cancel is called.
 * Each pass drains encoder output into the muxer, moves decoder output into decodeStage, lets
 * encodeStage feed the encoder, and queues extractor samples into the decoder. The step methods
 * return 0 when nothing can move, 1 for a status change worth retrying, and 2 when a buffer or
 * sample was handled.
 */
package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.dalnolin.mediakit.gl2.CodecUtils;
import com.dalnolin.mediakit.gl2.MediaUtils;
import com.dalnolin.mediakit.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the selected source track (or generates input when the source has none) through a
 * {@link SampleWriter} and re-encodes it through an {@link EncoderOutput} into a
 * {@link MuxerWrapper}.
 */
public class Transcoder2 extends BaseTask {
    /**
     * Read only through decodeString, which builds the format keys and the file open mode used
     * here from slices of it.
     */
    private static short[] keyTable = {8413, 8409, 8413, 8405, 9525, 9520, 9523, 1903, 1917, 1905, 1900, 1904, 1913, 1841, 1902, 1917, 1896, 1913, 8333, 8326, 8335, 8320, 8320, 8331, 8322, 8387, 8333, 8321, 8347, 8320, 8346, 4553, 4546, 4555, 4548, 4548, 4559, 4550, 4487, 4553, 4549, 4575, 4548, 4574, 5318, 5332, 5336, 5317, 5337, 5328, 5272, 5319, 5332, 5313, 5328, 2679, 2675, 2679, 2687};
    public final Context context;
    public final Uri sourceUri;
    public final Logger2 logger;
    public ProgressListener progressListener;
    public MediaExtractor extractor;
    public MediaFormat inputFormat;

    public SampleWriter decodeStage;
    public EncoderOutput encodeStage;
    public MuxerWrapper muxer;
    public MediaCodec decoder;
    public MediaCodec encoder;

    public MediaFormat outputFormat;
    public int videoTrackIndex;
    public long totalDurationUs;
    /**
     * Volatile, so a cancel from another thread is seen by the pump loop at its next check.
     */
    public volatile boolean cancelled;
    /**
     * Set when the encoder emits end of stream, which ends the pump loop.
     */
    public boolean outputDone;
    /**
     * Set when the decoder reaches end of stream, or when generated input reaches sampleLimit.
     */
    public boolean decodeDone;
    /**
     * Timestamp of the last sample written to the muxer, used as the progress numerator.
     */
    public long lastPresentationUs;
    /**
     * True when the source has no audio track; then the extractor is never read and input comes
     * from feedSyntheticInput.
     */
    public boolean generateFrames = false;
    public int samplesPerSecond = 0;
    /**
     * Used only when generateFrames is true, and zero otherwise.
     */
    public long sampleLimit = 0;
    public long samplesWritten = 0;
    /**
     * Shared by the decoder and encoder dequeues; pumpOnce calls them one after another, so their
     * values never overlap.
     */
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public TimeStretcher stretcher;
    /**
     * Set once the end-of-stream buffer is queued to the decoder; after that, feedExtractorInput
     * does nothing.
     */
    public boolean inputEos;
    public Transcoder2(Context context, Uri sourceUri, Logger2 logger) {
        this.context = context;
        this.sourceUri = sourceUri;
        this.logger = logger;
    }
    /**
     * Builds the string from keyTable entries start (inclusive) to end (exclusive), XORing each
     * with key and casting it to char.
     */
    private static String decodeString(int start, int end, int key) { char[] chars = new char[end - start]; for (int index = 0; index < end - start; index++) chars[index] = (char) (keyTable[start + index] ^ key); return new String(chars); }
    /**
     * Order matters. The stretcher must exist before configureEncoder, and openSource must run
     * before configureDecoder, which reads generateFrames and totalDurationUs. The descriptor is
     * closed only after the muxer is released.
     */
    @Override
    public void transcode(Uri outputUri, String outputPath) throws IOException {
        ParcelFileDescriptor pfd = null;
        // From Android O, when no path is given, output goes through a file descriptor opened from
        // outputUri; otherwise the path is used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && outputPath == null) {
            pfd = context.getContentResolver().openFileDescriptor(outputUri, decodeString(4, 7, 9543));
            muxer = new MuxerWrapper(new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), logger);
        } else {
            File output = new File(outputPath);
            if (output.exists()) {
                // Deletes any existing file at the path before MediaMuxer creates it.
                output.delete();
            }
            muxer = new MuxerWrapper(new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), logger);
        }

        try {
            outputFormat = MediaUtils.defaultFormat();
            stretcher = new TimeStretcher(outputFormat.getInteger(decodeString(7, 18, 1820)), outputFormat.getInteger(decodeString(18, 31, 8430)));
            configureEncoder(outputFormat);
            openSource();
            configureDecoder();
            pumpUntilDone();
        } finally {
            // Runs even if a step throws, and releases the muxer before its descriptor is closed.
            muxer.release();
            if (pfd != null) {
                pfd.close();
            }
        }
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public final void openSource() throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(context, sourceUri, null);
        // Chooses synthetic mode whenever MediaUtils reports no audio track, even though the
        // source is still opened for its duration.
        generateFrames = !MediaUtils.hasAudioTrack(context, sourceUri);
        // The helper gives milliseconds; for example, 2,000 ms becomes 2,000,000 us.
        totalDurationUs = MediaUtils.durationMs(context, sourceUri) * 1000L;
        if (!generateFrames) {
            videoTrackIndex = MediaUtils.findTrack(extractor);
            extractor.selectTrack(videoTrackIndex);
            // Starts reading from the last sync sample at or before time zero.
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }
    public void configureEncoder(MediaFormat format) {
        try {
            // Chooses the codec by the MIME string read from the format; an IOException from
            // creation is rethrown unchecked, so transcode's finally still releases the muxer.
            encoder = MediaCodec.createEncoderByType(format.getString(decodeString(0, 4, 8368)));
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        // encodeStage feeds the encoder; this class only drains encoder output.
        encodeStage = new EncoderOutput(stretcher);
        encodeStage.setEncoder(encoder);
    }
    public void configureDecoder() {
        if (generateFrames) {
            // With no source track, the decoder is configured from the same default format as the
            // encoder.
            inputFormat = MediaUtils.defaultFormat();
            // The product of two integer fields of the format; the limit built from it is what
            // feedSyntheticInput compares samplesWritten against.
            samplesPerSecond = inputFormat.getInteger(decodeString(44, 55, 5301)) * inputFormat.getInteger(decodeString(31, 44, 4522));
            // Multiplying before dividing keeps fractions of a second. For example, 2,000,000 us
            // with samplesPerSecond 4 gives a limit of 8.
            sampleLimit = totalDurationUs * samplesPerSecond / 1000000L;
            samplesWritten = 0;
        } else {
            inputFormat = extractor.getTrackFormat(videoTrackIndex);
            samplesPerSecond = inputFormat.getInteger(decodeString(44, 55, 5301)) * inputFormat.getInteger(decodeString(31, 44, 4522));
            // Zero here, because the extractor's end of stream decides when decoding stops.
            sampleLimit = 0;
        }
        try {
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(decodeString(55, 59, 2586)));
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        decodeStage = new SampleWriter(stretcher);
        // drainDecoderOutput hands decoder output buffers to decodeStage by index.
        decodeStage.setCodec(decoder);
    }
    /**
     * Runs the four steps once with zero timeouts, in the same order as MediaPipeline.pumpAll, and
     * reports whether any of them moved data or state.
     */
    public boolean pumpOnce() {
        boolean progressed = false;
        while (drainEncoderOutput(0) != 0) {
            progressed = true;
        }
        // Pulls decoder output only while decodeStage has nothing waiting; a result of 1 retries
        // at once, while 2 counts as progress but ends the loop so encodeStage can drain first.
        while (!decodeStage.hasPendingOutput()) {
            int step = drainDecoderOutput(0);
            if (step != 0) {
                progressed = true;
            }
            if (step != 1) {
                break;
            }
        }
        while (encodeStage.drain(0)) {
            progressed = true;
        }
        // Keeps queueing extractor samples while each call returns 2; a return of 0 covers end of
        // stream, a full decoder and synthetic mode.
        while (true) {
            int step = feedExtractorInput(0);
            if (step == 0) {
                break;
            }
            if (step == 2) {
                progressed = true;
            }
        }
        return progressed;
    }
    public void pumpUntilDone() {
        // An unknown or zero duration reports -1 once and then nothing more, since the periodic
        // report needs a positive duration.
        if (totalDurationUs <= 0) {
            ProgressListener progressListener = this.progressListener;
            if (progressListener != null) {
                progressListener.onProgress(-1);
            }
        }
        long iteration = 0;
        while (!isCancelled() && !isOutputDone()) {
            boolean progressed = pumpOnce();
            iteration++;
            // Every tenth pass reports lastPresentationUs over the duration, capped at 1; for
            // example, 1,500,000 of 3,000,000 us gives 0.5.
            if (totalDurationUs > 0 && iteration % 10 == 0) {
                double progress = isOutputDone() ? 1.0 : Math.min(1.0, (double) (getLastPresentationUs()) / totalDurationUs);
                ProgressListener progressListener = this.progressListener;
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
            // A pass with no progress sleeps 10 ms instead of spinning; an interrupt only cuts the
            // sleep short.
            if (!progressed) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
    public int feedExtractorInput(long timeoutUs) {
        if (inputEos) {
            return 0;
        }
        if (generateFrames) {
            return 0;
        }
        int track = extractor.getSampleTrackIndex();
        // Queues only samples from the selected track; any other track index returns 0 without
        // advancing the extractor.
        if (track >= 0 && track != videoTrackIndex) {
            return 0;
        }
        int index = CodecUtils.dequeueInputBuffer(decoder, timeoutUs);
        if (index < 0) {
            return 0;
        }
        // A negative track index means the extractor has no more samples, so an empty buffer with
        // the end-of-stream flag is queued and 0 ends the input loop in pumpOnce.
        if (track < 0) {
            extractor.unselectTrack(videoTrackIndex);
            inputEos = true;
            CodecUtils.queueInputBuffer(decoder, index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }
        ByteBuffer input = CodecUtils.getInputBuffer(decoder, index);
        int size = extractor.readSampleData(input, 0);
        boolean keyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        // Passes the extractor's sync flag on as the codec key-frame flag.
        CodecUtils.queueInputBuffer(decoder, index, 0, size, extractor.getSampleTime(), keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        extractor.advance();
        return 2;
    }
    // Without a source track, generated input is fed until sampleLimit is reached.
    public int feedSyntheticInput() {
        // Each call emits one chunk and returns 2, so pumpOnce's decoder loop runs it at most once
        // per pass.
        if (decodeDone) {
            return 0;
        }
        // With the limit of 8 from configureDecoder, the first call writes one chunk and moves
        // samplesWritten to 1,024, so the next call ends input.
        if (samplesWritten >= sampleLimit) {
            decodeDone = true;
            decodeStage.flushOutput(-1);
            return 2;
        }
        float velocity = 1.0f;
        decodeStage.applyScale(inputFormat, outputFormat, velocity);
        // Cycles through 1, 2 and 3 as samplesWritten steps by 1,024: 0 gives 1, 1,024 gives 2,
        // 2,048 gives 3, and 3,072 gives 1 again.
        int available = (int) (samplesWritten % 3 + 1);
        decodeStage.flushOutput(available);
        samplesWritten += 1024L;
        return 2;
    }
    public int drainDecoderOutput(long timeoutUs) {
        if (generateFrames) {
            return feedSyntheticInput();
        }
        if (decodeDone) {
            return 0;
        }
        int index = CodecUtils.dequeueOutputBuffer(decoder, bufferInfo, timeoutUs);
        // Buffer and format changes return 1, so the caller's loop asks again at once.
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return 1;
        }
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // A new decoder output format reapplies the same scaling at speed 1.0.
            decodeStage.applyScale(inputFormat, outputFormat, 1.0f);
            return 1;
        }
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return 0;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // The end-of-stream buffer carries no data, and decodeStage gets -1 instead of a
            // buffer index.
            bufferInfo.size = 0;
            CodecUtils.releaseOutputBuffer(decoder, index, false);
            decodeDone = true;
            decodeStage.drainOutput(-1);
        } else {
            // decodeStage reads the buffer before it goes back to the decoder; releasing it first
            // would return the buffer to the codec while it is still being read.
            decodeStage.drainOutput(index);
            CodecUtils.releaseOutputBuffer(decoder, index, false);
        }
        return 2;
    }
    public int drainEncoderOutput(long timeoutUs) {
        if (outputDone) {
            return 0;
        }
        int index = CodecUtils.dequeueOutputBuffer(encoder, bufferInfo, timeoutUs);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return 0;
        }
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Adds the track from the encoder's reported output format and starts the muxer right
            // away, which also writes any samples buffered earlier.
            muxer.addTrack(TrackType.AUDIO, encoder.getOutputFormat());
            muxer.startAndFlush();
            return 1;
        }
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return 1;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputDone = true;
            // Zeroing the size keeps the end-of-stream buffer out of the muxer while its flags
            // stay.
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }
        // Codec-config data is released without being written as a sample.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            CodecUtils.releaseOutputBuffer(encoder, index, false);
            return 1;
        }
        if (bufferInfo.size > 0) {
            muxer.writeSample(TrackType.AUDIO, CodecUtils.getOutputBuffer(encoder, index), bufferInfo);
            // Only buffers with data move the progress timestamp.
            lastPresentationUs = bufferInfo.presentationTimeUs;
        }
        CodecUtils.releaseOutputBuffer(encoder, index, false);
        return 2;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public long getLastPresentationUs() {
        return lastPresentationUs;
    }

    public boolean isOutputDone() {
        return outputDone;
    }
}
