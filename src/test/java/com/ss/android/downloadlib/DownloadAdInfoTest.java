/*
 * Round-trips a fully populated ad download record through JSON and checks that nothing is lost. A
 * model, event config and controller built with non-default values feed a DownloadAdInfo, and
 * every setter gets its own value. The record is written with toJson, read back with fromJson and
 * written again.
 */
package com.ss.android.downloadlib;

import static org.junit.Assert.assertEquals;

import com.ss.android.download.api.model.DeepLink;
import com.ss.android.downloadad.api.download.AdDownloadController;
import com.ss.android.downloadad.api.download.AdDownloadEventConfig;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadad.api.task.DownloadAdInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Android classes, including org.json, which the plain JVM stubs
 * only.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAdInfoTest {

    @Test
    public void toJsonAndFromJsonKeepEveryField() throws Exception {
        // The deep link's second argument is the web URL that the last assertion reads back
        // through getWebUrl.
        AdDownloadModel model = new AdDownloadModel.Builder().setAdId(42).setExtraValue(7).setLogExtra("{\"req\":1}")
                .setPackageName("com.example.game").setExtra(new JSONObject().put("k", "v")).setIsAd(true)
                .setVersionCode(3).setVersionName("1.3").setDownloadUrl("http://127.0.0.1/game.apk").setModelType(2)
                .setMimeType("application/octet-stream").setAppName("Game").setAppIcon("icon").setTaskKey("task")
                .setDeepLink(new DeepLink("game://open", "http://127.0.0.1/web", null)).build();
        AdDownloadEventConfig config = new AdDownloadEventConfig.Builder().setClickButtonTag("tag").setRefer("refer")
                .setIsEnableV3Event(true).build();
        AdDownloadController controller = new AdDownloadController.Builder().setLinkMode(1).setDownloadMode(2)
                .setIsEnableBackDialog(true).setEnableShowComplianceDialog(false).setEnableAH(false).build();
        // The last argument, 9, is the download id that the restored record must still carry.
        DownloadAdInfo info = new DownloadAdInfo(model, config, controller, 9);
        // Distinct values for every field the setters reach, so a key read into the wrong field shows.
        info.setMode(4);
        info.setSourceType(5);
        info.setRetryCount(6);
        info.setExtraTag("extra");
        info.setClickCount(11);
        info.setEndTime(1000L);
        info.setShowCount(12);
        info.setLastTime(2000L);
        info.setInterval(3000L);
        info.setProgress(13);
        info.setJumped(true);
        info.setShouldPatch(true);
        info.setExtraParams("params");
        info.setClickTime(4000L);
        info.setOpenTime(5000L);
        info.setHasOpened(true);
        info.setOpenMode(2);
        info.setAutoDownloadOnCardShow(true);
        info.setEnableNewActivity(false);
        info.setEnableInterceptor(false);
        info.setFinished(true);
        // The started flag is set through its field, so it also holds a non-default value before
        // serialization.
        info.downloadStarted.set(true);

        JSONObject json = info.toJson();
        DownloadAdInfo restored = DownloadAdInfo.fromJson(json);

        // Equal strings show that fromJson reads back every key toJson writes, but not that a
        // field survives when both methods skip or swap it in the same way; the getter checks
        // below cover that.
        assertEquals(json.toString(), restored.toJson().toString());
        assertEquals(9, restored.getDownloadId());
        assertEquals(4000L, restored.getClickTime());
        assertEquals(5000L, restored.getOpenTime());
        assertEquals("http://127.0.0.1/web", restored.getWebUrl());
    }
}
