/*
 * Mutable holder for one video-list row, filled through setters. Only name, path and duration can
 * be read back. Album, artist, displayName and mimeType have no getter and are left out of
 * toString. Size has no getter but is printed.
 */
package com.pd.ScreenRecording.biz.main.list.model;

/**
 * One row of the video list, made from a VideoInfo by VideoListModel.convert.
 */
public class VideoInfoVO {
    private String name;
    private String album;
    private String artist;
    private String displayName;
    private String mimeType;
    private String path;
    private String size;
    /**
     * Length in ms, as in the VideoInfo it comes from; it stays 0 until setDuration is called.
     */
    private long duration;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "VideoInfoVO{name=" + name + ", path=" + path + ", size=" + size + ", duration=" + duration + "}";
    }
}
