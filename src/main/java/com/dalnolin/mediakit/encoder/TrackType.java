package com.dalnolin.mediakit.encoder;

/** The muxer's track slots. */
public enum TrackType {
    VIDEO, AUDIO
}
