/*
 * Immutable speed segment built through Builder, whose defaults are start 0, an open end of -1 and
 * a time scale of 1.
 */
package com.dalnolin.mediakit.render.models;

/**
 * A speed segment of the timeline: [start, end) in ms (end -1 = to the end) played at timeScale.
 */
public class ScaleItem {
    private final long startPositionMs;
    private final long endPositionMs;
    /**
     * Stored as given; build rejects neither zero nor negative scales.
     */
    private final float timeScale;

    private ScaleItem(long startPositionMs, long endPositionMs, float timeScale) {
        this.startPositionMs = startPositionMs;
        this.endPositionMs = endPositionMs;
        this.timeScale = timeScale;
    }

    public long getStartPositionMs() {
        return startPositionMs;
    }

    public long getEndPositionMs() {
        return endPositionMs;
    }

    public float getTimeScale() {
        return timeScale;
    }

    @Override
    public String toString() {
        // Example: a segment from 1000 ms to the end at scale 2 prints 1000--1 x2.0, because Java
        // prints the float with one decimal.
        return startPositionMs + "-" + endPositionMs + " x" + timeScale;
    }

    public static class Builder {
        private long startPositionMs;
        private long endPositionMs = -1;
        private float timeScale = 1f;

        public Builder setStartPositionMs(long startPositionMs) {
            this.startPositionMs = startPositionMs;
            return this;
        }

        public Builder setEndPositionMs(long endPositionMs) {
            this.endPositionMs = endPositionMs;
            return this;
        }

        public Builder setTimeScale(float timeScale) {
            this.timeScale = timeScale;
            return this;
        }

        /**
         * Each call makes a new item from the current values, so one Builder can produce several
         * segments with setter calls in between.
         */
        public ScaleItem build() {
            return new ScaleItem(startPositionMs, endPositionMs, timeScale);
        }
    }
}
