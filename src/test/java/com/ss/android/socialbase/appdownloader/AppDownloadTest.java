/*
 * Runs whole downloads through DownloadRequestBuilder and the engine against a LoopbackServer,
 * checking saved bytes, status, notification and listener calls. The listener appends each
 * callback's name to calls, and waitFor polls that list while idling the main looper. Each test
 * must assign server before it starts a task, because tearDown closes it unconditionally.
 */
package com.ss.android.socialbase.appdownloader;

import static com.ss.android.socialbase.appdownloader.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ss.android.socialbase.appdownloader.depend.NotificationHandler;
import com.ss.android.socialbase.appdownloader.view.DownloadTaskDeleteActivity;
import com.ss.android.socialbase.downloader.depend.IDownloadListener;
import com.ss.android.socialbase.downloader.depend.IDownloadNotificationEventListener;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Downloads through the module's request builder, run by the engine against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest {
    private Application app;
    private LoopbackServer server;
    private TestSupport.RecordingHandler handler;
    /**
     * Listener callback names in arrival order; tests check membership and that the first one is
     * "start".
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Set by onFailed so the failure test can read the error code.
     */
    private BaseException failure;

    private final IDownloadListener listener = new IDownloadListener() {
        @Override public void onStart(DownloadInfo info) { calls.add("start"); }
        @Override public void onProgress(DownloadInfo info) { calls.add("progress"); }
        @Override public void onPause(DownloadInfo info) { calls.add("pause"); }
        @Override public void onSuccessed(DownloadInfo info) { calls.add("success"); }
        @Override public void onFailed(DownloadInfo info, BaseException e) { failure = e; calls.add("failed"); }
        @Override public void onCanceled(DownloadInfo info) { calls.add("canceled"); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DownloadComponentManager.setAppContext(app);
        handler = new TestSupport.RecordingHandler();
        DownloadConfigHolder.getInstance().setNotificationHandler(handler);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static byte[] body(int size) {
        byte[] b = new byte[size];
        // Seeding Random with the size makes the body repeatable: body(1000) always yields the
        // same 1000 bytes.
        new Random(size).nextBytes(b);
        return b;
    }

    /**
     * Starts a task for /files/name with the shared listener and auto install off, and returns the
     * task id.
     */
    private int start(String name) {
        return DownloadConfigHolder.getInstance().addDownloadTask(
                new DownloadRequestBuilder(app, server.url("/files/" + name)).name(name).setTitle("Game")
                        .setListener(listener).setAutoInstall(false));
    }

    /**
     * The saved file is the task name inside its save path.
     */
    private static File fileOf(DownloadInfo info) {
        return new File(info.getSavePath(), info.getName());
    }

    @Test
    public void requestBuilderDownloadReachesSuccessAndCallsListeners() throws Exception {
        byte[] body = body(300_000);
        server = new LoopbackServer(body);
        List<Integer> completed = new CopyOnWriteArrayList<>();
        int id = DownloadConfigHolder.getInstance().addDownloadTask(
                new DownloadRequestBuilder(app, server.url("/files/a.bin")).name("a.bin").setTitle("Game")
                        .setListener(listener).setAutoInstall(false)
                        .addCompleteHandler(info -> completed.add(info.getId())));

        waitFor(() -> calls.contains("success"));
        DownloadInfo info = Downloader.getInstance(app).getDownloadInfo(id);
        // -3 is the status the finished task holds. A total of 300000 shows the server's content
        // length reached the engine.
        assertEquals(-3, info.getStatus());
        assertEquals(300_000, info.getTotalBytes());
        assertArrayEquals(body, Files.readAllBytes(fileOf(info).toPath()));
        assertEquals("start", calls.get(0));
        // The complete handler ran exactly once, for this task's id.
        assertEquals(List.of(id), completed);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(id));
        // The same url and folder name the same task.
        assertEquals(info, Downloader.getInstance(app).getDownloadInfo(info.getUrl(), info.getSavePath()));
    }

    @Test
    public void notificationClicksPauseResumeAndDeleteTheTask() throws Exception {
        byte[] body = body(400_000);
        server = new LoopbackServer(body);
        // With gate set, the server sends the first 200000 bytes and blocks, so the task is still
        // running when its notification is tapped.
        server.gate = new CountDownLatch(1);
        int id = start("b.bin");
        Downloader downloader = Downloader.getInstance(app);
        DownloadInfo info = downloader.getDownloadInfo(id);
        waitFor(() -> info.getCurBytes() > 0);

        // A tap on a running task's notification pauses it, through the service.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).getNotification(id).contentIntent.send();
        // The tap's pending intent starts DownloadHandlerService. Running startCommand by hand
        // delivers the tap, which leaves the task at status -2 and records event 5.
        Intent tap = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadHandlerService.class, tap).create().startCommand(0, 1);
        assertEquals(-2, info.getStatus());
        assertTrue(handler.events.contains("5:"));
        // Releases the server's blocked handler so the interrupted response ends and the pause
        // callback can arrive.
        server.gate.countDown();
        waitFor(() -> calls.contains("pause"));

        // A click on a paused task resumes it from the saved bytes.
        DownloadHandlerService.dispatchDownloadStatus(app, info, handler, null);
        waitFor(() -> calls.contains("success"));
        assertTrue(handler.events.contains("6:"));
        assertArrayEquals(body, Files.readAllBytes(fileOf(info).toPath()));

        // The delete page opens from the service, and confirming deletes task and file.
        DownloadHandlerService service = Robolectric.buildService(DownloadHandlerService.class).create().get();
        // showDeleteTaskPage is private, so it is called by reflection on a service Robolectric
        // created.
        Method open = DownloadHandlerService.class.getDeclaredMethod("showDeleteTaskPage", DownloadInfo.class,
                NotificationHandler.class, IDownloadNotificationEventListener.class);
        open.setAccessible(true);
        assertNotNull(shadowOf(nm).getNotification(id));
        open.invoke(service, info, handler, null);
        // Opening the page removes the task's notification, records event 7 and starts
        // DownloadTaskDeleteActivity.
        assertNull(shadowOf(nm).getNotification(id));
        assertTrue(handler.events.contains("7:"));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadTaskDeleteActivity.class.getName(), page.getComponent().getClassName());
        DownloadTaskDeleteActivity activity = Robolectric.buildActivity(DownloadTaskDeleteActivity.class, page)
                .setup().get();
        // The delete runs only once the main looper is idled after the positive button: then the
        // record is gone, the file is removed and the activity is finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(downloader.getDownloadInfo(id));
        assertFalse(fileOf(info).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedFetchEndsFailedAndAClickRestartsIt() throws Exception {
        server = new LoopbackServer(body(1000));
        // Every request now gets 404 with no body, so the task ends at status -1 with 404 as its
        // error code.
        server.status = 404;
        int id = start("c.bin");
        waitFor(() -> calls.contains("failed"));
        DownloadInfo info = Downloader.getInstance(app).getDownloadInfo(id);
        assertEquals(-1, info.getStatus());
        assertEquals(404, failure.getErrorCode());

        // Back at status 200, a click on the failed task restarts it and writes all 1000 bytes.
        server.status = 200;
        DownloadHandlerService.dispatchDownloadStatus(app, info, handler, null);
        waitFor(() -> calls.contains("success"));
        assertEquals(1000, fileOf(info).length());
    }
}
