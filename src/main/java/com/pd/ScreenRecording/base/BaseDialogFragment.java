package com.pd.ScreenRecording.base;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs (DoubleChoiceDialog, DoubleChoicePicDialog, ProgressDialog); each
 * builds its own view in onCreateView.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialogs keep their listeners (and most texts) in fields, which a fragment recreated
        // after a rotation or a process restore no longer has, so it closes instead of staying
        // empty and stuck.
        if (savedInstanceState != null) dismissAllowingStateLoss();
    }
}
