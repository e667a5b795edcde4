/*
 * Builds and caches the directory paths the plugin framework uses under the host application's
 * files directory and, when storage allows, under its external files directory. ensureRootDir
 * lazily creates a root directory. Most per-plugin paths are then composed by resolvePath as
 * root/id/versioned segment/subfolders, and every level is created on the way. The root, download
 * and cache File objects are kept in static fields after first use, so later calls reuse the same
 * locations. Each segment name comes from decode over the shared encoded table.
 */
package com.bytedance.pangle.env;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.bytedance.pangle.DirNames;
import com.bytedance.pangle.GlobalParam;
import com.bytedance.pangle.Zeus;
import com.bytedance.pangle.dexopt.DexOptHelper;
import com.bytedance.pangle.util.CompatUtils;

import java.io.File;

public final class PathManager {
    /**
     * Set once by ensureRootDir. Every method that reads it calls ensureRootDir first, so it is
     * not read while still null.
     */
    private static File rootDir;
    /**
     * Resolved on the first getDownloadDir call, and that choice is then kept for the rest of the
     * process.
     */
    private static File downloadDir;
    private static File cacheDir;
    /**
     * Shared character table for decode. Each call takes its own slice [start, end) with its own
     * key, so the slices must stay in step with the index ranges used below.
     */
    private static short[] encoded = {4352, 4446, 4431, 4416, 4425, 4418, 4427, 7322, 7305, 7326, 7327, 7301, 7299, 7298,
            7361, 902, 984, 969, 966, 975, 964, 973, 4434, 4417, 4438, 4439, 4429, 4427, 4426, 4361, 5298, 5283, 5304,
            7069, 7070, 7052, 7066, 7122, 7118, 7121, 7070, 7055, 7060, 4122, 4120, 4098, 4121, 4099, 4114, 4115, 583,
            537, 520, 519, 526, 517, 524, 963, 976, 967, 966, 988, 986, 987, 920, 695, 678, 701, 1378, 1388, 1401, 6965,
            6960, 6973, 6951, 6968, 6970, 7036, 6962, 6960, 6962, 6969, 6964, 7779, 7792, 7783, 7782, 7804, 7802, 7803,
            7736, 5093, 5088, 5099, 2065, 2048, 2063, 2054, 2061, 2052, 4293, 4310, 4289, 4288, 4314, 4316, 4317, 4254,
            8414, 8399, 8404, 295, 310, 318, 291, 5962, 5961, 5979, 5965, 5893, 5913, 5894, 5961, 5976, 5955, 9292,
            9311, 9288, 9289, 9299, 9301, 9300, 9239, 6413, 6428, 6407, 9335, 9316, 9331, 9330, 9320, 9326, 9327, 9260,
            8620, 8637, 8614, 651, 666, 658, 655, 8611, 8624, 8615, 8614, 8636, 8634, 8635, 8696, 3600, 3585, 3610,
            1709, 1724, 1716, 1705, 2050, 2060, 2073, 9506, 9511, 9514, 9520, 9519, 9517, 9579, 9509, 9511, 9509, 9518,
            9507, 5657, 5642, 5661, 5660, 5638, 5632, 5633, 5698, 3794, 3780, 3778, 3790, 3791, 3781, 3776, 3795, 3800,
            3724, 3781, 3780, 3801, 3780, 3794};

    private static void ensureRootDir() {
        if (rootDir == null) {
            // The folder name is a decoded prefix of 6 chars (encoded[94] to encoded[99]) followed
            // by DirNames.rootDirSuffix.
            rootDir = new File(Zeus.getAppApplication().getFilesDir(), decode(94, 100, 2145) + DirNames.rootDirSuffix);
            mkdirsPath(rootDir);
        }
    }

    /**
     * 创建目录
     */
    private static String mkdirsPath(File dir) {
        // Returns null only for a null dir. Otherwise the path is returned even when mkdirs fails,
        // because its boolean result is not checked.
        if (dir == null) {
            return null;
        } else {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getPath();
        }
    }

    /**
     * Null or empty names are skipped rather than adding an empty segment, so resolvePath("a", "",
     * "b") yields root/a/b. With no names, the root itself is returned.
     */
    private static String resolvePath(String... names) {
        ensureRootDir();
        File cur = rootDir;
        if (names.length > 0) {
            for (String name : names) {
                if (!TextUtils.isEmpty(name)) {
                    cur = new File(cur, name);
                }
            }
        }
        // Creates the whole chain, so each level in the returned path exists after the call
        // succeeds.
        return mkdirsPath(cur);
    }

    public static String getDownloadDir() {
        Context context = Zeus.getAppApplication();
        if (downloadDir == null) {
            // A directory set on GlobalParam wins. Only when it is null is the files-directory
            // default used.
            downloadDir = GlobalParam.getInstance().getDownloadDir();
            if (downloadDir == null) {
                downloadDir = new File(context.getFilesDir(), decode(0, 7, 4398) + DirNames.downloadDirSuffix);
            }
        }
        // mkdirs runs on every call, so the directory is created again if it was deleted after
        // being cached.
        return mkdirsPath(downloadDir);
    }

