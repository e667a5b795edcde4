/*
 * Runs an external command through Runtime.exec and returns true only when the process exits with
 * code zero. Before waiting, both output streams of the child are handed to background readers
 * through ThreadHelper, so reading overlaps the blocking waitFor call. Each reader logs every line
 * at debug level and closes its reader when the stream ends or fails. Log strings are rebuilt at
 * run time by XOR from short tables: one table for the outer class and one inside each reader.
 */
package com.bytedance.pangle.dexopt;

import com.bytedance.pangle.env.ThreadHelper;
import com.bytedance.pangle.log.ZeusLogger;
import com.bytedance.pangle.util.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class CommandRunner {
	/**
	 * run command, 异步读取stdout/stderr
	 */
	public static boolean exec(String[] cmd) {
		// Returning early here keeps an empty array away from Runtime.exec, which throws
		// IndexOutOfBoundsException on an empty command.
		if (cmd.length <= 0)
			return false;

		try {
			Process process = Runtime.getRuntime().exec(cmd);

			InputStream error = process.getErrorStream();
			InputStream output = process.getInputStream();

			drainStream(error);
			drainStream(output);

			// A non-zero exit code is reported through errReport, with the command shown by
			// Arrays.toString, and the method returns false.
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				ZeusLogger.errReport(decrypt(0, 19, 7250), decrypt(19, 41, 2702) + Arrays.toString(cmd));
				return false;
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return false;
	}

	/*
	 * 异步读取 stderr/stdout，若不读取，输出缓冲区写满后 waitFor() 会一直阻塞
	 */
	private static void drainStream(final InputStream stream) {
		ThreadHelper.execute(new Runnable() {
			// The table holds three segments, 0 to 19, 19 to 35 and 35 to 71, and each segment is
			// decoded with its own key.
			private final short[] encrypted = {-24790, -24811, -24827, -24829, -24737, -24807, -24802, -24829,
					-24828, -24815, -24804, -24804, -24785, -24832, -24815, -24802, -24809, -24804, -24811, -24060,
					-24039, -24060, -24062, -23999, -24062, -24052, -24059, -23999, -24056, -24049, -24057, -24050,
					-23999, -23973, -23999, -20403, -20400, -20403, -20405, -20373, -20411, -20404, -20472, -20405,
					-20409, -20410, -20389, -20387, -20411, -20403, -20383, -20410, -20392, -20387, -20388, -20357,
					-20388, -20390, -20403, -20407, -20411, -20472, -20402, -20407, -20415, -20412, -20403, -20404,
					-20472, -20462, -20472};

			@Override
			public final void run() {
				String TAG = decrypt(0, 19, -24720);
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				try {
					// The loop ends when readLine returns null, which happens once the process
					// closes its side of the stream. Each line is logged with a decoded prefix.
					for (String line; (line = reader.readLine()) != null; ) {
						ZeusLogger.d(TAG, decrypt(19, 35, -23967).concat(String.valueOf(line)));
					}
				} catch (IOException e) {
					ZeusLogger.errReport(TAG, decrypt(35, 71, -20440).concat(String.valueOf(e)));
				} finally {
					// This runs after both a normal end and a read failure, so the reader is
					// released on either path.
					IoUtils.closeQuietly(reader);
				}
			}

			private String decrypt(int from, int to, int key) {
				char[] chars = new char[to - from];
				for (int i = 0; i < to - from; i++) {
					chars[i] = (char) (encrypted[i + from] ^ key);
				}
				return new String(chars);
			}
		});
	}

	private static short[] encrypted = {7176, 7223, 7207, 7201, 7293, 7227, 7228, 7201, 7206, 7219, 7230, 7230,
			7181, 7202, 7219, 7228, 7221, 7230, 7223, 2795, 2806, 2795, 2797, 2734, 2794, 2795, 2806, 2748, 2785,
			2799, 2810, 2734, 2792, 2799, 2791, 2786, 2795, 2794, 2734, 2740, 2734};

	/**
	 * Builds a string of length to minus from by XORing each short in encrypted[from, to) with key
	 * and narrowing it to char. For example, decrypt(0, 19, 7250) uses the first 19 entries. The
	 * call throws unless 0 <= from <= to <= encrypted.length.
	 */
	private static String decrypt(int from, int to, int key) {
		char[] chars = new char[to - from];
		for (int i = 0; i < to - from; i++) {
			chars[i] = (char) (encrypted[i + from] ^ key);
		}
		return new String(chars);
	}
}
