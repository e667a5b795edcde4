/*
 * Collects encoded samples in one growing direct buffer while the wrapped MediaMuxer is not yet
 * started, and passes them straight to it once it is. Callers register tracks with addTrack and
 * then call startAndFlush, which starts the muxer and writes every buffered sample in arrival
 * order with its saved size, timestamp and flags. writeSample and startAndFlush lock on the same
 * object, so the started flag and the buffer change together. Track types map to two stored
 * indexes: VIDEO to the first and AUDIO to the second.
 */
package com.dalnolin.mediakit.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dalnolin.mediakit.logging.Logger2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Buffers samples until the {@link MediaMuxer} is started, then writes them and all later samples
 * into it.
 */
public class MuxerWrapper {
    /**
     * Read only through decodeString, which builds the strings used for logging and the format
     * lookup from slices of it.
     */
    private static short[] keyTable = {791, 815, 802, 776, 831, 820, 830, 831, 808, 1290, 1374, 1349, 1290, 1351, 1375, 1362, 1359, 1368, 5617, 5621, 5617, 5625, 6047, 6088, 6102, 6091, 6103, 6047, 9139, 9110, 9110, 9111, 9110, 9170, 9107, 9095, 9110, 9115, 9117, 9170, 9094, 9088, 9107, 9105, 9113, 9170, 9169, 578, 615, 615, 614, 615, 547, 629, 618, 615, 614, 620, 547, 631, 625, 610, 608, 616, 547, 544, 5178, 5122, 5135, 5157, 5138, 5145, 5139, 5138, 5125, 6010, 5952, 5953, 5957, 5952, 5953, 5909, 5971, 5978, 5959, 5976, 5972, 5953, 5909, 5969, 5968, 5953, 5968, 5959, 5976, 5980, 5979, 5968, 5969, 5913, 5909, 5954, 5959, 5980, 5953, 5980, 5979, 5970, 5909, 3945, 3898, 3880, 3876, 3897, 3877, 3884, 3898, 3945, 3942, 3945, 8331, 8393, 8402, 8415, 8398, 8408, 8331, 8415, 8388, 8331, 8390, 8414, 8403, 8398, 8409, 8325};
    public final MediaMuxer muxer;
    public final Logger2 logger;
    /**
     * Stays -1 until addTrack sees VIDEO, and getTrackIndex returns it as it is.
     */
    public int firstTrackIndex = -1;
    public int secondTrackIndex = -1;
    public boolean started;
    /**
     * Null until the first sample is buffered, and null again after startAndFlush; between those,
     * its position marks the end of the buffered bytes.
     */
    public ByteBuffer sampleBuffer;
    /**
     * Holds one entry per buffered sample, in the same order as their bytes sit in sampleBuffer.
     */
    public final List<PendingSample> pendingSamples;
    public MediaFormat secondTrackFormat;
    public MediaFormat firstTrackFormat;

    public MuxerWrapper(MediaMuxer muxer, Logger2 logger) {
        this.muxer = muxer;
        this.logger = logger;
        this.pendingSamples = new ArrayList<>();
    }

