package com.zenvivel.dtcommon.utils;

import android.content.Context;

import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

/**
 * The analytics key and the channel this build was shipped through.
 */
public class ChannelMgr {
    public static String getUmengKey(Context context) {
        return UMConstants.UM_KEY;
    }

    public static String getUmengChannel(Context context) {
        return UMUtils.getUmengChannel(context);
    }
}
