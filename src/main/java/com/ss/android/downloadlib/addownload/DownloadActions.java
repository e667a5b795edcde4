/*
 * Fluent contract: the with and set methods return the handler so calls chain. DownloadDispatcher
 * sets a context, a model and a listener and then calls start when binding. For a click it sets
 * the event config, controller and button listener and then calls performAction.
 */
package com.ss.android.downloadlib.addownload;

import android.content.Context;

import com.ss.android.download.api.config.IDownloadButtonClickListener;
import com.ss.android.download.api.config.OnItemClickListener;
import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadEventConfig;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.download.DownloadStatusChangeListener;

/** The per-url download button controller that DownloadDispatcher binds, acts and unbinds on. */
public interface DownloadActions {
    DownloadActions withContext(Context context);

    DownloadActions withModel(DownloadModel model);

    DownloadActions withEventConfig(DownloadEventConfig config);

    DownloadActions withController(DownloadController controller);

    /**
     * The id is the key later passed to removeListener to take this listener off again.
     */
    DownloadActions addStatusListener(int id, DownloadStatusChangeListener listener);

    DownloadActions setItemClickListener(OnItemClickListener listener);

    DownloadActions setButtonClickListener(IDownloadButtonClickListener listener);

    DownloadActions setDownloadId(long downloadId);

    DownloadActions setBackupUrl(String backupUrl);

    void start();

    /**
     * DownloadDispatcher reads true as the signal to drop this handler from its per-URL map.
     */
    boolean removeListener(int id);

    void pauseOrCancel(boolean cancel);

    boolean isRunning();

    long getStopTime();

    void performAction(int action);

    void markDownloaded();
}
