// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.download;

import com.ss.android.downloadad.api.download.AdDownloadEventConfig;

/** The event config used when the host supplies none (callers test for it with instanceof). */
public class DefaultDownloadEventConfig extends AdDownloadEventConfig {
}
