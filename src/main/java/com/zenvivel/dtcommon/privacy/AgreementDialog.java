/*
 * A consent dialog attached to the given activity. It shows the caller's notice, and its two link
 * views open AgreementActivity or PrivacyPolicyActivity on top without closing the dialog. The
 * user's choice is reported through an optional OnBtnClickListener, which setOkClick must install
 * before a button is pressed. Both buttons dismiss the dialog before calling back. Only the
 * disagree path also finishes the host activity, and it does so even when no listener is set.
 */
package com.zenvivel.dtcommon.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvivel.dtcommon.R;

/**
 * First-run consent: the notice with links to the user agreement and the privacy policy, and
 * agree / disagree buttons. It cannot be cancelled; disagreeing closes the screen behind it.
 */
public class AgreementDialog extends Dialog {
    private final Activity activity;
    private final String notice;
    private OnBtnClickListener listener;

    public AgreementDialog(Activity activity, String notice) {
        super(activity);
        this.activity = activity;
        this.notice = notice;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setOkClick(OnBtnClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        ((TextView) findViewById(R.id.tv_agreement_notice)).setText(notice);
        findViewById(R.id.tv_agreement_user).setOnClickListener(
                v -> activity.startActivity(new Intent(activity, AgreementActivity.class)));
        findViewById(R.id.tv_agreement_privacy).setOnClickListener(
                v -> activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class)));
        findViewById(R.id.btn_agreement_ok).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onOkClick();
            }
        });
        findViewById(R.id.btn_agreement_cancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onUnOKClick();
            }
            // Runs after onUnOKClick, so the listener still sees the host activity alive when it
            // is called.
            activity.finish();
        });
    }

    public interface OnBtnClickListener {
        void onOkClick();

        void onUnOKClick();
    }
}
