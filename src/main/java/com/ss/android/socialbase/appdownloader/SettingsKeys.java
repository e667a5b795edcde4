/*
 * Maps a fixed set of resource names to integer ids at runtime. Every name is held XOR-encoded in
 * one short table, and each readSetting method decodes its own slice with its own key through
 * decodeString. It then passes the text to the ResourceHelper lookup for that resource kind: id,
 * string, layout, style or drawable, or a pair of names for getIdentifier and getResourceId. The
 * four named getters at the top forward to readSettingD, readSettingI, readSettingWg and
 * readSettingR. The methods share no state and can be called in any order.
 */
package com.ss.android.socialbase.appdownloader;

/**
 * 通过编码的名称查询整型资源 ID。
 */
public class SettingsKeys {

    /**
     * 经 XOR 编码的字符串数据，按区间由 decodeString 解码。
     */
    private static short[] encodedStrings = {
            149, 149, 190, 128, 145, 145, 133, 142, 150, 143, 141, 142, 128, 133, 132, 147, 190,
            133, 142, 150, 143, 141, 142, 128, 133, 190, 149, 132, 153, 149,
            4202, 4219, 4198, 4202, 4189, 4209, 4210, 4209, 4204, 4642, 4653, 4647, 4657, 4652, 4650, 4647,
            1051, 1051, 1072, 1038, 1055, 1055, 1035, 1024, 1048, 1025, 1027, 1024, 1038, 1035, 1034, 1053, 1072, 1035, 1024, 1048, 1025, 1027, 1024, 1038, 1035, 1072, 1052, 1050, 1036, 1036, 1034, 1052, 1052, 1072, 1052, 1051, 1038, 1051, 1050, 1052,
            8885, 8885, 8862, 8864, 8881, 8881, 8869, 8878, 8886, 8879, 8877, 8878, 8864, 8869, 8868, 8883, 8862, 8864, 8866, 8885, 8872, 8878, 8879, 8862, 8879, 8868, 8886, 8862, 8867, 8870,
            3442, 3442, 3417, 3431, 3446, 3446, 3426, 3433, 3441, 3432, 3434, 3433, 3431, 3426, 3427, 3444, 3417, 3426, 3433, 3441, 3432, 3434, 3433, 3431, 3426, 3417, 3445, 3439, 3452, 3427,
            2277, 2274, 2295, 2274, 2249, 2277, 2287, 2277, 2249, 2290, 2297, 2273, 2296, 2298, 2297, 2295, 2290, 5235, 5244, 5238, 5216, 5245, 5243, 5238,
            2836, 2836, 2879, 2817, 2832, 2832, 2820, 2831, 2839, 2830, 2828, 2831, 2817, 2820, 2821, 2834, 2879, 2817, 2819, 2836, 2825, 2831, 2830,
            6944, 6944, 6923, 6965, 6948, 6948, 6960, 6971, 6947, 6970, 6968, 6971, 6965, 6960, 6961, 6950, 6923, 6970, 6971, 6944, 6973, 6962, 6973, 6967, 6965, 6944, 6973, 6971, 6970, 6923, 6944, 6973, 6944, 6968, 6961, 6923, 6967, 6971, 6968, 6971, 6950,
            963, 963, 1000, 982, 967, 967, 979, 984, 960, 985, 987, 984, 982, 979, 978, 965, 1000, 982, 967, 967, 1000, 990, 980, 984, 985,
            10929, 10934, 10915, 10934, 10909, 10929, 10939, 10929, 10909, 10918, 10925, 10933, 10924, 10926, 10925, 10915, 10918, 10909, 10918, 10925, 10924, 10919,
            5840, 5855, 5845, 5827, 5854, 5848, 5845,
            7472, 7472, 7451, 7461, 7476, 7476, 7456, 7467, 7475, 7466, 7464, 7467, 7461, 7456, 7457, 7478, 7451, 7456, 7457, 7479, 7463,
            2674, 2674, 2649, 2663, 2678, 2678, 2658, 2665, 2673, 2664, 2666, 2665, 2663, 2658, 2659, 2676, 2649, 2671, 2661, 2665, 2664,
            6839, 6839, 6812, 6818, 6835, 6835, 6823, 6828, 6836, 6829, 6831, 6828, 6818, 6823, 6822, 6833, 6812, 6823, 6828, 6836, 6829, 6831, 6828, 6818, 6823, 6812, 6835, 6833, 6828, 6820, 6833, 6822, 6832, 6832,
            7652, 7652, 7631, 7665, 7648, 7648, 7668, 7679, 7655, 7678, 7676, 7679, 7665, 7668, 7669, 7650, 7631, 7651, 7652, 7657, 7676, 7669, 7631, 7678, 7679, 7652, 7673, 7670, 7673, 7667, 7665, 7652, 7673, 7679, 7678, 7631, 7652, 7673, 7652, 7676, 7669,
            1577, 1577, 1538, 1596, 1581, 1581, 1593, 1586, 1578, 1587, 1585, 1586, 1596, 1593, 1592, 1583, 1538, 1587, 1586, 1577, 1588, 1595, 1588, 1598, 1596, 1577, 1588, 1586, 1587, 1538, 1584, 1596, 1577, 1592, 1583, 1588, 1596, 1585, 1538, 1599, 1596, 1598, 1590, 1594, 1583, 1586, 1576, 1587, 1593, 1538, 1598, 1586, 1585, 1586, 1583,
            8097, 8112, 8109, 8097, 8070, 8124, 8111, 8112,
            9872, 9887, 9877, 9859, 9886, 9880, 9877,
            1366, 1366, 1405, 1347, 1362, 1362, 1350, 1357, 1365, 1356, 1358, 1357, 1347, 1350, 1351, 1360, 1405, 1356, 1357, 1366, 1355, 1348, 1355, 1345, 1347, 1366, 1355, 1357, 1356, 1405, 1358, 1347, 1371, 1357, 1367, 1366,
            6380, 6380, 6343, 6393, 6376, 6376, 6396, 6391, 6383, 6390, 6388, 6391, 6393, 6396, 6397, 6378, 6343, 6396, 6391, 6383, 6390, 6388, 6391, 6393, 6396, 6343, 6379, 6381, 6395, 6395, 6397, 6379, 6379, 6343, 6379, 6385, 6370, 6397,
            5803, 5803, 5760, 5822, 5807, 5807, 5819, 5808, 5800, 5809, 5811, 5808, 5822, 5819, 5818, 5805, 5760, 5805, 5808, 5808, 5803,
            1635, 1636, 1649, 1636, 1615, 1635, 1641, 1635, 1615, 1639, 1649, 1634, 1662, 1657, 1662, 1655,
            11174, 11177, 11171, 11189, 11176, 11182, 11171,
            2232, 2232, 2195, 2221, 2236, 2236, 2216, 2211, 2235, 2210, 2208, 2211, 2221, 2216, 2217, 2238, 2195, 2216, 2211, 2235, 2210, 2208, 2211, 2221, 2216, 2195, 2239, 2233, 2223, 2223, 2217, 2239, 2239,
            3911, 3911, 3948, 3922, 3907, 3907, 3927, 3932, 3908, 3933, 3935, 3932, 3922, 3927, 3926, 3905, 3948, 3927, 3932, 3908, 3933, 3935, 3932, 3922, 3927, 3948, 3907, 3905, 3932, 3924, 3905, 3926, 3904, 3904, 3948, 3933, 3926, 3908,
            9782, 9782, 9757, 9763, 9778, 9778, 9766, 9773, 9781, 9772, 9774, 9773, 9763, 9766, 9767, 9776, 9757, 9766, 9773, 9781, 9772, 9774, 9773, 9763, 9766, 9757, 9777, 9782, 9763, 9782, 9783, 9777,
    };

