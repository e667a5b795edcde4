/*
 * Shared helpers for the library's tests. reset points the config holder and download component at
 * the Robolectric application, empties both settings objects and nulls four static instance fields
 * by reflection, so a test does not inherit state from an earlier one through them. model and info
 * build an ad and its download record with fixed defaults, waitFor polls a condition while
 * draining the main looper, and Sink records the host's events, split by the callback that
 * delivered them.
 */
package com.ss.android.downloadlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.model.DeepLink;
import com.ss.android.download.api.model.DownloadEventModel;
import com.ss.android.downloadad.api.download.AdDownloadController;
import com.ss.android.downloadad.api.download.AdDownloadEventConfig;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.database.RecordStore;
import com.ss.android.socialbase.downloader.common.AppStatusManager;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Points the library's singletons at this test's application and builds ads. */
final class DownloadLibTestSupport {
    static Application reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The static context is cleared before init, so init starts from no context rather than
        // from what an earlier test left.
        setStatic(AdConfigHolder.class, "context", null);
        AdConfigHolder.init(app);
        AdConfigHolder.setSettings(new JSONObject());
        DownloadComponentManager.setAppContext(app);
        DownloadSetting.setGlobalSettings(new JSONObject());
        // These nulls go through reflection on private static fields; a renamed field makes
        // setStatic throw NoSuchFieldException.
        setStatic(AppStatusManager.class, "instance", null);
        setStatic(AdDownloadManager.class, "instance", null);
        setStatic(RecordStore.class, "instance", null);
        setStatic(DownloadDispatcher.class, "instance", null);
        return app;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones,
        // and the null target in set works because the fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static AdDownloadModel model(long id, String pkg, String deepLink) {
        return new AdDownloadModel.Builder().setAdId(id).setIsAd(true).setLogExtra("{\"req\":1}")
                .setPackageName(pkg).setAppName("Game " + id).setDownloadUrl("http://127.0.0.1:9/" + id + ".apk")
                .setDeepLink(deepLink == null ? null : new DeepLink(deepLink, null, null)).build();
    }

    /**
     * The event config carries only the click tag "tag", and the controller keeps the builder's
     * defaults.
     */
    static DownloadAdInfo info(DownloadModel model, int downloadId) {
        return new DownloadAdInfo(model, new AdDownloadEventConfig.Builder().setClickButtonTag("tag").build(),
                new AdDownloadController.Builder().build(), downloadId);
    }

    /** Waits up to 10 s for cond, letting the main looper run what was posted to it. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The deadline is taken once, so the total wait is bounded at about 10 s however long each
        // check takes.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs callbacks posted to the main looper, which the condition may depend on;
            // the 5 ms sleep lets background threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The host's event sink, recording what reaches it. */
    static final class Sink implements AdConfigHolder.EventSink {
        /**
         * Copy-on-write lists let events be added from other threads while a test iterates them.
         */
        final List<DownloadEventModel> v3 = new CopyOnWriteArrayList<>();
        final List<DownloadEventModel> plain = new CopyOnWriteArrayList<>();

        @Override
        public void startDownload(DownloadEventModel model) {
            v3.add(model);
        }

        @Override
        public void resumeDownload(DownloadEventModel model) {
            plain.add(model);
        }

        /** The events about the ad: its id is among their fields. */
        List<DownloadEventModel> forAd(long adId) {
            List<DownloadEventModel> found = new ArrayList<>();
            // Plain events are searched before v3 ones, so found lists them in that order.
            for (List<DownloadEventModel> list : Arrays.asList(plain, v3)) {
                for (DownloadEventModel m : list) {
                    for (Iterator<String> it = m.getExtJson().keys(); it.hasNext(); ) {
                        // Long.valueOf(adId).equals matches only a value stored as a Long; an
                        // Integer with the same number, such as 7 against 7L, does not count.
                        if (Long.valueOf(adId).equals(m.getExtJson().opt(it.next()))) {
                            found.add(m);
                            // The break adds an event once even if several of its keys hold the
                            // id.
                            break;
                        }
                    }
                }
            }
            return found;
        }
    }
}
