/*
 * Holds a candidate plugin file and its version file, and accepts the pair only if the version
 * file parses and its signature verifies against the plugin's bytes. loadInfo must be called
 * first. getSignature and getVersion keep their defaults of null and 0 until it succeeds, while
 * getContent returns the text that was read even when verification fails. matchesFiles then brings
 * both files to the cache paths.
 */
package com.qq.ads.comm.managers.plugin;

import android.text.TextUtils;

import com.qq.e.comm.util.GDTLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class PluginInfo {

	public PluginInfo(File pluginFile, File versionFile) {
		this.pluginFile = pluginFile;
		this.versionFile = versionFile;
	}

	/**
	 * Returns true only if both files exist, the version text is non-empty and splits into exactly
	 * two fields, and SignatureVerifier accepts the signature for the plugin file. Any exception
	 * turns the result into false.
	 */
	boolean loadInfo() {
		boolean ret = false;

		try {

			ret = versionFile.exists() && pluginFile.exists();
			if (ret) {
				content = readFileContent(versionFile);

				ret = !TextUtils.isEmpty(content);
				if (ret) {
					// split treats its argument as a regular expression. Field 0 is the version
					// and field 1 the signature, so content "X<sep>Y" yields version X and
					// signature Y.
					String[] array = content.split(decode(39, 44, 8930));
					ret = array.length == 2;
					if (ret) {

						String sig = array[1];
						String version = array[0];

						int dbVer = 0;
						try {
							// A non-numeric version falls back to 0 and does not fail the load.
							dbVer = Integer.parseInt(version);
						} catch (Throwable e) {
						}

						ret = SignatureVerifier.Holder.INSTANCE.verifyFile(sig, pluginFile);
						if (ret) {

							signature = sig;
							this.version = dbVer;

						}
					}
				}
			}
		} catch (Throwable e) {
			ret = false;
			GDTLogger.d(decode(44, 75, 3084));
		}
		return ret;
	}

	private static short[] encoded = {538, 551, 572, 570, 559, 555, 566, 560, 561, 639, 552, 567, 566, 563, 570,
			639, 572, 563, 560, 556, 570, 639, 573, 554, 569, 569, 570, 557, 557, 570, 574, 571, 570, 557, 9318,
			9319, 9333, 9246, 9227, 8897, 8897, 8897, 8897, 8897, 3145, 3188, 3183, 3177, 3196, 3192, 3173, 3171,
			3170, 3116, 3195, 3172, 3173, 3168, 3177, 3116, 3183, 3172, 3177, 3183, 3175, 3173, 3170, 3179, 3116, 
			3196, 3168, 3193, 3179, 3173, 3170};

	private static String decode(int start, int end, int key) {
		char[] chars = new char[(end - start)];
		for (int index = 0; index < end - start; index++) {
			chars[index] = (char) (encoded[start + index] ^ key);
		}
		return new String(chars);
	}

	private String readFileContent(File file) throws IOException {
		if (file == null || !file.exists()) {
			return null;
		}
		BufferedReader reader = null;
		try {
			InputStreamReader streamReader = new InputStreamReader(new FileInputStream(file), decode(34, 39, 9267));
			reader = new BufferedReader(streamReader);

			StringBuilder builder = new StringBuilder();

			// Lines are joined with the line breaks dropped, so a trailing newline in the version
			// file never reaches the signature field.
			for (String tmp = null; (tmp = reader.readLine()) != null;) {
				builder.append(tmp);
			}

			return builder.toString();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					GDTLogger.d(decode(0, 34, 607));
				}
			}
		}
	}

	/**
	 * Each file counts as in place if it already is the cache path or is moved there. Because &&
	 * short-circuits, the version file is left where it was if the plugin move fails.
	 */
	boolean matchesFiles(File cachePlugin, File cacheVersion) {
		return (cachePlugin.equals(pluginFile) || PluginFiles.moveFile(pluginFile, cachePlugin))
				&& (cacheVersion.equals(versionFile) || PluginFiles.moveFile(versionFile, cacheVersion));
	}

	final private File pluginFile;
	final private File versionFile;

	private String content;
	private String signature;
	private int version;

	String getSignature() {
		return signature;
	}

	int getVersion() {
		return version;
	}

	public String getContent() {
		return content;
	}

}
