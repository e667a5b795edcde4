package com.dalnolin.mediakit.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * MediaEncoder: Handles the state and configuration for a single encoding track
 * within the MediaCodec pipeline.
 */
public class MediaEncoder {
    /**
     * Masked text table. Each message is read by decodeString with its own start, end and key.
     */
    private static short[] encoded = {2386, 2430, 2404, 2429, 2421, 2353, 2431, 2430, 2405, 2353, 2421, 2420, 2405, 2420,
            2403, 2428, 2424, 2431, 2420, 2353, 2416, 2418, 2405, 2404, 2416, 2429, 2353, 2430, 2404, 2405, 2401, 2404,
            2405, 2353, 2423, 2430, 2403, 2428, 2416, 2405, 2367, 2684, 2680, 2684, 2676, 189, 169, 184, 181, 179, 243,
            177, 172, 232, 189, 241, 176, 189, 168, 177, 2588, 2600, 2617, 2612, 2610, 2685, 2610, 2600, 2601, 2605,
            2600, 2601, 2685, 2619, 2610, 2607, 2608, 2620, 2601, 2685, 2622, 2613, 2620, 2611, 2618, 2616, 2617, 2685,
            2601, 2602, 2612, 2622, 2616, 2675, 1249, 1253, 1249, 1257};

    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public final MuxerWrapper muxer;
    public final EncoderOutput sink;

    public MediaCodec codec;
    public boolean endOfStream;

    public final float speed;
    public final boolean variableRate;
    public MediaFormat outputFormat;
    public boolean started;
    public long lastPresentationTimeUs;

    // Decodes an XOR-masked string from the table.
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    public MediaEncoder(MuxerWrapper muxer, float speed, boolean variableRate, TimeStretcher processor) {
        this.muxer = muxer;
        this.speed = speed;
        this.variableRate = variableRate;
        // Configure the time stretcher with the speed factor
        if (variableRate) {
            processor.setPitch(speed);
        } else {
            processor.setTempo(speed);
        }
        // The sink feeds the codec with input from the processor
        this.sink = new EncoderOutput(processor);
    }

    /**
     * Retrieves processed data from the codec and writes it to the Muxer.
     */
    public int drainOutput(long timeoutUs) {
        if (endOfStream) return 0;

        int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);

        switch (outputBufferId) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                // No data available at the moment
                return 0;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // Output buffers changed; nothing to do.
                return 1;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // The format may arrive only once, because the muxer track is added from the first
                // format.
                if (outputFormat != null) {
                    throw new RuntimeException(decodeString(60, 94, 2653));
                }

                outputFormat = codec.getOutputFormat();

                String mime = outputFormat.getString(decodeString(41, 45, 2577));
                decodeString(45, 60, 220).equals(mime);
                // Add the new track/format to the muxer
                muxer.addTrack(TrackType.AUDIO, outputFormat);
                return 1;
            default:
                // A data buffer before the format throws, since the muxer has no audio track yet.
                if (outputFormat == null) {
                    throw new RuntimeException(decodeString(0, 41, 2321));
                }

                // End of stream: mark it and clear the buffer info.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    endOfStream = true;
                    bufferInfo.set(0, 0, 0, bufferInfo.flags); // Clear size/offset for EOS
                }

                // Runs after the end-of-stream check, so a config buffer that also carries that
                // flag still sets endOfStream.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was passed to the muxer with the output format
                    // when we got the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                    codec.releaseOutputBuffer(outputBufferId, false);
                    return 1;
                }

                // The zeroed end-of-stream buffer is not written, so lastPresentationTimeUs holds
                // the last written sample only.
                if (bufferInfo.size > 0) {
                    muxer.writeSample(TrackType.AUDIO, codec.getOutputBuffer(outputBufferId), bufferInfo);
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                }

                // Every dequeued buffer goes back to the codec, written or not.
                codec.releaseOutputBuffer(outputBufferId, false);
                return 2;
        }
    }

    public EncoderOutput getSink() {
        return sink;
    }

    /**
     * Initial setup of the MediaCodec encoder and its connection to the sink.
     */
    public void configure(MediaFormat format) {
        try {
            // An IOException from codec creation is rethrown unchecked. The sink gets the codec
            // only after configure succeeds.
            codec = MediaCodec.createEncoderByType(format.getString(decodeString(94, 98, 1164)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        sink.setCodec(codec);
    }

    public long getScaledTimeUs() {
        // Maps output time back by the speed factor, truncated. Example: 2,000,000 us at speed 1.5
        // gives 3,000,000 us.
        return (long) (lastPresentationTimeUs * speed);
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    public void release() {
        // Stop is called only after a start. The nulled codec makes a second release a no-op.
        if (codec != null) {
            if (started) codec.stop();
            codec.release();
            started = false;
            codec = null;
        }
    }

    public void start() {
        // Repeated calls start the codec once.
        if (!started) {
            codec.start();
            started = true;
        }
    }
}