    /**
     * Each readSetting method decodes a fixed [start, end) slice of encodedStrings with its own
     * key and passes the resulting name to ResourceHelper. The id is looked up on every call and
     * nothing is cached. Here 511 - 475 gives a 36-character name.
     */
    // The names ApkInstallHelper.isColorOverridden reads the notification colours by: the colour,
    // the two colour attributes and the style they are read from.
    public static int getColorResId() {
        // Resolves through getIdentifier with two decoded names of 9 and 7 characters.
        return readSettingD();
    }

    public static int getPrimaryColorAttr() {
        // Forwards to readSettingI, which passes a 17-character and a 7-character name to
        // getResourceId.
        return readSettingI();
    }

    public static int getSecondaryColorAttr() {
        // Forwards to readSettingWg, which passes a 16-character and a 7-character name to
        // getResourceId.
        return readSettingWg();
    }

    public static int getStyleResId() {
        // Forwards to readSettingR, a style lookup on a 41-character name.
        return readSettingR();
    }

    public static int readSettingUx() {
        return ResourceHelper.getLayoutId(decodeString(475, 511, 1314));
    }

    public static int readSettingKf() {
        // Slice 193 to 234 yields a 41-character name for a string resource.
        return ResourceHelper.getStringId(decodeString(193, 234, 6996));
    }

