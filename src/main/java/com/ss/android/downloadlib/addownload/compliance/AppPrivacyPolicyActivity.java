/*
 * Opens from an ad id passed in the intent and looks up that ad's cached app detail in
 * AppInfoCache. It then shows the detail's privacy url in a full-screen WebView.
 */
package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ss.android.downloadlib.addownload.speed.AppDetailInfo;

/** Shows the privacy policy page of an ad's app detail; finishes when there is none. */
public class AppPrivacyPolicyActivity extends Activity {
    private static final String EXTRA_AD_ID = "ad_id";

    public static void start(Activity activity, long adId) {
        Intent intent = new Intent(activity, AppPrivacyPolicyActivity.class);
        intent.putExtra(EXTRA_AD_ID, adId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, which finds no record unless one was stored under id 0, and
        // the activity then finishes.
        AppDetailInfo info = AppInfoCache.getInstance().get(getIntent().getLongExtra(EXTRA_AD_ID, 0));
        // The record exists only after ComplianceManager.save stored it; an empty url leaves
        // nothing to load.
        if (info == null || TextUtils.isEmpty(info.privacyUrl)) {
            finish();
            return;
        }
        // The WebView is built in code and becomes the whole content view.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(info.privacyUrl);
    }
}
