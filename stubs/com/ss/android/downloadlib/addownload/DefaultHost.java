package com.ss.android.downloadlib.addownload;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ss.android.download.api.config.PermissionCallback;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.monitor.ExceptionMonitor;

// Stand-in for the host app's service objects behind AdConfigHolder (the ad SDK's host, not in
// the tree): toasts through Toast, exceptions to the log, permissions through
// Activity.requestPermissions (a result arriving in onPermissionResult calls the callback).
public class DefaultHost implements AdConfigHolder.UiFactory, AdConfigHolder.PermissionHandler, ExceptionMonitor {
    private PermissionCallback pending;

    @Override
    public void showToast(int type, Context context, DownloadModel model, String message, Drawable icon, int duration) {
        if (context != null && message != null && !message.isEmpty()) {
            Toast.makeText(context, message, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void reportThrowable(Throwable throwable, String message) {
        Log.w("DownloadHost", message, throwable);
    }

    @Override
    public void requestPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                pending = callback;
                activity.requestPermissions(permissions, 1);
                return;
            }
        }
        callback.onGranted();
    }

    @Override
    public void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending;
        pending = null;
        if (callback == null) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied(permissions[i]);
                return;
            }
        }
        callback.onGranted();
    }
}
