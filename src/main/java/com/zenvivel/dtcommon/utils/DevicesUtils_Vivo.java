/*
 * Checks whether the device brand matches a stored string, and opens permission, notification and
 * market screens through Intents. It also reads floating-window and background-pop-up status by
 * querying content providers for the app's own package name. Every literal is rebuilt by
 * decryptString from a slice of encodedStrings and an XOR key. getFloatPermissionStatus queries
 * one provider first and calls getNewFloatPermissionStatus when that provider returns no cursor or
 * no row. checkBackstagePop returns the raw status number, or 1 when it cannot read one.
 */
package com.zenvivel.dtcommon.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class DevicesUtils_Vivo {
  /**
   * Null until the first call of isVivoDevice, then the cached comparison result.
   */
  private static Boolean isVivoDevice = null;
  /**
   * 判断是否是Vivo
   */
  public static Boolean isVivoDevice() {
    if (null == isVivoDevice) {
      isVivoDevice = Build.BRAND.equalsIgnoreCase(decryptString(308, 312, 2802));
    }
    return isVivoDevice;
  }

  /**
   * VIVO权限设置
   */
  public static boolean openVIVOSetting(Context context, int code) {
    // The package name extra is put here and again after the label is loaded; the key and value
    // are the same both times, so the second put simply replaces the first.
    Intent intent = new Intent();
    String packageName = context.getPackageName();
    intent.putExtra(decryptString(457, 468, -2279), packageName);
    try {
      // getPackageInfo throws a checked exception if the package is not found; the catch below
      // turns that, or a failed start, into false.
      ApplicationInfo applicationInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).applicationInfo;
      String appLabelName = applicationInfo.loadLabel(context.getApplicationContext().getPackageManager()).toString();
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(decryptString(468, 473, -9933), appLabelName);
      intent.setComponent(ComponentName.unflattenFromString(decryptString(473, 538, -625)));
      // Same key and value as the put before the try block.
      intent.putExtra(decryptString(457, 468, -2279), context.getPackageName());
      // Inside an Activity, the caller's code comes back with the result in its onActivityResult;
      // any other Context can only use startActivity, which needs the NEW_TASK flag added above.
      if (context instanceof Activity) {
        ((Activity) context).startActivityForResult(intent, code);
      } else {
        context.startActivity(intent);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, from reading the package info to starting the activity, returns false.
      return false;
    }
    return true;
  }

  /**
   * 激活允许发送通知
   */
  public static boolean openNotificationSetting(Context context) {
    Intent intent = new Intent();
    // An explicit component only; if it is missing on this device, startActivity throws and the
    // method returns false.
    intent.setComponent(ComponentName.unflattenFromString(decryptString(362, 457, 9735)));
    try {
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * 查看VIVO手机悬浮窗的权限是否开启
   */
  public static boolean getFloatPermissionStatus(Context context) {
    String pkgName = context.getPackageName();
    // The selection is matched against the app's own package name. Exceptions from query itself
    // are not caught and reach the caller.
    Uri uri = Uri.parse(decryptString(97, 166, -22672));
    String selection = decryptString(166, 177, -30136);
    String[] selectionArgs = new String[] { pkgName };

    // Starts as true, but each path below either keeps it or replaces it, depending on whether a
    // row is found.
    boolean result = true;
    Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
    if (cursor != null) {
      // The returned column names are not used.
      cursor.getColumnNames();
      if (cursor.moveToFirst()) {
        int status;
        try {
          // If reading by the first column name throws IllegalStateException, a second column name
          // is tried. If that also fails, the cursor is closed and the error is thrown again.
          status = cursor.getInt(cursor.getColumnIndex(decryptString(177, 189, -17925)));
        } catch (IllegalStateException e) {
          try {
            // The fallback column name.
            status = cursor.getInt(cursor.getColumnIndex(decryptString(189, 200, -23428)));
          } catch (RuntimeException e2) {
            cursor.close();
            throw e2;
          }
        }
        // Only a status of exactly 0 counts as allowed. For example, 0 leaves the result true,
        // while 1 makes it false.
        if (status != 0) {
          result = false;
        }
        cursor.close();
      } else {
        cursor.close();
        // The first provider answered but has no row for this package, so the answer comes from
        // the second provider.
        result = getNewFloatPermissionStatus(context);
      }
    } else {
      // A null cursor also defers to the second provider.
      result = getNewFloatPermissionStatus(context);
    }
    return result;
  }

  private static boolean getNewFloatPermissionStatus(Context context) {
    String pkgName = context.getPackageName();
    Uri uri = Uri.parse(decryptString(200, 274, 22737));
    String selection = decryptString(274, 285, 19071);
    String[] selectionArgs = new String[] { pkgName };

    boolean result = true;
    // Same read and retry shape as getFloatPermissionStatus, but against a different URI,
    // selection and column names.
    Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int status;
        try {
          status = cursor.getInt(cursor.getColumnIndex(decryptString(285, 297, 30317)));
        } catch (IllegalStateException e) {
          try {
            status = cursor.getInt(cursor.getColumnIndex(decryptString(297, 308, 23674)));
          } catch (RuntimeException e2) {
            cursor.close();
            throw e2;
          }
        }
        if (status != 0) {
          result = false;
        }
        cursor.close();
      } else {
        // Unlike the first provider, a missing row here means false, so the final answer is false
        // when neither provider has a row.
        cursor.close();
        result = false;
      }
    } else {
      // No cursor from this provider also means false.
      result = false;
    }
    return result;
  }

  /**
   * 查看VIVO 后台弹出权限
   */
  public static int checkBackstagePop(Context context) {
    String pkgName = context.getPackageName();
    // The raw status column is returned as it is; callers interpret the number.
    Uri uri = Uri.parse(decryptString(0, 74, -9085));
    String selection = decryptString(74, 85, -14738);
    String[] selectionArgs = new String[] { pkgName };
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          // If the column name is absent, getInt fails and the catch below closes the cursor and
          // falls through to the default.
          int status = cursor.getInt(cursor.getColumnIndex(decryptString(85, 97, -14768)));
          cursor.close();
          return status;
        }
        cursor.close();
      }
    } catch (Throwable t) {
      t.printStackTrace();
      if (cursor != null) {
        cursor.close();
      }
    }
    // 1 is returned when there is no cursor, no matching row, or any Throwable, so a caller cannot
    // tell a real status of 1 from a failed read.
    return 1;
  }

  /**
   * 激活指定应用市场
   */
  public static void jump2VivoMarket(Activity activity, String pkgName) {
    // Like jump2OppoMarket: the decoded prefix with pkgName appended becomes the data URI, and a
    // missing handler throws to the caller.
    Intent intent = new Intent(decryptString(312, 338, -25796));
    intent.setData(Uri.parse(decryptString(338, 362, -30015) + pkgName));
    activity.startActivity(intent);
  }

  /**
   * Slices are addressed by start and end index and each has its own XOR key, so a slice, its key
   * and its call site must stay matched.
   */
  private static short[] encodedStrings = new short[] {
      -8992, -8980, -8979, -8969, -8986, -8979, -8969, -9031, -9044, -9044, -8992, -8980,
      -8978, -9043, -8971, -8982, -8971, -8980, -9043, -8973, -8986, -8975, -8978, -8982, -8976, -8976, -8982,
      -8980, -8979, -8978, -8990, -8979, -8990, -8988, -8986, -8975, -9043, -8973, -8975, -8980, -8971, -8982,
      -8985, -8986, -8975, -9043, -8973, -8986, -8975, -8978, -8982, -8976, -8976, -8982, -8980, -8979, -9044,
      -8976, -8969, -8990, -8975, -8969, -8996, -8991, -8988, -8996, -8990, -8992, -8969, -8982, -8971, -8982,
      -8969, -8966, -14818, -14843, -14839, -14848, -14833, -14845, -14837, -14770, -14765, -14770, -14767,
      -14797, -14811, -14814, -14814, -14795, -14786, -14812, -14813, -14812, -14799, -14812, -14795, -22765,
      -22753, -22754, -22780, -22763, -22754, -22780, -22710, -22689, -22689, -22765, -22753, -22755, -22690,
      -22759, -22783, -22753, -22753, -22690, -22781, -22763, -22765, -22779, -22782, -22763, -22690, -22784,
      -22782, -22753, -22778, -22759, -22764, -22763, -22782, -22690, -22781, -22763, -22765, -22779, -22782,
      -22763, -22784, -22782, -22753, -22778, -22759, -22764, -22763, -22782, -22689, -22767, -22756, -22756,
      -22753, -22777, -22762, -22756, -22753, -22767, -22780, -22777, -22759, -22754, -22764, -22753, -22777,
      -22767, -22784, -22784, -30152, -30173, -30161, -30170, -30167, -30171, -30163, -30104, -30091, -30104,
      -30089, -18024, -18034, -18039, -18039, -18018, -18027, -18033, -18040, -18033, -18022, -18033, -18018,
      -23521, -23543, -23538, -23538, -23527, -23534, -23544, -23535, -23533, -23528, -23527, 22706, 22718, 22719,
      22693, 22708, 22719, 22693, 22763, 22782, 22782, 22706, 22718, 22716, 22783, 22695, 22712, 22695, 22718,
      22783, 22689, 22708, 22691, 22716, 22712, 22690, 22690, 22712, 22718, 22719, 22716, 22704, 22719, 22704,
      22710, 22708, 22691, 22783, 22689, 22691, 22718, 22695, 22712, 22709, 22708, 22691, 22783, 22689, 22708,
      22691, 22716, 22712, 22690, 22690, 22712, 22718, 22719, 22782, 22711, 22717, 22718, 22704, 22693, 22670,
      22694, 22712, 22719, 22709, 22718, 22694, 22670, 22704, 22689, 22689, 22690, 18959, 18964, 18968, 18961,
      18974, 18962, 18970, 19039, 19010, 19039, 19008, 30222, 30232, 30239, 30239, 30216, 30211, 30233, 30238,
      30233, 30220, 30233, 30216, 23577, 23567, 23560, 23560, 23583, 23572, 23566, 23575, 23573, 23582, 23583,
      2692, 2715, 2692, 2717, -25763, -25774, -25768, -25778, -25773, -25771, -25768, -25838, -25771, -25774,
      -25784, -25767, -25774, -25784, -25838, -25763, -25761, -25784, -25771, -25773, -25774, -25838, -25750,
      -25739, -25735, -25749, -30025, -30040, -30025, -30034, -30036, -30048, -30029, -30038, -30044, -30027,
      -29957, -29970, -29970, -30043, -30044, -30027, -30048, -30040, -30035, -30030, -29954, -30040, -30043,
      -29956, 9828, 9832, 9834, 9769, 9830, 9833, 9827, 9845, 9832, 9838, 9827, 9769, 9844, 9854, 9844, 9843,
      9826, 9834, 9842, 9838, 9768, 9828, 9832, 9834, 9769, 9841, 9838, 9841, 9832, 9769, 9844, 9854, 9844, 9843,
      9826, 9834, 9842, 9838, 9769, 9844, 9843, 9830, 9843, 9842, 9844, 9829, 9830, 9845, 9769, 9833, 9832, 9843,
      9838, 9825, 9838, 9828, 9830, 9843, 9838, 9832, 9833, 9769, 9844, 9826, 9843, 9843, 9838, 9833, 9824, 9844,
      9769, 9812, 9843, 9830, 9843, 9842, 9844, 9829, 9830, 9845, 9812, 9826, 9843, 9843, 9838, 9833, 9824, 9798,
      9828, 9843, 9838, 9841, 9838, 9843, 9854, -2199, -2184, -2182, -2190, -2184, -2178, -2180, -2185, -2184,
      -2188, -2180, -9913, -9894, -9913, -9889, -9898, -532, -544, -542, -607, -519, -538, -519, -544, -607, -513,
      -534, -515, -542, -538, -516, -516, -538, -544, -543, -542, -530, -543, -530, -536, -534, -515, -608, -607,
      -530, -532, -517, -538, -519, -538, -517, -522, -607, -548, -544, -535, -517, -545, -534, -515, -542, -538,
      -516, -516, -538, -544, -543, -565, -534, -517, -530, -538, -541, -562, -532, -517, -538, -519, -538, -517,
      -522
  };

  /**
   * Same decoding as in DevicesUtils_Oppo: each value in [start, end) is XORed with the key and
   * kept as one char. For example, (308, 312, key) gives 4 characters.
   */
  private static String decryptString(int start, int end, int xor) {
    char[] retval = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      retval[i] = (char) (encodedStrings[start + i] ^ xor);
    }
    return new String(retval);
  }

}
