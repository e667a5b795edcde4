/*
 * Holds five values (key, code, msg, source, value) and converts them to and from a JSONObject
 * whose field names are decoded at runtime from a short table by decodeString. toJsonString calls
 * toJsonObject, which calls fillJson, so every write goes through fillJson. fromJsonString reads
 * the values back. The code travels as a decimal string in JSON and as an int in memory, with -1
 * meaning unset.
 */
package com.ss.android.socialbase.appdownloader;

import android.text.TextUtils;

import org.json.JSONObject;

public class DownloadJsonInfo {
    /**
     * Read only through decodeString. fillJson uses slices 59 to 118 and fromJsonString uses
     * slices 0 to 59, each slice with its own key, so changing any element changes a JSON field
     * name.
     */
    private static short[] encodedStrings = {
            11539, 11538, 11521, 11550, 11540, 11538, 11560, 11527, 11547, 11542, 11545, 11524,
            4761, 4750, 4746, 4743, 4788, 4751, 4750, 4765, 4738, 4744, 4750, 4788, 4763, 4743, 4746, 4741,
            2794, 2813, 2813, 2784, 2813, 2768, 2786, 2812, 2792,
            6904, 6897, 6854, 6889, 6901, 6904, 6903, 6854, 6893, 6880, 6889, 6908,
            11171, 11188, 11188, 11177, 11188, 11161, 11173, 11177, 11170, 11171,
            6060, 6053, 6034, 6077, 6049, 6060, 6051, 6034, 6073, 6068, 6077, 6056,
            3922, 3909, 3909, 3928, 3909, 3944, 3924, 3928, 3923, 3922,
            1273, 1262, 1262, 1267, 1262, 1219, 1265, 1263, 1275,
            4887, 4864, 4868, 4873, 4922, 4865, 4864, 4883, 4876, 4870, 4864, 4922, 4885, 4873, 4868, 4875,
            5209, 5208, 5195, 5204, 5214, 5208, 5218, 5197, 5201, 5212, 5203, 5198,
    };

    public String key;
    /**
     * -1 marks a code that is absent or could not be read; fromJsonString also sets -1 when the
     * code field is empty.
     */
    public int code = -1;
    public String msg;
    public String source;
    public String value;

    public String toJsonString() {
        return toJsonObject().toString();
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        fillJson(jsonObject);
        return jsonObject;
    }

    /**
     * A null target does nothing. Errors from put are swallowed, so a failure partway leaves the
     * earlier fields written and the later ones missing.
     */
    public void fillJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            jsonObject.put(decodeString(59, 71, 6093), key);
            // code is written as its decimal string, so -1 becomes "-1"; fromJsonString parses it
            // back with Integer.parseInt.
            jsonObject.put(decodeString(71, 81, 3895), String.valueOf(code));
            jsonObject.put(decodeString(81, 90, 1180), msg);
            jsonObject.put(decodeString(90, 106, 4965), source);
            jsonObject.put(decodeString(106, 118, 5181), value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null only for null or empty input. Malformed JSON still yields an instance with
     * every field at its default (null strings, code -1), after the stack trace is printed.
     */
    public static DownloadJsonInfo fromJsonString(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        DownloadJsonInfo extParams = new DownloadJsonInfo();
        try {
            JSONObject jsonObject = new JSONObject(json);

            // The explicit null fallback makes an absent field read as null rather than an empty
            // string.
            extParams.value = jsonObject.optString(decodeString(0, 12, 11639), null);
            extParams.source = jsonObject.optString(decodeString(12, 28, 4843), null);
            extParams.msg = jsonObject.optString(decodeString(28, 37, 2703), null);
            extParams.key = jsonObject.optString(decodeString(37, 49, 6809), null);

            // No fallback here, so a missing field gives an empty string, which the next branch
            // maps to -1.
            String codeStr = jsonObject.optString(decodeString(49, 59, 11206));
            if (TextUtils.isEmpty(codeStr)) {
                extParams.code = -1;
            } else {
                // A non-numeric value such as "abc" throws NumberFormatException, which is caught
                // below; the four string fields are already set and code keeps -1.
                extParams.code = Integer.parseInt(codeStr);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return extParams;
    }

    /**
     * 解码编码字符数组中 [start, end) 区间的字符串。
     * 每个元素与 checksum 做 XOR 得到一个字符。
     *
     * @param start 字符数组中的起始索引
     * @param end 字符数组中的结束索引（不包含）
     * @param checksum XOR 密钥
     * @return 解码为纯文本的字符串
     */
    private static String decodeString(int start, int end, int checksum) {
        // The result length is end - start, so (59, 71) gives 12 characters; end below start
        // throws NegativeArraySizeException and an end past the table throws
        // ArrayIndexOutOfBoundsException.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // The short widens to int for the XOR, and the cast to char keeps the low 16 bits.
            chars[i] = (char) (encodedStrings[start + i] ^ checksum);
        }
        return new String(chars);
    }
}
