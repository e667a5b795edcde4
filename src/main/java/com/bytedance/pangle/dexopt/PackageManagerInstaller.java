/*
 * Asks the system package manager service to compile a plugin version, reaching the service
 * through the binder of a private field read from the app's PackageManager. The binder and the
 * interface are cached in volatile statics. The plugin file is copied to a dex path and, on
 * Android Q or R only, passed to a reflected interface method using that release's argument
 * shapes. A shell-style command is then sent over a raw binder transaction, up to three times,
 * until the expected output passes DexOptHelper.allDexFilesExist. Afterwards files are copied, the
 * dex copy is deleted and a second command is sent.
 */
package com.bytedance.pangle.dexopt;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.bytedance.pangle.Zeus;
import com.bytedance.pangle.env.PathManager;
import com.bytedance.pangle.util.FieldUtils;
import com.bytedance.pangle.util.FileUtils;
import com.bytedance.pangle.util.IoUtils;
import com.bytedance.pangle.util.MethodUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PackageManagerInstaller implements BackgroundDexOpt.Optimizer {
	
	public interface Listener {
	}

	private static void sendToPackageManager(String[] autoDexopt) {
		// Both parcels come from the pool and are recycled in the finally block on every path.
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		// Write order: three file descriptors (this process's standard streams), the argument
		// array, a null binder and a ResultReceiver. Parcels are read back in order, so the
		// receiving side must expect this exact layout.
		data.writeFileDescriptor(FileDescriptor.in);
		data.writeFileDescriptor(FileDescriptor.out);
		data.writeFileDescriptor(FileDescriptor.err);

		data.writeStringArray(autoDexopt);
		data.writeStrongBinder(null);
		final ResultHandler resultReceiver = new ResultHandler();
		resultReceiver.writeToParcel(data, 0);

		try {
			// binder shell command transaction code ('_CMD')
			serviceBinder.transact(1598246212, data, reply, 0);

			// readException rethrows an exception recorded in the reply. That, a transact failure
			// and a null serviceBinder are all swallowed, so callers check for the output file
			// instead of relying on this method.
			reply.readException();
		} catch (Exception e) {
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * The field is made accessible only if needed, but it is set back to inaccessible afterwards
	 * regardless of its starting state. Any failure returns null.
	 */
	private static Object getFieldValue(Field field, Object target) {
		try {
			boolean accessible = field.isAccessible();
			if (!accessible) {
				field.setAccessible(true);
			}
			Object result = field.get(target);
			field.setAccessible(false);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Exceptions become null, so a method that is missing on a given SDK fails silently.
	 */
	private static Object invokeMethod(Object target, String name, Object[] args, Class<?>[] types) {
		try {
			return MethodUtils.invokeMethod(target, name, args, types);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * With a null Handler, results are not posted to any looper, and the override only calls
	 * super, so received results are not used.
	 */
	static final class ResultHandler extends ResultReceiver {
		private Listener listener = null;

		public ResultHandler() {
			super(null);
		}

		@Override
		protected final void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
		}
	}

	private static volatile IBinder serviceBinder;

	private static volatile Object pmInterface;

	@Override
	public final boolean optimize(String pluginId, int pluginVersion) {
		// The lookup repeats on each call until a binder is cached. pmInterface may still be
		// assigned a value that is not an IInterface.
		if (serviceBinder == null) {
			PackageManager pm = Zeus.getAppApplication().getPackageManager();
			Field pmField = pm == null ? null : FieldUtils.getField(pm.getClass(), decrypt(0, 3, 8995));
			if (pmField != null) {
				pmInterface = getFieldValue(pmField, pm);
				if (pmInterface instanceof IInterface) {
					IBinder binder = ((IInterface) pmInterface).asBinder();
					if (binder != null) {
						serviceBinder = binder;
					}
				}
			}
		}

		// A null pluginId skips the copy and the reflected call, but the paths below are still
		// built from it.
		if (pluginId != null) {
			String pluginPath = PathManager.getPluginVersionDir(pluginId, pluginVersion);
			String dexPath = PathManager.getPluginDexDir(pluginId, pluginVersion);
			try {
				// A failed copy is ignored, and later steps use whatever exists at dexPath.
				FileUtils.copyFile(pluginPath, dexPath);
			} catch (Exception e) {
				// IGNORED
			}

			String packageName = Zeus.getAppApplication().getPackageName();
			String runtimeValue = DexOptHelper.getReflectedValue();
			// Only API 30 (R) and API 29 (Q) get the reflected call, and the method name is the
			// same on both. R passes the package name, a one-entry map from dexPath to a decoded
			// value, and the runtime value. Q passes the package name, a one-element list of a
			// decoded string, a one-element list of dexPath and the runtime value.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
				String method = decrypt(3, 16, 110);
				// All four values must be non-null; runtimeValue is null when getReflectedValue's
				// reflection fails.
				if (pmInterface != null && packageName != null && dexPath != null && runtimeValue != null) {
					Map<String, String> sharedLibraries = Collections.singletonMap(dexPath, decrypt(16, 21, 741));
					Object[] args = new Object[]{packageName, sharedLibraries, runtimeValue};
					Class<?>[] parameterTypes = new Class[]{String.class, Map.class, String.class};
					invokeMethod(pmInterface, method, args, parameterTypes);
				}
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
				String method = decrypt(3, 16, 110);
				if (pmInterface != null && packageName != null && dexPath != null && runtimeValue != null) {
					List<String> libs = Collections.singletonList(decrypt(21, 49, 6460));
					List<String> sharedLibs = Collections.singletonList(dexPath);
					final Object[] newArgs = new Object[]{packageName, libs, sharedLibs, runtimeValue};
					final Class<?>[] newSig = new Class<?>[]{String.class, List.class, List.class, String.class};
					invokeMethod(pmInterface, method, newArgs, newSig);
				}
			}
		}

		final String dexPath = PathManager.getPluginDexDir(pluginId, pluginVersion);
		// The expected result is the plugin's oat directory plus toOptimizedName(dexPath).
		String invokeResultPath = PathManager.getPluginOatDir(pluginId, pluginVersion) + File.separator + DexOptHelper.toOptimizedName(dexPath);

		boolean optimized = false;
		// The count runs 1, 2 and 3. If the third attempt finds no valid output, the count becomes
		// 4 and the loop exits with optimized still false.
		int invokeCount = 1;
		invoke:
		while (invokeCount <= 3) {
			sendToPackageManager(
					new String[] { //
							decrypt(49, 56, 5891),
							decrypt(56, 58, 3976),
							decrypt(58, 63, 1627),
							decrypt(63, 65, 7441),
							decrypt(65, 80, 7688),
							Zeus.getAppApplication().getPackageName()
					});
			if (DexOptHelper.allDexFilesExist(invokeResultPath)) {
				optimized = true;
				break invoke;
			}
			invokeCount++;
		}

		// Cleanup runs whether or not optimization succeeded.
		if (pluginId != null) {
			String nativeLibDir =  PathManager.getPluginNativeDir(pluginId, pluginVersion);
			String odexDir = PathManager.getPluginOdexDir(pluginId, pluginVersion);
			try {
				IoUtils.copy(odexDir, nativeLibDir);
			} catch (Exception e) {
				// IGNORED
			}

			String dexDir = PathManager.getPluginDexDir(pluginId, pluginVersion);
			try {
				File dex = new File(dexDir);
				if (dex.exists()) {
					// The boolean from delete is ignored; File.delete also fails on a non-empty
					// directory without throwing.
					dex.delete();
				}
			} catch (Exception e) {
				//IGNORED
			}
			// This second command is sent once, and its outcome does not affect the returned
			// value.
			sendToPackageManager(
					new String[] { //
							decrypt(80, 109, 6329),
							Zeus.getAppApplication().getPackageName()
					});
		}
		return optimized;
	}

	private static short[] encrypted = {9038, 9075, 9070, 0, 1, 26, 7, 8, 23, 42, 11, 22, 34, 1, 15, 10, 693, 678,
			681, 702, 696, 6488, 6493, 6480, 6474, 6485, 6487, 6418, 6479, 6469, 6479, 6472, 6489, 6481, 6418,
			6520, 6489, 6468, 6527, 6480, 6493, 6479, 6479, 6512, 6483, 6493, 6488, 6489, 6478, 5984, 5996, 5998,
			6003, 5994, 5999, 5990, 4005, 4069, 1576, 1579, 1598, 1598, 1599, 7484, 7543, 7717, 7717, 7803, 7789,
			7787, 7783, 7782, 7788, 7785, 7802, 7793, 7717, 7788, 7789, 7792, 6347, 6364, 6362, 6358, 6359, 6362,
			6352, 6357, 6364, 6292, 6346, 6364, 6362, 6358, 6359, 6365, 6360, 6347, 6336, 6292, 6365, 6364, 6337,
			6292, 6367, 6352, 6357, 6364, 6346};

	/**
	 * Decodes encrypted[start, end) by XORing each entry with key, as in the sibling classes.
	 */
	private static String decrypt(int start, int end, int key) {
		char[] chars = new char[end - start];
		for (int i = 0; i < end - start; i++) {
			chars[i] = (char) (encrypted[i + start] ^ key);
		}
		return new String(chars);
	}
}
