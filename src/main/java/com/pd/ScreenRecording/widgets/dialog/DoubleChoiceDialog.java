/*
 * Two-button confirmation dialog built through a nested Builder. The Builder copies the title,
 * content, button texts, bold flag and listener straight into the fragment's private fields.
 * onCreateView inflates the layout, binds the views and fills them from those fields, and onResume
 * fixes the window size and turns off cancelling. Taps on either button pass the dialog itself to
 * the ButtonClickListener, so the listener decides whether to dismiss it.
 */
package com.pd.ScreenRecording.widgets.dialog;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseDialogFragment;

public class DoubleChoiceDialog extends BaseDialogFragment {

    private static short[] encodedShorts = new short[]{19411, 19448, 19426, 19445, 19451, 19442, 19412, 19455, 19448,
            19454, 19444, 19442, 19411, 19454, 19446, 19451, 19448, 19440};

    /**
     * Static fields initialize in textual order, so encodedShorts is already set when this runs;
     * if the two were swapped, decodeRange would read a null array.
     */
    private static String TAG = decodeRange(0, 18, 19351);

    private TextView mTvTitle, mTvContent;
    private Button mBtnLeft, mBtnRight;
    private ButtonClickListener mListener;
    private View mRoot;
    private String mTitle, mContent, mPositiveText, mNegativeText;
    private boolean mPositiveEm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.dialog_double_choice, container, false);
        // initViews must run first because initData writes to the views it looks up.
        initViews(mRoot);
        initData();
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back press and outside taps do not close the dialog, and the setting is applied again on
        // every resume.
        setCancelable(false);
        // The window is fixed at 278 by 240 dp, and the transparent background lets the layout's
        // own background show instead of the default dialog frame.
        getDialog().getWindow().setLayout(SizeUtils.dp2px(278), SizeUtils.dp2px(240));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData() {
        mTvTitle.setText(mTitle);
        mTvContent.setText(mContent);
        mBtnLeft.setText(mNegativeText);
        mBtnRight.setText(mPositiveText);
        // Only the right (positive) button can be made bold; the left one keeps its layout style.
        if (mPositiveEm)
            mBtnRight.setTypeface(Typeface.DEFAULT_BOLD);
        mBtnLeft.setOnClickListener(v -> {
            // With no listener set, a tap does nothing and the dialog stays open.
            if (ObjectUtils.isNotEmpty(mListener))
                mListener.onClickNegative(this);
        });
        mBtnRight.setOnClickListener(v -> {
            if (ObjectUtils.isNotEmpty(mListener))
                mListener.onClickPositive(this);
        });
    }

    private void initViews(View rootView) {
        mTvTitle = rootView.findViewById(R.id.tv_dcd_title);
        mTvContent = rootView.findViewById(R.id.tv_dcd_content);
        mBtnLeft = rootView.findViewById(R.id.btn_dcd_left);
        mBtnRight = rootView.findViewById(R.id.btn_dcd_right);
    }

    public static class Builder {

        private String title, content, positiveText, negativeText;
        private boolean positiveEm;
        private ButtonClickListener buttonClickListener;

        public DoubleChoiceDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DoubleChoiceDialog.Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public DoubleChoiceDialog.Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public DoubleChoiceDialog.Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public DoubleChoiceDialog.Builder setPositiveEm(boolean em) {
            this.positiveEm = em;
            return this;
        }

        public DoubleChoiceDialog.Builder setListener(ButtonClickListener listener) {
            this.buttonClickListener = listener;
            return this;
        }

        public DoubleChoiceDialog build() {
            // A nested class may write the outer class's private fields, so values go in directly
            // rather than through arguments; any setter not called leaves null or false.
            DoubleChoiceDialog dialog = new DoubleChoiceDialog();
            dialog.mTitle = title;
            dialog.mContent = content;
            dialog.mPositiveText = positiveText;
            dialog.mNegativeText = negativeText;
            dialog.mPositiveEm = positiveEm;
            dialog.mListener = buttonClickListener;
            return dialog;
        }
    }


    public interface ButtonClickListener {
        void onClickNegative(DoubleChoiceDialog dialog);

        void onClickPositive(DoubleChoiceDialog dialog);
    }

    /**
     * XORs entries st to f-1 with key, one char each, so decodeRange(0, 18, k) gives an
     * 18-character string.
     */
    private static String decodeRange(int st, int f, int key) {
        char[] buf = new char[f - st];
        for (int ci = st; ci < f; ci++) {
            buf[ci - st] = (char) (encodedShorts[ci] ^ key);
        }
        return new String(buf);
    }
}
