/*
 * Two-button dialog with the same flow as DoubleChoiceDialog but its own layout and a taller
 * window. The nested Builder writes the title, content, button texts, bold flag and listener into
 * private fields. onCreateView inflates and fills the views, and onResume sets the size and turns
 * off cancelling. Taps go to this class's own ButtonClickListener type with the dialog itself, so
 * a listener written for DoubleChoiceDialog cannot be passed here.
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

public class DoubleChoicePicDialog extends BaseDialogFragment {

    private static short[] encodedShorts = new short[]{16562, 16537, 16515, 16532, 16538, 16531, 16565, 16542, 16537,
            16543, 16533, 16531, 16550, 16543, 16533, 16562, 16543, 16535, 16538, 16537, 16529};

    /**
     * This depends on encodedShorts being initialized first, which textual order guarantees; the
     * 21 entries give a 21-character string.
     */
    private static String TAG = decodeRange(0, 21, 16630);

    private TextView mTvTitle, mTvContent;
    private Button mBtnLeft, mBtnRight;
    private ButtonClickListener mListener;
    private View mRoot;
    private String mTitle, mContent, mPositiveText, mNegativeText;
    private boolean mPositiveEm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must contain the tv_dcd_ and btn_dcd_ ids that initViews looks up; otherwise
        // initData fails on a null view.
        mRoot = inflater.inflate(R.layout.dialog_double_choice_pic, container, false);
        initViews(mRoot);
        // Views are bound before initData fills them, because initData dereferences each one.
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
        // Back press and outside taps do not close the dialog, so closing is left to the code that
        // handles the buttons.
        setCancelable(false);
        // 278 by 351 dp, taller than DoubleChoiceDialog's 240 dp; the transparent background
        // leaves only the layout's own drawing visible.
        getDialog().getWindow().setLayout(SizeUtils.dp2px(278), SizeUtils.dp2px(351));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData() {
        mTvTitle.setText(mTitle);
        mTvContent.setText(mContent);
        mBtnLeft.setText(mNegativeText);
        mBtnRight.setText(mPositiveText);
        // Bold is applied only when requested, and it affects only the positive button.
        if (mPositiveEm)
            mBtnRight.setTypeface(Typeface.DEFAULT_BOLD);
        mBtnLeft.setOnClickListener(v -> {
            // A null listener makes both buttons do nothing, and the dialog stays on screen.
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

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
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

        public Builder setPositiveEm(boolean em) {
            this.positiveEm = em;
            return this;
        }

        public Builder setListener(ButtonClickListener listener) {
            this.buttonClickListener = listener;
            return this;
        }

        public DoubleChoicePicDialog build() {
            // Builder values are copied straight into the new fragment's private fields; any
            // setter not called leaves null or false.
            DoubleChoicePicDialog dialog = new DoubleChoicePicDialog();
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
        void onClickNegative(DoubleChoicePicDialog dialog);

        void onClickPositive(DoubleChoicePicDialog dialog);
    }

    /**
     * XORs each entry from st to f-1 with key, giving one char per entry.
     */
    private static String decodeRange(int st, int f, int key) {
        char[] buf = new char[f - st];
        for (int ci = st; ci < f; ci++) {
            buf[ci - st] = (char) (encodedShorts[ci] ^ key);
        }
        return new String(buf);
    }
}
