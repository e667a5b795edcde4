/*
 * Encodes frames drawn into the codec's input Surface and writes the compressed video samples to a
 * muxer. The order is configure, getInputSurface for rendering, start, repeated drain,
 * signalEndOfStream, more drains until isEndOfStream, then release. On the first format change,
 * drain adds the video track and starts the muxer. After that it writes each non-config output
 * buffer. drain returns 0 when nothing is ready, 1 after a format change, a buffers-changed notice
 * or a config buffer, and 2 after any other buffer.
 */
package com.dalnolin.mediakit.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.dalnolin.mediakit.gl2.CodecUtils;
import com.dalnolin.mediakit.logging.Logger2;

import java.io.IOException;

public class SurfaceEncoder {
    private static short[] encodedStrings = {7895, 7931, 7905, 7928, 7920, 7860, 7930, 7931, 7904, 7860, 7920, 7921, 7904, 7921, 7910, 7929, 7933, 7930, 7921, 7860, 7925, 7927, 7904, 7905, 7925, 7928, 7860, 7931, 7905, 7904, 7908, 7905, 7904, 7860, 7922, 7931, 7910, 7929, 7925, 7904, 7866, 3503, 3472, 3485, 3484, 3478, 3545, 3478, 3468, 3469, 3465, 3468, 3469, 3545, 3487, 3478, 3467, 3476, 3480, 3469, 3545, 3482, 3473, 3480, 3479, 3486, 3484, 3485, 3545, 3469, 3470, 3472, 3482, 3484, 3543, 2750, 2746, 2750, 2742};

    /**
     * Builds a string of i2 - i chars, each being the table entry at that offset from i XORed with
     * i3.
     */
    private static String decodeString(int i, int i2, int i3) {
        char[] cArr = new char[i2 - i];
        for (int i4 = 0; i4 < i2 - i; i4++) {
            cArr[i4] = (char) (encodedStrings[i4 + i] ^ i3);
        }
        return new String(cArr);
    }
    public MediaCodec codec;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public MuxerWrapper muxer;
    public long lastPresentationTimeUs;
    public MediaFormat outputFormat;
    public Surface inputSurface;
    public boolean endOfStream;
    public boolean started;

    public SurfaceEncoder(MuxerWrapper muxerWrapper, Logger2 logger) {
        this.muxer = muxerWrapper;
    }

    public int drain() {
        int status = 1;
        if (this.endOfStream) {
            return 0;
        }
        int index = CodecUtils.dequeueOutputBuffer(this.codec, this.bufferInfo, 0);
        if (index != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            if (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return 0;
                }
                // A data buffer must not arrive before the track is added, since the muxer would
                // have nowhere to write it.
                if (this.outputFormat == null) {
                    throw new RuntimeException(decodeString(0, 41, 7828));
                }
                int flags = this.bufferInfo.flags;
                // At end of stream offset, size and time are zeroed and the flags kept, so the
                // last buffer writes nothing.
                if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    this.endOfStream = true;
                    this.bufferInfo.set(0, 0, 0, flags);
                }
                // Codec config data is released unwritten because the format given to addTrack
                // describes the stream.
                if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    CodecUtils.releaseOutputBuffer(this.codec, index, false);
                    status = 1;
                } else {
                    if (this.bufferInfo.size > 0) {
                        this.muxer.writeSample(TrackType.VIDEO, CodecUtils.getOutputBuffer(this.codec, index), this.bufferInfo);
                        long presentationTimeUs = this.bufferInfo.presentationTimeUs;
                        // A zero timestamp is skipped, so the value kept is the last nonzero one
                        // written.
                        if (presentationTimeUs != 0) {
                            this.lastPresentationTimeUs = presentationTimeUs;
                        }
                    }
                    CodecUtils.releaseOutputBuffer(this.codec, index, false);
                    status = 2;
                }
            } else if (this.outputFormat != null) {
                throw new RuntimeException(decodeString(41, 75, 3577));
            } else {
                MediaFormat mediaFormat = this.codec.getOutputFormat();
                this.outputFormat = mediaFormat;
                this.muxer.addTrack(TrackType.VIDEO, mediaFormat);
                this.muxer.startAndFlush();
                status = 1;
            }
        }
        return status;
    }

    public void configure(MediaFormat format) {
        try {
            this.codec = MediaCodec.createEncoderByType(format.getString(decodeString(75, 79, 2771)));
            // Flag 1 configures the codec as an encoder. The input surface has to be created after
            // configure and before start.
            this.codec.configure(format, null, null, 1);
            this.inputSurface = this.codec.createInputSurface();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Surface getInputSurface() {
        return this.inputSurface;
    }

    public long getLastPresentationTimeUs() {
        return this.lastPresentationTimeUs;
    }

    public boolean isEndOfStream() {
        return this.endOfStream;
    }

    public void release() {
        MediaCodec mediaCodec = this.codec;
        if (mediaCodec != null) {
            // stop is called only after start has run, and started is cleared so start could run
            // again on a new codec.
            if (this.started) {
                mediaCodec.stop();
            }
            this.codec.release();
            this.started = false;
            this.codec = null;
        }
    }

    public void signalEndOfStream() {
        MediaCodec mediaCodec = this.codec;
        if (mediaCodec != null) {
            // Surface input has no input buffers, so end of stream is signaled on the codec.
            // Draining then reaches the end-of-stream buffer.
            mediaCodec.signalEndOfInputStream();
        }
    }

    public void start() {
        // Repeat calls do nothing.
        if (!this.started) {
            this.codec.start();
            this.started = true;
        }
    }
}
