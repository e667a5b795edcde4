package com.dalnolin.mediakit.encoder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Moves the stretcher's processed PCM into the input buffers of the audio encoder, timed by the
 * number of frames queued so far, and queues end of stream once the input has ended and is drained.
 */
public class EncoderOutput {
    private final TimeStretcher stretcher;
    private MediaCodec codec;
    private long framesQueued;
    private boolean endQueued;

    public EncoderOutput(TimeStretcher stretcher) {
        this.stretcher = stretcher;
    }

    public void setCodec(MediaCodec codec) {
        this.codec = codec;
    }

    public void setEncoder(MediaCodec codec) {
        setCodec(codec);
    }

    /** Returns true when a buffer was queued. */
    public boolean drain(long timeoutUs) {
        if (codec == null || endQueued) return false;
        int available = stretcher.availableSamples();
        if (available == 0) {
            // Everything handed on: the writer may give the stretcher more input.
            stretcher.setOutputPending(false);
            if (!stretcher.isInputEnded()) return false;
            // The input ended; its last write may have come in meanwhile.
            available = stretcher.availableSamples();
        }
        int index = codec.dequeueInputBuffer(timeoutUs);
        if (index < 0) return false;
        long ptsUs = framesQueued * 1_000_000L / stretcher.getSampleRate();
        if (available == 0) {
            codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            endQueued = true;
            return true;
        }
        ByteBuffer in = codec.getInputBuffer(index);
        in.clear();
        int channels = stretcher.getChannels();
        int frames = Math.min(available, in.capacity() / 2 / channels);
        short[] samples = new short[frames * channels];
        frames = stretcher.receiveSamples(samples, frames);
        ShortBuffer out = in.order(ByteOrder.nativeOrder()).asShortBuffer();
        out.put(samples, 0, frames * channels);
        codec.queueInputBuffer(index, 0, frames * channels * 2, ptsUs, 0);
        framesQueued += frames;
        return true;
    }
}
