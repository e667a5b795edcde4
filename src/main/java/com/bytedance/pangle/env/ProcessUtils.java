/*
 * Finds the current process name and classifies it against the package name. getProcessName tries,
 * in order, the cached value, then Application.getProcessName on API 28 and later, then a
 * reflective static call on a class named by a decoded constant, and finally reading a per-pid
 * file. Only a thrown exception moves it on to the next step. A non-empty result is cached in a
 * static field, and isMainProcess and extractProcessSuffix both work from that string.
 */
package com.bytedance.pangle.env;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.pangle.log.ZeusLogger;
import com.bytedance.pangle.util.MethodUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProcessUtils {
    /**
     * Cache for getProcessName. A null or empty value makes the lookup run again on the next call.
     */
    private static String processName;
    private static short[] encoded = {5015, 5016, 5010, 4996, 5017, 5023, 5010, 5080, 5015, 4998, 4998, 5080, 5047, 5013,
            4994, 5023, 4992, 5023, 4994, 5007, 5026, 5022, 4996, 5011, 5015, 5010, 2605, 2619, 2620, 2620, 2603, 2592,
            2618, 2590, 2620, 2593, 2605, 2603, 2621, 2621, 2560, 2607, 2595, 2603, 7873, 3175, 3179, 3171, 3172, 3454,
            2178, 2269, 2271, 2242, 2254, 2178, 4818, 4766, 4752, 4761, 4753, 4756, 4755, 4760, 221, 199, 219, 153, 140,
            140, 129, 141, 153, 133, 5781, 5815, 5802, 5798, 5792, 5814, 5814, 9424, 9426, 9411, 9367, 9415, 9413, 9432,
            9428, 9426, 9412, 9412, 9465, 9430, 9434, 9426, 9367, 9354, 9367};
    private static List<String> pendingKeys = new CopyOnWriteArrayList<>();

    private static String readProcessCmdline() {
        BufferedReader processReader = null;
        String processName;
        try {
            // The file path is built from a decoded prefix, the current pid and a decoded suffix.
            // The bytes are decoded using a charset named by a decoded constant.
            processReader = new BufferedReader(new InputStreamReader(new FileInputStream(decode(50, 56, 2221) + android.os.Process.myPid() + decode(56, 64, 4861)), decode(64, 74, 180)));
            int c;
            StringBuilder processNameBuffer = new StringBuilder();
            // Reading stops at the first char with value 0 as well as at end of stream (-1), so
            // only the text before the first NUL is kept.
            while ((c = processReader.read()) > 0) {
                processNameBuffer.append((char) c);
            }
            if (ZeusLogger.isDebug()) {
                ZeusLogger.d(decode(74, 81, 5829), decode(81, 99, 9399) + processNameBuffer.toString());
            }
            processName = processNameBuffer.toString();
        } catch (Throwable throwable) {
            if (processReader != null) {
                try {
                    processReader.close();
                } catch (Exception e) {
                }
            }
            return null;
        }
        try {
            processReader.close();
        } catch (Exception e) {
        }
        return processName;
    }

    public static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                String name = Application.getProcessName();
                if (!TextUtils.isEmpty(name)) {
                    processName = name;
                }
                // On this branch the method returns even when the system gives an empty name. The
                // reflective and file lookups are then not tried, and the result may be null.
                return processName;
            } catch (Throwable e) {
                // fall through to the reflective lookup
            }
        }
        try {
            Class<?> clazz = Class.forName(decode(0, 26, 5110));
            // MethodUtils invokes a no-argument static method whose name is an 18-char decoded
            // constant. A result that is not a String makes the cast throw, and the catch below
            // handles it.
            Object name = MethodUtils.invokeStaticMethod(clazz, decode(26, 44, 2638));
            if (!TextUtils.isEmpty((String) name)) {
                processName = (String) name;
            }
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the reflective step throws. A null from the file read is stored and
        // returned as well.
        processName = readProcessCmdline();
        return processName;
    }

    public static boolean isMainProcess(Context context) {
        String processName = getProcessName();
        // A name containing the decoded one-char marker is never treated as the main process, even
        // if the rest would match. A null name also gives false.
        if (processName != null && processName.contains(decode(49, 50, 3396))) {
            return false;
        }

        return processName != null && processName.equals(context.getPackageName());
    }

    public static String extractProcessSuffix(String processName){
        if (!TextUtils.isEmpty(processName)){
            if (processName.contains(decode(44, 45, 7931))){
                // Only element 1 is returned, so for a name with several markers any text after
                // the second marker is dropped. split treats its argument as a regular expression.
                String[] processNameSplit = processName.split(decode(44, 45, 7931));
                return processNameSplit[1];
            }
        }
        // Null, empty and marker-free names all give the same 4-char decoded default.
        return decode(45, 49, 3082);
    }

    // Decodes the XOR-encoded characters encoded[start, end) with the given key.
    private static String decode(int start, int end, int key) {
        // decode(44, 45, key) yields a single char from encoded[44], and that char is used as the
        // separator above.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }
}
