/*
 * Checks that every dex of a plugin version can be loaded through DexFile.loadDex, with each one
 * written to the plugin's optimized directory. The path list from DexFileUtils.getDexPaths is
 * split on a one-character separator, and the loop stops at the first dex that fails. The elapsed
 * time and the result are logged at the end.
 */
package com.bytedance.pangle.dexopt;

import com.bytedance.pangle.env.PathManager;
import com.bytedance.pangle.log.ZeusLogger;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;

/**
 * check if all dex of plugin can be loaded.
 *
 */
public final class DexLoadChecker implements BackgroundDexOpt.Optimizer {

	/**
	 * @return true if every dex loaded, false if any dex failed to load
	 */
	@Override
	public final boolean optimize(String pluginId, int version) {
		String dex = DexFileUtils.getDexPaths(pluginId, version);
		String optimizedDir = PathManager.getPluginOptDir(pluginId, version);

		// String.split treats this one-character separator as a regular expression.
		String[] dexArr = dex.split(decrypt(0, 1, 8758));

		String checkStart = decrypt(1, 19, 425) + dex;
		String TAG = decrypt(19, 38, 8738);
		ZeusLogger.i(TAG, checkStart);
		long start = System.currentTimeMillis();
		// If the split yields no elements the loop never runs, so false is returned.
		boolean res = false;
		for (String dexPath : dexArr) {
			String prefix = optimizedDir + File.separator;
			// Each output name comes from toOptimizedName, so a dex whose suffix is one of the
			// recognised ones gets that suffix replaced in its output name.
			String optimizedPath = prefix + DexOptHelper.toOptimizedName(dexPath);
			boolean success = tryLoadDex(dexPath, optimizedPath);
			if (!success) {
				// Later dex files are not tried once one fails, and the method returns false.
				res = false;
				break;
			}
			ZeusLogger.i(TAG, decrypt(38, 61, 9276));
			res = true;
		}
		ZeusLogger.d(decrypt(82, 98, 775), decrypt(61, 74, 3613) + (System.currentTimeMillis() - start) + decrypt(74, 82, 211) + res);
		return res;
	}

	private static boolean tryLoadDex(String dexPath, String optimizedPath) {
		try {
			// The flags argument is 0. Only IOException is turned into false; any other exception
			// from loadDex reaches the caller of optimize.
			DexFile.loadDex(dexPath, optimizedPath, 0);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static short[] encrypted = {8716, 463, 476, 453, 453, 393, 493, 460, 465, 486, 473, 477, 393, 474, 477,
			456, 475, 477, 403, 8824, 8775, 8791, 8785, 8717, 8779, 8780, 8785, 8790, 8771, 8782, 8782, 8829, 8786,
			8771, 8780, 8773, 8782, 8775, 9306, 9289, 9296, 9296, 9244, 9336, 9305, 9284, 9331, 9292, 9288, 9244,
			9294, 9305, 9295, 9289, 9296, 9288, 9222, 9288, 9294, 9289, 9305, 3710, 3698, 3696, 3693, 3700, 3697,
			3704, 3645, 3710, 3698, 3694, 3689, 3623, 243, 161, 182, 160, 166, 191, 167, 233, 861, 866, 882, 884,
			808, 875, 872, 870, 867, 856, 887, 870, 873, 864, 875, 866};

	private static String decrypt(int from, int to, int key) {
		char[] chars = new char[to - from];
		for (int i = 0; i < to - from; i++) {
			chars[i] = (char) (encrypted[i + from] ^ key);
		}
		return new String(chars);
	}
}
