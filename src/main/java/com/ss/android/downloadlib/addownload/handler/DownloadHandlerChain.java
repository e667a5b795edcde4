/*
 * Routes an ad download click through an ordered list of DownloadHandler instances before the
 * caller's Callback is allowed to continue. dispatch first looks up the stored DownloadInfo for
 * the ad, by task key when one is set and otherwise by download id. It runs handlers only when
 * that record's MIME type equals one string decoded from the table; every other case goes straight
 * to finalCallback.proceed. A per-download setting flag decides whether all four handlers run or
 * only PromptHandler. The first handler whose handle returns true ends dispatch.
 */
package com.ss.android.downloadlib.addownload.handler;

import android.text.TextUtils;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadInfoRepository;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import java.util.ArrayList;
import java.util.List;

public class DownloadHandlerChain {

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built chain.
     */
    private static volatile DownloadHandlerChain instance;
    /**
     * Character table read only through decode, where each call XORs one slice with its own key.
     */
    private static short[] encoded = {5289, 5304, 5304, 5284, 5281, 5291, 5289, 5308, 5281, 5287, 5286, 5351,
            5310, 5286, 5292, 5350, 5289, 5286, 5292, 5306, 5287, 5281, 5292, 5350, 5304, 5289, 5291, 5283,
            5289, 5295, 5293, 5349, 5289, 5306, 5291, 5280, 5281, 5310, 5293, 10791, 10806, 10786, 10788,
            10802, 10760, 10808, 10791, 10787, 10814, 10810, 10814, 10788, 10802, 10760, 10788, 10784, 10814,
            10787, 10804, 10815};
    private List<DownloadHandler> handlers = new ArrayList<>();

    public static DownloadHandlerChain getInstance() {
        if (instance == null) {
            synchronized (DownloadHandlerChain.class) {
                if (instance == null) {
                    instance = new DownloadHandlerChain();
                }
            }
        }
        return instance;
    }

    /**
     * The add order is the run order: RecentDownloadChecker is asked first and NoticeHolder last,
     * so reordering changes which handler can claim a click.
     */
    private DownloadHandlerChain() {
        handlers.add(new RecentDownloadChecker());
        handlers.add(new PromptHandler());
        handlers.add(new ComplianceHolder());
        handlers.add(new NoticeHolder());
    }


    public void dispatch(DownloadAdInfo downloadAdInfo, int clickActionFlag, Callback finalCallback) {
        if (handlers == null || handlers.size() == 0) {
            finalCallback.proceed(downloadAdInfo);
            return;
        }
        if (downloadAdInfo == null) {
            // A null ad info skips the lookup entirely and the callback receives null.
            finalCallback.proceed(downloadAdInfo);
            return;
        }
        DownloadInfo downloadInfo;
        if (!TextUtils.isEmpty(downloadAdInfo.getTaskKey())) {
            // The repository is obtained with a null context here, unlike the handlers, which pass
            // AdConfigHolder.getContext().
            downloadInfo = DownloadInfoRepository.getInstance(null).getDownloadInfo(downloadAdInfo.getTaskKey(), null,
                    true);
        } else {
            downloadInfo = DownloadInfoRepository.getInstance(null).getDownloadInfo(downloadAdInfo.getDownloadId());
        }
        if (downloadInfo == null) {
            finalCallback.proceed(downloadAdInfo);
            return;
        }
        String mimeType = downloadInfo.getMimeType();
        // decode(0, 39, 5320) yields a 39-character string; a null or different MIME type skips
        // every handler.
        if (!decode(0, 39, 5320).equals(mimeType)) {
            finalCallback.proceed(downloadAdInfo);
            return;
        }
        DownloadSetting downloadSetting = DownloadSetting.obtain(downloadAdInfo.getDownloadId());
        // Only a stored value of exactly 1 turns the flag on; when the setting is absent it
        // defaults to 0, leaving PromptHandler as the sole handler consulted.
        boolean enablePop = downloadSetting.optInt(decode(39, 60, 10839), 0) == 1;


        for (DownloadHandler downloadHandler : handlers) {
            //开关关闭时，只交给 PromptHandler 处理
            if (!enablePop && !(downloadHandler instanceof PromptHandler)) {
                continue;
            }
            // On true, dispatch returns without calling proceed, leaving the callback to the
            // handler that claimed the click.
            boolean handled = downloadHandler.handle(downloadAdInfo, clickActionFlag, finalCallback);
            if (handled) {
                return;
            }
        }
        //都没找到能处理的则直接运行最终callback
        finalCallback.proceed(downloadAdInfo);
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            // Output char i is table entry start+i XORed with key, over the half-open range
            // [start, end).
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
}
