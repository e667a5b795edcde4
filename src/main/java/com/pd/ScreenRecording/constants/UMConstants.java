/*
 * Holds seven public analytics strings, each decoded at class load from a slice of one shared
 * table.
 */
package com.pd.ScreenRecording.constants;

public class UMConstants {

    /**
     * Slices do not follow field order. UM_KEY uses entries 29 to 52 (24 chars), FUNCTION_NUM
     * entries 6 to 17, PAGES_NUM 20 to 28, and the four short values two entries each.
     */
    private static short[] $ = {-16740, -24610, -18805, 29205, -24756, 16882, 5992, 6011, 5984, 5997, 6010, 5991, 5985,
            5984, 5969, 5984, 6011, 5987, 22326, 23577, -7799, -7784, -7778, -7780, -7798, -7770, -7785, -7796, -7788,
            21616, 21539, 21543, 21622, 21629, 21537, 21629, 21617, 21618, 21622, 21618, 21617, 21628, 21542, 21623,
            21617, 21539, 21537, 21628, 21543, 21622, 21622, 21536, 21617};

    /**
     * None of these fields is final, so their values can be reassigned at runtime.
     */
    public static String UM_KEY = $(29, 53, 21573);
    public static String ENTER = $(4, 6, 4247);
    public static String CLICK = $(0, 2, -12763);
    public static String FUNCTION_NUM = $(6, 18, 5902);
    public static String PAGES_NUM = $(20, 29, -7687);
    public static String OPEN = $(18, 20, 2102);
    public static String CLOSE = $(2, 4, -6152);

    // Decodes a string stored XOR-encoded in the table above
    private static String $(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) ($[start + index] ^ key);
        }
        return new String(chars);
    }

}
