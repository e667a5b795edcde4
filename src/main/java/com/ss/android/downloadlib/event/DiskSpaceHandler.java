package com.ss.android.downloadlib.event;

import com.ss.android.socialbase.downloader.depend.IDownloadDiskSpaceHandler;

/** The library's disk-space hook on an ad download's request. */
public class DiskSpaceHandler implements IDownloadDiskSpaceHandler {
}
