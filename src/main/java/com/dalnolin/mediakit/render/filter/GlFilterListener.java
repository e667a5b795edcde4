package com.dalnolin.mediakit.render.filter;

/**
 * Progress and result of a MediaKit job.
 */
public interface GlFilterListener {
    void onFailed(Exception e);

    void onCompleted();

    void onCanceled();

    /** 0..1, or -1 when the length is unknown. */
    void onProgress(double progress);
}
