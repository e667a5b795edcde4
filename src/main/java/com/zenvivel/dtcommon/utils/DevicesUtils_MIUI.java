/*
 * Holds one helper that first tries an explicit intent into the MIUI security center and falls
 * back to the generic settings intent. Any exception from either start is swallowed, so callers
 * never see a failure, and on a double failure nothing opens.
 */
package com.zenvivel.dtcommon.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * MIUI helpers.
 */
public class DevicesUtils_MIUI {
  /**
   * 打开MIUI权限管理页面: MIUI's permission editor for this app, or else the system's app details.
   */
  public static void openMiuiPermissionsActivity(Activity activity) {
    try {
      // Starting this explicit component throws on devices that lack it, which is what sends
      // control to the fallback in the catch below.
      Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
      intent.setClassName("com.miui.securitycenter",
          "com.miui.permcenter.permissions.PermissionsEditorActivity");
      intent.putExtra("extra_pkgname", activity.getPackageName());
      activity.startActivity(intent);
    } catch (Exception e) {
      try {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
      } catch (Exception ignored) {
      }
    }
  }
}
