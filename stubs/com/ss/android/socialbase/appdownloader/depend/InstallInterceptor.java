// Stand-in for the ad SDK's app-download module parts that are not in the tree (not served): only the members the tree calls.
package com.ss.android.socialbase.appdownloader.depend;

/** The host's install interceptor. */
public interface InstallInterceptor {
}
