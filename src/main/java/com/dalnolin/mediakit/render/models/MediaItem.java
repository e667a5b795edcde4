/*
 * Immutable extra track, built only through Builder because the constructor is private. Builder
 * starts from volume 1, no loop, a trim of 0 to -1, a placement of 0 to -1 and transform {0, 0, 1,
 * 1, 0}. Each setter overwrites one value, and build copies the current values into a new
 * MediaItem without checking them.
 */
package com.dalnolin.mediakit.render.models;

import android.net.Uri;

/**
 * An extra music or video track of a clip: the source trimmed to [trimStart, trimEnd] placed on
 * the timeline at [startPosition, endPosition] (ms; a negative end means to the end). transform
 * is the overlay placement x, y, w, h, rotation.
 */
public class MediaItem {
    private final Uri uri;
    private final float volume;
    private final boolean loop;
    private final long trimStartMs;
    private final long trimEndMs;
    private final long startPositionMs;
    private final long endPositionMs;
    /**
     * Five floats in x, y, w, h, rotation order; getTransform returns this array itself, so a
     * caller's change to it shows in the item.
     */
    private final float[] transform;

    private MediaItem(Uri uri, float volume, boolean loop, long trimStartMs, long trimEndMs,
                      long startPositionMs, long endPositionMs, float[] transform) {
        this.uri = uri;
        this.volume = volume;
        this.loop = loop;
        this.trimStartMs = trimStartMs;
        this.trimEndMs = trimEndMs;
        this.startPositionMs = startPositionMs;
        this.endPositionMs = endPositionMs;
        this.transform = transform;
    }

    public Uri getUri() {
        return uri;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isLoop() {
        return loop;
    }

    public long getTrimStartMs() {
        return trimStartMs;
    }

    public long getTrimEndMs() {
        return trimEndMs;
    }

    public long getStartPositionMs() {
        return startPositionMs;
    }

    public long getEndPositionMs() {
        return endPositionMs;
    }

    public float[] getTransform() {
        return transform;
    }

    @Override
    public String toString() {
        // Example: a track trimmed 0 to -1 and placed from 2000 to -1 prints its URI, then 0--1
        // @2000--1, because the -1 keeps its sign after the dash.
        return uri + " " + trimStartMs + "-" + trimEndMs + " @" + startPositionMs + "-" + endPositionMs;
    }

    public static class Builder {
        private Uri uri;
        private float volume = 1f;
        private boolean loop;
        private long trimStartMs;
        private long trimEndMs = -1;
        private long startPositionMs;
        private long endPositionMs = -1;
        /**
         * Each Builder gets its own default array. setTransform swaps in a new array instead of
         * writing into this one, so an item already built keeps its values.
         */
        private float[] transform = {0f, 0f, 1f, 1f, 0f};

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setVolume(float volume) {
            this.volume = volume;
            return this;
        }

        public Builder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public Builder setTrimStartMs(long trimStartMs) {
            this.trimStartMs = trimStartMs;
            return this;
        }

        public Builder setTrimEndMs(long trimEndMs) {
            this.trimEndMs = trimEndMs;
            return this;
        }

        public Builder setStartPositionMs(long startPositionMs) {
            this.startPositionMs = startPositionMs;
            return this;
        }

        public Builder setEndPositionMs(long endPositionMs) {
            this.endPositionMs = endPositionMs;
            return this;
        }

        public Builder setTransform(float x, float y, float w, float h, float rotation) {
            this.transform = new float[]{x, y, w, h, rotation};
            return this;
        }

        public MediaItem build() {
            // The Builder may be reused: the primitives are snapshotted per build. The transform
            // array, however, is shared with later builds unless setTransform is called between
            // them.
            return new MediaItem(uri, volume, loop, trimStartMs, trimEndMs, startPositionMs,
                    endPositionMs, transform);
        }
    }
}
