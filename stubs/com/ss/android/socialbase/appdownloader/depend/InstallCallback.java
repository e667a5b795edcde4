// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.depend;

/** Handed to an InstallHandler: call onProceed to go on with the install. */
public interface InstallCallback {
    void onProceed();
}
