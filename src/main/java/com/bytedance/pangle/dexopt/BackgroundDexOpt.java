/*
 * Drains the queue of plugins waiting for ahead-of-time code optimization, as a background job.
 * scheduleDexOpt checks a config switch and platform support, then runs only in the main process.
 * It hands runPendingOptimizations to a worker thread after a configured delay. Each pending entry
 * maps a plugin id to a version. Every entry goes to the first supported Optimizer and is removed
 * from the store only when that Optimizer reports success.
 */
package com.bytedance.pangle.dexopt;

import android.os.SystemClock;

import com.bytedance.pangle.GlobalParam;
import com.bytedance.pangle.Zeus;
import com.bytedance.pangle.env.ProcessUtils;
import com.bytedance.pangle.env.ThreadHelper;
import com.bytedance.pangle.log.ZeusLogger;
import com.bytedance.pangle.util.CompatUtils;
import com.bytedance.pangle.util.OptResultRecorder;

import java.util.Map;

public final class BackgroundDexOpt {
    /**
     * Character table shared by every decode call in this class; each call reads a fixed slice of
     * it, so inserting or removing entries shifts every later slice.
     */
    private static short[] encodedStrings = {2486, 2441, 2457, 2463, 2499, 2432, 2435, 2445, 2440, 2483, 2460, 2445, 2434, 2443,
            2432, 2441, 7516, 7503, 7510, 7510, 7550, 7519, 7490, 7432, 7509, 7515, 7502, 7450, 7497, 7502, 7515, 7496,
            7502, 7424, 2338, 2333, 2317, 2315, 2391, 2324, 2327, 2329, 2332, 2343, 2312, 2329, 2326, 2335, 2324, 2333,
            7742, 7725, 7732, 7732, 7708, 7741, 7712, 7786, 7735, 7737, 7724, 7800, 7723, 7725, 7739, 7739, 7741, 7723,
            7723, 7778, 7992, 7943, 7959, 7953, 8013, 7950, 7949, 7939, 7942, 7997, 7954, 7939, 7948, 7941, 7950, 7943,
            153, 138, 147, 147, 187, 154, 135, 205, 144, 158, 139, 223, 146, 158, 141, 148, 187, 154, 135, 176, 143,
            139, 172, 139, 158, 139, 154, 197, 4317, 4322, 4338, 4340, 4264, 4331, 4328, 4326, 4323, 4312, 4343, 4326,
            4329, 4320, 4331, 4322, 5434, 5417, 5424, 5424, 5400, 5433, 5412, 5486, 5427, 5437, 5416, 5500, 5434, 5437,
            5429, 5424, 5433, 5432, 5478};

    // 定义一个接口，返回值代表是否优化成功
    interface Optimizer {
        /**
         * Returning true makes runPendingOptimizations drop the pending entry and record success;
         * false leaves the entry stored so a later run tries it again.
         */
        boolean optimize(String pluginId, int version);
    }

    // 在已支持并且未设置不进行bg dex2oat時，执行
    public static void scheduleDexOpt() {
        // Skips scheduling when the background switch is closed or when none of the three
        // optimization mechanisms is supported on this device.
        if (!GlobalParam.getInstance().isCloseBgDex2oat() && (CompatUtils.isDexInstallSupported() || CompatUtils.isPackageManagerOptSupported() || CompatUtils.isDexLoadCheckSupported())) {
            if (!ProcessUtils.isMainProcess(Zeus.getAppApplication())) {
                // dex2oat only runs in the main process
                return;
            }
            ThreadHelper.execute(new Runnable() {

                @Override
                public final void run() {
                    // The delay blocks only the worker thread, so the caller of scheduleDexOpt
                    // returns at once.
                    SystemClock.sleep(GlobalParam.getInstance().getDexOptDelayTime());
                    runPendingOptimizations();
                }
            });
        }
    }

    /**
     * Synchronized so two runs never work on the same stored entries at once; a second caller
     * waits, then rereads the store and sees only what the first left behind.
     */
    public static synchronized void runPendingOptimizations() {
        // 遍历所有已存储的优化项，当前进行优化，当优化后，从存储移除
        Map<String, ?> all = DexOptHelper.getPreferences(Zeus.getAppApplication()).getAll();
        // With no stored entries nothing is logged or optimized.
        if (all.size() > 0) {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                ZeusLogger.i(decode(0, 16, 2540), decode(16, 34, 7482) + entry.getKey());
                // The Optimizer is picked again for each entry, in a fixed priority:
                // package-manager install first, then dex install, then dex load check, else a
                // no-op that always fails.
                Optimizer optimizer = CompatUtils.isPackageManagerOptSupported()
                        ? (Optimizer) new PackageManagerInstaller()
                        :  CompatUtils.isDexInstallSupported() ? new DexInstaller() :CompatUtils.isDexLoadCheckSupported() ? new DexLoadChecker() : new Optimizer() {

                            @Override
                            public boolean optimize(String pluginId, int version) {
                                return false;
                            }
                        };
                // Stored values must be Integer versions; any other value type makes the cast
                // throw ClassCastException and stops the loop.
                if (optimizer.optimize(entry.getKey(), (int) entry.getValue())) {
                    // Removal happens only on success, so failed plugins stay queued for the next
                    // scheduled run.
                    DexOptHelper.getPreferences(Zeus.getAppApplication()).edit().remove(entry.getKey()).apply();
                    ZeusLogger.i(decode(34, 50, 2424), decode(50, 70, 7768) + entry.getKey());
                    OptResultRecorder.getInstance().recordResult(entry.getKey(), ((Integer) entry.getValue()).intValue(), true);
                    ZeusLogger.i(decode(70, 86, 8034), decode(86, 114, 255) + entry.getKey());
                } else {
                    ZeusLogger.i(decode(114, 130, 4231), decode(130, 149, 5468) + entry.getKey());
                }
            }
        }
    }

    // Decodes an XOR-masked string from the table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }
}
