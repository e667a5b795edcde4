// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.model.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.ss.android.download.api.model.AlertDialogInfo;

/** Builds the same AlertDialogInfo as AlertDialogInfo.AlertBuilder, for an Activity. */
public class AlertBuilder {
    private final AlertDialogInfo.AlertBuilder b;

    public AlertBuilder(Activity activity) {
        b = new AlertDialogInfo.AlertBuilder(activity);
    }

    public AlertBuilder setTitle(String v) { b.setTitle(v); return this; }
    public AlertBuilder setMessage(String v) { b.setMessage(v); return this; }
    public AlertBuilder setPositiveButton(String v) { b.setPositiveBtnText(v); return this; }
    public AlertBuilder setNegativeButton(String v) { b.setNegativeBtnText(v); return this; }
    public AlertBuilder setCancelable(boolean v) { b.setCancelable(v); return this; }
    public AlertBuilder setIcon(Drawable v) { b.setIcon(v); return this; }
    public AlertBuilder setStyle(int v) { b.setScene(v); return this; }

    public AlertBuilder setListener(final AlertListener l) {
        b.setListener(l == null ? null : new AlertDialogInfo.AlertListener() {
            @Override public void onPositiveBtnClick(DialogInterface d) { l.onPositive(d); }
            @Override public void onNegativeBtnClick(DialogInterface d) { l.onNegative(d); }
            @Override public void onCancel(DialogInterface d) { l.onCancel(d); }
        });
        return this;
    }

    public AlertDialogInfo build() {
        return b.build();
    }
}