    public static int readSettingD() {
        // Two names from the adjacent slices 30 to 39 and 39 to 46, each decoded with a different
        // key; both must decode correctly for the lookup to match.
        return ResourceHelper.getIdentifier(decodeString(30, 39, 4126), decodeString(39, 46, 4675));
    }

    public static int readSettingT() {
        // 8-character and 7-character names from the adjacent slices 460 to 468 and 468 to 475,
        // passed to the same two-name getIdentifier as readSettingD.
        return ResourceHelper.getIdentifier(decodeString(460, 468, 8149), decodeString(468, 475, 9969));
    }

    public static int readSettingR() {
        return ResourceHelper.getStyleId(decodeString(364, 405, 7568));
    }

    public static int readSettingVv() {
        // The getId methods that follow differ only in slice and key. Their names run from 21 to
        // 40 characters; for example, 549 to 570 gives 21.
        return ResourceHelper.getId(decodeString(549, 570, 5855));
    }

    public static int readSettingQ() {
        return ResourceHelper.getId(decodeString(330, 364, 6851));
    }

    public static int readSettingX() {
        return ResourceHelper.getId(decodeString(626, 664, 3891));
    }

    public static int readSettingWv() {
        return ResourceHelper.getId(decodeString(593, 626, 2252));
    }

    public static int readSettingCq() {
        // Starts at index 0. The slices used in this class run back to back from 0 to 696 without
        // overlap, so a new name needs new elements and a slice that starts at 696.
        return ResourceHelper.getId(decodeString(0, 30, 225));
    }

    public static int readSettingK() {
        return ResourceHelper.getId(decodeString(170, 193, 2912));
    }

    public static int readSettingPq() {
        return ResourceHelper.getId(decodeString(309, 330, 2566));
    }

    public static int readSettingPj() {
        return ResourceHelper.getId(decodeString(288, 309, 7492));
    }

    public static int readSettingF() {
        return ResourceHelper.getId(decodeString(116, 146, 3334));
    }

    public static int readSettingVe() {
        return ResourceHelper.getId(decodeString(511, 549, 6296));
    }

    public static int readSettingY() {
        return ResourceHelper.getId(decodeString(664, 696, 9794));
    }

    public static int readSettingDe() {
        return ResourceHelper.getId(decodeString(46, 86, 1135));
    }

    public static int readSettingS() {
        // The longest slice here, 405 to 460, gives a 55-character string-resource name.
        return ResourceHelper.getStringId(decodeString(405, 460, 1629));
    }

    public static int readSettingE() {
        // Drawable lookup; 86 to 116 gives 30 characters.
        return ResourceHelper.getDrawableId(decodeString(86, 116, 8897));
    }

    public static int readSettingI() {
        return ResourceHelper.getResourceId(decodeString(146, 163, 2198), decodeString(163, 170, 5138));
    }

    public static int readSettingWg() {
        return ResourceHelper.getResourceId(decodeString(570, 586, 1552), decodeString(586, 593, 11207));
    }

    public static int readSettingNz() {
        // As in readSettingI and readSettingWg, the second name is 7 characters long, here from
        // 281 to 288.
        return ResourceHelper.getResourceId(decodeString(259, 281, 10946), decodeString(281, 288, 5809));
    }

    public static int readSettingN() {
        // Drawable lookup on the 25 characters from 234 to 259.
        return ResourceHelper.getDrawableId(decodeString(234, 259, 951));
    }

    /**
     * 解码编码字符数组中 [start, end) 区间的字符串。
     * 每个元素与 checksum 做 XOR 得到一个字符。
     *
     * @param start    字符数组中的起始索引
     * @param end      字符数组中的结束索引（不包含）
     * @param checksum XOR 密钥
     * @return 解码为纯文本的字符串
     */
    private static String decodeString(int start, int end, int checksum) {
        // end - start sets the length, so (475, 511) gives 36. A range outside the table throws
        // instead of returning a partial name.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // Every element in a slice is XORed with the same key, so decoding with the wrong key
            // gives a wrong name rather than an error, and the lookup then fails to match.
            chars[i] = (char) (encodedStrings[start + i] ^ checksum);
        }
        return new String(chars);
    }
}
