// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.download.config;

import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.downloadad.api.download.AdDownloadEventConfig;

/** Builds an event config with every tag and label unset. */
public class EventConfigBuilder {
    public DownloadEventConfig build() {
        return new AdDownloadEventConfig.Builder().build();
    }
}
