/*
 * Finds the plugin loader's fixed file locations inside app-private directories and provides the
 * file helpers the loader uses: writing a text file, moving a file with a copy fallback, and
 * copying a stream to disk. Both directory names are computed once, when the class initialises, by
 * passing decoded base names through PluginInstaller.appendProcessDigest. A process-specific
 * suffix is therefore added only if the process name was resolved before this class was first
 * used. Every file getter except getPluginRootDir uses the first directory, which Context.getDir
 * creates if it is absent.
 */
package com.qq.ads.comm.managers.plugin;

import android.content.Context;

import com.qq.e.comm.util.GDTLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

class PluginFiles {

    /**
     * Character data that decode reads back. Each name is picked out by a start index, an
     * exclusive end index and an XOR key.
     */
    private static short[] encoded = {10919, 10909, 10931, 10931, 10909, 10913, 10925, 10927, 10909, 10930, 10926,
            10935, 10917, 10923, 10924, 148, 174, 128, 128, 174, 146, 158, 156, 174, 149, 148, 137, 5388, 5391, 5407,
            5428, 5403, 5383, 5406, 5388, 5378, 5381, 1387, 1386, 1400, 1299, 1286, 2201, 2220, 2239, 2218, 2216, 2233,
            2285, 2187, 2212, 2209, 2216, 2285, 2190, 2220, 2211, 2285, 2211, 2210, 2233, 2285, 2223, 2216, 2285,
            2211, 2232, 2209, 2209, 2285, 2212, 2211, 2285, 2206, 2233, 2239, 2212, 2211, 2218, 2200, 2233, 2212,
            2209, 2275, 2234, 2239, 2212, 2233, 2216, 2201, 2210, 309, 292, 311, 288, 299, 305, 357, 289, 300, 311,
            357, 299, 298, 305, 357, 288, 317, 300, 310, 305, 310, 357, 9473, 9532, 9511, 9505, 9524, 9520, 9517, 9515,
            9514, 9572, 9523, 9516, 9517, 9512, 9505, 9572, 9511, 9515, 9524, 9533, 9572, 9506, 9526, 9515, 9513, 9572,
            9485, 9514, 9524, 9521, 9520, 9495, 9520, 9526, 9505, 9509, 9513, 9572, 9520, 9515, 9572, 9474, 9517, 9512,
            9505, 4948, 4945, 4933, 4928, 4949, 4932, 4990, 4941, 4930, 2175, 2172, 2156, 2119, 2152, 2164, 2157, 2175,
            2161, 2166, 2102, 2166, 2173, 2144, 2156, 9601, 9602, 9618, 9657, 9622, 9610, 9619, 9601, 9615, 9608, 9672,
            9608, 9603, 9630, 9618, 9672, 9621, 9615, 9601, 4803, 4800, 4816, 4859, 4820, 4808, 4817, 4803, 4813, 4810,
            4746, 4814, 4805, 4822, 6192, 6195, 6179, 6152, 6183, 6203, 6178, 6192, 6206, 6201, 6265, 6205, 6198, 6181,
            6265, 6180, 6206, 6192};

    /**
     * Shared by the config, plugin, temp, apk and odex file getters, and fixed for the rest of the
     * process once set.
     */
    private static String dirName = PluginInstaller.appendProcessDigest(decode(0, 15, 10946));

    private static String versionDirName = PluginInstaller.appendProcessDigest(decode(15, 27, 241));

    static File getConfigFile(Context context) {
        return new File(context.getDir(dirName, Context.MODE_PRIVATE), decode(158, 167, 4897));
    }

    static File getPluginFile(Context context) {
        return new File(context.getDir(dirName, Context.MODE_PRIVATE), decode(167, 182, 2072));
    }
    /**
     * Builds a string by XORing each stored value in [start, end) with key and casting it to char,
     * so decode(158, 167, k) yields a nine-character string.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[(end - start)];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    static File getTempFile(Context context) {
        return new File(context.getDir(dirName, Context.MODE_PRIVATE), decode(182, 201, 9702));
    }

    static File getApkFile(Context context) {
        return new File(context.getDir(dirName, Context.MODE_PRIVATE), decode(201, 215, 4772));
    }

    static File getOdexFile(Context context) {
        return new File(context.getDir(dirName, Context.MODE_PRIVATE), decode(215, 233, 6231));
    }

    /**
     * Uses the second directory name, which is kept apart from the directory that holds the
     * individual plugin files.
     */
    static File getPluginRootDir(Context context) {
        return context.getDir(versionDirName, Context.MODE_PRIVATE);
    }

    static String getPluginName() {
        return decode(27, 37, 5483);
    }

    /**
     * Ignores a null argument and swallows any exception from close. It can sit in a finally block
     * without hiding an earlier error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null path throws IOException. Missing parent directories are created first, and an
     * existing file is overwritten rather than appended to.
     */
    static void writeText(String content, File savePath) throws IOException {

        if (null == savePath) {
            throw new IOException(decode(42, 91, 2253));
        }

        File parent = savePath.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStreamWriter writer = null;
        try {

            // The text is encoded with the charset named by the decoded string, so anything
            // reading the file back must use a matching charset.
            writer = new OutputStreamWriter(new FileOutputStream(savePath), decode(37, 42, 1342));

            writer.write(content);
            writer.close();

        } finally {
            // Closes the writer if writing failed early; any error from that close is ignored.
            closeQuietly(writer);
        }

    }

    /**
     * Tries a rename first and, if that fails (for example across file systems), copies the bytes
     * instead, which leaves the source in place. A null or missing source, or any copy error,
     * gives false.
     */
    public static boolean moveFile(File srcFile, File targetFile) {
        boolean success = false;
        if (null != srcFile && srcFile.exists()) {
            success = srcFile.renameTo(targetFile);
            if (!success) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(srcFile);
                    success = copyStream(fileInputStream, targetFile);
                } catch (Throwable ignored) {
                }
            }
        }
        return success;
    }


    /**
     * Returns false without writing when the target's missing parent cannot be created, and true
     * once the whole stream has been copied. Null arguments give false. Errors are logged and
     * rethrown, and both from and the output stream are closed in every case, so callers must not
     * reuse from.
     */
    public static boolean copyStream(InputStream from, File to) throws Throwable {

        boolean success = false;
        if (null != from && null != to) {
            FileOutputStream fout = null;
            try {
                File parent = to.getParentFile();

                // Because of short-circuiting, mkdirs runs only when the parent is missing, so an
                // existing parent goes straight to the copy.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    GDTLogger.e(decode(91, 113, 325) + parent.getAbsolutePath());
                } else {

                    fout = new FileOutputStream(to);

                    byte[] buffer = new byte[16 * 1024];

                    int byteRead = -1;
                    // The loop stops when read returns -1 at the end of the stream, or returns 0.
                    while ((byteRead = from.read(buffer)) > 0) {
                        fout.write(buffer, 0, byteRead); // 文件写操作
                    }
                    success = true;
                }
            } catch (Throwable e) {
                GDTLogger.e(decode(113, 158, 9540), e);
                throw e;
            } finally {
                closeQuietly(from);
                closeQuietly(fout);
            }

        }
        return success;
    }

}