    public static String getCacheDir() {
        Context context = Zeus.getAppApplication();
        if (cacheDir == null) {
            cacheDir = new File(context.getFilesDir(), decode(15, 22, 936) + DirNames.cacheDirSuffix);
        }
        return mkdirsPath(cacheDir);
    }

    public static String getExternalDir() {
        Context context = Zeus.getAppApplication();
        try {
            // The external path is used only when the storage state equals a decoded constant. Any
            // other state, a null external directory or a thrown exception all give null.
            if (decode(43, 50, 4215).equals(Environment.getExternalStorageState())) {
                File externalFilesDir = context.getExternalFilesDir(decode(50, 57, 617) + DirNames.downloadDirSuffix);
                if (externalFilesDir != null){
                    return mkdirsPath(externalFilesDir);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Path of a plugin version directory; the directory is not created.
     */
    public static String getPluginPath(String id, int version) {
        ensureRootDir();
        File cur = rootDir;
        // Uses the same two levels as the other plugin paths: first the id, then an 8-char decoded
        // prefix joined with the version. For example, version 3 gives that prefix followed by
        // "3".
        String[] names = {id, decode(7, 15, 7404).concat(String.valueOf(version))};
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) {
                cur = new File(cur, name);
            }
        }
        // Unlike resolvePath, nothing is created here. cur starts at rootDir, which is set, so the
        // null branch is not taken.
        return cur != null ? cur.getPath() : null;
    }

    public static String getSubPath(String subdir) {
        return resolvePath(subdir);
    }

    public static String getPluginVersionDir(String id, int version) {
        // resolvePath creates the id, version and sub levels. The final 10-char segment is only
        // appended, not created, so callers must create it if it needs to exist.
        return new File(resolvePath(id, decode(22, 30, 4388) + version, decode(30, 33, 5331)), decode(33, 43, 7167)).getPath();
    }

    public static String getPluginOptDir(String id, int version) {
        // When sub-folders are needed, the path goes two levels below the version and ends with a
        // runtime value. Otherwise a single 12-char decoded folder follows the version level.
        if (CompatUtils.needsDexOptSubDirs()) {
            // The last segment is the runtime value from DexOptHelper.getReflectedValue. If it is
            // empty, the segment is skipped and the path ends one level higher.
            return resolvePath(id, decode(57, 65, 949) + version, decode(65, 68, 726), decode(68, 71, 1293), DexOptHelper.getReflectedValue());
        } else {
            return resolvePath(id, decode(57, 65, 949) + version, decode(71, 83, 6993));
        }
    }

    public static String getPluginLibDir(String id, int version) {
        return resolvePath(id, decode(83, 91, 7701) + version, decode(91, 94, 5001));
    }

    public static String getPluginDexDir(String id, int version) {
        // resolvePath creates three levels. The last decoded segment, 10 chars from encoded[115]
        // to encoded[124], is only appended to the path.
        return new File(resolvePath(id, decode(100, 108, 4275) + version, decode(108, 111, 8383), decode(111, 115, 339)), decode(115, 125, 5928)).getPath();
    }

    public static String getPluginNativeDir(String id, int version) {
        // Wrapping the result in File and calling getPath returns the same string that resolvePath
        // produced, and the directory is created.
        return new File(resolvePath(id, decode(125, 133, 9274) + version, decode(133, 136, 6508))).getPath();
    }

    public static String getPluginOdexDir(String id, int version) {
        return new File(resolvePath(id, decode(136, 144, 9217) + version, decode(144, 147, 8653), decode(147, 151, 767))).getPath();
    }

    public static String getPluginOatDir(String id, int version) {
        if (CompatUtils.needsDexOptSubDirs()) {
            // Uses the same scheme as getPluginOptDir but goes one level deeper on the sub-folder
            // branch. The runtime last segment is again dropped when it is empty.
            return resolvePath(id, decode(151, 159, 8661) + version, decode(159, 162, 3697), decode(162, 166, 1753), decode(166, 169, 2157), DexOptHelper.getReflectedValue());
        } else {
            return resolvePath(id, decode(151, 159, 8661) + version, decode(169, 181, 9542));
        }
    }

    public static String getPluginSoDir(String id, int version) {
        // The trailing segment is 15 chars, taken from encoded[189] to encoded[203], which is the
        // last slice of the table.
        return resolvePath(id, decode(181, 189, 5743) + version, decode(189, 204, 3745));
    }

    // Decodes the XOR-encoded characters encoded[start, end) with the given key.
    private static String decode(int start, int end, int key) {
        // The output length is end minus start, so decode(22, 30, key) reads encoded[22] to
        // encoded[29] and returns 8 chars. Each short is XORed with key and narrowed to a char, so
        // only the low 16 bits count.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }
}
