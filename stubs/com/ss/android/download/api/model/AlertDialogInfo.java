// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.model;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/** What a host alert dialog shows, and who hears its buttons. */
public class AlertDialogInfo {
    public Context context;
    public String title;
    public String message;
    public String positiveBtnText;
    public String negativeBtnText;
    public boolean cancelable = true;
    public Drawable icon;
    public int scene;
    public AlertListener listener;

    public interface AlertListener {
        void onPositiveBtnClick(DialogInterface dialog);

        void onNegativeBtnClick(DialogInterface dialog);

        void onCancel(DialogInterface dialog);
    }

    public static class AlertBuilder {
        private final AlertDialogInfo info = new AlertDialogInfo();

        public AlertBuilder(Context context) {
            info.context = context;
        }

        public AlertBuilder setTitle(String v) { info.title = v; return this; }
        public AlertBuilder setMessage(String v) { info.message = v; return this; }
        public AlertBuilder setPositiveBtnText(String v) { info.positiveBtnText = v; return this; }
        public AlertBuilder setNegativeBtnText(String v) { info.negativeBtnText = v; return this; }
        public AlertBuilder setListener(AlertListener v) { info.listener = v; return this; }
        public AlertBuilder setScene(int v) { info.scene = v; return this; }
        public AlertBuilder setCancelable(boolean v) { info.cancelable = v; return this; }
        public AlertBuilder setIcon(Drawable v) { info.icon = v; return this; }

        public AlertDialogInfo build() {
            return info;
        }
    }
}
