/*
 * Wraps an AlertDialog with a title, a message and a single OK button, built lazily on the first
 * show and reused on later calls.
 */
package com.ss.android.downloadlib.guide.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** The install-guide dialog: tells the user how to finish installing the app. */
public class InstallDialog {
    private final Activity activity;
    private final String title;
    private final String message;
    private Dialog dialog;

    public InstallDialog(Activity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    public void show() {
        // Showing a dialog over a finished or finishing activity fails, so a null or finishing
        // activity makes the call a no-op.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            // The OK button has no listener, so pressing it only dismisses the dialog.
            dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        dialog.show();
    }

    public void showDialog() {
        // Same as show.
        show();
    }
}
