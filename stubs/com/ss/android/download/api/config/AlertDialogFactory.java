// Stand-in for the host app's dialog UI (not in the tree): shows an AlertDialog built from the
// AlertDialogInfo and routes its buttons and cancel to the info's listener.
package com.ss.android.download.api.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ss.android.download.api.model.AlertDialogInfo;

public class AlertDialogFactory implements DialogFactory {
    @Override
    public Dialog showAlert(final AlertDialogInfo info) {
        AlertDialog.Builder b = new AlertDialog.Builder(info.context)
                .setTitle(info.title).setMessage(info.message).setIcon(info.icon)
                .setCancelable(info.cancelable);
        final AlertDialogInfo.AlertListener l = info.listener;
        b.setPositiveButton(info.positiveBtnText, (d, w) -> {
            if (l != null) l.onPositiveBtnClick(d);
        });
        if (info.negativeBtnText != null) {
            b.setNegativeButton(info.negativeBtnText, (d, w) -> {
                if (l != null) l.onNegativeBtnClick(d);
            });
        }
        b.setOnCancelListener(d -> {
            if (l != null) l.onCancel(d);
        });
        AlertDialog dialog = b.create();
        dialog.show();
        return dialog;
    }
}
