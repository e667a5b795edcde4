package com.dalnolin.mediakit.source;

/** Progress of a source; a source that cannot be read reports onFailure. */
public interface ProgressCallback {
    void onProgress(double progress);

    default void onFailure(Exception e) {
    }
}
