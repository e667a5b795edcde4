package com.bytedance.pangle.util;

import java.io.Closeable;
import java.io.File;

/**
 * Replacement for the plugin framework's stream helper (outside code): quiet close, and a copy of
 * a file or of a directory's files.
 */
public final class IoUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void copy(String src, String dst) throws Exception {
        File from = new File(src);
        File[] children = from.listFiles();
        if (children == null) {
            FileUtils.copyFile(src, dst);
            return;
        }
        for (File child : children) {
            copy(child.getPath(), new File(dst, child.getName()).getPath());
        }
    }
}
