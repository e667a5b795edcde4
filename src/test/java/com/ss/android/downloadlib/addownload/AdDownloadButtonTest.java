/*
 * Drives the ad download button end to end under Robolectric. A loopback HTTP server serves APK
 * bytes, compliance replies and icons, and the host's network client and event sink are pointed at
 * it. Tests bind a handler or dispatcher to an ad model, click, pause or cancel, then check the
 * calls the Recorder logs, the engine's task and file, the posts and Range headers the server saw,
 * and the events the sink kept. The slow APK holds half its body behind a latch, so a download can
 * be caught midway; tearDown releases it and clears both settings objects.
 */
package com.ss.android.downloadlib.addownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.R;
import com.ss.android.download.api.config.HttpNetworkClient;
import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.download.DownloadStatusChangeListener;
import com.ss.android.download.api.model.DownloadEventModel;
import com.ss.android.download.api.model.DownloadShortInfo;
import com.ss.android.downloadad.api.download.AdDownloadController;
import com.ss.android.downloadad.api.download.AdDownloadEventConfig;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.DownloadDispatcher;
import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.addownload.compliance.AppDetailInfoActivity;
import com.ss.android.downloadlib.addownload.compliance.AppInfoDialog;
import com.ss.android.downloadlib.addownload.compliance.BitmapCache;
import com.ss.android.downloadlib.addownload.compliance.ComplianceCallback;
import com.ss.android.downloadlib.addownload.compliance.ComplianceRequester;
import com.ss.android.downloadlib.addownload.handler.DeleteHandlerChain;
import com.ss.android.downloadlib.addownload.handler.DownloadHandlerChain;
import com.ss.android.downloadlib.addownload.handler.ComplianceHolder;
import com.ss.android.downloadlib.addownload.handler.ProgressHandler;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.addownload.speed.SpeedReporter;
import com.ss.android.socialbase.appdownloader.DownloadHandlerService;
import com.ss.android.socialbase.appdownloader.view.DownloadTaskDeleteActivity;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The download button's jobs, run against a loopback server standing in for the ad's hosts. */
@RunWith(RobolectricTestRunner.class)
public class AdDownloadButtonTest {
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * 64 KiB of zeros, so half the file is 32768 bytes and the tests can assert exact lengths and
     * offsets.
     */
    private static final byte[] BODY = new byte[64 * 1024];
    private HttpServer server;
    /**
     * Bodies of the requests that reached /compliance, one per attempt, retries included.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * URLs the library asked the network client to post to, before the client redirects them all
     * to this server.
     */
    private final List<String> postUrls = new CopyOnWriteArrayList<>();
    private final List<DownloadEventModel> events = new CopyOnWriteArrayList<>();
    /**
     * Range headers seen by the server, in order; an entry appears only for a resumed request.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Holds back the second half of the first /slow.apk reply until a test or tearDown counts it
     * down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Compliance requests are refused with 500 unless a test switches the status to 200.
     */
    private volatile int complianceStatus = 500;
    private volatile String complianceBody = "";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            byte[] body = BODY;
            int status = 200;
            if (range != null) {
                ranges.add(range);
                // Only the digits of the header are kept, so "bytes=32768-" becomes 32768 and the
                // reply is the last 32768 bytes with status 206; this handles only an open-ended
                // range with one number.
                body = Arrays.copyOfRange(BODY, Integer.parseInt(range.replaceAll("\\D", "")), BODY.length);
                status = 206;
            } else if (path.equals("/compliance")) {
                posts.add(new String(exchange.getRequestBody().readAllBytes()));
                status = complianceStatus;
                body = complianceBody.getBytes();
            } else if (path.equals("/missing.apk")) {
                status = 404;
            } else if (path.startsWith("/icon")) {
                // /icon.png stays an all-black 120x120 PNG, which compresses small; the seeded
                // noise below fills only /icon-photo.png and gives the same bytes on every run.
                BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
                // A photo-like icon: noise keeps its file larger than the stream's buffer.
                java.util.Random noise = new java.util.Random(1);
                for (int p = 0; path.equals("/icon-photo.png") && p < 120 * 120; p++) image.setRGB(p % 120, p / 120, noise.nextInt());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                body = png.toByteArray();
            }
            // A length is declared only for a 2xx reply with a body, for example 65536 for
            // /slow.apk even though the first reply stops at half; otherwise -1 tells the server
            // there is no body.
            exchange.sendResponseHeaders(status, status / 100 == 2 && body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only a first request without Range is held, so a resumed download gets the rest
                // at once.
                boolean slow = path.equals("/slow.apk") && range == null;
                if (path.equals("/icon-photo.png")) {
                    out.flush(); // the body arrives after the stream is opened
                    Thread.sleep(300);
                }
                out.write(body, 0, slow ? body.length / 2 : body.length);
                // The flush lets the client read the first half before this handler thread blocks
                // on the gate.
                if (slow) {
                    out.flush();
                    gate.await();
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();
        AdConfigHolder.init(app);
        // Both callbacks feed one list, so tests read events in arrival order whichever kind they
        // are.
        AdConfigHolder.setEventSink(new AdConfigHolder.EventSink() {
            @Override public void startDownload(DownloadEventModel model) { events.add(model); }
            @Override public void resumeDownload(DownloadEventModel model) { events.add(model); }
        });
        // The host's network client stand-in, pointed at this machine whatever host the request names.
        AdConfigHolder.setNetworkClient((url, body, type, flag, cb) -> {
            postUrls.add(url);
            new HttpNetworkClient().post(url("/compliance"), body, type, flag, cb);
        });
    }

    @After
    public void tearDown() {
        // Counting down first frees any handler thread still blocked on the slow reply before the
        // server stops.
        gate.countDown();
        server.stop(0);
        // Nulling both settings keeps one test's switches from reaching the next.
        AdConfigHolder.setSettings(null);
        DownloadSetting.setGlobalSettings(null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static AdDownloadModel model(long id, String url, JSONObject extra) {
        // The package name ends in the ad id, such as com.example.game102, so ads in different
        // tests never share a package.
        return new AdDownloadModel.Builder().setAdId(id).setIsAd(true).setLogExtra("{\"req\":1}")
                .setDownloadUrl(url).setPackageName("com.example.game" + id).setAppName("Game")
                .setMimeType(APK).setExtra(extra).build();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Unlike the shared helper, this waits up to 15 s and fails through assertTrue rather than
        // throwing its own error.
        long end = System.currentTimeMillis() + 15_000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs callbacks posted after the condition turned true, so the assertions
        // that follow see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the listener calls by name. */
    static class Recorder implements DownloadStatusChangeListener {
        /**
         * Calls are kept in order, so tests can compare positions with indexOf and count repeats.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        @Override public void onIdle() { calls.add("idle"); }
        @Override public void onDownloadStart(DownloadModel m, DownloadController c) { calls.add("start"); }
        @Override public void onDownloadActive(DownloadShortInfo i, int p) { calls.add("active"); }
        @Override public void onDownloadPaused(DownloadShortInfo i, int p) { calls.add("paused"); }
        @Override public void onDownloadFailed(DownloadShortInfo i) { calls.add("failed"); }
        @Override public void onDownloadFinished(DownloadShortInfo i) { calls.add("finished"); }
        @Override public void onInstalled(DownloadShortInfo i) { calls.add("installed"); }
    }

    /** A task of the engine for url, run until it leaves the pending states. */
    private DownloadInfo engineTask(String url) throws InterruptedException {
        // The task is handed straight to the engine, with no ad handler, and saved as t.apk in the
        // app's files directory; its id comes from the URL and that directory. The method returns
        // without waiting, so callers poll its byte counts.
        String dir = app.getFilesDir().getPath();
        DownloadInfo info = new DownloadInfo.Builder(url).id(Downloader.getDownloadId(url, dir)).name("t.apk")
                .savePath(dir).mimeType(APK).build();
        Downloader.getInstance(app).download(info);
        return info;
    }

    @Test
    public void bindReportsExistingTaskThenPauseAndCancelReachIt() throws Exception {
        DownloadInfo task = engineTask(url("/slow.apk"));
        // The gate holds the second half, so the task stays running at exactly half while the
        // handler binds to it.
        waitFor(() -> task.getCurBytes() >= BODY.length / 2);
        File file = new File(task.getSavePath(), task.getName());
        Recorder recorder = new Recorder();
        DownloadAdHandler handler = new DownloadAdHandler();
        // The model uses the same URL as the running task, and "active" is then expected without
        // any click.
        handler.withContext(app).withModel(model(101, url("/slow.apk"), null)).addStatusListener(1, recorder);
        handler.start();
        waitFor(() -> recorder.calls.contains("active"));
        assertTrue(file.exists());

        handler.pauseOrCancel(false);
        // Robolectric records the started service without running it, so the test builds the
        // service from that intent and runs its command by hand.
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(DownloadHandlerService.class.getName(), pause.getComponent().getClassName());
        // The service answers the intent with the task's delete page.
        Robolectric.buildService(DownloadHandlerService.class, pause).create().startCommand(0, 1);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadTaskDeleteActivity.class.getName(), page.getComponent().getClassName());
        // Some extra of the delete page's intent must carry the engine task's id.
        assertTrue(page.getExtras().keySet().stream()
                .anyMatch(key -> Integer.valueOf(task.getId()).equals(page.getExtras().get(key))));
        // Cancelling with true must drop the task from the engine and delete its partial file.
        handler.pauseOrCancel(true);
        assertNull(Downloader.getInstance(app).getDownloadInfo(task.getId()));
        assertFalse(file.exists());
    }

    @Test
    public void clickSendsComplianceRequestThenDownloadsEvenWhenItIsRefused() throws Exception {
        String apk = url("/app.apk");
        Recorder recorder = new Recorder();
        // compliance_request 1 makes a click post to the compliance endpoint before downloading;
        // the server still answers 500.
        AdDownloadModel model = model(102, apk, new JSONObject().put("compliance_request", 1));
        DownloadDispatcher dispatcher = DownloadDispatcher.getInstance(app);
        dispatcher.bind(app, 1, recorder, model);
        waitFor(() -> recorder.calls.contains("idle"));
        dispatcher.action(apk, 102, 2, new AdDownloadEventConfig.Builder().build(),
                new AdDownloadController.Builder().build());
        waitFor(() -> recorder.calls.contains("finished"));
        // The refused request was retried six times before the download went ahead.
        assertEquals(7, posts.size());
        assertTrue(posts.get(0).contains("102"));
        // The later retries went to the backup host.
        assertEquals(2, postUrls.stream().distinct().count());
        assertTrue(recorder.calls.indexOf("start") < recorder.calls.indexOf("finished"));
        DownloadInfo info = Downloader.getInstance(app).getDownloadInfoList(apk).get(0);
        // The whole 64 KiB reached the file, so the refused request did not block the download.
        assertEquals(BODY.length, new File(info.getSavePath(), info.getName()).length());
    }

    /** Binds the model, clicks once and waits for half the file; returns the click. */
    private Runnable clickUntilHalfDownloaded(Recorder recorder, AdDownloadModel model) throws InterruptedException {
        // The click is built once and returned, so the tests reuse the same arguments for a second
        // and third click.
        String apk = model.getDownloadUrl();
        DownloadDispatcher dispatcher = DownloadDispatcher.getInstance(app);
        dispatcher.bind(app, 1, recorder, model);
        waitFor(() -> recorder.calls.contains("idle"));
        Runnable click = () -> dispatcher.action(apk, model.getId(), 2, new AdDownloadEventConfig.Builder().build(),
                new AdDownloadController.Builder().build());
        click.run();
        waitFor(() -> !Downloader.getInstance(app).getDownloadInfoList(apk).isEmpty()
                && Downloader.getInstance(app).getDownloadInfoList(apk).get(0).getCurBytes() >= BODY.length / 2);
        return click;
    }

    @Test
    public void clickPausesARunningDownloadAndTheNextClickResumesItToTheWholeFile() throws Exception {
        String apk = url("/slow.apk");
        Recorder recorder = new Recorder();
        Runnable click = clickUntilHalfDownloaded(recorder, model(108, apk, null));
        DownloadInfo task = Downloader.getInstance(app).getDownloadInfoList(apk).get(0);

        click.run();
        waitFor(() -> recorder.calls.contains("paused"));
        // After the pause callback, the engine task's status must equal -2.
        assertEquals(-2, task.getStatus());
        // Releasing the gate ends the first, held reply; the resumed request is not gated anyway
        // because it carries a Range header.
        gate.countDown();
        click.run();
        waitFor(() -> recorder.calls.contains("finished"));
        // Resuming must not report a second start, so exactly one "start" appears in the log.
        assertEquals(1, recorder.calls.stream().filter("start"::equals).count());
        // Exactly one ranged request, from byte 32768, shows that the resume continued the partial
        // file instead of downloading again.
        assertEquals(Arrays.asList("bytes=" + BODY.length / 2 + "-"), ranges);
        assertEquals(BODY.length, new File(task.getSavePath(), task.getName()).length());
    }

    @Test
    public void clickLeavesARunningDownloadAloneWhenTheModelDoesNotAllowPausing() throws Exception {
        String apk = url("/slow.apk");
        Recorder recorder = new Recorder();
        Runnable click = clickUntilHalfDownloaded(recorder, new AdDownloadModel.Builder().setAdId(109).setIsAd(true)
                .setLogExtra("{\"req\":1}").setDownloadUrl(apk).setPackageName("com.example.game109")
                .setMimeType(APK).setEnablePause(false).build());
        click.run();
        shadowOf(Looper.getMainLooper()).idle();
        // With pausing disabled, the second click leaves the engine task's status at 4 and no
        // pause is reported.
        assertEquals(4, Downloader.getInstance(app).getDownloadInfoList(apk).get(0).getStatus());
        assertEquals(1, recorder.calls.stream().filter("start"::equals).count());
        assertFalse(recorder.calls.contains("paused"));
    }

    @Test
    public void removingTheLastListenerStopsTheHandler() throws Exception {
        Recorder recorder = new Recorder();
        DownloadAdHandler handler = new DownloadAdHandler();
        handler.withContext(app).withModel(model(103, url("/other.apk"), null)).addStatusListener(7, recorder);
        handler.start();
        // Removing an id that was never added must leave the handler running.
        handler.removeListener(Integer.MIN_VALUE);
        assertTrue(handler.isRunning());
        // Removing the last listener returns true, stops the handler and records a positive stop
        // time.
        assertTrue(handler.removeListener(7));
        assertFalse(handler.isRunning());
        assertTrue(handler.getStopTime() > 0);
    }

    @Test
    public void complianceDialogAndDetailScreenShowTheParsedInfo() throws Exception {
        complianceStatus = 200;
        // A 200 reply with code 0 and an appdetail object, but no open target, with two
        // permissions listed.
        complianceBody = new JSONObject().put("code", 0).put("appdetail", new JSONObject()
                .put("app_name", "Space Game").put("appversion", "2.1").put("company_name", "Example Ltd")
                .put("permissions", new org.json.JSONArray()
                        .put(new JSONObject().put("permission_name", "Camera").put("permission_desc", "photos"))
                        .put(new JSONObject().put("permission_name", "Storage").put("permission_desc", "files"))))
                .toString();
        AdJumpParams params = new AdJumpParams(104, model(104, url("/a.apk"), null),
                new AdDownloadEventConfig.Builder().build(), new AdDownloadController.Builder().build());
        AtomicInteger failures = new AtomicInteger();
        ComplianceRequester.getInstance().submitAppInfo(params, new ComplianceCallback() {
            @Override public void onSuccess(String extra) { }
            @Override public void onFailure() { failures.incrementAndGet(); }
        });
        // No open target in the answer: the callback falls back, and the app detail is kept.
        waitFor(() -> failures.get() == 1);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is given only the ad id and reads the stored detail by that id.
        AppInfoDialog dialog = new AppInfoDialog(host, 104);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Space Game", ((TextView) dialog.findViewById(R.id.tv_app_name)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_app_developer)).getText().toString().contains("Example Ltd"));
        dialog.findViewById(R.id.tv_app_detail).performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        // The detail screen is built from the intent the dialog's link started, so it shows the
        // same stored info.
        AppDetailInfoActivity screen = Robolectric.buildActivity(AppDetailInfoActivity.class, detail).setup().get();
        RecyclerView list = screen.findViewById(R.id.permission_list);
        // The two permissions in the reply become two rows in the list.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void iconLoaderCachesTheFetchedBitmap() throws Exception {
        BitmapCache.getInstance().loadBitmap(105, 105, url("/icon.png"));
        waitFor(() -> BitmapCache.getInstance().get(105L) != null);
        // The width is at most the served 120 pixels, so the cached bitmap may be scaled down but
        // never up.
        assertTrue(BitmapCache.getInstance().get(105L).getWidth() <= 120);
        // The noisy icon arrives 300 ms after its headers, and it must still be cached once the
        // slow body is read.
        BitmapCache.getInstance().loadBitmap(106, 106, url("/icon-photo.png"));
        waitFor(() -> BitmapCache.getInstance().get(106L) != null);
    }

    @Test
    public void keepDownloadingDialogsComeBeforeAPauseUnderTheirSettings() throws Exception {
        DownloadInfo task = engineTask(url("/slow.apk"));
        // The total must also be known, because the pause event below reports size and percent.
        waitFor(() -> task.getCurBytes() >= BODY.length / 2 && task.getTotalBytes() > 0);
        DownloadAdInfo adInfo = new DownloadAdInfo(model(106, url("/slow.apk"), null),
                new AdDownloadEventConfig.Builder().build(), new AdDownloadController.Builder().build(), task.getId());
        AtomicInteger proceeded = new AtomicInteger();

        // Settings off: the pause goes on at once.
        DownloadHandlerChain.getInstance().dispatch(adInfo, task.getStatus(), info -> proceeded.incrementAndGet());
        assertEquals(1, proceeded.get());

        DownloadSetting.setGlobalSettings(new JSONObject().put("pause_prompt_dialog", 1));
        DownloadHandlerChain.getInstance().dispatch(adInfo, task.getStatus(), info -> proceeded.incrementAndGet());
        // With pause_prompt_dialog set to 1, dispatch opens the delegate activity and holds the
        // callback until onConfirm runs it.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(TTDelegateActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(1, proceeded.get());
        ComplianceHolder.getInstance().onConfirm();
        assertEquals(2, proceeded.get());

        AdConfigHolder.setSettings(new JSONObject().put("pause_optimise_progress_dialog_switch_for_ad_setting", 1));
        // The delete chain under the ad setting shows a page first; its delete listener then runs
        // the cancel action, not the proceed callback, so the count stays at 2.
        DeleteHandlerChain.getInstance().dispatch(adInfo, task.getStatus(), info -> proceeded.incrementAndGet(),
                () -> Downloader.getInstance(app).cancel(task.getId(), true));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        ProgressHandler.getDeleteListener().delete();
        assertEquals(2, proceeded.get());
        assertNull(Downloader.getInstance(app).getDownloadInfo(task.getId()));
        JSONObject extra = events.get(events.size() - 1).getExtJson();
        // 65536 bytes is under one megabyte, so the whole-megabyte total is 0, and 32768 of 65536
        // bytes gives 50 percent.
        assertEquals(0, extra.getInt("download_total_mbyte"));
        assertEquals(50, extra.getInt("download_percent"));
    }

    @Test
    public void versionGapEventIsSentOverTheThreshold() throws Exception {
        DownloadAdInfo adInfo = new DownloadAdInfo(model(107, url("/b.apk"), null),
                new AdDownloadEventConfig.Builder().build(), new AdDownloadController.Builder().build(), 0);
        DownloadSetting.setGlobalSettings(new JSONObject().put("report_ver_gap_on", 1));
        // With the switch on, a gap of 400 - 100 = 300 sends no event, while 700 - 100 = 600 sends
        // one that carries the gap as version_code_diff.
        SpeedReporter.getInstance().reportDuration(100, 400, adInfo);
        assertTrue(events.isEmpty());
        SpeedReporter.getInstance().reportDuration(100, 700, adInfo);
        assertEquals(1, events.size());
        assertEquals(600, events.get(0).getExtJson().getInt("version_code_diff"));
    }
}
