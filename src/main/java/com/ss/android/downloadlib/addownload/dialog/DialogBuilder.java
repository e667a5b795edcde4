/*
 * Builds a platform AlertDialog from values gathered by a fluent Builder and routes its buttons
 * and its cancel to the download dialog listeners. Each setter stores one value and returns the
 * same builder, so calls chain. build reads the fields only when it runs, so the order of the
 * setters does not matter. Either listener may stay null; the matching button then just closes the
 * dialog.
 */
package com.ss.android.downloadlib.addownload.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.ss.android.downloadlib.addownload.listener.DeleteListener;
import com.ss.android.downloadlib.addownload.listener.ProgressListener;

/** The download dialogs of TTDelegateActivity: positive confirms, negative deletes, cancel cancels. */
public class DialogBuilder {
    public static class Builder {
        private final Activity activity;
        /**
         * Defaults to false, so unless it is set, back press and outside touch do not cancel the
         * dialog and onCancel never fires.
         */
        private boolean cancelable;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private ProgressListener progressListener;
        private DeleteListener deleteListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public Builder setDeleteListener(DeleteListener deleteListener) {
            this.deleteListener = deleteListener;
            return this;
        }

        public Dialog build() {
            // The positive button is always added: a null or empty text falls back to the platform
            // OK string, so setPositiveText("") shows OK.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(cancelable)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(TextUtils.isEmpty(positiveText) ? activity.getString(android.R.string.ok) : positiveText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (progressListener != null) {
                                        progressListener.onConfirm();
                                    }
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // A button click dismisses rather than cancels, so this fires only for
                        // back press or outside touch, never after confirm or delete.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (progressListener != null) {
                                progressListener.onCancel();
                            }
                        }
                    });
            // The delete button exists only when negative text is set; a delete listener set
            // without text is never called.
            if (!TextUtils.isEmpty(negativeText)) {
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteListener != null) {
                            deleteListener.delete();
                        }
                    }
                });
            }
            // create only builds the dialog; the caller still has to show it.
            return builder.create();
        }
    }
}
