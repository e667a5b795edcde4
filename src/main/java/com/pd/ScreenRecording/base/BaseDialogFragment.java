package com.pd.ScreenRecording.base;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs (DoubleChoiceDialog, DoubleChoicePicDialog, ProgressDialog); each
 * builds its own view in onCreateView.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
