package com.dalnolin.mediakit.logging;

/**
 * Logging sink of the media kit. Every way the kit's files call it is here; the plain forms
 * delegate to info and error.
 */
public interface Logger2 {
    void info(String tag, String msg);

    void error(String tag, String msg, Throwable t);

    default void log(String tag, String msg) {
        info(tag, msg);
    }

    default void log(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    default void logError(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }
}
