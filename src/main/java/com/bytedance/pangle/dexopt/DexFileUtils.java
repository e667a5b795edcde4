/*
 * Helpers for a plugin's code files on disk. getDexPaths turns a file count kept in private
 * preferences into one separator-joined string of absolute paths under the plugin's directory.
 * extractEntry copies a zip entry to a temporary file beside the target, marks it read-only and
 * renames it into place. clearDirectory deletes a directory's direct children and logs each one.
 * All user-visible strings come from one character table through decode.
 */
package com.bytedance.pangle.dexopt;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.pangle.Zeus;
import com.bytedance.pangle.env.PathManager;
import com.bytedance.pangle.log.ZeusLogger;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DexFileUtils {
    /**
     * Every decode call in this class slices this table by fixed bounds, so changing its length
     * moves all later strings.
     */
    private static short[] encodedStrings = {2698, 2710, 2703, 2717, 2707, 2708, 2775, 2711, 2703, 2710, 2702, 2707, 2718, 2719,
            2690, 2772, 2700, 2719, 2696, 2697, 2707, 2709, 2708, 1375, 1301, 1300, 1289, 8730, 8725, 8728, 8714, 8714,
            8732, 8714, 4443, 7979, 7956, 7940, 7938, 8030, 7960, 7967, 7938, 7941, 7952, 7965, 7965, 7982, 7937, 7952,
            7967, 7958, 7965, 7956, 1536, 1596, 1573, 1591, 1593, 1598, 1661, 1565, 1573, 1596, 1572, 1593, 1556, 1589,
            1576, 1648, 1558, 1585, 1593, 1596, 1589, 1588, 1648, 1572, 1599, 1648, 1587, 1596, 1599, 1571, 1589, 1648,
            1570, 1589, 1571, 1599, 1573, 1570, 1587, 1589, 6481, 6509, 6516, 6502, 6504, 6511, 6444, 6476, 6516, 6509,
            6517, 6504, 6469, 6500, 6521, 6433, 6485, 6515, 6520, 6504, 6511, 6502, 6433, 6517, 6510, 6433, 6501, 6500,
            6509, 6500, 6517, 6500, 6433, 6510, 6509, 6501, 6433, 6503, 6504, 6509, 6500, 6433, 4617, 4678, 4687, 4617,
            4698, 4672, 4691, 4684, 4617, 1281, 1342, 1326, 1320, 1396, 1330, 1333, 1320, 1327, 1338, 1335, 1335, 1284,
            1323, 1338, 1333, 1340, 1335, 1342, 494, 466, 459, 473, 471, 464, 403, 499, 459, 466, 458, 471, 506, 475,
            454, 414, 504, 479, 471, 466, 475, 474, 414, 458, 465, 414, 474, 475, 466, 475, 458, 475, 414, 465, 466,
            474, 414, 472, 471, 466, 475, 414, 6152, 6161, 6156, 6225, 904, 962, 963, 990, 8389, 8418, 8426, 8431, 8422,
            8423, 8355, 8439, 8428, 8355, 8433, 8422, 8429, 8418, 8430, 8422, 8355, 8353, 9075, 9073, 8997, 9022, 9073,
            9075, 1881, 5393, 5430, 5438, 5435, 5426, 5427, 5495, 5411, 5432, 5495, 5434, 5430, 5413, 5436, 5495, 5413,
            5426, 5430, 5427, 5432, 5433, 5435, 5422, 5495, 5493, 7617, 7619, 7627, 7575, 7566, 7571, 7619, 7564, 7557,
            7619, 7617, 217, 210, 6996, 3992, 4050, 4051, 4046, 3992, 4056, 4035, 4059, 4052, 4051, 4036};

    /**
     * A File built from a parent and a child name, adding no behaviour of its own; it marks the
     * destination type taken by extractEntry.
     */
    public static final class NamedFile extends File {
        public NamedFile(File file, String name) {
            super(file, name);
        }
    }

    /**
     * Returns an empty string when no count is stored, since getFileCount falls back to 0 and the
     * loop then never runs.
     */
    public static String getDexPaths(String pluginId, int version) {
        int fileCount = getFileCount(pluginId, version);
        StringBuilder sb = new StringBuilder();
        int i = 1;
        while (i <= fileCount) {
            String suffix = decode(23, 27, 1393);
            String prefix = decode(27, 34, 8825);
            // The first file has no number and later ones carry their index; with a count of 3 the
            // names are prefix+suffix, prefix+"2"+suffix and prefix+"3"+suffix.
            String fileName = i == 1 ? prefix + suffix : prefix + i + suffix;
            sb.append(new NamedFile(new File(PathManager.getPluginSoDir(pluginId, version)), fileName).getAbsolutePath()).append(decode(34, 35, 4449));
            i++;
        }
        // Each path is followed by a one-char separator, so the last char is always a trailing
        // separator and is dropped here; the length check covers the empty case.
        if (sb.length() != 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

    /**
     * The target appears only by rename once it is complete. A failure leaves no partial target
     * file, though the zip input stream is closed in every case.
     */
    public static void extractEntry(ZipFile zipFile, ZipEntry zipEntry, NamedFile namedFile, String tempPrefix) throws IOException {
        InputStream inputStream = zipFile.getInputStream(zipEntry);
        String namePrefix = decode(206, 210, 6268);
        // The temporary file goes in the target's own directory so the later renameTo stays in
        // that directory; String.valueOf turns a null tempPrefix into the text "null".
        File tempFile = File.createTempFile(namePrefix.concat(String.valueOf(tempPrefix)), decode(210, 214, 934), namedFile.getParentFile());
        try {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
            try {
                // Copies in 1 MiB chunks until read returns -1.
                byte[] buffer = new byte[1048576];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    bufferedOutputStream.write(buffer, 0, read);
                }
            } finally {
                try {
                    // Flush and close sit in nested finally blocks so the stream is closed even
                    // when flush throws.
                    bufferedOutputStream.flush();
                } finally {
                    bufferedOutputStream.close();
                }
            }
            // The file is made read-only before it is renamed; if either step reports failure, an
            // IOException naming both paths is thrown.
            if (!tempFile.setReadOnly()) {
                throw new IOException(new StringBuilder(decode(239, 264, 5463)).append(tempFile.getAbsolutePath()).append(decode(264, 275, 7651)).append(namedFile.getAbsolutePath()).append(decode(275, 277, 251)).toString());
            } else if (!tempFile.renameTo(namedFile)) {
                throw new IOException(new StringBuilder(decode(214, 232, 8323)).append(tempFile.getAbsolutePath()).append(decode(232, 238, 9041)).append(namedFile.getAbsolutePath()).append(decode(238, 239, 1915)).toString());
            }
        } finally {
            closeQuietly(inputStream);
            // After a successful rename this path no longer exists and delete does nothing; after
            // any failure it removes the partial copy.
            tempFile.delete();
        }
    }

    /**
     * Close errors are logged as warnings rather than thrown, so they never replace an exception
     * already leaving extractEntry.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            ZeusLogger.w(decode(35, 54, 8049), decode(54, 94, 1616), e);
        }
    }

    /**
     * Only direct children are deleted; File.delete fails on a non-empty subdirectory, and that
     * case is logged rather than recursed into.
     */
    public static void clearDirectory(File file) {
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null && listFiles.length != 0) {
                for (File child : listFiles) {
                    String message = new StringBuilder(decode(94, 136, 6401)).append(child.getPath()).append(decode(136, 145, 4649)).append(child.length()).toString();
                    String tag = decode(145, 164, 1371);
                    ZeusLogger.i(tag, message);
                    // A failed delete is only warned about, and the loop goes on with the next
                    // child.
                    if (!child.delete()) {
                        ZeusLogger.w(tag, new StringBuilder(decode(164, 206, 446)).append(child.getPath()).toString());
                    }
                }
            }
        }
    }

    /**
     * Opens the private preferences file that holds the per-plugin file counts read by
     * getFileCount.
     */
    public static SharedPreferences getPreferences() {
        return Zeus.getAppApplication().getSharedPreferences(decode(0, 23, 2810), Context.MODE_PRIVATE);
    }

    /**
     * The key is the plugin id, a one-char separator, the version and a fixed suffix, so each
     * plugin version has its own count.
     */
    private static int getFileCount(String pluginId, int version) {
        return getPrefInt(pluginId + decode(277, 278, 7033) + version + decode(278, 289, 4022));
    }

    private static int getPrefInt(String key) {
        // A missing key reads as 0, which makes getDexPaths return an empty string.
        return getPreferences().getInt(key, 0);
    }

    // Decodes an XOR-masked string from the table
    private static String decode(int start, int end, int key) {
        // Produces end - start chars, each being the table entry at start + index XORed with key.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }
}
