package com.ss.android.downloadlib.addownload.handler;

import android.content.Context;
import android.text.TextUtils;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadInfoRepository;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import java.util.ArrayList;
import java.util.List;

public class DownloadHandlerChain {

    private static DownloadHandlerChain instance;
    private static short[] encoded = {};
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
            finalCallback.proceed(downloadAdInfo);
            return;
        }
        DownloadInfo downloadInfo;
        if (!TextUtils.isEmpty(downloadAdInfo.getTaskKey2())) {
            downloadInfo = DownloadInfoRepository.getInstance((Context) null).getDownloadInfo(downloadAdInfo.getTaskKey2(), null,
                    true);
        } else {
            downloadInfo = DownloadInfoRepository.getInstance((Context) null).getDownloadInfo(downloadAdInfo.getDownloadId());
        }
        if (downloadInfo == null) {
            finalCallback.proceed(downloadAdInfo);
            return;
        }
        String mimeType = downloadInfo.getMimeType();
        if (!decode(0, 39, 5320).equals(mimeType)) {
            finalCallback.proceed(downloadAdInfo);
            return;
        }
        DownloadSetting downloadSetting = DownloadSetting.obtain(downloadAdInfo.getModelId());
        boolean enablePop = downloadSetting.optInt(decode(39, 60, 10839), 0) == 1;


        for (DownloadHandler downloadHandler : handlers) {
            //开关关闭时，只交给 PromptHandler 处理
            if (!enablePop && !(downloadHandler instanceof PromptHandler)) {
                continue;
            }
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
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
}
