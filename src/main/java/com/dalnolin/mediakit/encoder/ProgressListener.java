package com.dalnolin.mediakit.encoder;

/** Progress of a task, 0..1, or -1 when the length is unknown. */
public interface ProgressListener {
    void onProgress(double progress);
}
