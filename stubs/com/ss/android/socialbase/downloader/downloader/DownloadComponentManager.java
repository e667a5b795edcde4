// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.constants.DownloadConstants;
import com.ss.android.socialbase.downloader.logger.Logger;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The engine's shared parts: the app context, its thread pools, its event sink and plain HTTP GETs. */
public class DownloadComponentManager {
    /** Receives the engine's named events (install results and the like). */
    public interface IDownloadEventListener {
        void onEvent(int id, String event, JSONObject extra);
    }

    private static volatile Context appContext;
    private static ExecutorService cpuExecutor = Executors.newCachedThreadPool();
    private static ExecutorService ioExecutor = Executors.newCachedThreadPool();
    private static volatile IDownloadEventListener eventListener = new IDownloadEventListener() {
        @Override
        public void onEvent(int id, String event, JSONObject extra) {
            Logger.d("DownloadEvent", id + " " + event + " " + extra);
        }
    };

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static ExecutorService getCPUThreadExecutor() {
        return cpuExecutor;
    }

    public static ExecutorService getIOThreadExecutor() {
        return ioExecutor;
    }

    public static void submitIOTask(Runnable task) {
        ioExecutor.execute(task);
    }

    public static IDownloadEventListener getEventListener() {
        return eventListener;
    }

    /** Keeps the brand names the ROM checks use set. */
    public static void ensureOPPO() {
        if (DownloadConstants.LOWER_OPPO == null || DownloadConstants.UPPER_OPPO == null) {
            DownloadConstants.LOWER_OPPO = "oppo";
            DownloadConstants.UPPER_OPPO = "OPPO";
        }
    }

    /**
     * Opens a GET of url with the given headers; null when it cannot be opened or is not 2xx. The
     * stand-in has one plain connection, so the connection options (flag, option) change nothing.
     */
    public static IDownloadHttpConnection downloadWithConnection(boolean flag, int option, String url,
                                                                 List<HttpHeader> headers) {
        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (HttpHeader h : headers) {
                    conn.setRequestProperty(h.getName(), h.getValue());
                }
            }
            if (conn.getResponseCode() / 100 != 2) {
                conn.disconnect();
                return null;
            }
            return new IDownloadHttpConnection() {
                @Override
                public java.io.InputStream getInputStream() throws IOException {
                    return conn.getInputStream();
                }
            };
        } catch (IOException e) {
            Logger.d("Downloader", "connect failed " + url, e);
            return null;
        }
    }
}
