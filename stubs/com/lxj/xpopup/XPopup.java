package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;

import com.lxj.xpopup.interfaces.OnSelectListener;

/**
 * Replacement for the unserved popup library: its centred list popup is a plain list dialog that
 * hands the tapped index and text to the listener and closes.
 */
public class XPopup {
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public AlertDialog asCenterList(CharSequence title, String[] data, OnSelectListener listener) {
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(data, (dialog, which) -> {
                        dialog.dismiss();
                        listener.onSelect(which, data[which]);
                    })
                    .create();
        }
    }
}
