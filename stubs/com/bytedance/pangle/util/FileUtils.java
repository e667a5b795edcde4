package com.bytedance.pangle.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Replacement for the plugin framework's file helper (outside code): copies one file, making the
 * target's parent directories.
 */
public final class FileUtils {
    public static void copyFile(String src, String dst) throws Exception {
        File target = new File(dst);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
