/*
 * Wraps MediaCodec buffer calls so that an IllegalStateException never reaches the caller. Each
 * call has a short overload that passes 20 retries to a longer one. On API 21 and below, a failed
 * call sleeps 10 ms and calls itself with one fewer retry. On newer releases, or once retries run
 * out, it logs a warning with the exception message and returns -1 or null, or simply returns for
 * the void calls. A null codec gets the same fallback without any log.
 */
package com.dalnolin.mediakit.gl2;

import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

public class CodecUtils {
    /**
     * Each entry is a character XORed with a key; each call site decodes its own slice with its
     * own key.
     */
    private static short[] encodedStrings = new short[]{4232, 4233, 4253, 4249, 4233, 4249, 4233, 4261, 4226, 4252, 4249, 4248, 4270, 4249, 4234, 4234, 4233, 4254, 4300, 4233, 4254, 4254, 4227, 4254, 4310, 4300, 2125, 2124, 2136, 2140, 2124, 2140, 2124, 2150, 2140, 2141, 2137, 2140, 2141, 2155, 2140, 2127, 2127, 2124, 2139, 2057, 2124, 2139, 2139, 2118, 2139, 2067, 2057, 938, 936, 953, 900, 931, 957, 952, 953, 911, 952, 939, 939, 936, 959, 1005, 936, 959, 959, 930, 959, 1015, 1005, 2865, 2869, 2853, 2869, 2853, 2825, 2862, 2864, 2869, 2868, 2818, 2869, 2854, 2854, 2853, 2866, 2912, 2853, 2866, 2866, 2863, 2866, 2938, 2912, 5390, 5401, 5392, 5401, 5405, 5391, 5401, 5427, 5385, 5384, 5388, 5385, 5384, 5438, 5385, 5402, 5402, 5401, 5390, 5468, 5401, 5390, 5390, 5395, 5390, 5446, 5468, 7540, 7542, 7527, 7516, 7526, 7527, 7523, 7526, 7527, 7505, 7526, 7541, 7541, 7542, 7521, 7475, 7542, 7521, 7521, 7548, 7521, 7465, 7475, 8593};

    /**
     * Builds a string of end - start characters, each one the table entry at start + index XORed
     * with key.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[(end - start)];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * Decodes a single entry, so the tag is one character long.
     */
    public static String TAG = decodeString(149, 150, 8693);

    public static int dequeueInputBuffer(MediaCodec codec, long timeoutUs) {
        return dequeueInputBuffer(codec, timeoutUs, 20);
    }

    /**
     * With retryCount 20, at most 21 attempts are made, because the count is decremented on each
     * recursive call until it reaches 0.
     */
    public static int dequeueInputBuffer(MediaCodec codec, long timeoutUs, int retryCount) {
        if (codec != null) {
            try {
                return codec.dequeueInputBuffer(timeoutUs);
            } catch (IllegalStateException e) {
                // Retries are only made on API 21 and below; on newer releases the first exception
                // goes straight to the log.
                if (retryCount > 0 && Build.VERSION.SDK_INT <= 21) {
                    // Each retry sleeps 10 ms, so 20 retries block the calling thread for about
                    // 200 ms.
                    sleepQuietly(10);
                    return dequeueInputBuffer(codec, timeoutUs, retryCount - 1);
                }
                // The -1 returned below equals MediaCodec.INFO_TRY_AGAIN_LATER, so a caller sees a
                // failure the same way as a timeout with no buffer.
                Log.w(TAG, decodeString(0, 26, 4332) + e.getMessage());
            }
        }
        return -1;
    }

    public static int dequeueOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo info, long timeoutUs) {
        return dequeueOutputBuffer(codec, info, timeoutUs, 20);
    }

    /**
     * Negative status codes from the codec, such as a format change, are passed through unchanged;
     * only an exception turns into -1.
     */
    public static int dequeueOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo info, long timeoutUs, int retryCount) {
        if (codec != null) {
            try {
                return codec.dequeueOutputBuffer(info, timeoutUs);
            } catch (IllegalStateException e) {
                if (retryCount > 0 && Build.VERSION.SDK_INT <= 21) {
                    sleepQuietly(10);
                    return dequeueOutputBuffer(codec, info, timeoutUs, retryCount - 1);
                }
                Log.w(TAG, decodeString(26, 53, 2089) + e.getMessage());
            }
        }
        return -1;
    }

    public static ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        return getInputBuffer(codec, index, 20);
    }

    /**
     * MediaCodec.getInputBuffer(int) exists only from API 21, so the retry branch here can apply
     * only on API 21 itself.
     */
    public static ByteBuffer getInputBuffer(MediaCodec codec, int index, int retryCount) {
        if (codec != null) {
            try {
                return codec.getInputBuffer(index);
            } catch (IllegalStateException e) {
                if (retryCount > 0 && Build.VERSION.SDK_INT <= 21) {
                    sleepQuietly(10);
                    return getInputBuffer(codec, index, retryCount - 1);
                }
                Log.w(TAG, decodeString(53, 75, 973) + e.getMessage());
            }
        }
        return null;
    }

    /**
     * An interrupt ends the sleep early and is ignored, so the retry goes ahead anyway.
     */
    public static void sleepQuietly(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    public static void queueInputBuffer(MediaCodec codec, int index, int offset, int size, long presentationTimeUs, int flags) {
        queueInputBuffer(codec, index, offset, size, presentationTimeUs, flags, 20);
    }

    public static void queueInputBuffer(MediaCodec codec, int index, int offset, int size, long presentationTimeUs, int flags, int retryCount) {
        if (codec != null) {
            try {
                codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            } catch (IllegalStateException e) {
                if (retryCount > 0 && Build.VERSION.SDK_INT <= 21) {
                    sleepQuietly(10);
                    // The return stops the failed attempt from also logging after the retry has
                    // handled it.
                    queueInputBuffer(codec, index, offset, size, presentationTimeUs, flags, retryCount - 1);
                    return;
                }
                Log.w(TAG, decodeString(75, 99, 2880) + e.getMessage());
            }
        }
    }

    public static void releaseOutputBuffer(MediaCodec codec, int index, boolean render) {
        releaseOutputBuffer(codec, index, render, 20);
    }

    /**
     * render true sends the buffer to the codec's output surface, and false just returns it to the
     * codec; a failure after the retries is only logged.
     */
    public static void releaseOutputBuffer(MediaCodec codec, int index, boolean render, int retryCount) {
        if (codec != null) {
            try {
                codec.releaseOutputBuffer(index, render);
            } catch (IllegalStateException e) {
                if (retryCount > 0 && Build.VERSION.SDK_INT <= 21) {
                    sleepQuietly(10);
                    releaseOutputBuffer(codec, index, render, retryCount - 1);
                    return;
                }
                Log.w(TAG, decodeString(99, 126, 5500) + e.getMessage());
            }
        }
    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        return getOutputBuffer(codec, index, 20);
    }

    /**
     * Returns null both for a null codec and after the retries run out, so callers must check for
     * null.
     */
    public static ByteBuffer getOutputBuffer(MediaCodec codec, int index, int retryCount) {
        if (codec != null) {
            try {
                return codec.getOutputBuffer(index);
            } catch (IllegalStateException e) {
                if (retryCount > 0 && Build.VERSION.SDK_INT <= 21) {
                    sleepQuietly(10);
                    return getOutputBuffer(codec, index, retryCount - 1);
                }
                Log.w(TAG, decodeString(126, 149, 7443) + e.getMessage());
            }
        }
        return null;
    }
}
