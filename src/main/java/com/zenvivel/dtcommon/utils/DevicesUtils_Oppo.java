/*
 * Checks whether the device brand matches either of two stored strings, reads one system property
 * through a child process, and opens several settings and market screens through Intents. Every
 * literal the methods use is kept as XOR-masked shorts in encodedStrings and rebuilt on each use
 * by decryptString from a start/end range and a key. getOPPORomVersionCode calls getRom, which
 * calls getSystemProperty and trims its output. Each launch method stands alone and reports
 * success only by whether startActivity threw. The brand check is cached in a static field after
 * the first call.
 */
package com.zenvivel.dtcommon.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DevicesUtils_Oppo {
  /**
   * Null means the brand has not been checked yet; once set, it holds the answer for the rest of
   * the process.
   */
  private static Boolean isOppoDevice = null;
  /**
   * 判断是否是OPPO
   */
  public static Boolean isOppoDevice() {
    // Build.BRAND does not change while the process runs, so the comparison is done once and later
    // calls return the cached value.
    if (null == isOppoDevice) {
      // The brand passes if it equals either decoded string, ignoring case.
      isOppoDevice = Build.BRAND.equalsIgnoreCase(decryptString(35, 39, -7066)) || Build.BRAND.equalsIgnoreCase(decryptString(39, 45, -5159));
    }
    return isOppoDevice;
  }

  /**
   * 获取OPPO rom version code
   */
  public static String getOPPORomVersionCode() {
    String rom = getRom();
    if (rom != null) {
      // split takes a regular expression and index 0 keeps the text before the first match; if
      // there is no separator, the whole property value comes back unchanged.
      return rom.split(decryptString(0, 3, 27688))[0];
    }
    return null;
  }

  /**
   * 激活自动启动
   */
  public static boolean openAutoOPPOSetting(Context context) {
    // The first two attempts reuse this action and differ only in the target component.
    final String action = decryptString(91, 137, -20640);
    Intent component = new Intent(action);
    component.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Setting an explicit component makes startActivity throw if that activity does not exist on
    // this ROM, which is what moves control on to the next attempt.
    component.setComponent(ComponentName.unflattenFromString(decryptString(137, 193, -17703)));
    try {
      context.startActivity(component);
    } catch (Exception e) {
      try {
        component = new Intent(action);
        component.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Second attempt, with a different component but the same action.
        component.setComponent(ComponentName.unflattenFromString(decryptString(193, 273, -23469)));
        context.startActivity(component);
      } catch (Exception _e) {
        try {
          // The last attempt builds an Intent with no action and relies on the component alone.
          component = new Intent();
          component.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          component.setComponent(ComponentName.unflattenFromString(decryptString(273, 331, -22363)));
          context.startActivity(component);
        } catch (Exception __e) {
          // False only when all three starts threw.
          return false;
        }
      }
    }

    // True as soon as any one of the three starts returned without throwing.
    return true;
  }

  /**
   * 激活允许发送通知
   */
  public static boolean openNotificationSetting(Context context) {
    Intent intent = new Intent();
    try {
      // The API level picks which action, extras or data the settings screen is given.
      int sdkInt = Build.VERSION.SDK_INT;
      if (sdkInt >= Build.VERSION_CODES.O) {
        //针对8.0版本
        intent.setAction(decryptString(331, 373, 10261));
        intent.putExtra(decryptString(373, 407, 13018), context.getPackageName());
        intent.putExtra(decryptString(407, 438, 14612), context.getApplicationInfo().uid);
        context.startActivity(intent);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        intent.setAction(decryptString(331, 373, 10261));
        intent.putExtra(decryptString(438, 449, 8296), context.getPackageName());
        intent.putExtra(decryptString(449, 456, 10625), context.getApplicationInfo().uid);
        context.startActivity(intent);
      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
        intent.setAction(decryptString(456, 501, 10836));
        intent.addCategory(decryptString(501, 532, 9717));
        intent.setData(Uri.parse(decryptString(532, 540, 14531) + context.getPackageName()));
        context.startActivity(intent);
      }
    } catch (Exception e) {
      // The fallback reuses the same Intent, so extras, category or data set before the failure
      // are still attached. This second start is not guarded, so if it fails the exception reaches
      // the caller.
      intent.setAction(decryptString(540, 565, 3008));
      context.startActivity(intent);
      e.printStackTrace();
      return false;
    }
    // True means a start call returned, not that the user changed anything.
    return true;
  }

  /**
   * 激活指定应用市场
   */
  public static void jump2OppoMarket(Activity activity, String pkgName) {
    // The data URI is a decoded prefix with pkgName appended. There is no catch here, so a missing
    // handler throws to the caller.
    Intent intent = new Intent(decryptString(45, 71, 22630));
    intent.setData(Uri.parse(decryptString(71, 91, 23282) + pkgName));
    activity.startActivity(intent);
  }

  //for OPPO
  private static String getRom() {
    // Looks up one fixed property key through getSystemProperty. The result is null if the lookup
    // fails or prints nothing.
    return getSystemProperty(decryptString(3, 27, 20187));
  }

  private static String getSystemProperty(final String key) {
    String ret = null;
    BufferedReader bis = null;
    Process p = null;
    try {
      // Runs a decoded command prefix with the key appended as a separate process and reads what
      // that process prints.
      p = Runtime.getRuntime().exec(decryptString(27, 35, -15262) + key);
      bis = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
      // Only the first output line is kept; readLine gives null when the process prints nothing.
      ret = bis.readLine();
      bis.close();
    } catch (IOException e) {
      // Only IOException is caught here; other exceptions from exec pass to the caller after the
      // finally block runs.
      ret = null;
    } finally {
      // Closing a second time after the close in the try block does nothing more, and an error
      // from close is ignored.
      try {
        if (bis != null) {
          bis.close();
        }
      } catch (IOException e) {
      }
      // Ends the child process whether or not the read succeeded.
      if (p != null) {
        p.destroy();
      }
    }
    return ret;
  }

  /**
   * Holds many strings back to back. Each caller selects its own slice with a start and end index
   * and uses its own XOR key, so the slices and keys must stay paired exactly as the calls give
   * them.
   */
  private static short[] encodedStrings = new short[] {
      27763, 27654, 27765, 20137, 20148, 20213, 20153, 20142, 20146, 20151, 20159, 20213,
      20141, 20158, 20137, 20136, 20146, 20148, 20149, 20213, 20148, 20139, 20139, 20148, 20137, 20148, 20150,
      -15355, -15353, -15338, -15342, -15344, -15347, -15342, -15294, -7127, -7114, -7114, -7127, -5205, -5188,
      -5192, -5195, -5196, -5188, 22535, 22536, 22530, 22548, 22537, 22543, 22530, 22600, 22543, 22536, 22546,
      22531, 22536, 22546, 22600, 22535, 22533, 22546, 22543, 22537, 22536, 22600, 22576, 22575, 22563, 22577,
      23199, 23187, 23168, 23193, 23191, 23174, 23240, 23261, 23261, 23190, 23191, 23174, 23187, 23195, 23198,
      23169, 23245, 23195, 23190, 23247, -20733, -20721, -20723, -20658, -20721, -20720, -20720, -20721, -20658,
      -20717, -20735, -20730, -20731, -20658, -20720, -20731, -20718, -20723, -20727, -20717, -20717, -20727,
      -20721, -20722, -20658, -20688, -20731, -20718, -20723, -20727, -20717, -20717, -20727, -20721, -20722,
      -20684, -20721, -20720, -20703, -20733, -20716, -20727, -20714, -20727, -20716, -20711, -17734, -17738,
      -17740, -17673, -17734, -17738, -17739, -17738, -17749, -17738, -17750, -17673, -17750, -17736, -17729,
      -17732, -17734, -17732, -17737, -17747, -17732, -17749, -17674, -17673, -17751, -17732, -17749, -17740,
      -17744, -17750, -17750, -17744, -17738, -17737, -17673, -17783, -17732, -17749, -17740, -17744, -17750,
      -17750, -17744, -17738, -17737, -17779, -17738, -17751, -17768, -17734, -17747, -17744, -17745, -17744,
      -17747, -17760, -23504, -23492, -23490, -23427, -23504, -23492, -23489, -23492, -23519, -23492, -23520,
      -23427, -23520, -23502, -23499, -23498, -23504, -23498, -23491, -23513, -23498, -23519, -23428, -23504,
      -23492, -23490, -23427, -23504, -23492, -23489, -23492, -23519, -23492, -23520, -23427, -23517, -23519,
      -23494, -23515, -23502, -23504, -23510, -23517, -23498, -23519, -23490, -23494, -23520, -23520, -23494,
      -23492, -23491, -23520, -23498, -23491, -23513, -23519, -23510, -23427, -23549, -23498, -23519, -23490,
      -23494, -23520, -23520, -23494, -23492, -23491, -23545, -23492, -23517, -23534, -23504, -23513, -23494,
      -23515, -23494, -23513, -23510, -22330, -22326, -22328, -22389, -22330, -22326, -22327, -22326, -22313,
      -22389, -22314, -22332, -22333, -22336, -22330, -22336, -22325, -22319, -22336, -22313, -22390, -22389,
      -22315, -22336, -22313, -22328, -22324, -22314, -22314, -22324, -22326, -22325, -22389, -22283, -22336,
      -22313, -22328, -22324, -22314, -22314, -22324, -22326, -22325, -22296, -22332, -22325, -22332, -22334,
      -22336, -22313, -22300, -22330, -22319, -22324, -22317, -22324, -22319, -22308, 10356, 10363, 10353, 10343,
      10362, 10364, 10353, 10299, 10342, 10352, 10337, 10337, 10364, 10363, 10354, 10342, 10299, 10324, 10309,
      10309, 10314, 10331, 10330, 10305, 10332, 10323, 10332, 10326, 10324, 10305, 10332, 10330, 10331, 10314,
      10310, 10320, 10305, 10305, 10332, 10331, 10322, 10310, 12987, 12980, 12990, 12968, 12981, 12979, 12990,
      13044, 12970, 12968, 12981, 12972, 12979, 12990, 12991, 12968, 13044, 12991, 12962, 12974, 12968, 12987,
      13044, 12955, 12938, 12938, 12933, 12938, 12955, 12953, 12945, 12955, 12957, 12959, 14709, 14714, 14704,
      14694, 14715, 14717, 14704, 14650, 14717, 14714, 14688, 14705, 14714, 14688, 14650, 14705, 14700, 14688,
      14694, 14709, 14650, 14679, 14684, 14677, 14682, 14682, 14673, 14680, 14667, 14685, 14672, 8201, 8216, 8216,
      8247, 8216, 8201, 8203, 8195, 8201, 8207, 8205, 10720, 10737, 10737, 10718, 10740, 10728, 10725, 10805,
      10810, 10800, 10790, 10811, 10813, 10800, 10874, 10791, 10801, 10784, 10784, 10813, 10810, 10803, 10791,
      10874, 10773, 10756, 10756, 10776, 10781, 10775, 10773, 10752, 10781, 10779, 10778, 10763, 10768, 10769,
      10752, 10773, 10781, 10776, 10759, 10763, 10759, 10769, 10752, 10752, 10781, 10778, 10771, 10759, 9620,
      9627, 9617, 9607, 9626, 9628, 9617, 9691, 9628, 9627, 9601, 9616, 9627, 9601, 9691, 9622, 9620, 9601, 9616,
      9618, 9626, 9607, 9612, 9691, 9649, 9648, 9651, 9652, 9632, 9657, 9633, 14515, 14498, 14496, 14504, 14498,
      14500, 14502, 14585, 2977, 2990, 2980, 2994, 2991, 2985, 2980, 3054, 2995, 2981, 2996, 2996, 2985, 2990,
      2983, 2995, 3054, 2963, 2949, 2964, 2964, 2953, 2958, 2951, 2963
  };

  /**
   * Start is inclusive and end is exclusive, so (0, 3, key) yields a 3-character string. A range
   * past the array throws ArrayIndexOutOfBoundsException, and an end before the start makes the
   * array size negative.
   */
  private static String decryptString(int start, int end, int xor) {
    char[] retval = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      // XOR with the key and the cast to char keep the low 16 bits of each value as one UTF-16
      // unit.
      retval[i] = (char) (encodedStrings[start + i] ^ xor);
    }
    return new String(retval);
  }
}
