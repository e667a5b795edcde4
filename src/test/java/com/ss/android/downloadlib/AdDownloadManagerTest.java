/*
 * Exercises AdDownloadManager and its helpers against a reset download library, with events
 * collected in a Sink. setUp resets global state and installs a new sink before each test. The
 * tests check that reported events reach the sink, and that the download dialog asks first or
 * starts at once. They also cover binding and resuming by a known id, rerunning a stored download,
 * and market URIs. A click on an ad tries a deep link, then the installed package's launcher, then
 * the store. Helpers register fake activities with the shadow package manager, and
 * RecordingListener counts download starts.
 */
package com.ss.android.downloadlib;

import static com.ss.android.downloadlib.DownloadLibTestSupport.info;
import static com.ss.android.downloadlib.DownloadLibTestSupport.model;
import static com.ss.android.downloadlib.DownloadLibTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ss.android.download.api.download.DownloadController;
import com.ss.android.download.api.download.DownloadModel;
import com.ss.android.download.api.download.DownloadStatusChangeListener;
import com.ss.android.download.api.model.DownloadEventModel;
import com.ss.android.download.api.model.DownloadShortInfo;
import com.ss.android.downloadad.api.download.AdDownloadController;
import com.ss.android.downloadad.api.download.AdDownloadEventConfig;
import com.ss.android.downloadad.api.download.AdDownloadModel;
import com.ss.android.downloadad.api.task.DownloadAdInfo;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.speed.AdJumpInfoManager;
import com.ss.android.downloadlib.addownload.speed.AdJumpParams;
import com.ss.android.downloadlib.click.AdClickHandler;
import com.ss.android.downloadlib.database.AdEventReporter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdDownloadManagerTest {
    private Application app;
    private DownloadLibTestSupport.Sink sink;

    @Before
    public void setUp() throws Exception {
        // reset returns the application after clearing library state, so models from earlier tests
        // are not found.
        app = DownloadLibTestSupport.reset();
        sink = new DownloadLibTestSupport.Sink();
        // Every event the library reports goes to this sink, which the tests query by ad id.
        AdConfigHolder.setEventSink(sink);
    }

    @Test
    public void eventsReachTheHostSinkWithTheirFields() throws Exception {
        DownloadAdInfo info = info(model(101, "com.example.a", null), 5);
        AdEventReporter.getInstance().sendEventWithExtraData("open_try", new JSONObject().put("from", "test"), info);

        // The base fields carry the ad id and the log extra's own keys.
        assertEquals(1, sink.forAd(101).size());
        DownloadEventModel event = sink.forAd(101).get(0);
        // The event goes out in the older, non-v3 form.
        assertFalse(event.isV3Event());
        assertEquals("open_try", event.getLabel());
        assertEquals("test", event.getExtJson().optString("from"));
        assertEquals(1, event.getExtJson().optInt("req"));
    }

    @Test
    public void dialogAsksFirstAndPositiveStartsWhileDirectStartsAtOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener listener = new RecordingListener();
        AdDownloadModel asked = model(201, "com.example.b", null);

        // With false, the manager shows a dialog and waits; nothing starts until the positive
        // button is pressed.
        Dialog dialog = AdDownloadManager.getInstance().showDownloadDialog(activity, "card", false, asked,
                null, null, listener, 7);

        assertNotNull(dialog);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title carries the name the model was built with for id 201.
        assertEquals("Game 201", shadowOf(shown).getTitle().toString());
        assertEquals(0, listener.started.get());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start is reported asynchronously, so the count is polled rather than read once.
        waitFor(() -> listener.started.get() == 1);

        RecordingListener direct = new RecordingListener();
        // With true, no dialog is made (null is returned) and the download starts at once.
        assertNull(AdDownloadManager.getInstance().showDownloadDialog(activity, "card", true,
                model(202, "com.example.c", null), null, null, direct, 8));
        waitFor(() -> direct.started.get() == 1);
    }

    @Test
    public void listenerBindsByKnownIdAndUnbinds() {
        DownloadModel stored = model(301, "com.example.d", null);
        AdJumpInfoManager.getInstance().addModel(stored);

        // Only id 301 was added to AdJumpInfoManager, so starting or continuing 399 returns false.
        assertTrue(AdDownloadManager.getInstance().tryStartDownload(app, 301, "card", new RecordingListener(), 3));
        assertFalse(AdDownloadManager.getInstance().tryStartDownload(app, 399, "card", new RecordingListener(), 3));
        assertTrue(AdDownloadManager.getInstance().tryContinueDownload(301, 3));
        assertFalse(AdDownloadManager.getInstance().tryContinueDownload(399, 3));
    }

    @Test
    public void storedDownloadRunsAgainById() throws Exception {
        DownloadModel stored = model(401, "com.example.e", null);
        AdJumpInfoManager.getInstance().addModel(stored);
        RecordingListener listener = new RecordingListener();
        AdDownloadManager.getInstance().tryStartDownload(app, 401, "card", listener, 4);

        // tryStartDownload stored the model under 401, so it can be rerun by id alone.
        assertTrue(AdDownloadManager.getInstance().hasDownloadModel(401));
        AdDownloadManager.getInstance().downloadByIdWithDefaults(401);

        waitFor(() -> listener.started.get() == 1);
    }

    @Test
    public void marketUriOpensTheStoreAndReportsTheResult() throws Exception {
        Uri uri = Uri.parse("market://details?id=com.example.shop");
        // With no model and no activity to handle the URI, the call declines.
        assertFalse(AdDownloadManager.getInstance().handleDownloadUri(app, uri, null, null, null));

        // Gives the shadow package manager a store activity that resolves this market intent.
        registerActivity(new Intent(Intent.ACTION_VIEW, uri), "com.example.store");
        AdDownloadModel model = model(501, "", null);
        assertTrue(AdDownloadManager.getInstance().handleDownloadUri(app, uri, model, null, null));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(uri, started.getData());
        assertEquals("com.example.shop", model.getPackageName());
        assertTrue(AdDownloadManager.getInstance().hasDownloadModel(501));
        // Handling the URI reports two events for the ad.
        assertEquals(2, sink.forAd(501).size());
    }

    @Test
    public void clickOpensByDeepLinkThenByPackageThenTheStore() {
        AdJumpParams byLink = params(model(601, "com.example.f", "game://open"));
        registerActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open")), "com.example.f");
        // The deep link resolves to a registered activity, so it is opened first.
        assertTrue(AdClickHandler.handleAdClick(byLink));
        assertEquals(Uri.parse("game://open"), shadowOf(app).getNextStartedActivity().getData());

        AdJumpParams byPackage = params(model(602, "com.example.g", "other://none"));
        installLauncher("com.example.g");
        // This deep link resolves to nothing, so the click falls back to launching the installed
        // package.
        assertTrue(AdClickHandler.handleAdClick(byPackage));
        assertEquals("com.example.g", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        AdJumpParams byStore = params(model(603, "com.example.h", null));
        // With no deep link and no launcher, a plain click declines.
        assertFalse(AdClickHandler.handleAdClick(byStore));
        Uri market = Uri.parse("market://details?id=com.example.h");
        registerActivity(new Intent(Intent.ACTION_VIEW, market), "com.example.store");
        // Type 1 opens the store, which works once a store activity resolves the market URI.
        assertTrue(AdClickHandler.handleClickByType(byStore, 1));
        assertEquals(market, shadowOf(app).getNextStartedActivity().getData());
    }

    /**
     * Wraps a model with default event config and controller, keyed by the model's own id.
     */
    private static AdJumpParams params(DownloadModel model) {
        return new AdJumpParams(model.getId(), model, new AdDownloadEventConfig.Builder().build(),
                new AdDownloadController.Builder().build());
    }

    private void registerActivity(Intent intent, String pkg) {
        // A ResolveInfo naming pkg and pkg.Main makes the shadow package manager resolve the given
        // intent to that package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void installLauncher(String pkg) {
        // Adds a MAIN/LAUNCHER filter to pkg.Main so a launch intent for pkg resolves.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Counts only download starts, leaving every other callback empty. The counter is atomic
     * because starts are reported asynchronously and read from the test thread by polling.
     * DelegateScreensTest uses it too.
     */
    static final class RecordingListener implements DownloadStatusChangeListener {
        final AtomicInteger started = new AtomicInteger();

        @Override public void onIdle() {}
        @Override public void onDownloadStart(DownloadModel model, DownloadController controller) {
            started.incrementAndGet();
        }
        @Override public void onDownloadActive(DownloadShortInfo info, int percent) {}
        @Override public void onDownloadPaused(DownloadShortInfo info, int percent) {}
        @Override public void onDownloadFailed(DownloadShortInfo info) {}
        @Override public void onDownloadFinished(DownloadShortInfo info) {}
        @Override public void onInstalled(DownloadShortInfo info) {}
    }
}
