/*
 * Resolves the current process name, uses it to make per-process directory names, and unpacks the
 * plugin bundled in the app's assets into the given plugin and version files. getProcessName
 * caches its answer in a static field that appendProcessDigest reads, so directory names get a
 * process-specific suffix only after that name has been resolved. extractAssetPlugin first writes
 * the version file from the built-in version, a decoded separator and the asset signature. It then
 * copies the asset either unchanged or XORed with a configured key, and throws if the asset is
 * missing or the copy fails.
 */
package com.qq.ads.comm.managers.plugin;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.qq.e.comm.constants.CustomPkgConstants;
import com.qq.e.comm.constants.Sig;
import com.qq.e.comm.managers.status.SDKStatus;
import com.qq.e.comm.util.GDTLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class PluginInstaller {

    /**
     * Written only by getProcessName. A null lookup result is never cached, so a failed lookup is
     * retried on the next call.
     */
    private static volatile String processName;

    /**
     * 已知进程名时，在目录名后附加进程名的摘要
     *
     * @param dirName 目录名
     * @return 附加摘要后的目录名
     */
    public static synchronized String appendProcessDigest(String dirName) {
        if (TextUtils.isEmpty(dirName)) {
            return dirName;
        }
        String process = processName;
        // If the process name is not yet known, or the directory name is empty, the directory name
        // is returned unchanged.
        if (!TextUtils.isEmpty(process)) {
            // The separator is left out when the process name already ends with the decoded suffix
            // character. The result is dirName, the optional separator, then the hex digest of the
            // name's bytes, which is twice as many characters as the digest has bytes.
            boolean endsWithSuffix = process.endsWith(decode(8, 9, 719));
            StringBuilder builder = new StringBuilder().append(dirName).append(endsWithSuffix ? "" : decode(9, 10, 6783));
            String digest = null;
            try {
                digest = new String(process);
                digest = HexEncoder.toHex(MessageDigest.getInstance(decode(10, 13, 2452)).digest(digest.getBytes(
                        decode(13, 18, 7890))));
            } catch (Exception e) {
                // 摘要失败时附加原始进程名
            }
            return builder.append(digest).toString();
        }
        return dirName;
    }

    private static short[] encoded = {8298, 8296, 8319, 8290, 8317, 8290, 8319, 8306, 656, 6688, 2521, 2512, 2465, 7815,
            7814, 7828, 7935, 7914, 3259, 3256, 3240, 3261, 3256, 3242, 3310, 3314, 3254, 3261, 3246, 7666, 7665,
            7649, 7626, 7653, 7673, 7648, 7666, 7676, 7675, 4832, 4832, 4832, 4832, 4832, 775, 774, 788, 895, 874,
            3666, 3694, 3703, 3685, 3691, 3692, 3618, 3698, 3696, 3687, 3698, 3683, 3696, 3687, 3618, 3684, 3683,
            3691, 3694, 3687, 3686, 2293, 783, 782, 833, 768, 786, 786, 772, 789, 9224, 9274, 9274, 9260, 9277, 9321,
            9228, 9275, 9275, 9254, 9275, 9321, 31956, 20976, 19878, -28549, 17975, -28125};

    private static String decode(int start, int end, int key) {
        char[] chars = new char[(end - start)];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    public static synchronized String getProcessName(Context context) {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        // From API 28 the platform returns the name directly. Older versions scan the running
        // processes for the one whose pid matches this process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
            return processName;
        }
        int myPid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(decode(0, 8, 8203));
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
            while (iterator.hasNext()) {
                try {
                    ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
                    if (processInfo.pid == myPid) {
                        processName = processInfo.processName;
                        return processName;
                    }
                } catch (Exception e) {
                    // 忽略单个进程信息的异常
                }
            }
            // Returns null when no running process matches, and the cached field stays unset.
            return null;
        }
        return null;
    }

    /**
     * Overwrites both output files, writing the version file before any plugin bytes.
     */
    static void extractAssetPlugin(Context context, File pluginFile, File versionFile) throws Throwable {
        boolean copied;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        String pluginName = decode(18, 29, 3292);
        String directoryName = decode(29, 39, 7573);
        AssetManager assetManager = context.getAssets();
        try {
            PluginFiles.getPluginName();
            String[] assetNames = assetManager.list(directoryName);
            // A negative binarySearch result means the name was not found. The thrown error then
            // lists the available asset names, or a decoded placeholder when there are none.
            if (Arrays.binarySearch(assetNames, pluginName) < 0) {
                String names;
                if (assetNames != null && assetNames.length > 0) {
                    names = TextUtils.join(decode(70, 71, 2265), assetNames);
                } else {
                    names = decode(71, 79, 865);
                }
                String message = decode(79, 91, 9289) + names;
                GDTLogger.e(message);
                throw new Exception(message);
            }
            String assetPath = directoryName + File.separator + pluginName;
            // A null asset signature is written as empty, which leaves an empty second field in
            // the version file.
            String signature = Sig.ASSET_PLUGIN_SIG;
            if (signature == null) {
                signature = "";
            }
            PluginFiles.writeText(SDKStatus.getBuildInPluginVersion() + decode(39, 44, 4803) + signature, versionFile);
            if (TextUtils.isEmpty(CustomPkgConstants.getAssetPluginXorKey())) {
                // With no XOR key configured, the asset is copied byte for byte and copyStream
                // closes the asset stream. A false result, caused by a parent directory that
                // cannot be created, becomes the exception below.
                copied = PluginFiles.copyStream(assetManager.open(assetPath), pluginFile);
            } else {
                inputStream = assetManager.open(assetPath);
                outputStream = new FileOutputStream(pluginFile);
                byte[] keyBytes = CustomPkgConstants.getAssetPluginXorKey().getBytes(
                        Charset.forName(decode(44, 49, 850)));
                byte[] buffer = new byte[1024];
                int count = 0;
                int read;
                int keyIndex = 0;
                // count runs across all reads, so the 64-byte skip applies to the whole file, not
                // to each buffer. keyIndex only starts advancing at byte 64, so with a 3-byte key,
                // bytes 64, 65, 66 and 67 use key[0], key[1], key[2] and key[0].
                while ((read = inputStream.read(buffer)) > 0) {
                    for (int index = 0; index < read; index++) {
                        // 前 64 字节不做异或
                        if (count >= 64) {
                            buffer[index] = (byte) (keyBytes[keyIndex % keyBytes.length] ^ buffer[index]);
                            keyIndex++;
                        }
                        count++;
                    }
                    outputStream.write(buffer, 0, read);
                }
                copied = true;
            }
        } catch (Throwable e) {
            GDTLogger.e(decode(91, 97, 7942), e);
            throw e;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        if (!copied) {
            throw new Exception(decode(49, 70, 3586));
        }
    }

    /**
     * Swallows only IOException, unlike PluginFiles.closeQuietly, which ignores every Exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
