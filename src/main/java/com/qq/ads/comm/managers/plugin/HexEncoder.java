/*
 * Converts a byte array to text, two characters per byte, by looking up each half-byte in a
 * sixteen-entry table that is built once when the class loads.
 */
package com.qq.ads.comm.managers.plugin;

class HexEncoder {

    private static short[] encoded = {1223, 2325, 12020, 1101, 4113, 2036, 11924, 5600, 1689, 10398, 2071, 11593,
            2292, 2760, 10931, 11783};

    private static String decode(int start, int end, int key) {
        char[] chars = new char[(end - start)];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
    /**
     * Each entry is the one character that decode returns for a single stored value, and the table
     * is indexed by a nibble value from 0 to 15.
     */
    private static final String HEX_DIGITS[] = {decode(0, 1, 1271), decode(1, 2, 2340), decode(2, 3, 11974), decode(3, 4, 1150),
            decode(4, 5, 4133), decode(5, 6, 1985), decode(6, 7, 11938), decode(7, 8, 5591), decode(8, 9, 1697), decode(9, 10, 10407),
            decode(10, 11, 2166), decode(11, 12, 11563), decode(12, 13, 2199), decode(13, 14, 2732), decode(14, 15, 10966), decode(15, 16, 11873)};


    /**
     * Output is twice as long as the input, and an empty array gives an empty string.
     */
    public static String toHex(byte[] block) {
        StringBuffer buf = new StringBuffer();

        int len = block.length;

        for (int i = 0; i < len; i++) {
            byte2hex(block[i], buf);
        }
        return buf.toString();
    }

    private static void byte2hex(byte b, StringBuffer buf) {
        // Masking with 0xf0 before the shift drops the sign extension. Byte -1 therefore gives
        // high 15 and low 15 instead of a negative index, and 0x3A gives 3 and 10.
        int high = ((b & 0xf0) >> 4);
        int low = (b & 0x0f);
        buf.append(HEX_DIGITS[high] + HEX_DIGITS[low]);
    }
}
