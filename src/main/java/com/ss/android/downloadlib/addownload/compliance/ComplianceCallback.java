package com.ss.android.downloadlib.addownload.compliance;

/** Result of the compliance request: the server's open target, or a refusal. */
public interface ComplianceCallback {
    void onSuccess(String extra);

    void onFailure();
}
