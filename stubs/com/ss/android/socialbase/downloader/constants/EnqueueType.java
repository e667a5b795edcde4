// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.constants;

/** How a new task meets an existing one for the same url and path. */
public enum EnqueueType {
    ENQUEUE_NONE
}
