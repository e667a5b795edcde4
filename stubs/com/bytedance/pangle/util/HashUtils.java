package com.bytedance.pangle.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Replacement for the plugin framework's hash helper (outside code): MD5 as lower-case hex.
 */
public final class HashUtils {
    public static String hashString(String text) {
        return hashBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String hashBytes(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
