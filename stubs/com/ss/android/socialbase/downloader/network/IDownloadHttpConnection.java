// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.network;

import java.io.IOException;
import java.io.InputStream;

/** An open HTTP response. */
public interface IDownloadHttpConnection {
    InputStream getInputStream() throws IOException;
}
