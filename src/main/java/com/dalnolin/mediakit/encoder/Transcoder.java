/*
 * Transcodes the video track of a source Uri into an MPEG-4 file whose frames come out in reverse
 * order. openExtractor records every sample time of the track, and the source is then decoded in
 * segments that begin at the sync frame before the last time still listed. Decoded frames of a
 * segment are copied into pendingBuffers with time durationUs minus their source time, and once
 * the segment's end is reached they go to the encoder newest first, each one popping one sample
 * time. runLoop calls step until the encoder reports end of stream or the task is cancelled; step
 * drains the encoder into the muxer, then drains and feeds the decoder. Codecs, extractor and
 * muxer live in fields shared by every stage and are released by transcode.
 */
package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.log.Logger2;
import com.dalnolin.mediakit.gl2.CodecUtils;
import com.dalnolin.mediakit.gl2.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * Every stage reads and writes the public fields below in place; of these only cancelled and
 * seeking are volatile, so cancel can be called from another thread while runLoop polls.
 */
public class Transcoder extends BaseTask {

    /**
     * Heap ceiling reported by the runtime, read once when the class loads.
     */
    public static final long MAX_MEMORY = Runtime.getRuntime().maxMemory();
    /**
     * Cap on total bytes held in pendingBuffers; for example a 512 MiB heap gives 128 MiB, and
     * drainDecoderOutput drops cached frames from the tail to stay under it.
     */
    public static final long BUFFER_LIMIT = MAX_MEMORY / 4;

    public final Context context;
    public final Uri uri;
    /**
     * Set by cancel; runLoop checks it before each step and returns, after which transcode still
     * releases the muxer and closes the output.
     */
    public volatile boolean cancelled;
    public MediaExtractor extractor;
    public MediaFormat trackFormat;
    public MediaCodec encoder;
    public MediaCodec decoder;
    /**
     * Index of the selected video track, set by openExtractor; feedDecoderInput compares the
     * extractor's current sample track against it.
     */
    public int trackIndex;
    /**
     * Shared by the encoder and decoder dequeue calls, so it only describes the buffer most
     * recently dequeued; drainPendingBuffers reads its size when building the end-of-stream
     * buffer.
     */
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Set once, from the first INFO_OUTPUT_FORMAT_CHANGED; a second change throws, and an encoded
     * sample arriving while it is still null throws too.
     */
    public MediaFormat encoderOutputFormat;
    public MuxerWrapper muxerWrapper;
    public ProgressListener listener;
    /**
     * Microseconds; the larger of the container duration and the last sample time, and the base
     * from which cached frame times are subtracted.
     */
    public long durationUs;
    /**
     * When true, drainDecoderOutput stops pulling from the decoder and hands cached frames to the
     * encoder instead.
     */
    public volatile boolean seeking;
    /**
     * Source sample presentation times in ascending order; the last entry marks the end of the
     * segment being decoded, and one entry is removed per cached frame consumed.
     */
    public LinkedList<Long> sampleTimes = new LinkedList<>();
    /**
     * Copies of decoded frames with mirrored times, latest source frame at the head; the head is
     * the next frame offered to the encoder.
     */
    public LinkedList<Pair<ByteBuffer, MediaCodec.BufferInfo>> pendingBuffers = new LinkedList<>();
    /**
     * inputEos means the decoder was given end of stream, outputEos that the encoder emitted it,
     * bufferedEos that end of stream was queued to the encoder from drainPendingBuffers.
     */
    public boolean inputEos;
    public boolean outputEos;
    public boolean bufferedEos;
    /**
     * Time of the last sample written to the muxer, used for progress and to skip cached frames
     * whose time is not beyond it.
     */
    public long lastPresentationUs;
    public final Logger2 errorLogger;

    /**
     * The source Uri is read by the extractor and for orientation and duration lookups;
     * errorLogger receives failures from releasing resources.
     */
    public Transcoder(Context context, Uri uri, Logger2 errorLogger) {
        this.context = context;
        this.uri = uri;
        this.errorLogger = errorLogger;
    }

