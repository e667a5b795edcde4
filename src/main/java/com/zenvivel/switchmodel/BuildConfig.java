package com.zenvivel.switchmodel;

public final class BuildConfig {
  private static short[] encodedChars = new short[]{15824, 15815, 15822, 15815, 15811, 15825, 15815, 32553, 32549, 32551, 32612, 32558, 32549, 32574, 32549, 32549, 32550, 32569, 32612, 32569, 32573, 32547, 32574, 32553, 32546, 32551, 32549, 32558, 32559, 32550};
  public static String BUILD_TYPE = decodeString(0, 7, 15778);
  public static String LIBRARY_PACKAGE_NAME = decodeString(7, 30, 32586);
  public static final boolean DEBUG = false;

    private static String decodeString(int start, int end, int key) {
    char[] chars = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      chars[i] = (char) (encodedChars[i + start] ^ key);
    }
    return new String(chars);
  }
}
