/*
 * Shared helpers for plugin dex optimization: building the argument list of a local optimize
 * command, naming optimized and temporary outputs, and checking that outputs exist. The command
 * builder fetches a runtime value through reflection in getReflectedValue, adds options that
 * depend on the SDK level and the mode, and ends with the source and output arguments for
 * CommandRunner to run. The naming methods choose a different target suffix on Android O and
 * later. Every literal string is decoded from one XOR table on each call.
 */
package com.bytedance.pangle.dexopt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bytedance.pangle.util.CompatUtils;
import com.bytedance.pangle.util.MethodUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DexOptHelper {
	
	/**
	 * buildDexOptCommand compares the mode against these two values; any other value adds no mode
	 * option. The fields are public and not final, so assigning them elsewhere changes which
	 * branch matches.
	 */
	public static int modeDexOpt = 1;
	public static int modeStandalone = 2;

	public static SharedPreferences getPreferences(Context context) {
		// Going through the application context keeps the preferences independent of whichever
		// component is passed in.
		return context.getApplicationContext().getSharedPreferences(decrypt(0, 15, 1193), Context.MODE_PRIVATE);
	}

	static String[] buildDexOptCommand(String src, String optimized, int mode) {
		List<String> command = new ArrayList<String>();
		// Argument order: the program, then on Android N and later an option, a value, the same
		// option again and one more value, then the prefixed runtime value, a mode option, the
		// source and the output.
		command.add(decrypt(81, 88, 8636));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String option = decrypt(88, 101, 2829);
			command.add(option);
			command.add(decrypt(101, 111, 7055));
			command.add(option);
			command.add(decrypt(111, 112, 7127));
		}

		// When reflection fails getReflectedValue returns null, and string concatenation then
		// appends the text "null".
		command.add(decrypt(112, 130, 7088) + getReflectedValue());

		if (mode == modeDexOpt) {
			// In dex-opt mode, CompatUtils.isCompatMode chooses between two different options.
			if (CompatUtils.isCompatMode()) {
				command.add(decrypt(130, 155, 652));
			} else {
				command.add(decrypt(155, 187, 4166));
			}
		} else if (mode == modeStandalone) {
			command.add(decrypt(187, 210, 5462));
		}

		command.add(decrypt(210, 221, 783) + src);

		command.add(decrypt(221, 232, 2643) + optimized);
		return command.toArray(new String[command.size()]);
	}

    /**
     * Loads a class by its decoded name and calls a no-argument static method on it through
     * MethodUtils, casting the result to String. Any failure prints the stack trace and returns
     * null.
     */
    public static String getReflectedValue() {
		String result = null;
		try {
			Class<?> clazz = Class.forName(decrypt(15, 38, 3114));
			result = (String) MethodUtils.invokeStaticMethod(clazz, decrypt(38, 62, 382));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String toOptimizedName(String name) {
        // If the separator is absent, lastIndexOf returns -1, and adding 1 makes the start 0, so
        // the whole name is kept.
        String fileName = name.substring(name.lastIndexOf(decrypt(62, 63, 4798)) + 1);
        // If this character does not occur in the file name, lastIndexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException.
        String suffix = fileName.substring(fileName.lastIndexOf(decrypt(63, 64, 5395)));
		String defaultSuffix = decrypt(64, 68, 4636);
		String targetSuffix = defaultSuffix;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			targetSuffix = decrypt(68, 73, 8863);
		}

		// There are three outcomes. If the suffix equals the default, the name is unchanged. If it
		// is one of the two recognised suffixes, it is replaced by the target (replace swaps every
		// occurrence of that text). Otherwise the target suffix is appended.
		if (!defaultSuffix.equals(suffix)) {
			if (decrypt(73, 77, 8146).equals(suffix) || decrypt(77, 81, 6483).equals(suffix)) {
				fileName = fileName.replace(suffix, targetSuffix);
			} else {
				fileName = fileName + targetSuffix;
			}
		}
		return fileName;
	}

	public static String toTempOutputName(String name) {
        // The suffix is taken from the full path, without first stripping the directory as
        // toOptimizedName does.
        String suffix = name.substring(name.lastIndexOf(decrypt(232, 233, 7661)));
		String result = name;
		String defaultSuffix = decrypt(233, 237, 7531);
		String targetSuffix = defaultSuffix;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			targetSuffix = decrypt(237, 242, 1316);
		}

		// Results by case: a default suffix returns that suffix alone, a recognised suffix returns
		// the target suffix alone, and any other suffix returns the whole input with the target
		// appended.
		if (defaultSuffix.equals(suffix)) {
			return suffix;
		}
		if (decrypt(242, 246, 5953).equals(suffix) || decrypt(246, 250, 6879).equals(suffix)) {
			result = targetSuffix;
		} else {
			result = result + targetSuffix;
		}
		return result;
	}

	public static boolean runDexOpt(String src, String optimized) {
		return CommandRunner.exec(buildDexOptCommand(src, optimized, modeDexOpt));
	}

	/**
	 * only the first path is checked
	 */
	public static boolean allDexFilesExist(String... files) {
		for (int i = 0; i <= 0; i++) {
			String dexFile = files[0];
			File file = new File(dexFile);
			if (!file.exists())
				return false;
            if (!ElfFile.isValidElf(file)) {
                return false;
            }
		}
		return true;
	}

	/**
	 * Maps each input to optimizedRoot plus toOptimizedName(path) and returns false at the first
	 * missing file. With no paths it returns true.
	 */
	public static boolean allOutputsExist(String optimizedRoot, String... dexFilePaths) {
		for (String dexFilePath : dexFilePaths) {
			String optimizedPath = optimizedRoot + File.separator + toOptimizedName(dexFilePath);
            if (!new File(optimizedPath).exists()) {
				return false;
			}
		}
		return true;
	}

	private static short[] encrypted = {1241, 1221, 1244, 1230, 1216, 1223, 1270, 1222, 1224, 1245, 1270, 1216,
			1223, 1231, 1222, 3150, 3147, 3142, 3164, 3139, 3141, 3076, 3161, 3155, 3161, 3166, 3151, 3143, 3076,
			3196, 3175, 3192, 3167, 3140, 3166, 3139, 3143, 3151, 281, 283, 266, 317, 267, 268, 268, 283, 272, 266,
			311, 272, 269, 266, 268, 267, 285, 266, 279, 273, 272, 301, 283, 266, 4753, 5437, 4658, 4728, 4729,
			4708, 8881, 8944, 8955, 8954, 8935, 8188, 8104, 8123, 8098, 6525, 6450, 6435, 6456, 8664, 8665, 8644,
			8590, 8659, 8669, 8648, 2848, 2848, 2943, 2936, 2915, 2937, 2916, 2912, 2920, 2848, 2924, 2943, 2922,
			7074, 7148, 7139, 7150, 7164, 7164, 7167, 7150, 7163, 7143, 7153, 7069, 7069, 7129, 7134, 7107, 7108,
			7106, 7109, 7123, 7108, 7129, 7135, 7134, 7069, 7107, 7125, 7108, 7053, 673, 673, 751, 739, 737, 764,
			741, 736, 745, 766, 673, 746, 741, 736, 760, 745, 766, 689, 765, 761, 741, 751, 743, 745, 738, 4203,
			4203, 4133, 4137, 4139, 4150, 4143, 4138, 4131, 4148, 4203, 4128, 4143, 4138, 4146, 4131, 4148, 4219,
			4143, 4136, 4146, 4131, 4148, 4150, 4148, 4131, 4146, 4203, 4137, 4136, 4138, 4159, 5499, 5499, 5429,
			5433, 5435, 5414, 5439, 5434, 5427, 5412, 5499, 5424, 5439, 5434, 5410, 5427, 5412, 5483, 5413, 5414,
			5427, 5427, 5426, 802, 802, 875, 874, 887, 802, 873, 870, 867, 874, 818, 2686, 2686, 2620, 2610, 2599,
			2686, 2613, 2618, 2623, 2614, 2670, 7619, 7493, 7439, 7438, 7443, 1290, 1355, 1344, 1345, 1372, 5999,
			5947, 5928, 5937, 6897, 6846, 6831, 6836};

	/**
	 * Same XOR scheme as the other classes: each short in encrypted[from, to) is XORed with key
	 * and narrowed to char.
	 */
	private static String decrypt(int from, int to, int key) {
		char[] chars = new char[to - from];
		for (int i = 0; i < to - from; i++) {
			chars[i] = (char) (encrypted[i + from] ^ key);
		}
		return new String(chars);
	}
}
