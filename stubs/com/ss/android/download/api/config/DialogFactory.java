// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.config;

import android.app.Dialog;

import com.ss.android.download.api.model.AlertDialogInfo;

/** The host's dialog UI; {@link AlertDialogFactory} is the plain stand-in. */
public interface DialogFactory {
    Dialog showAlert(AlertDialogInfo info);
}
