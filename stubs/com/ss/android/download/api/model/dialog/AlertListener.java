// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.model.dialog;

import android.content.DialogInterface;

public interface AlertListener {
    void onPositive(DialogInterface dialog);

    void onNegative(DialogInterface dialog);

    void onCancel(DialogInterface dialog);
}