    /**
     * Transcodes video
     */
    @Override
    public void transcode(final Uri outUri,
                          final String path,
                          final CodecSpec codecSpec,
                          final Size outputResolution,
                          final int frameRate) throws IOException {
        // Kept outside the try so both the normal path and finally can close it; it is nulled
        // after a normal close so finally does not close it twice.
        ParcelFileDescriptor descriptor = null;
        try {
            final MuxerWrapper muxerWrapper;
            // From Android O with an output Uri given, output goes through a descriptor from the
            // content resolver; otherwise to the file path, deleting any existing file first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && outUri != null) {
                descriptor = context.getContentResolver().openFileDescriptor(outUri, decrypt(86, 89, 5979));
                final MediaMuxer muxer = new MediaMuxer(descriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // The source orientation is copied in as a rotation hint; MediaMuxer accepts it
                // only before start, which happens later in drainEncoderOutput.
                muxer.setOrientationHint(MediaUtils.getOrientation(context, uri));
                muxerWrapper = new MuxerWrapper(muxer, errorLogger);
            } else {
                final File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                final MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxer.setOrientationHint(MediaUtils.getOrientation(context, uri));
                muxerWrapper = new MuxerWrapper(muxer, errorLogger);
            }
            // Stored in the field because drainEncoderOutput adds the track and writes samples
            // through it.
            this.muxerWrapper = muxerWrapper;

            // Configure output stream
            // Fall back to a color format the encoder supports
            int colorFormat = MediaUtils.findColorFormat(context, uri);
            // If the encoder for the chosen MIME type lacks the source's color format, YUV420
            // semi-planar is tried, and failing that flexible YUV420 is used without a check.
            if (!MediaUtils.isSupported(codecSpec.getMimeType(), colorFormat)) {
                if (!MediaUtils.isSupported(codecSpec.getMimeType(), MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
                } else {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }
            }
            final MediaFormat outputFormat = MediaUtils.createFormat(codecSpec.getMimeType(), frameRate, outputResolution, colorFormat);
            // Only on API level 21 is one extra integer key set to 30 before the encoder is
            // configured.
            if (Build.VERSION.SDK_INT == 21) {
                outputFormat.setInteger(decrypt(89, 99, 9884), 30);
            }
            // openExtractor must run before startDecoder because it fills trackFormat and the
            // sampleTimes list the loop depends on.
            startEncoder(outputFormat);
            // Configure input stream
            openExtractor();
            startDecoder(trackFormat);
            runLoop();
            // Released here on the normal path and nulled so finally skips it.
            this.muxerWrapper.release();
            this.muxerWrapper = null;

            if (descriptor != null) {
                descriptor.close();
                descriptor = null;
            }
        } finally {
            // Releases whatever was created, also when setup failed partway; a RuntimeException
            // from one release is logged and skips the releases after it in this block, but the
            // descriptor is still closed below.
            try {
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
                if (this.muxerWrapper != null) {
                    this.muxerWrapper.release();
                    this.muxerWrapper = null;
                }
            } catch (RuntimeException ex) {
                errorLogger.error(decrypt(70, 86, 3496), decrypt(4, 70, 5467), ex);
            }
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * The listener receives -1 once when durationUs is unknown, otherwise a fraction from 0 to 1
     * every ten loop passes.
     */
    @Override
    public void setProgressListener(ProgressListener progressListener) {
        listener = progressListener;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    public final void startDecoder(final MediaFormat format) {
        // Create necessary components
        final String mime = format.getString(decrypt(0, 4, 9555));
        try {
            decoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }
        // No surface is given, so decoded frames arrive as ByteBuffers that drainDecoderOutput
        // copies.
        decoder.configure(format, null, null, 0);
        decoder.start();
    }

    public final void startEncoder(final MediaFormat format) throws IOException {
        // Keys come from the string table; width and height are read only by the last fallback.
        final String heightKey = decrypt(99, 105, 6775);
        final String widthKey = decrypt(105, 110, 2486);
        final String mimeKey = decrypt(110, 114, 6114);
        // Up to three attempts: the format as given, a copy without two keys, then the original
        // format with its size passed through MediaUtils.adjustSize.
        try {
            encoder = MediaCodec.createEncoderByType(format.getString(mimeKey));
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (MediaCodec.CodecException ex) {
            // Best effort
            try {
                // The key-value map behind the MediaFormat is read through a non-public method
                // found by reflection; if lookup or call fails, the original CodecException is
                // rethrown with the reflection error suppressed in it.
                final Method method = MediaFormat.class.getDeclaredMethod(decrypt(114, 120, 5810));
                method.setAccessible(true);
                final Map<String, Object> map = (Map<String, Object>)method.invoke(format);
                final MediaFormat format2 = new MediaFormat();
                if (map != null) {
                    // Copies every entry except the two excluded keys; values of types other than
                    // Integer, Float, Long and String are left out of format2.
                    for (String key : map.keySet()) {
                        if (key.equals(decrypt(120, 127, 1145))) {
                            continue;
                        }
                        if (key.equals(decrypt(127, 132, 3610))) {
                            continue;
                        }
                        final Object value = map.get(key);
                        if (value instanceof Integer) {
                            format2.setInteger(key, (Integer) value);
                        } else if (value instanceof Float) {
                            format2.setFloat(key, (Float) value);
                        } else if (value instanceof Long) {
                            format2.setLong(key, (Long) value);
                        } else if (value instanceof String) {
                            format2.setString(key, (String) value);
                        }
                    }
                }
                // The encoder from the failed attempt is released before a new one is created.
                try {
                    if (encoder != null) {
                        encoder.release();
                        encoder = null;
                    }
                    encoder = MediaCodec.createEncoderByType(format.getString(mimeKey));
                    encoder.configure(format2, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                } catch (MediaCodec.CodecException ex2) {
                    // Adjust the frame size
                    final String mime = format.getString(mimeKey);
                    // The third try starts from format, not format2, so the two excluded keys are
                    // back; a null MIME type falls back to CodecSpec.DEFAULT's.
                    final int width = format.getInteger(widthKey);
                    final int height = format.getInteger(heightKey);
                    final Size newSize = MediaUtils.adjustSize(mime != null ? mime : CodecSpec.DEFAULT.getMimeType(), width, height);
                    format.setInteger(widthKey, newSize.getWidth());
                    format.setInteger(heightKey, newSize.getHeight());
                    if (encoder != null) {
                        encoder.release();
                        encoder = null;
                    }
                    encoder = MediaCodec.createEncoderByType(format.getString(mimeKey));
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                }
            } catch (NoSuchMethodException |
                    IllegalAccessException |
                    InvocationTargetException ex2) {
                ex.addSuppressed(ex2);
                throw ex;
            }
        }
    }

    // Stage results: 0 = nothing done, 1 = state changed, try again, 2 = a buffer was processed
    public boolean step() throws IOException {
        // One pass over the stages: encoder output drains until empty, decoder output drains while
        // it reports a state change (1) and stops after one processed buffer (2) so input gets
        // fed, then decoder input is fed until it takes no more. Returns true if any stage did
        // work.
        boolean busy = false;
        if (encoder != null) {
            while (drainEncoderOutput() != 0) {
                busy = true;
            }
        }
        if (decoder != null) {
            try {
                int status;
                do {
                    status = drainDecoderOutput();
                    if (status != 0) {
                        busy = true;
                    }
                } while (status == 1);
                while (feedDecoderInput() != 0) {
                    busy = true;
                }
            } catch (IllegalStateException ex) {
                // Any IllegalStateException from the decoder stages replaces the decoder with a
                // new one from trackFormat; the extractor position is kept.
                recreateDecoder();
            }
        }
        return busy;
    }

    public boolean isOutputDone() {
        return outputEos;
    }

    public long getLastPresentationUs() {
        return lastPresentationUs;
    }

    public void runLoop() throws IOException {
        // With no known duration, -1 is reported once and no fraction follows, since the progress
        // branch needs durationUs above zero.
        if (durationUs <= 0) {
            if (listener != null) {
                listener.onProgress(-1);
            }
        }
        long count = 0;
        while (!cancelled && !isOutputDone()) {
            final boolean busy = step();
            count++;
            // Every tenth pass reports lastPresentationUs over durationUs capped at 1; for example
            // 2,500,000 of 10,000,000 microseconds gives 0.25, and 1.0 once the encoder has
            // signaled end of stream.
            if (durationUs > 0 && count % 10 == 0) {
                final double progress = isOutputDone() ? 1.0 : Math.min(1, (double)getLastPresentationUs() / durationUs);
                final String debug = decrypt(207, 217, 4447) + durationUs + decrypt(217, 226, 8087) + getLastPresentationUs();
                Log.d(decrypt(226, 242, 4954), debug);
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
            // Sleeps 10 ms only when no stage made progress, so the loop does not spin while
            // codecs work; an interrupt is swallowed and the loop continues.
            if (!busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    public final void openExtractor() throws IOException {
        // A new extractor on each call, and trackIndex and trackFormat are reset from it.
        extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, null);
        // Container duration in milliseconds becomes microseconds, e.g. 4000 ms gives 4,000,000;
        // durationUs never shrinks across calls.
        durationUs = Math.max(MediaUtils.getDurationMs(context, uri) * 1000L, durationUs);
        trackIndex = MediaUtils.findVideoTrack(extractor);
        trackFormat = extractor.getTrackFormat(trackIndex);
        extractor.selectTrack(trackIndex);
        // On the first call the whole track is scanned for sample times, sorted because samples
        // are stored in decode order, which can differ from presentation order; durationUs rises
        // to the last time if larger, and the extractor is reopened, recursing once into the else
        // branch.
        if (sampleTimes.isEmpty()) {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (extractor.getSampleTrackIndex() >= 0) {
                sampleTimes.addLast(extractor.getSampleTime());
                extractor.advance();
            }
            Collections.sort(sampleTimes, Long::compare);
            durationUs = Math.max(durationUs, sampleTimes.getLast());
            // Reopen and seek to the last sample
            extractor.release();
            openExtractor();
        } else {
            // Later calls start at the sync sample at or before the last listed time, so the
            // segment's decoding begins at a frame the decoder can decode alone.
            extractor.seekTo(sampleTimes.getLast(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }

    public final int drainEncoderOutput() {
        // Returns 0 when idle or finished, 1 after a buffers or format change, 2 after writing a
        // sample.
        if (outputEos) {
            return 0;
        }
        final int index = CodecUtils.dequeueOutputBuffer(encoder, bufferInfo, 0);
        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1;
            // The muxer track is added and the muxer started on the first format change only;
            // codec config data reaches the muxer through this format, which is why config buffers
            // below are not written.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                if (encoderOutputFormat != null) {
                    throw new RuntimeException(decrypt(173, 207, 1434));
                }
                encoderOutputFormat = encoder.getOutputFormat();
                muxerWrapper.addTrack(TrackType.VIDEO, encoderOutputFormat);
                muxerWrapper.startAndFlush();
                return 1;
            }
            default: {
                if (encoderOutputFormat == null) {
                    throw new RuntimeException(decrypt(132, 173, 5248));
                }
                // End of stream ends runLoop through isOutputDone.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEos = true;
                    CodecUtils.releaseOutputBuffer(encoder, index, false);
                    return 0;
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    CodecUtils.releaseOutputBuffer(encoder, index, false);
                    return 1;
                }
                muxerWrapper.writeSample(TrackType.VIDEO, CodecUtils.getOutputBuffer(encoder, index), bufferInfo);
                // A time of zero leaves lastPresentationUs unchanged.
                if (bufferInfo.presentationTimeUs != 0) {
                    lastPresentationUs = bufferInfo.presentationTimeUs;
                }
                CodecUtils.releaseOutputBuffer(encoder, index, false);
                return 2;
            }
        }
    }

    public final int queueToEncoder(final ByteBuffer data, final MediaCodec.BufferInfo bufferInfo1) {
        // Copies one cached frame into an encoder input buffer without waiting; returns 2 if
        // queued, 0 if the encoder has ended or has no free buffer, so the caller retries on a
        // later step.
        if (outputEos) {
            return 0;
        }
        final int index = CodecUtils.dequeueInputBuffer(encoder, 0);
        if (index < 0) {
            return 0;
        }
        final ByteBuffer buffer = CodecUtils.getInputBuffer(encoder, index);
        // Data beyond the input buffer's capacity is cut off: a 3,110,400-byte frame into a
        // 3,000,000-byte buffer queues 3,000,000 bytes. The source position is reset to the offset
        // each time, so the same cached buffer can be offered again.
        if (buffer != null) {
            ((Buffer) data).position(bufferInfo1.offset);
            ((Buffer) data).limit(bufferInfo1.offset + Math.min(buffer.capacity(), bufferInfo1.size));
            ((Buffer) buffer).clear();
            buffer.put(data);
            CodecUtils.queueInputBuffer(encoder, index, 0,
                    Math.min(buffer.capacity(), bufferInfo1.size),
                    bufferInfo1.presentationTimeUs,
                    bufferInfo1.flags);
            return 2;
        }
        return 0;
    }

    public final int feedDecoderInput() {
        // Returns 2 after queueing one sample, 0 otherwise, including right after queueing end of
        // stream.
        if (inputEos) {
            return 0;
        }
        final int trackIndex = extractor.getSampleTrackIndex();
        // A sample from another track is neither read nor skipped.
        if (trackIndex >= 0 && trackIndex != this.trackIndex) {
            return 0;
        }
        final int index = CodecUtils.dequeueInputBuffer(decoder, 0);
        if (index < 0) {
            return 0;
        }
        // A negative index means the extractor has no samples left, so the decoder gets an empty
        // end-of-stream buffer and inputEos stops further feeding.
        if (trackIndex < 0) {
            inputEos = true;
            CodecUtils.queueInputBuffer(decoder, index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }
        final int readData = extractor.readSampleData(CodecUtils.getInputBuffer(decoder, index), 0);
        final boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        CodecUtils.queueInputBuffer(decoder, index, 0, readData, extractor.getSampleTime(), isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        extractor.advance();
        return 2;
    }

    public final int drainDecoderOutput() throws IOException {
        // Once end of stream is queued to the encoder the decoder side is idle; while seeking,
        // each call offers at most one cached frame instead of reading the decoder.
        if (bufferedEos) {
            return 0;
        }
        if (seeking) {
            return drainPendingBuffers();
        }
        final int index = CodecUtils.dequeueOutputBuffer(decoder, bufferInfo, 0);
        switch (index) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                return 1;
            }
            case MediaCodec.INFO_TRY_AGAIN_LATER: {
                return 0;
            }
            default: {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Every frame of the segment is out: what was cached goes to the encoder.
                    if (!pendingBuffers.isEmpty()) {
                        seeking = true;
                    }
                    CodecUtils.releaseOutputBuffer(decoder, index, false);
                    return 0;
                }
                // Only frames at or before the segment end are cached; later ones are released
                // unused.
                if (!sampleTimes.isEmpty() && bufferInfo.presentationTimeUs <= sampleTimes.getLast()) {
                    // Cache and re-add it later into encoder
                    final MediaCodec.BufferInfo bufferInfo1 = new MediaCodec.BufferInfo();
                    // Copied because the decoder reuses its output buffer once it is released
                    // below.
                    final ByteBuffer contents = ByteBuffer.allocate(bufferInfo.size);
                    contents.put(CodecUtils.getOutputBuffer(decoder, index));
                    // Time is mirrored against durationUs: with durationUs 5,000,000 and source
                    // time 1,200,000 the cached frame gets 3,800,000, so later source frames get
                    // earlier output times.
                    bufferInfo1.set(0, bufferInfo.size, durationUs - bufferInfo.presentationTimeUs, bufferInfo.flags);
                    // Drops from the tail, which holds the segment's earliest source frames, until
                    // the new frame fits within BUFFER_LIMIT.
                    while (pendingBytes() + bufferInfo1.size > BUFFER_LIMIT) {
                        pendingBuffers.removeLast();
                    }
                    // Head insertion keeps the latest source frame, with the smallest output time,
                    // first.
                    pendingBuffers.addFirst(Pair.create(contents, bufferInfo1));
                }
                // Once the decoder reaches the segment's last sample, decoding pauses and the cache
                // is drained into the encoder.
                if (bufferInfo.presentationTimeUs >= sampleTimes.getLast() && !pendingBuffers.isEmpty()) {
                    seeking = true;
                }
                CodecUtils.releaseOutputBuffer(decoder, index, false);
                return 2;
            }
        }
    }

    /**
     * Sums the declared sizes of cached frames, not their buffer capacities.
     */
    public final long pendingBytes() {
        long result = 0;
        for (final Pair<ByteBuffer, MediaCodec.BufferInfo> buffer : pendingBuffers) {
            result += buffer.second.size;
        }
        return result;
    }

    public final int drainPendingBuffers() throws IOException {
        if (pendingBuffers.isEmpty() || sampleTimes.isEmpty()) {
            // When every sample time is used, an empty end-of-stream buffer is queued to the
            // encoder; 2 is returned even if no input buffer was free, so the attempt repeats on
            // the next step while seeking stays true.
            if (sampleTimes.isEmpty()) {
                final ByteBuffer buf = ByteBuffer.allocate(bufferInfo.size);
                final MediaCodec.BufferInfo eof = new MediaCodec.BufferInfo();
                eof.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                if (queueToEncoder(buf, eof) == 2) {
                    seeking = false;
                    bufferedEos = true;
                }
                return 2;
            }
            // Cache empty but times remain: decoding moves to the new last time, which is lower
            // because a time was removed per consumed frame.
            seeking = false;
            // After decoder end of stream, the codec cannot take more input, so the extractor and
            // decoder are opened again, the old ones released. Otherwise a flush and a seek are
            // enough.
            if (inputEos) {
                inputEos = false;
                extractor.release();
                decoder.release();
                openExtractor();
                startDecoder(trackFormat);
            } else {
                decoder.flush();
                extractor.seekTo(sampleTimes.getLast(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            return 0;
        }
        final Pair<ByteBuffer, MediaCodec.BufferInfo> pendingBuffer = pendingBuffers.getFirst();
        // A cached frame whose time is not after lastPresentationUs is dropped without encoding;
        // otherwise it stays at the head until the encoder takes it.
        if (pendingBuffer.second.presentationTimeUs > lastPresentationUs) {
            if (queueToEncoder(pendingBuffer.first, pendingBuffer.second) != 2) {
                return 0;
            }
        }
        // Each consumed frame also removes one time from the end of sampleTimes, moving the next
        // segment's end down.
        pendingBuffers.removeFirst();
        sampleTimes.removeLast();
        return 2;
    }

    /**
     * Releases the current decoder and starts a new one for trackFormat via MediaUtils; inputEos
     * and the extractor position are untouched.
     */
    public final void recreateDecoder() {
        if (decoder != null) {
            decoder.release();
        }
        decoder = MediaUtils.createDecoder(trackFormat, null);
        decoder.start();
    }

    private static short[] encryptedStrings = { 9534, 9530, 9534, 9526, 5400, 5428, 5422, 5431, 5439, 5499,5429, 5428, 5423, 5499,5416, 5427, 5422, 5423, 5439, 5428, 5420, 5429, 5499,5430, 5438, 5439, 5426, 5434, 5406, 5411, 5423, 5417, 5434, 5432, 5423, 5428, 5417, 5495,5499, 5432, 5428, 5439, 5438, 5432, 5416, 5499, 5434, 5429, 5439, 5499, 5430, 5438, 5439, 5426, 5434, 5398, 5422, 5411, 5438, 5417, 5499,5419, 5426, 5419, 5438, 5431, 5426, 5429, 5438, 5493, 3557, 3544, 3484, 3578, 3533, 3550, 3533, 3546, 3547, 3533, 3565, 3526, 3535, 3521, 3526, 3533, 5929, 5932, 5935, 9978, 9966, 9981, 9969, 9977, 9905, 9966, 9981, 9960, 9977, 6687, 6674, 6686, 6672, 6687, 6659, 2497, 2527, 2514, 2498, 2526, 6031, 6027, 6031, 6023, 5845, 5847, 5830, 5887, 5843, 5826, 1033, 1035, 1046, 1055, 1040, 1045, 1052, 3702, 3711, 3692, 3711, 3702, 5315, 5359, 5365, 5356, 5348, 5280, 5358, 5359, 5364, 5280, 5348, 5349, 5364, 5349, 5362, 5357, 5353, 5358, 5349, 5280, 5345, 5347, 5364, 5365, 5345, 5356, 5280, 5359, 5365, 5364, 5360, 5365, 5364, 5280, 5350, 5359, 5362, 5357, 5345, 5364, 5294, 1484, 1523, 1534, 1535, 1525, 1466, 1525, 1519, 1518, 1514, 1519, 1518, 1466, 1532, 1525, 1512, 1527, 1531, 1518, 1466, 1529, 1522, 1531, 1524, 1533, 1535, 1534, 1466, 1518, 1517, 1523, 1529, 1535, 1460, 4379, 4394, 4397, 4414, 4395, 4406, 4400, 4401, 4453, 4479, 8123, 8119, 8161, 8190, 8179, 8178, 8184, 8109, 8119, 4887, 4906, 4974, 4872, 4927, 4908, 4927, 4904, 4905, 4927, 4895, 4916, 4925, 4915, 4916, 4927 };
    /**
     * Builds a string of end minus start chars, each the table entry at the same offset from start
     * XORed with key; for example start 4 and end 70 yield 66 chars.
     */
    private static String decrypt(final int start, final int end, final int key) {
        final char[] temp = new char[end - start];
        for (int it = 0; it < end - start; it++) {
            temp[it] = (char)(encryptedStrings[start + it] ^ key);
        }
        return new String(temp);
    }
}
