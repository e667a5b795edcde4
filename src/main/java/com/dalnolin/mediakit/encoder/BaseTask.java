/*
 * A base for export jobs in which every run method throws UnsupportedOperationException until a
 * subclass overrides it. By default stop does nothing and isFinished is false, so cancel and
 * isCancelled are inert unless stop and isFinished are overridden. outputPath is the one piece of
 * state, set by setOutputPath and read by subclasses.
 */
package com.dalnolin.mediakit.encoder;

import android.net.Uri;
import android.opengl.EGLContext;
import android.util.Size;

import java.io.IOException;
import java.util.List;

/**
 * A job the exporter runs. Each task overrides the run method it offers; cancel and isCancelled
 * fall back to stop and isFinished.
 */
public abstract class BaseTask {
    protected String outputPath;

    /**
     * The listener is dropped here; only an override keeps it.
     */
    public void setProgressListener(ProgressListener listener) {
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void cancel() {
        stop();
    }

    public boolean isCancelled() {
        return isFinished();
    }

    public void stop() {
    }

    public boolean isFinished() {
        return false;
    }

    public void transcode(Uri outputUri, String outputPath, CodecSpec spec, Size size, int bitRate) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void transcode(Uri outputUri, String outputPath) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void export(Uri outputUri, String outputPath, CodecSpec spec, long durationMs) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void exportVideo(List<Clip> clips, Uri outputUri, String outputPath, CodecSpec spec, Size size,
                            int bitRate, EGLContext eglContext) throws IOException {
        throw new UnsupportedOperationException();
    }
}
