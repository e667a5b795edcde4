/*
 * A full-screen privacy policy page on the same act_policy layout as AgreementActivity, with only
 * the title and content strings swapped; the back view finishes it.
 */
package com.zenvivel.dtcommon.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvivel.dtcommon.R;

/**
 * Shows the privacy policy.
 */
public class PrivacyPolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_policy);
        ((TextView) findViewById(R.id.tv_policy_title)).setText(R.string.privacy_title);
        ((TextView) findViewById(R.id.tv_policy_content)).setText(R.string.privacy_content);
        findViewById(R.id.tv_policy_back).setOnClickListener(v -> finish());
    }
}
