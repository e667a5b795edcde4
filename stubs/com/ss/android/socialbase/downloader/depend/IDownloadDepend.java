// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.depend;

/** Only a field type of the tree's request builder; the stand-in engine never calls it. */
public interface IDownloadDepend {
}
