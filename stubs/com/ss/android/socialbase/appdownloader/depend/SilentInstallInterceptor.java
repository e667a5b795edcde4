// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.depend;

/** An install interceptor that can stop an install of a mismatched package. */
public interface SilentInstallInterceptor extends InstallInterceptor {
    boolean isInterceptEnabled();
}
