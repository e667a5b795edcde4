package com.dalnolin.mediakit.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 16-bit PCM helpers for the decoders: stereo to mono, linear resampling and gain. Inputs are read
 * from their position without moving it; outputs are native-order buffers at position 0.
 */
public final class PcmResampler {
    private PcmResampler() {
    }

    private static short[] read(ByteBuffer pcm) {
        ShortBuffer in = pcm.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
        short[] samples = new short[in.remaining()];
        in.get(samples);
        return samples;
    }

    private static ByteBuffer wrap(short[] samples, int count) {
        ByteBuffer out = ByteBuffer.allocate(count * 2).order(ByteOrder.nativeOrder());
        out.asShortBuffer().put(samples, 0, count);
        return out;
    }

    /** Averages each left/right pair into one mono sample. */
    public static ByteBuffer downmix(ByteBuffer pcm) {
        short[] in = read(pcm);
        short[] out = new short[in.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((in[2 * i] + in[2 * i + 1]) / 2);
        }
        return wrap(out, out.length);
    }

    /** Linear interpolation of mono samples from one rate to another. */
    public static ByteBuffer resample(ByteBuffer pcm, int fromRate, int toRate) {
        short[] in = read(pcm);
        int count = (int) ((long) in.length * toRate / fromRate);
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            double pos = (double) i * fromRate / toRate;
            int j = (int) pos;
            double frac = pos - j;
            int next = Math.min(j + 1, in.length - 1);
            out[i] = (short) Math.round(in[j] * (1 - frac) + in[next] * frac);
        }
        return wrap(out, count);
    }

    /** Scales every sample of the given byte width (2) by gain, clamped; gain 0 gives silence. */
    public static ByteBuffer applySpeed(ByteBuffer pcm, int bytesPerSample, float gain) {
        short[] in = read(pcm);
        for (int i = 0; i < in.length; i++) {
            int v = Math.round(in[i] * gain);
            in[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
        return wrap(in, in.length);
    }
}
