// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.downloadad.api;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;

import com.ss.android.download.api.config.IDownloadButtonClickListener;
import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.download.DownloadStatusChangeListener;

/** The ad download library's public calls (implemented by downloadlib's AdDownloadManager). */
public interface AdDownloadApi {
    Dialog showDownloadDialog(Context context, String source, boolean directDownload, DownloadModel model,
                              DownloadEventConfig eventConfig, DownloadController controller,
                              DownloadStatusChangeListener listener, int listenerId);

    Dialog showDownloadDialog(Context context, String source, boolean directDownload, DownloadModel model,
                              DownloadEventConfig eventConfig, DownloadController controller,
                              DownloadStatusChangeListener listener, int listenerId,
                              IDownloadButtonClickListener buttonClickListener);

    boolean tryStartDownload(Context context, long id, String source, DownloadStatusChangeListener listener,
                             int listenerId);

    boolean tryContinueDownload(long id, int listenerId);

    boolean hasDownloadModel(long id);

    boolean handleDownloadUri(Context context, Uri uri, DownloadModel model, DownloadEventConfig eventConfig,
                              DownloadController controller);

    boolean handleDownloadUri(Context context, Uri uri, DownloadModel model, DownloadEventConfig eventConfig,
                              DownloadController controller, IDownloadButtonClickListener listener);
}
