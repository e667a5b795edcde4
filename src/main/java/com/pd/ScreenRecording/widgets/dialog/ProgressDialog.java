/*
 * Non-cancelable progress dialog that shows a title, a progress bar and an optional close icon.
 * newInstance stores the title in the fragment arguments and keeps the CancelListener in a field.
 * initViews shows the close icon only when that listener exists, and initData reads the title back
 * from the arguments. setProgress may be called at any time and does nothing until the view
 * exists.
 */
package com.pd.ScreenRecording.widgets.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseDialogFragment;

public class ProgressDialog extends BaseDialogFragment {

    private static short[] encodedShorts = new short[]{-11196, -11190, -11178, -11184, -11189, -11194, -11186, -11197,
            -11200, -11192, -11184, -11173, -11194, -11173, -11197, -11190, 3935, 3921, 3917, 3915, 3920, 3933, 3925,
            3928, 3931, 3923, 3915, 3904, 3933, 3904, 3928, 3921, -27156, -27166, -27138, -27144, -27165, -27154, -27162,
            -27157, -27160, -27168, -27144, -27149, -27154, -27149, -27157, -27166, 20727, 20693, 20680, 20672, 20693,
            20674, 20692, 20692, 20707, 20686, 20678, 20683, 20680, 20672};

    /**
     * Both static strings need encodedShorts to be initialized above them, since static fields
     * initialize in textual order.
     */
    private static String KEY_DIALOG_TITLE = decodeRange(32, 48, -27225);
    private static String TAG = decodeRange(48, 62, 20647);

    private ProgressBar mProgressBar;
    private TextView mTvTitle;
    private ImageView mIvClose;
    private CancelListener mListener;
    private View mRoot;

    public static ProgressDialog newInstance(String title, CancelListener listener) {
        Bundle args = new Bundle();
        // The title goes into the arguments Bundle, from which initData reads it back.
        args.putString(decodeRange(16, 32, 3860), title);
        ProgressDialog fragment = new ProgressDialog();
        fragment.mListener = listener;
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.dialog_progress, container, false);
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
        setCancelable(false);
        getDialog().getWindow().setLayout(SizeUtils.dp2px(278), SizeUtils.dp2px(240));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData() {
        // getArguments() is non-null only for a dialog made through newInstance, so that is the
        // required way to create one.
        mTvTitle.setText(getArguments().getString(decodeRange(0, 16, -11249)));
    }

    private void initViews(View mRoot) {
        mProgressBar = mRoot.findViewById(R.id.pb_dp);
        mTvTitle = mRoot.findViewById(R.id.tv_dp_title);
        mIvClose = mRoot.findViewById(R.id.iv_dp_close);
        // A GONE view receives no clicks, so the handler below runs only when a listener was
        // present at view creation.
        if (mListener == null)
            mIvClose.setVisibility(View.GONE);
        else
            mIvClose.setVisibility(View.VISIBLE);
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancel(ProgressDialog.this);
            }
        });
    }

    public void setProgress(int progress) {
        // mProgressBar stays null until onCreateView, so earlier calls are dropped; on API 24 (N)
        // and later the change is animated.
        if (ObjectUtils.isNotEmpty(mProgressBar))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mProgressBar.setProgress(progress, true);
            else
                mProgressBar.setProgress(progress);
    }

    public interface CancelListener {
        void onCancel(ProgressDialog dialog);
    }

    /**
     * XORs entries st to f-1 with key, one char each, so decodeRange(48, 62, k) gives a
     * 14-character string.
     */
    private static String decodeRange(int st, int f, int key) {
        char[] buf = new char[f - st];
        for (int ci = st; ci < f; ci++) {
            buf[ci - st] = (char) (encodedShorts[ci] ^ key);
        }
        return new String(buf);
    }
}
