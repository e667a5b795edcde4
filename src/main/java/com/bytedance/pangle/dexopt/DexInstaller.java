/*
 * Optimizes the dex of one plugin version by running DexOptHelper's standalone-mode command
 * through CommandRunner. The command writes to a temporary name in the plugin's optimized
 * directory, and the result is then renamed to its final name. A companion file, whose name
 * differs only by a suffix chosen from the SDK level, is renamed alongside it. Success is decided
 * by DexOptHelper.allDexFilesExist on the final output, not by the rename calls.
 */
package com.bytedance.pangle.dexopt;

import android.os.Build;

import com.bytedance.pangle.env.PathManager;
import com.bytedance.pangle.log.ZeusLogger;

import java.io.File;

/**
 * Optimize plugin dex with a local command
 *
 */
public final class DexInstaller implements BackgroundDexOpt.Optimizer {
	@Override
	public final boolean optimize(String pluginId, int version) {
		String dexDir = PathManager.getPluginVersionDir(pluginId, version);
		String TAG = decrypt(12, 31, 2592);
		ZeusLogger.d(TAG, decrypt(0, 12, 3054).concat(String.valueOf(dexDir)));

		String optimizeDir = PathManager.getPluginOptDir(pluginId, version);
		// The temporary path is the optimized directory, a separator, a decoded prefix and
		// toTempOutputName(dexDir). The final path uses toOptimizedName instead, so the two names
		// differ and the temporary file can be moved into place.
		String tempOutput = optimizeDir + File.separator + decrypt(31, 40, 4359) + DexOptHelper.toTempOutputName(dexDir);
		String output = optimizeDir + File.separator + DexOptHelper.toOptimizedName(dexDir);

		boolean ok = false;
		if (tryDexOpt(dexDir, tempOutput)) {
			File tempFile = new File(tempOutput);
			if (tempFile.exists()) {
				// The boolean from renameTo is ignored; the outcome rests on the check of the
				// final output further down.
				tempFile.renameTo(new File(output));
			}
			String oldSuffix, newSuffix;
			// On Android O (API 26) and later a different old suffix is decoded, while both
			// branches share the same new suffix. The companion file is located by swapping that
			// suffix in the temporary name, and its destination by swapping it in the final name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				oldSuffix = decrypt(40, 45, 3430);
			} else {
				oldSuffix = decrypt(45, 49, 1730);
			}

			newSuffix = decrypt(49, 54, 4544);
			File extraFile = new File(tempOutput.replace(oldSuffix, newSuffix));
			if (extraFile.exists()) {
				extraFile.renameTo(new File(output.replace(oldSuffix, newSuffix)));
			}

			// ok is true only if the final output file exists and ElfFile.isValidElf accepts it.
			ok = DexOptHelper.allDexFilesExist(output);
			ZeusLogger.i(TAG, decrypt(54, 73, 7540).concat(String.valueOf(ok)));
			return ok;
		}
		return false;
	}

	/**
	 * run the optimize command in standalone mode
	 */
	private static boolean tryDexOpt(String dex, String target) {
		try {
			String[] diverseCommand = DexOptHelper.buildDexOptCommand(dex, target, DexOptHelper.modeStandalone);
			return CommandRunner.exec(diverseCommand);
		} catch (Exception e) {
			return false;
		}
	}

	private static short[] encrypted = {2952, 2971, 2946, 2946, 3022, 2986, 2955, 2966, 2977, 2974, 2970, 3028,
			2682, 2629, 2645, 2643, 2575, 2633, 2638, 2643, 2644, 2625, 2636, 2636, 2687, 2640, 2625, 2638, 2631,
			2636, 2629, 4452, 4456, 4458, 4471, 4417, 4466, 4459, 4459, 4478, 3400, 3337, 3330, 3331, 3358, 1772,
			1702, 1703, 1722, 4590, 4534, 4516, 4517, 4536, 7442, 7425, 7448, 7448, 7508, 7472, 7441, 7436, 7483,
			7428, 7424, 7508, 7430, 7441, 7431, 7425, 7448, 7424, 7502};

	private static String decrypt(int start, int end, int key) {
		char[] chars = new char[end - start];
		for (int i = 0; i < end - start; i++) {
			chars[i] = (char) (encrypted[i + start] ^ key);
		}
		return new String(chars);
	}
}