    /**
     * Builds the string from keyTable entries start (inclusive) to end (exclusive), XORing each
     * with key and casting it to char.
     */
    private static String decodeString(int start, int end, int key) { char[] chars = new char[end - start]; for (int index = 0; index < end - start; index++) chars[index] = (char) (keyTable[start + index] ^ key); return new String(chars); }
    /**
     * MediaMuxer accepts tracks only before it starts, so this must run before startAndFlush; a
     * second call with the same type adds another muxer track and overwrites the stored format and
     * index.
     */
    public void addTrack(TrackType trackType, MediaFormat format) {
        String trackEra = decodeString(0, 9, 858);
        String keyEra = decodeString(9, 18, 1322);
        String formatEra = decodeString(18, 22, 5532);
        String addedEra = decodeString(22, 28, 6079);
        MediaFormat storedFormat;
        switch (trackType) {
            case VIDEO:
                firstTrackFormat = format;
                firstTrackIndex = muxer.addTrack(firstTrackFormat);
                logger.info(trackEra, decodeString(47, 66, 515) + firstTrackIndex + addedEra + firstTrackFormat.getString(formatEra) + keyEra);
                break;
            case AUDIO:
                secondTrackFormat = format;
                secondTrackIndex = muxer.addTrack(secondTrackFormat);
                logger.info(trackEra, decodeString(28, 47, 9202) + secondTrackIndex + addedEra + secondTrackFormat.getString(formatEra) + keyEra);
                break;
            default:
                throw new AssertionError();
        }
    }
    public int getSecondTrackIndex() {
        return secondTrackIndex;
    }
    /**
     * Unknown types throw AssertionError instead of returning -1.
     */
    public final int getTrackIndex(TrackType trackType) {
        switch (trackType) {
            case VIDEO:
                return firstTrackIndex;
            case AUDIO:
                return secondTrackIndex;
            default:
                throw new AssertionError();
        }
    }
    public void startAndFlush() {
        synchronized (this) {
            // Runs under the same lock as writeSample, so no sample can be added to the buffer
            // once the flush has begun.
            muxer.start();
            started = true;
            if (sampleBuffer == null) {
                // With nothing buffered, an empty buffer keeps flip and limit valid, and the loop
                // below runs zero times.
                sampleBuffer = ByteBuffer.allocate(0);
            }
            ((Buffer) sampleBuffer).flip();
            logger.info(decodeString(66, 75, 5239), decodeString(75, 109, 5941) + pendingSamples.size() + decodeString(109, 120, 3913) + sampleBuffer.limit() + decodeString(120, 136, 8363));

            // Buffered samples lie back to back in sampleBuffer; each is written at its running offset.
            int offsetCursor = 0;
            // One BufferInfo is reused for every buffered sample and refilled by applyTo before
            // each write.
            MediaCodec.BufferInfo writeInfo = new MediaCodec.BufferInfo();
            for (PendingSample sample : pendingSamples) {
                // For samples of 100 and 200 bytes, the first is written at offset 0 and the
                // second at offset 100.
                sample.applyTo(writeInfo, offsetCursor);
                muxer.writeSampleData(getTrackIndex(PendingSample.getTrackType(sample)), sampleBuffer, writeInfo);
                offsetCursor += PendingSample.getSize(sample);
            }

            // Clearing both lets the buffered data be collected; later calls take the started
            // branch and never touch them.
            pendingSamples.clear();
            sampleBuffer = null;
        }
    }
    public void writeSample(TrackType trackType, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        synchronized (this) {
            // Once started, the caller's buffer and info go to the muxer unchanged.
            if (started) {
                muxer.writeSampleData(getTrackIndex(trackType), encodedData, bufferInfo);
                return;
            }
            ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
            ((Buffer) encodedData).position(bufferInfo.offset);
            // The first buffered sample creates a 65,536-byte direct buffer in native byte order.
            if (sampleBuffer == null) sampleBuffer = ByteBuffer.allocateDirect(1 << 16).order(ByteOrder.nativeOrder());
            // After the limit and position set above, remaining equals bufferInfo.size; free space
            // is measured against limit, which stays at capacity until the flip in startAndFlush.
            if (encodedData.remaining() > sampleBuffer.limit() - sampleBuffer.position()) {
                // Growth doubles the capacity until the sample fits, copies the whole old buffer,
                // then restores the write position.
                int grownCapacity = sampleBuffer.capacity() * 2;
                while (grownCapacity - sampleBuffer.position() < encodedData.remaining()) grownCapacity *= 2;
                // For example, with capacity 65,536, position 60,000 and a 10,000-byte sample,
                // only 5,536 bytes are free, so doubling gives 131,072 and leaves 71,072 free; one
                // doubling is enough.
                ByteBuffer grown = ByteBuffer.allocateDirect(grownCapacity).order(ByteOrder.nativeOrder());
                int positionBackup = sampleBuffer.position();
                ((Buffer) sampleBuffer).rewind();
                // Rewind leaves the limit at the old capacity, so the whole old buffer is copied,
                // including bytes past the position, which later puts overwrite.
                grown.put(sampleBuffer);
                ((Buffer) grown).position(positionBackup);
                sampleBuffer = grown;
            }
            sampleBuffer.put(encodedData);
            // Keeps only size, timestamp and flags, because the caller's BufferInfo can be reused;
            // the offset is rebuilt at flush.
            pendingSamples.add(new PendingSample(trackType, bufferInfo.size, bufferInfo));
        }
    }
    public void release() {
        muxer.release();
    }
    /**
     * Holds what a buffered sample needs to be written later; its bytes live in the wrapper's
     * sampleBuffer, not here.
     */
    public static class PendingSample {
        public final TrackType trackType;
        public final int size;
        public final long presentationUs;
        public final int flags;

        public PendingSample(TrackType trackType, int size, MediaCodec.BufferInfo bufferInfo) {
            this.trackType = trackType;
            this.size = size;
            this.presentationUs = bufferInfo.presentationTimeUs;
            this.flags = bufferInfo.flags;
        }
        public final void applyTo(MediaCodec.BufferInfo targetInfo, int offset) {
            targetInfo.set(offset, size, presentationUs, flags);
        }

        public static TrackType getTrackType(PendingSample sample) {
            return sample.trackType;
        }

        public static int getSize(PendingSample sample) {
            return sample.size;
        }

        /**
         * Has the same effect as calling applyTo on the sample.
         */
        public static void applyInfo(PendingSample sample, MediaCodec.BufferInfo info, int offset) {
            sample.applyTo(info, offset);
        }
    }
}
