/*
 * Tests the screens and checks the download library runs through TTDelegateActivity, each time
 * after a reset and with a new event sink. The pause prompt and pause notice handlers open
 * delegate dialogs and pass back only a positive answer. An ad dialog shows with the configs
 * handed in. A delegate closes on stop once a real download from a local HTTP server has finished.
 * Further tests cover the install check's background and foreground answers and the install
 * reminder notification. showDelegate replays the captured delegate intent and returns the dialog
 * it shows.
 */
package com.ss.android.downloadlib;

import static com.ss.android.downloadlib.DownloadLibTestSupport.info;
import static com.ss.android.downloadlib.DownloadLibTestSupport.model;
import static com.ss.android.downloadlib.DownloadLibTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.DialogConfig;
import com.ss.android.downloadlib.addownload.handler.NoticeHolder;
import com.ss.android.downloadlib.addownload.handler.PromptHandler;
import com.ss.android.downloadlib.addownload.listener.ProgressListener;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.click.AppForegroundHelper;
import com.ss.android.downloadlib.click.InstallCheckHelper;
import com.ss.android.downloadlib.event.DownloadTaskManager;
import com.ss.android.downloadlib.guide.install.InstallDialog;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DelegateScreensTest {
    private Application app;
    private DownloadLibTestSupport.Sink sink;

    @Before
    public void setUp() throws Exception {
        app = DownloadLibTestSupport.reset();
        sink = new DownloadLibTestSupport.Sink();
        AdConfigHolder.setEventSink(sink);
    }

    @Test
    public void delegateDialogsOfThePauseHandlersShowAndHandBackTheAnswer() throws Exception {
        // Both pause dialogs are switched on through the global settings, so the handlers take
        // over instead of passing through.
        DownloadSetting.setGlobalSettings(new JSONObject().put("pause_prompt_dialog", 1).put("pause_notice_dialog", 1));
        DownloadAdInfo info = info(model(701, "com.example.j", null), 0);
        // Saving the record lets the delegate activity find it by its ids.
        AdJumpInfoManager.getInstance().saveInfo(info);
        AtomicInteger proceeded = new AtomicInteger();

        // true means the handler will show a dialog; the callback runs only after a positive
        // answer.
        assertTrue(new PromptHandler().handle(info, 2, adInfo -> proceeded.incrementAndGet()));
        AlertDialog prompt = showDelegate();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, proceeded.get());

        assertTrue(new NoticeHolder().handle(info, 2, adInfo -> proceeded.incrementAndGet()));
        AlertDialog notice = showDelegate();
        // Cancelling does not call the callback, so the count stays at 1, while each dialog still
        // reported one event.
        notice.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, proceeded.get());
        assertEquals(2, sink.forAd(701).size());
    }

    @Test
    public void adDialogShowsWithTheHandedInPairAndSendsItsEvent() throws Exception {
        DownloadAdInfo info = info(model(601, "com.example.i", null), 0);
        AdJumpInfoManager.getInstance().saveInfo(info);
        AtomicInteger confirmed = new AtomicInteger();
        // The primary config receives the dialog's confirm and cancel; the secondary is a no-op
        // here.
        DialogConfig.setPrimaryConfig(new ProgressListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                confirmed.incrementAndGet();
            }
        });
        DialogConfig.setSecondaryConfig(() -> { });

        TTDelegateActivity.startAdDialog(info);
        AlertDialog dialog = showDelegate();
        // The event is sent when the dialog shows, before any button is pressed.
        assertEquals(1, sink.forAd(601).size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, confirmed.get());
    }

    @Test
    public void delegateClosesOnStopOnceItsDownloadIsComplete() throws Exception {
        // Binds to loopback on port 0, so the system picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Answers every path with 64 zero bytes and a 200 status.
            byte[] body = new byte[64];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AdDownloadModel model = new AdDownloadModel.Builder().setAdId(1101).setIsAd(true).setLogExtra("{}")
                    .setPackageName("com.example.m").setAppName("Game").build();
            // Points the download at the local server on the port it was given.
            model.setDownloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/m.apk");
            AdDownloadManager.getInstance().showDownloadDialog(app, "card", true, model, null, null,
                    new AdDownloadManagerTest.RecordingListener(), 11);
            // The record is registered asynchronously after the download starts, so it is polled
            // for.
            waitFor(() -> AdJumpInfoManager.getInstance().getAdInfo(1101) != null);
            DownloadAdInfo info = AdJumpInfoManager.getInstance().getAdInfo(1101);
            // Polls until the downloader reports status -3 for this download.
            waitFor(() -> Downloader.getInstance(app).getDownloadInfo(info.getDownloadId()).getStatus() == -3);
            // Only the prompt dialog is switched on, and only after the download is done.
            DownloadSetting.setGlobalSettings(new JSONObject().put("pause_prompt_dialog", 1));

            assertTrue(new PromptHandler().handle(info, 2, adInfo -> { }));
            ActivityController<TTDelegateActivity> delegate =
                    Robolectric.buildActivity(TTDelegateActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            // Pausing and stopping run the delegate's on-stop check.
            delegate.pause().stop();

            // The record is found by its download id (not its ad id), so the finished download closes it.
            assertTrue(delegate.get().isFinishing());
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    /**
     * Checks the captured intent targets the delegate, builds it, and returns the alert dialog it
     * put up, which must be showing.
     */
    private AlertDialog showDelegate() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TTDelegateActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(TTDelegateActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void installCheckAnswersOnReturnAndTheGuideShowsAgain() throws Exception {
        DownloadAdInfo info = info(model(801, "com.example.k", null), 0);
        // The app was in front, then went to the background.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup().pause().stop();
        // Marks this process as cached, so the helper treats the app as being in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        // While in the background, the check answers false at once.
        InstallCheckHelper.checkInstallOnForeground(info, answers::add);
        assertEquals(1, answers.size());
        assertFalse(answers.get(0));

        // Shows the install guide on the backgrounded screen, which is then dismissed.
        AppForegroundHelper.handleInstallOnForeground(info, new InstallDialog(screen.get(), "Install", "Finish the install"));
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guide.isShowing());
        guide.dismiss();

        // Returning the screen to the front brings a second answer, true; the guide is showing
        // again and the record is marked invalid.
        screen.restart().resume();
        waitFor(() -> answers.size() == 2);
        assertTrue(answers.get(1));
        assertTrue(guide.isShowing());
        assertTrue(info.isInvalid());
    }

    @Test
    public void installReminderPostsTheDownloadNotification() throws Exception {
        AdDownloadManagerTest.RecordingListener listener = new AdDownloadManagerTest.RecordingListener();
        AdDownloadManager.getInstance().showDownloadDialog(app, "card", true, model(1001, "com.example.l", null),
                null, null, listener, 9);
        waitFor(() -> AdJumpInfoManager.getInstance().getAdInfo(1001) != null);
        DownloadAdInfo info = AdJumpInfoManager.getInstance().getAdInfo(1001);
        // Every per-download switch reads as on.
        DownloadSetting.setGlobalSettings(new JSONObject() {
            @Override
            public int optInt(String name) {
                return 1;
            }
        });

        // A zero delay schedules the install check to run without waiting.
        DownloadTaskManager.getInstance().scheduleInstallCheckAfter(info, 0);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test waits for any notification and
        // then finds it under the download id.
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        assertNotNull(shadowOf(manager).getNotification(info.getDownloadId()));
    }
}
