package com.ralrotro.sdk.gdt;

public final class BuildConfig {
  private static short[] encodedChars = new short[]{11381, 11362, 11371, 11362, 11366, 11380, 11362, 31607, 31611, 31609, 31546, 31613, 31600, 31611, 31584, 31611, 31611, 31608, 31591, 31546, 31591, 31600, 31615, 31546, 31603, 31600, 31584};
  public static String BUILD_TYPE = decodeString(0, 7, 11271);
  public static String LIBRARY_PACKAGE_NAME = decodeString(7, 27, 31508);
  public static final boolean DEBUG = false;

    private static String decodeString(int start, int end, int key) {
    char[] chars = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      chars[i] = (char) (encodedChars[i + start] ^ key);
    }
    return new String(chars);
  }
}
