package com.dalnolin.mediakit.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Passes decoded 16-bit PCM from codec buffers or raw byte buffers to a TimeStretcher.
 */
public class SampleWriter {
    public TimeStretcher sink;
    public MediaCodec codec;
    /**
     * As MediaEncoder's variableRate: true plays the speed by resampling, so the pitch moves with
     * it; false plays it by tempo, so the pitch stays (the clip's pitch-change setting).
     */
    public boolean pitchChange = true;
    private static short[] encodedStrings = { 8810, 8824, 8820, 8809, 8821, 8828, 8756, 8811, 8824, 8813, 8828, 9498, 9489, 9496,
            9495, 9495, 9500, 9493, 9556, 9498, 9494, 9484, 9495, 9485 };

    /** Decodes an XOR-obfuscated string from the table. */
    private static String decodeString(int start, int end, int key) {
        char[] decoded = new char[(end - start)];
        for (int i = 0; i < (end - start); i++) {
            decoded[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(decoded);
    }

    public SampleWriter(final TimeStretcher sink) {
        this.sink = sink;
    }

    public void finish() {
        this.sink.finish();
        this.sink.setInputEnded(true);
    }

    /**
     * An index of -1 ends the stream: the sink is finished and its input marked ended. Any other
     * index is read from codec, so setCodec must have supplied a non-null codec.
     */
    public void drainOutput(int bufferIndex) {
        if (bufferIndex == -1) {
            this.sink.finish();
            this.sink.setInputEnded(true);
        } else {
            this.writeSamples(this.codec.getOutputBuffer(bufferIndex).asShortBuffer());
            this.sink.setOutputPending(true);
        }
    }

    public void setCodec(final MediaCodec codec) {
        this.codec = codec;
    }

    /**
     * The sink takes its two settings from the target format. Pitch is speed times the ratio of
     * the two-field products of the source and target formats (without pitchChange, the speed goes
     * to the tempo instead). The 1.0f forces float division. Example: products 88200 and 44100 at
     * speed 1 give a pitch of 2.0.
     */
    public void applyScale(final MediaFormat sourceFormat, final MediaFormat targetFormat, final float speed) {
        this.sink.setSampleRate(targetFormat.getInteger(decodeString(0, 11, 8729)));
        this.sink.setChannels(targetFormat.getInteger(decodeString(11, 24, 9593)));
        this.sink.setTempo(pitchChange ? 1f : speed);
        this.sink.setPitch((pitchChange ? speed : 1f)
                * (sourceFormat.getInteger(decodeString(11, 24, 9593))
                        * sourceFormat.getInteger(decodeString(0, 11, 8729)) * 1.0f
                        / (targetFormat.getInteger(decodeString(11, 24, 9593))
                                * targetFormat.getInteger(decodeString(0, 11, 8729)))));
    }

    public void writeBuffer(final ByteBuffer byteBuffer) {
        this.writeSamples(byteBuffer.asShortBuffer());
        this.sink.setOutputPending(true);
    }

    /**
     * get reads capacity shorts, so the buffer must be at position 0. rewind then returns it
     * there. Frames = shorts / channels, for example 2048 / 2 = 1024.
     */
    public final void writeSamples(final ShortBuffer shortBuffer) {
        final int capacity = shortBuffer.capacity();
        final short[] array = new short[capacity];
        shortBuffer.get(array);
        ((Buffer) shortBuffer).rewind();
        this.sink.putAndFlush(array, capacity / this.sink.getChannels());
    }

    public void flushOutput(int n) {
        if (n == -1) {
            this.sink.finish();
            this.sink.setInputEnded(true);
        } else {
            // ShortBuffer.allocate returns zeroed memory, so any n other than -1 writes 1024
            // shorts of silence. The value of n is otherwise ignored.
            this.writeSamples(ShortBuffer.allocate(1024));
            this.sink.setOutputPending(true);
        }
    }

    /**
     * True from every write until the encoder side has taken all of the sink's output.
     */
    public boolean hasPendingOutput() {
        return this.sink.isOutputPending();
    }
}
