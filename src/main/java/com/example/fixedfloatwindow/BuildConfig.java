package com.example.fixedfloatwindow;

public final class BuildConfig {
  private static short[] encodedChars = new short[]{1652, 1656, 1658, 1593, 1650, 1647, 1654, 1658, 1639, 1659, 1650, 1593, 1649, 1662, 1647, 1650, 1651, 1649, 1659, 1656, 1654, 1635, 1632, 1662, 1657, 1651, 1656, 1632, 11287, 11264, 11273, 11264, 11268, 11286, 11264, 10741, 10730, 10740};
  public static String APPLICATION_ID = decodeString(0, 28, 1559);
  public static String BUILD_TYPE = decodeString(28, 35, 11365);
  public static final boolean DEBUG = false;
  public static String VERSION_NAME = decodeString(35, 38, 10692);
  public static final int VERSION_CODE = 1;
  public static final String FLAVOR = "";

    private static String decodeString(int start, int end, int key) {
    char[] chars = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      chars[i] = (char) (encodedChars[i + start] ^ key);
    }
    return new String(chars);
  }
}
