/*
 * Builds a lower-case hex signature from a package name, a value and a time. The value, with the
 * time written on both sides, is hashed with one digest. That hex result, joined with the package
 * name, is then hashed with a second digest.
 */
package com.zenvivel.switchmodel.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SMSignUtil {
  private static short[] encodedChars = new short[]{-23935, -23928, -23815, -16183, -16174, -16165, -16201, -16213};

  public static String makeSign(String packageName, String s, long times) {
    // With times=5 and s="ab", the first input is "5ab5".
    return md5(sha1(times + s + times) + packageName);
  }

  public static String sha1(String str) {
    return encryption(str, decodeString(3, 8, -16230));
  }

  public static String md5(String str) {
    return encryption(str, decodeString(0, 3, -23860));
  }

  public static String encryption(String plainText, String algorithm) {
    String re_md5 = "";
    try {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      // getBytes uses the platform default charset, so non-ASCII input can hash differently on
      // different devices.
      md.update(plainText.getBytes());
      byte b[] = md.digest();
      int i;
      StringBuffer buf = new StringBuffer();
      for (int offset = 0; offset < b.length; offset++) {
        i = b[offset];
        // Java bytes are signed, so a byte of -1 becomes 255 before formatting.
        if (i < 0)
          i += 256;
        // The leading zero makes every byte give two characters, so 10 becomes "0a".
        if (i < 16)
          buf.append("0");
        buf.append(Integer.toHexString(i));
      }
      re_md5 = buf.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // If the algorithm is unavailable, the result is an empty string.
    return re_md5;
  }

    private static String decodeString(int start, int end, int key) {
    char[] chars = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      chars[i] = (char) (encodedChars[i + start] ^ key);
    }
    return new String(chars);
  }
}
