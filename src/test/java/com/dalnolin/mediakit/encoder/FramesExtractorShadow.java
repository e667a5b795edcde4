/*
 * Replaces MediaExtractor with fixed tracks registered per URI string in a static map, which reset
 * clears between tests. setDataSource binds an instance to that URI's list. selectTrack picks one
 * track, and a single cursor, position, then walks its samples. Sample time is position × frameUs.
 * Every accessor reports end of data (-1, 0 or false) when no track is selected or the cursor is
 * past the last sample. seekTo moves the cursor by time and rounds it down to a sync sample.
 */
package com.dalnolin.mediakit.encoder;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test extractor: registered tracks of whole samples, one every frameUs, a sync frame every syncEvery-th. */
@Implements(MediaExtractor.class)
public class FramesExtractorShadow {
    public static final class Track {
        final MediaFormat format;
        final long frameUs;
        final byte[][] samples;
        /**
         * Every syncEvery-th sample, counted from 0, is a sync sample; the default 1 makes all of
         * them sync.
         */
        int syncEvery = 1;

        Track(MediaFormat format, long frameUs, byte[][] samples) {
            this.format = format;
            this.frameUs = frameUs;
            this.samples = samples;
        }
    }

    /**
     * Shared by every instance and every test until reset clears it. Tracks are listed in the
     * order they were added.
     */
    private static final Map<String, List<Track>> SOURCES = new HashMap<>();
    private List<Track> tracks = new ArrayList<>();
    private int selected = -1;
    private int position;

    public static void reset() {
        SOURCES.clear();
    }

    public static Track addTrack(Uri uri, MediaFormat format, long frameUs, byte[]... samples) {
        Track track = new Track(format, frameUs, samples);
        SOURCES.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(track);
        return track;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        // An unregistered URI gives an empty list, so the extractor reports zero tracks.
        tracks = SOURCES.getOrDefault(uri.toString(), new ArrayList<>());
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = index;
    }

    @Implementation
    protected void unselectTrack(int index) {
        // Unselecting a track that is not the selected one leaves the selection alone.
        if (selected == index) selected = -1;
    }

    private boolean hasSample() {
        // True only while a track is selected and the cursor is inside its samples. It guards
        // every sample accessor below.
        return selected >= 0 && position < tracks.get(selected).samples.length;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return hasSample() ? selected : -1;
    }

    @Implementation
    protected long getSampleTime() {
        // For example, position 3 with frameUs 100_000 gives 300_000 µs.
        return hasSample() ? position * tracks.get(selected).frameUs : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        // With syncEvery 3, positions 0, 3 and 6 carry the sync flag.
        return hasSample() && position % tracks.get(selected).syncEvery == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!hasSample()) return -1;
        byte[] sample = tracks.get(selected).samples[position];
        // The sample is written starting at offset, and the buffer's position ends just past it.
        buffer.position(offset);
        buffer.put(sample);
        return sample.length;
    }

    @Implementation
    protected boolean advance() {
        if (!hasSample()) return false;
        position++;
        // Returns false when the step lands past the last sample, so the caller stops on that
        // advance, not the next one.
        return hasSample();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (selected >= 0) {
            Track t = tracks.get(selected);
            // Time is floored to a sample index, clamped to the track, then rounded down to a
            // multiple of syncEvery; the seek mode is ignored. For example, with frameUs 33_333, 7
            // samples and syncEvery 3, a time of 180_000 gives index 5, which becomes 3. Any time
            // past the end gives index 6, which stays 6.
            position = (int) Math.max(0, Math.min(timeUs / t.frameUs, t.samples.length - 1));
            // Every caller seeks to the previous sync frame.
            position -= position % t.syncEvery;
        }
    }

    @Implementation
    protected void release() {
    }
}
